package com.zaldanix.clusbsync.helpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class K9Email
{
	public static final String TAG = "K9Email";
	public String Subject = null;
	public long SentDate = 0;
	public String[] From = null;
	public String[] To = null;
	public String[] CC = null;
	public String[] BCC = null;
	public String MimeType = null;
	public String Account = null;
	public String Body = null;
	public HashMap<String, ArrayList<String>> Headers = new HashMap<String, ArrayList<String>>(); 
	public String BodySimple = null;
	
	public static class ContactInfo {
		public static final int TYPE_FROM = 0;
		public static final int TYPE_TO = 1;
		public static final int TYPE_CC = 2;
		public static final int TYPE_BCC = 3;
		
		public String Email = null;
		public String Name = null;
		public int Type = 0;
	}
	
	/**
	 * Fields are overwritten only when their key is present, and Headers keeps entries from
	 * earlier calls. On any exception the method returns false, but fields read before the failure
	 * stay set.
	 */
	public boolean parse(File file) {
		boolean success = false;
		
		JSONObject jObj = null;
		JSONObject jHeaders = null;
		JSONArray jArr = null;
		String stringValue = null;
		ArrayList<String> arrayValue = null;
		Iterator<String> keys = null;
		Date date = null;
		// The pattern is read in the device's default time zone. A SentDate not in this form
		// throws, and the whole parse reports failure.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if (file != null && file.exists()) {
			Log.d(TAG, "parse(" + file.toString() + ")");
			
			String json = Utility.fileToString(file.toString());
			
			if (json != null && json.length() > 0) {
				try
				{
					jObj = new JSONObject(json);
					
					// Pull out all the headers
					if (jObj.has("Headers")) {
						jHeaders = jObj.getJSONObject("Headers");
						
						keys = jHeaders.keys();
						String key;
						while (keys.hasNext()) {
							key = keys.next();
							// Every header value must be a JSON array, or getJSONArray throws and
							// fails the parse. Empty arrays are not stored.
							jArr = jHeaders.getJSONArray(key);
							
							if (jArr != null && jArr.length() > 0) {
								arrayValue = new ArrayList<String>();
								for (int i = 0; i < jArr.length(); i++) {
									arrayValue.add(jArr.getString(i));
								}
								
								Headers.put(key, arrayValue);
							}
						}
					}
					
					//From
					if (jObj.has("From")) {
						From = jsonArrayToStringArray(jObj.getJSONArray("From"));
					}
		
					// To
					if (jObj.has("To")) {
						To = jsonArrayToStringArray(jObj.getJSONArray("To"));
					}
					
					// CC
					if (jObj.has("CC")) {
						CC = jsonArrayToStringArray(jObj.getJSONArray("CC"));
					}
					
					// BCC
					if (jObj.has("BCC")) {
						BCC = jsonArrayToStringArray(jObj.getJSONArray("BCC"));
					}
					
					// Subject
					if (jObj.has("Subject")) {
						Subject = jObj.getString("Subject");
					}
					
					// MimeType
					if (jObj.has("MimeType")) {
						MimeType = jObj.getString("MimeType");
					}
					
					// Account
					if (jObj.has("Account")) {
						Account = jObj.getString("Account");
					}
					
					// SentDate
					if (jObj.has("SentDate")) {
						stringValue = jObj.getString("SentDate");
						if (stringValue != null) {
							date = formatter.parse(stringValue);
							if (date != null) {
								SentDate = date.getTime();
							}
						}
					}
					
					// Body
					if (jObj.has("Body")) {
						stringValue = jObj.getString("Body");
						if (stringValue != null) {
							Body = stringValue;
						}
					}
					
					// Tries to get a simpler body text without any HTML
					BodySimple = HtmlHelper.stripHtml(Body, "\r\n");
					if (BodySimple != null) {
						BodySimple = BodySimple.trim();
					}
					
					success = true;
				} catch (Exception e) {
					Log.e(TAG, "parse()", e);
				}
			}
		}
		
		return success;
	}

	/**
	 * Converts the JSONArray into a string array
	 * @param jArr the array to convert
	 * @return the string array or null if jArr is null
	 */
	private static String[] jsonArrayToStringArray(JSONArray jArr) {
		// An element getString rejects leaves null at that index, so the array keeps its length
		// and may contain nulls.
		if (jArr != null) {
			String[] result = new String[jArr.length()];
			for (int i = 0; i < result.length; i++) {
				try
				{
					result[i] = jArr.getString(i);
				} catch (JSONException e) {
					
				}
			}
			
			return result;
		}
		
		return null;
	}

	/**
	 * Get all the String values returns as an ArrayList<ContactInfo>
	 * @return the contact info of all From, To, CC and BCC values
	 */
	public ArrayList<ContactInfo> getAllContactInfo() {
		// Entries are ordered From, To, CC, BCC. A null or empty address string adds a null entry
		// rather than being skipped.
		ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
		
		// For each from value
		if (From != null) {
			for (String s : From) {
				result.add(parseContactInfo(s, ContactInfo.TYPE_FROM));
			}
		}
		
		// For each To value
		if (To != null) {
			for (String s : To) {
				result.add(parseContactInfo(s, ContactInfo.TYPE_TO));
			}
		}
		
		// For each CC value
		if (CC != null) {
			for (String s : CC) {
				result.add(parseContactInfo(s, ContactInfo.TYPE_CC));
			}
		}
		
		// For each BCC value
		if (BCC != null) {
			for (String s : BCC) {
				result.add(parseContactInfo(s, ContactInfo.TYPE_BCC));
			}
		}

		return result;
	}
	
	/**
	 * Parses strings as follows; address [name]
	 * @param data the string to parse
	 * @param type the ContactInfo type to set
	 * @return the parsed ContactInfo or null if data is empty
	 */
	private static ContactInfo parseContactInfo(String data, int type) {
		ContactInfo result = null;
		int nameStringIndex = -1;
		
		if (data != null && data.length() != 0) {
			result = new ContactInfo();
			
			// "user@host [Some Name]" gives Email "user@host" and Name "Some Name". Without " ["
			// the whole trimmed string becomes Email and Name stays null.
			nameStringIndex = data.indexOf(" [");
			if (nameStringIndex >= 0) {
				result.Email = data.substring(0, nameStringIndex).trim();
				result.Name = data.substring(nameStringIndex).trim();
				
				if (result.Name.startsWith("[")) {
					result.Name = result.Name.substring(1);
				}
				
				if (result.Name.endsWith("]")) {
					result.Name = result.Name.substring(0, result.Name.length() - 1);
				}
				
				result.Name = result.Name.trim();
			} else {
				result.Email = data.trim();
			}
			
			result.Type = type;
		}
		
		return result;
	}
}
