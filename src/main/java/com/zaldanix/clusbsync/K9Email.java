/*
 * Reads one email stored as a JSON file and copies its fields into public members. Header arrays
 * go into Headers, address arrays into From, To, CC and BCC, and SentDate is parsed to epoch
 * milliseconds. Body is also kept as HTML-stripped, trimmed text in BodySimple. getAllContactInfo
 * then splits each address string of the form "address [Name]" into a ContactInfo tagged with the
 * list it came from. parse must run first, since every field starts null or empty.
 */
package com.zaldanix.clusbsync;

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
	public static final String TAG="K9Email";

	public static class ContactInfo
	{
		public static final int TYPE_FROM=0;
		public static final int TYPE_TO=1;
		public static final int TYPE_CC=2;
		public static final int TYPE_BCC=3;
		
		public String Email=null;
		public String Name=null;
		public int Type=0;
	}
	
	public String Subject=null;
	public long SentDate=0;
	
	public String[] From=null;
	public String[] To=null;
	public String[] CC=null;
	public String[] BCC=null;

	public String MimeType=null;
	
	public String Account=null;
	
	public String Body=null;
	/**
	 * Maps each header name to its values; only headers whose JSON array is non-empty are stored.
	 */
	public HashMap<String, ArrayList<String>> Headers=new HashMap<String,ArrayList<String>>();
	
	// Simplified info
	public String BodySimple=null;
	
	/**
	 * Open and parse the given E-Mail
	 * @param file
	 * @return True if successful.
	 */
	public boolean parse(File file)
	{
		// Dates are read as yyyy-MM-dd HH:mm:ss in the device's default time zone.
		final SimpleDateFormat formatDate=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		if (file==null || file.exists()==false) return false;
		
		Log.d(TAG,"parse(" + file.toString() + ")");
		
		boolean bReturn=false;
		String sData=Utility.fileToString(file.toString());
		JSONObject json=null;
		
		// A missing or empty file body returns false without touching any field.
		if (sData!=null && sData.length()>0)
		{
			try
			{
				json=new JSONObject(sData);
				
				if (json.has("Headers"))
				{
					JSONObject jsonHeaders=json.getJSONObject("Headers");

					for (Iterator iterator=jsonHeaders.keys();iterator.hasNext();)
					{
						String sField = (String) iterator.next();

						JSONArray jsonAddresses=jsonHeaders.getJSONArray(sField);

						if (jsonAddresses!=null && jsonAddresses.length()>0)
						{
							ArrayList<String> arrayAddresses=new ArrayList<String>();
							int iCount=jsonAddresses.length();
							
							for (int i=0;i<iCount;i++)
							{
								arrayAddresses.add(jsonAddresses.getString(i));
							}
							
							Headers.put(sField, arrayAddresses);
						}
					}
				}
				
				if (json.has("From")) From=jsonArrayToStringArray(json.getJSONArray("From"));
				if (json.has("To")) To=jsonArrayToStringArray(json.getJSONArray("To"));
				if (json.has("CC")) CC = jsonArrayToStringArray(json.getJSONArray("CC"));
				if (json.has("BCC")) BCC = jsonArrayToStringArray(json.getJSONArray("BCC"));

				if (json.has("Subject")) Subject=json.getString("Subject");
				if (json.has("MimeType")) MimeType=json.getString("MimeType");
				if (json.has("Account")) Account=json.getString("Account");
				if (json.has("SentDate")) 
				{
					String sSentDate=json.getString("SentDate");
					
					if (sSentDate!=null)
					{
						// A date that does not match throws ParseException, caught below, so parse
						// returns false even though fields set before it keep their values.
						Date date=formatDate.parse(sSentDate);
						if (date!=null)
							SentDate=date.getTime();
					}
				}

				if (json.has("Body")) Body=json.getString("Body");

				// BodySimple is derived even when no Body key exists, and is trimmed only when the
				// strip returns non-null.
				BodySimple=HtmlHelper.stripHtml(Body,"\r\n");
				if (BodySimple!=null)
					BodySimple=BodySimple.trim();
				
				bReturn=true;
			}
			catch (Exception e)
			{
				Log.e(TAG,"parse()",e);
			}
		}
		
		return bReturn;
	}
	
	private static String[] jsonArrayToStringArray(JSONArray jsonArray)
	{
		if (jsonArray==null) return null;

		int iCount=jsonArray.length();
		String[] arrayStrings=new String[iCount];
		
		for (int i=0;i<iCount;i++)
		{
			try
			{
				// An element that cannot be read as a string leaves a null slot, so the result
				// always has the JSON array's length.
				arrayStrings[i]=jsonArray.getString(i);
			}
			catch (JSONException e)
			{
			}
		}
		
		return arrayStrings;
	}
	
	/**
	 * Contacts come out in the order From, To, CC, BCC; a null or empty address string yields a
	 * null entry that is still added to the list.
	 */
	public ArrayList<ContactInfo> getAllContactInfo()
	{
		ArrayList<ContactInfo> arrayContactInfo=new ArrayList<ContactInfo>();
		
		if (From!=null)
		{
			for (String sContact : From)
			{
				arrayContactInfo.add(parseContactInfo(sContact,ContactInfo.TYPE_FROM));
			}
		}
		
		if (To!=null)
		{
			for (String sContact : To)
			{
				arrayContactInfo.add(parseContactInfo(sContact,ContactInfo.TYPE_TO));
			}
		}
		
		if (CC!=null)
		{
			for (String sContact : CC)
			{
				arrayContactInfo.add(parseContactInfo(sContact,ContactInfo.TYPE_CC));
			}
		}
		
		if (BCC!=null)
		{
			for (String sContact : BCC)
			{
				arrayContactInfo.add(parseContactInfo(sContact,ContactInfo.TYPE_BCC));
			}
		}
		
		return arrayContactInfo;
	}
	
	private static ContactInfo parseContactInfo(String sContact,int iType)
	{
		if (sContact==null || sContact.length()==0) return null;
		
		ContactInfo contactinfo=new ContactInfo();
		int iCommentStart=0;
		
		// A contact will be in the format: "address [Name]"
		iCommentStart=sContact.indexOf(" [");
		// For "user@host [Some Name]" Email is "user@host" and Name is "Some Name"; without " ["
		// the whole trimmed string becomes the Email and Name stays null.
		if (iCommentStart>=0)
		{
			// Have a name so parse it out
			contactinfo.Email=sContact.substring(0, iCommentStart).trim();
			contactinfo.Name=sContact.substring(iCommentStart).trim();
			if (contactinfo.Name.startsWith("[")) contactinfo.Name=contactinfo.Name.substring(1);
			if (contactinfo.Name.endsWith("]")) contactinfo.Name=contactinfo.Name.substring(0,contactinfo.Name.length()-1);
			contactinfo.Name=contactinfo.Name.trim();
		}
		else
		{
			// No name so just use the address
			contactinfo.Email=sContact.trim();
		}
		
		contactinfo.Type=iType;
		
		return contactinfo;
	}
}
