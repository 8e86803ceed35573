package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase 
{
	// ----------------------------
	// - createVCard()
	// ----------------------------
	public String createVCard(long lContactID)
	{
		// This writes the contact as a vCard 3.0 file named after the person or company. It
		// returns the file path, or null when the contact cannot be read.
		StringBuilder   sb  = new StringBuilder();
		ClxSimpleDateFormat  sdf = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		ClxSimpleDateFormat timeStampFormat = new ClxSimpleDateFormat("yyyy-MM-dd");
		String          s;
		String          sFile = null;
		String          s1, s2;
		String          sFullName;
		String          sCompany;
		
		Cursor cursor = getContact(lContactID);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				sb.append("BEGIN:VCARD");
				sb.append("\r\nVERSION:3.0");
				
				// First Build N and FN
				// LASTNAME
				s = convertVCardString(cursor.getString(15));
				if (s == null || s.length() == 0)
					s1 = s;
				else
					s1 = s + ";";
				// FIRSTNAME
				s2 = convertVCardString(cursor.getString(13));
				// The last name is escaped before the ";" separator is added, so a ";" inside the
				// name becomes "=3B" and cannot split N.
				s1 += s2;
				s1 = s1.trim();
				
				// Add N
				addVCardString(sb, "N", s1, false);
				
				// First Name Last Name
				s1 = cursor.getString(13);
				if (s1 != null && s1.length() > 0)
					s1 += " ";
				s1 += cursor.getString(15);
				s1 = s1.trim();
				sFullName = s1;
				addVCardString(sb, "FN", s1);
				
				// Add NICKNAME
				s1 = cursor.getString(19);
				addVCardString(sb, "NICKNAME", s1);
				
				// Add TITLE
				s1 = cursor.getString(78);
				addVCardString(sb, "TITLE", s1);
								
				// Add ORG
				s1 = cursor.getString(77);
				s1 = s1.trim();
				sCompany = s1;
				addVCardString(sb, "ORG", s1);
				
				// Add CATEGORIES
				s1 = cursor.getString(127);
				if (s1 != null && s1.length() > 0)
				{
					// Categories are stored ";"-separated, and vCard uses ",". Separators at
					// either end are dropped, so ";Work;Home;" becomes "Work,Home".
					s1 = s1.replace(";", ",");
					while (s1.startsWith(","))
						s1 = s1.substring(1);
					while (s1.endsWith(","))
						s1 = s1.substring(0, s1.length() - 1);
				}
				addVCardString(sb, "CATEGORIES", s1);
				
				// Add NOTE
				s1 = cursor.getString(79);
				addVCardString(sb, "NOTE", s1);				
				
				// Add BDAY
				Date dtBirthday;
				s1 = cursor.getString(105);
				dtBirthday = CL_Tables.ClxContacts.convertBirthdayAnniversary(s1);
				s1 = null;
				// A zero time is treated as no birthday, and no BDAY line is written.
				if (dtBirthday != null && dtBirthday.getTime() != 0)
					s1 = timeStampFormat.format(dtBirthday);
				addVCardString(sb, "BDAY", s1);
				
				// Add 3 possible Email addresses
				s1 = cursor.getString(9);
				addVCardString(sb, "EMAIL;PREF;INTERNET", s1);				
				s1 = cursor.getString(10);
				addVCardString(sb, "EMAIL;PREF;INTERNET", s1);				
				s1 = cursor.getString(11);
				addVCardString(sb, "EMAIL;PREF;INTERNET", s1);				
				
				for (int i = 0; i < 10; i++)
				{
					// Phone, URL and address columns are looked up by 1-based slot: 10 phones, 3
					// URLs and 3 addresses.
					long lPhoneType = cursor.getLong(CL_Tables.ClxContacts.getPhoneLabelCol(i + 1));
					s = cursor.getString(CL_Tables.ClxContacts.getPhoneValueCol(i + 1));
					addVCardPhone(sb, lPhoneType, s);
				}
				
				for (int i = 0; i < 3; i++)
				{
					s = cursor.getString(CL_Tables.ClxContacts.getURLURLCol(i + 1));
					addVCardString(sb, "URL;WORK", s);
				}
				
				for (int i = 0; i < 3; i++)
				{
					long   lLabel   = cursor.getLong(CL_Tables.ClxContacts.getAddressLabelCol(i + 1));
					String sAddress = null;

					sAddress = cursor.getString(CL_Tables.ClxContacts.getAddressStreetAddressCol(i + 1));
					s1 = cursor.getString(CL_Tables.ClxContacts.getAddressCityCol(i + 1));
					s2 = cursor.getString(CL_Tables.ClxContacts.getAddressStateCol(i + 1));
					String sZipCode = cursor.getString(CL_Tables.ClxContacts.getAddressZipCodeCol(i + 1));
					String sCountry = cursor.getString(CL_Tables.ClxContacts.getAddressCountryCol(i + 1));

					addVCardAddress(sb, lLabel, null, null, sAddress, s1, s2, sZipCode, sCountry);
				}				
								
				// Add REV
				s = sdf.format(System.currentTimeMillis());
				sb.append("\r\nREV:" + s);
				
				sb.append("\r\nEND:VCARD");
				
				// Determine VCard Filename
				s = null;
				
				// Try firstname lastname
				if (sFullName != null && sFullName.length() > 0)
				{
					s = sFullName + ".vcf";
				}
				
				// If there was no Name, use Company if available
				if ((s == null || s.length() == 0) && sCompany != null && sCompany.length() > 0)
				{
					s = sCompany + ".vcf";
				}
				
				// Remove invalid file characters
				if (s != null && s.length() > 0)
				{
					// Removing path separators, "..", and "~" keeps the file inside the storage
					// directory. If nothing is left, "contact.vcf" is used.
					s = s.replace("/", "");
					s = s.replace("\\", "");
					s = s.replace("..", "");
					s = s.replace("~", "");
				}
				
				// Make sure we have a filename
				if (s == null || s.length() == 0)
					s = "contact.vcf";
				
				sFile = App.getStorageLocationDb() + "/" + s;
				
				// If a name-based file cannot be written, the generic name is tried. The path is
				// returned whatever the second write does.
				if (Utility.stringToFile(sFile, sb.toString(), false) == false)
				{
					// If we failed try another filename
					sFile = App.getStorageLocationDb() + "/contact.vcf";
					Utility.stringToFile(sFile, sb.toString(), false);
				}
			}
			cursor.close();
		}
		
		return sFile;
	}
	
	// ----------------------------
	// - addVCardString()
	// ----------------------------
	protected void addVCardString(StringBuilder sb, String sLabel, String sValue)
	{
		addVCardString(sb, sLabel, sValue, true);
	}

	// ----------------------------
	// - addVCardString()
	// ----------------------------
	protected void addVCardString(StringBuilder sb, String sLabel, String sValue, boolean bConvertString)
	{
		if (sValue != null && sValue.length() > 0)
		{
			if (bConvertString == true)
				sValue = convertVCardString(sValue);
			// Empty or null values add no line.
			sb.append("\r\n" + sLabel + ":" + sValue.trim());
		}
	}
	
	// ----------------------------
	// - convertVCardString()
	// ----------------------------
	protected String convertVCardString(String sSource)
	{
		String sReturn = sSource;
		
		if (sReturn != null && sReturn.length() > 0)
		{
			// Order matters: backslashes are doubled first so the escaped newlines added below are
			// not doubled again, and "=" is encoded before ";" so the "=" in "=3B" is not turned
			// into "=3D3B". For example, "a=b;c" becomes "a=3Db=3Bc".
			sReturn = sReturn.replace("\\", "\\\\"); // Will cause problems if this is done after inserting a line feed
			sReturn = sReturn.replace("\r\n", "\n"); // Convert existing \r\n into \n
			sReturn = sReturn.replace("\r", "\n"); // Convert existing \r into \n
			sReturn = sReturn.replace("\n", "\\n"); // Convert existing \n into an escaped \n for the VCard spec
			sReturn = sReturn.replace("=", "=3D");
			sReturn = sReturn.replace(";", "=3B");
		}
		
		return sReturn;
	}
	
	// ----------------------------
	// - addVCardPhone()
	// ----------------------------
	protected void addVCardPhone(StringBuilder sb, long lLabelType, String sPhoneNumber)
	{
		String sType = null;
		
		switch ((int)lLabelType)
		{
			case 1: sType = "home,voice"; break;
			case 2: sType = "cell,voice"; break;
			case 3: sType = "work,voice"; break;
			case 4: sType = "fax,work,voice"; break;
			case 5: sType = "fax,home,voice"; break;
			case 6: sType = "pager,voice"; break;
			case 9: sType = "car,voice"; break;
			case 11: sType = "isdn,voice"; break;
			case 17: sType = "cell,work,voice"; break;
			case 18: sType = "pager,work,voice"; break;
			case 20: sType = "msg"; break;
		}
		
		addVCardString(sb, "TEL;TYPE=" + sType, sPhoneNumber);
	}
	
	// ----------------------------
	// - addVCardAddress()
	// ----------------------------
	protected void addVCardAddress(StringBuilder sb, long lLabelType, String sPOBox, String sExtendedAddress, String sStreetAddress, String sCity, String sState, String sZipCode, String sCountry)
	{
		String   sType = null;
		// Parts follow ADR order: PO box, extended, street, city, state, zip, country. A null part
		// leaves its slot empty.
		String   sValue = "";
		
		switch ((int)lLabelType)
		{
			case 1: sType = "home"; break;
			case 2: sType = "work"; break;
			case 3: sType = "postal"; break;
		}

		if (sPOBox != null)
			sValue += convertVCardString(sPOBox);
		sValue += ";";
		if (sExtendedAddress != null)
			sValue += convertVCardString(sExtendedAddress);
		sValue += ";";
		if (sStreetAddress != null)
			sValue += convertVCardString(sStreetAddress);
		sValue += ";";
		if (sCity != null)
			sValue += convertVCardString(sCity);
		sValue += ";";
		if (sState != null)
			sValue += convertVCardString(sState);
		sValue += ";";
		if (sZipCode != null)
			sValue += convertVCardString(sZipCode);
		sValue += ";";
		if (sCountry != null)
			sValue += convertVCardString(sCountry);
		
		// If no Address fields exist don't add ADR:
		if (sValue.equalsIgnoreCase(";;;;;;") == true)
			sValue = null;
		
		// This passes false because each part was escaped on its own. Escaping the joined value
		// would encode the ";" separators.
		addVCardString(sb, "ADR;TYPE=" + sType, sValue, false);
	}
	
	// -----------------------------------------
	// - parseVCard()
	// -----------------------------------------
	public ContentValues parseVCard(String sContactData)
	{
		VCardData      vcalData = null;
		boolean        bResult;
		ContentValues  cv;
		String         sName;
		String         s;
		int            iPhone = 1;
		int            iURL = 1;
		int            iAddress = 1;
		int            iEmail = 1;

		ClxSimpleDateFormat  sdf = new ClxSimpleDateFormat("yyyy-MM-dd");

		// This returns null for empty input, a parse failure, or a version other than 2.1, 3.0 or
		// 4.0.
		if (sContactData == null || sContactData.length() == 0)
			return null;
		
		vcalData = new VCardData();
		bResult = vcalData.parseVCard(sContactData);
		
		if (bResult == false || 
			(vcalData.Version.equalsIgnoreCase("2.1") == false && 
			 vcalData.Version.equalsIgnoreCase("3.0") == false &&
			 vcalData.Version.equalsIgnoreCase("4.0") == false))
		{
			if (bResult == false)
				Log.d("ClSqlDatabase", "parseVCard() failed to parse");
			else
				Log.d("ClSqlDatabase", "parseVCard() unsupported vcard version: " + vcalData.Version);
			return null;
		}
		
		cv = new ContentValues();
		
		// N (Last name, First name, Middle names, Prefixes, Suffixes)
		s = vcalData.getValue("N");
		if (s != null && s.length() > 0)
		{
			// split drops trailing empty strings, so "Doe;John;;;" gives length 2 and only
			// lastName and firstName are set.
			String[] ssName = s.split(";");
			if (ssName.length >= 1)
				cv.put("lastName", ssName[0]);
			if (ssName.length >= 2)
				cv.put("firstName", ssName[1]);
			if (ssName.length >= 3)
				cv.put("middleName", ssName[2]);
			if (ssName.length >= 4)
				cv.put("prefix", ssName[3]);
			if (ssName.length >= 5)
				cv.put("suffix", ssName[4]);
		}

		// FN (Full Name)
		s = vcalData.getValue("FN");
		if (s != null && s.length() > 0)
			cv.put("fullName", s);
		
		// ORG (Company Name)
		s = vcalData.getValue("ORG");
		if (s != null && s.length() > 0)
		{
			// Trailing empty ORG units are removed, so "Acme;;" is stored as "Acme".
			while (s.endsWith(";"))
				s = s.substring(0, s.length() - 1);
			cv.put("companyName", s);
		}
		
		// NICKNAME
		s = vcalData.getValue("NICKNAME");
		if (s != null && s.length() > 0)
			cv.put("nickname", s);
		
		// TITLE (Job Title)
		s = vcalData.getValue("TITLE");
		if (s != null && s.length() > 0)
			cv.put("jobTitle", s);
		
		// CATEGORIES
		s = vcalData.getValue("CATEGORIES");
		if (s != null && s.length() > 0)
		{
			// This reverses createVCard's separator change before the list is normalized.
			s = s.replace(",", ";");
			cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(s));
			cv.put("clxcategory", CL_Tables.Categories.getFirstCategory(s));
		}
		
		// NOTE (Memo)
		s = vcalData.getValue("NOTE");
		if (s != null && s.length() > 0)
			cv.put("notes", s);
		
		// BIRTHDAY
		Date dtBirthday;
		s = vcalData.getValue("BDAY");
		if (s != null && s.length() > 0)
		{
			if (s != null)
			{
				try
				{
					if (s.length() > 0)
					{
						dtBirthday = sdf.parse(s);
						cv.put("birthday", CL_Tables.ClxContacts.convertBirthdayAnniversary(dtBirthday));
					}
				}
				catch (ParseException e) 
				{
					Log.e("ClSqlDatabase", "parseVCard() birthday parse (" + s + ")", e);
				}
			}			
		}
		
		// Handle URLs
		s = vcalData.getValue("URL", 0);
		sName = vcalData.getValue("TYPE", 0);
		// The loop stops at the first missing occurrence. Counters advance only when a value was
		// stored, so slots stay contiguous from 1.
		for (int i = 0; s != null; i++)
		{
			if (parseVCardURL(s, sName, cv, iURL) == true)
				iURL++;
			s = vcalData.getValue("URL", i + 1);
			sName = vcalData.getValue("TYPE", i + 1);
		}	
		
		// Handle Email addresses
		s = vcalData.getValue("EMAIL", 0);
		sName = vcalData.getType("EMAIL", 0);
		for (int i = 0; s != null; i++)
		{
			if (parseVCardEmail(s, sName, cv, iEmail) == true)
				iEmail++;
			s = vcalData.getValue("EMAIL", i + 1);
			sName = vcalData.getType("EMAIL", i + 1);
		}	
	
		// Handle Phone #'s
		s = vcalData.getValue("TEL", 0);
		sName = vcalData.getType("TEL", 0);
		for (int i = 0; s != null; i++)
		{
			if (parseVCardPhone(s, sName, cv, iPhone) == true)
				iPhone++;
			s = vcalData.getValue("TEL", i + 1);
			sName = vcalData.getType("TEL", i + 1);
		}
		
		// Handle Addresses
		s = vcalData.getValue("ADR", 0);
		sName = vcalData.getType("ADR", 0);
		for (int i = 0; s != null; i++)
		{
			if (parseVCardAddress(s, sName, cv, iAddress) == true)
				iAddress++;
			s = vcalData.getValue("ADR", i + 1);
			sName = vcalData.getType("ADR", i + 1);
		}
		
		// Look for ITEM# Fields (Used to store additional data with no mappings)
		// ex: ITEM1.URL:...
		// ex: ITEM2.EMAIL;TYPE=INTERNET:...
		String sAllParsedFields = ",N,FN,ORG,NICKNAME,TITLE,CATEGORIES,NOTE,BDAY,EMAIL,TEL,ADR,";
		int    iLineSize = vcalData.getVCardLineSize();
		for (int i = 0; i < iLineSize; i++)
		{
			String 				  sVal;
			String 				  sType;
			VCardData.VCardLine   vcLine = vcalData.getVCardLine(i);
			
			// Grouped properties such as "ITEM2.EMAIL" are routed by the part after the first dot.
			// They fill the next free slots after the plain EMAIL/TEL/ADR/URL lines.
			if (vcLine.Name.toLowerCase().startsWith("item") == false || vcLine.Name.indexOf(".") <= 0)
				continue;

			int iFirstDot = vcLine.Name.indexOf(".");
			String sSecondVal = vcLine.Name.substring(0,iFirstDot); // ITEM2
			String sFirstVal = vcLine.Name.substring(iFirstDot + 1); // EMAIL
			
			if (sFirstVal == null || sFirstVal.length() == 0)
				continue;

			sVal = vcLine.Values.get("VALUE");
			sType = vcLine.Values.get("TYPE");

			if (sFirstVal.equalsIgnoreCase("EMAIL") == true)
			{
				if (parseVCardEmail(sVal, sType, cv, iEmail) == true)
					iEmail++;
				// Recording the full grouped name keeps it out of the unsupported-line log below.
				sAllParsedFields += vcLine.Name + ",";
			}
			else 
			if (sFirstVal.equalsIgnoreCase("ADR") == true)
			{
				if (parseVCardAddress(sVal, sType, cv, iAddress) == true)
					iAddress++;
				sAllParsedFields += vcLine.Name + ",";
			}
			else 
			if (sFirstVal.equalsIgnoreCase("TEL") == true)
			{
				if (parseVCardPhone(sVal, sType, cv, iPhone) == true)
					iPhone++;
				sAllParsedFields += vcLine.Name + ",";
			}
			else 
			if (sFirstVal.equalsIgnoreCase("URL") == true)
			{
				if (parseVCardURL(sVal, sType, cv, iURL) == true)
					iURL++;
				sAllParsedFields += vcLine.Name + ",";
			}
		}
		
		///////////////////////////////////////
		// Fill in any fields that were not set
		
		// FULLNAME
		if (cv.containsKey("fullName") == false)
		{
			// A full name is built from the N parts only when FN was absent. displayText is never
			// set above, so it is always derived here.
			cv.put("fullName", 
				CL_Tables.ClxContacts.createFullName(cv.getAsString("firstName"),
					cv.getAsString("middleName"),
					cv.getAsString("lastName"),
					cv.getAsString("prefix"),
					cv.getAsString("suffix")));
		}
		
		// DISPLAYTEXT
		if (cv.containsKey("displayText") == false)
		{
			cv.put("displayText", 
				CL_Tables.ClxContacts.createFileAs(cv.getAsString("firstName"),
					cv.getAsString("middleName"),
					cv.getAsString("lastName"),
					cv.getAsString("companyName")));
		}
		
		// SEARCHNAME
		if (cv.containsKey("fullName") == true)
			cv.put("searchName", CL_Tables.ClxContacts.getSearchName(cv.getAsString("fullName")));
		
		// SEARCHCOMPANY
		if (cv.containsKey("companyName") == true)
			cv.put("searchCompany", CL_Tables.ClxContacts.getSearchCompany(cv.getAsString("companyName")));
		
		// See if we have unhandled fields
		for (int i = 0, iSize = vcalData.getVCardLineSize(); i < iSize; i++)
		{
			VCardData.VCardLine vcLine = vcalData.getVCardLine(i);
			// This is a substring match on the comma list, so any name that occurs inside it
			// counts as handled. It only affects logging, never cv.
			if (sAllParsedFields.indexOf(vcLine.Name) >= 0)
				continue;
			Log.d("ClSqlDatabase", "Unsupported VCard line: " + vcLine.Name + "[" + vcLine.Values.toString() + "]");
		}
		
		return cv;
	}
	
	// -----------------------------------------
	// - parseVCardEmail()
	// -----------------------------------------
	protected boolean parseVCardEmail(String sAddress, String sLabelType, ContentValues cv, int iIndex)
	{
		// This allows 3 Email addresses
		if (iIndex <= 3)
		{
			// The label type is fixed at 2. At most 3 addresses are stored, and the input label is
			// not used.
			int iType = 2;
			cv.put(CL_Tables.ClxContacts.getEmailLabel(iIndex), iType);
			cv.put(CL_Tables.ClxContacts.getEmailValue(iIndex), sAddress);
	
			return true;
		}

		return false;
	}
		
	// -----------------------------------------
	// - parseVCardAddress()
	// -----------------------------------------
	protected boolean parseVCardAddress(String sVal, String sLabelType, ContentValues cv, int iIndex)
	{
		// This allows 3 Addresses
		if (iIndex <= 3)
		{
			String   sInputVals[];
			
			if (sVal == null || sVal.length() == 0)
				return false;
			
			sInputVals = sVal.split(";");
			// At least six parts are needed, and the country in part 6 is optional. Parts 0 and 1
			// (PO box and extended address) are not stored. On false the caller does not advance
			// the slot counter.
			if (sInputVals == null || sInputVals.length < 6)
				return false;

			// The default is 3 (postal). "WORK" is checked before "HOME", so a label carrying both
			// maps to 2.
			sLabelType = "," + sLabelType.toUpperCase() + ",";
			int iType = 3;
			if (sLabelType.indexOf(",WORK,") >= 0)
				iType = 2;
			else if (sLabelType.indexOf(",HOME,") >= 0)
				iType = 1;
			
			cv.put(CL_Tables.ClxContacts.getAddressLabel(iIndex), iType);
			
			cv.put(CL_Tables.ClxContacts.getAddressStreetAddress(iIndex), sInputVals[2]);
			cv.put(CL_Tables.ClxContacts.getAddressCity(iIndex), sInputVals[3]);
			cv.put(CL_Tables.ClxContacts.getAddressState(iIndex), sInputVals[4]);
			cv.put(CL_Tables.ClxContacts.getAddressZipCode(iIndex), sInputVals[5]);
				
			if (sInputVals.length >= 7)
				cv.put(CL_Tables.ClxContacts.getAddressCountry(iIndex), sInputVals[6]);
			
			cv.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(iIndex), 
				CL_Tables.ClxContacts.createFullAddress(
					cv.getAsString(CL_Tables.ClxContacts.getAddressStreetAddress(iIndex)),
					cv.getAsString(CL_Tables.ClxContacts.getAddressCity(iIndex)),
					cv.getAsString(CL_Tables.ClxContacts.getAddressState(iIndex)),
					cv.getAsString(CL_Tables.ClxContacts.getAddressZipCode(iIndex)),
					cv.getAsString(CL_Tables.ClxContacts.getAddressCountry(iIndex))));

			return true;
		}

		return false;
	}
	
	// -----------------------------------------
	// - parseVCardPhone()
	// -----------------------------------------
	protected boolean parseVCardPhone(String sVal, String sLabelType, ContentValues cv, int iIndex)
	{
		// This allows 10 Phone #'s
		if (iIndex <= 10)
		{
			// 7 is the code used when no known token matches.
			int      iType = 7;
			
			sLabelType = "," + sLabelType.toUpperCase() + ",";
			// Combined labels are tested before single ones, so "work,fax" maps to 4 rather than
			// 3. Labels are wrapped in commas so only whole tokens match; "home,postal" becomes
			// ",HOME,POSTAL," and maps to 1. The codes match the ones addVCardPhone writes back
			// out.
			if (sLabelType.indexOf(",HOME,") >= 0 && sLabelType.indexOf(",FAX,") >= 0)
				iType = 5;
			else if (sLabelType.indexOf(",WORK,") >= 0 && sLabelType.indexOf(",FAX,") >= 0)
				iType = 4;
			else if (sLabelType.indexOf(",WORK,") >= 0 && sLabelType.indexOf(",CELL,") >= 0)
				iType = 17;
			else if (sLabelType.indexOf(",WORK,") >= 0 && sLabelType.indexOf(",PAGER,") >= 0)
				iType = 18;
			else if (sLabelType.indexOf(",WORK,") >= 0)
				iType = 3;
			else if (sLabelType.indexOf(",HOME,") >= 0)
				iType = 1;
			else if (sLabelType.indexOf(",ISDN,") >= 0)
				iType = 11;
			else if (sLabelType.indexOf(",CELL,") >= 0)
				iType = 2;
			else if (sLabelType.indexOf(",MSG,") >= 0)
				iType = 20;
			else if (sLabelType.indexOf(",PAGER,") >= 0)
				iType = 6;

			// A "uri:" prefix is removed before "tel:", so "uri:tel:+1 555" also reduces to "+1
			// 555".
			if (sVal.toLowerCase().startsWith("uri:"))
				sVal = sVal.substring(4);
			if (sVal.toLowerCase().startsWith("tel:"))
				sVal = sVal.substring(4);
			sVal = sVal.trim();
			
			cv.put(CL_Tables.ClxContacts.getPhoneLabel(iIndex), iType);
			cv.put(CL_Tables.ClxContacts.getPhoneValue(iIndex), sVal);
			
			return true;
		}

		return false;
	}
	
	// -----------------------------------------
	// - parseVCardURL()
	// -----------------------------------------
	protected boolean parseVCardURL(String sAddress, String sLabelType, ContentValues cv, int iIndex)
	{
		// This allows 3 URLs
		if (iIndex <= 3)
		{
			// The URL label is always 5, and only the first 3 URLs are kept.
			int iType = 5;

			cv.put(CL_Tables.ClxContacts.getURLLabel(iIndex), iType);
			cv.put(CL_Tables.ClxContacts.getURLURL(iIndex), sAddress);
	
			return true;
		}

		return false;
	}
	
	// -----------------------------------------
	// - offsetToString()
	// -----------------------------------------
	protected String offsetToString(int offset)
	{
		// This converts milliseconds to a signed HHMM string. -18000000 gives -300 minutes and
		// "-0500"; 19800000 gives 330 minutes and "0530".
		offset /= (1000 * 60); // Convert from miliseconds to minutes
		boolean bNeg = false;
		String sHours;
		String sMins;
		
		if (offset < 0)
		{
			bNeg = true;
			offset *= -1;
		}
		
		sHours = Integer.toString(offset / 60);
		if (sHours.length() == 1)
			sHours = "0" + sHours;
		sMins = Integer.toString(offset % 60);
		if (sMins.length() == 1)
			sMins = "0" + sMins;
		String sReturn = sHours + sMins;
		
		if (bNeg == true)
			sReturn = "-" + sReturn;
		
		return sReturn;
	}
	
	// -----------------------------------------
	// - calDSTToRRule()
	// -----------------------------------------
	protected String calDSTToRRule(Calendar cal)
	{
		// The week of the month is DATE/7+1, so the 10th gives 2 and the 14th gives 3.
		// calDSTToDate uses the same formula, so the two stay consistent. A Sunday on 10 March
		// gives "FREQ=YEARLY;BYDAY=2SU;BYMONTH=3".
		int iWeekNum = (cal.get(Calendar.DATE) / 7) + 1;
		String sReturn = "FREQ=YEARLY;BYDAY=" + iWeekNum;
		
		switch (cal.get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.SUNDAY:
				sReturn += "SU";
				break;
			case Calendar.MONDAY:
				sReturn += "MO";
				break;
			case Calendar.TUESDAY:
				sReturn += "TU";
				break;
			case Calendar.WEDNESDAY:
				sReturn += "WE";
				break;
			case Calendar.THURSDAY:
				sReturn += "TH";
				break;
			case Calendar.FRIDAY:
				sReturn += "FR";
				break;
			case Calendar.SATURDAY:
				sReturn += "SA";
				break;
		}
		
		// Calendar.MONTH is zero-based, so 1 is added for BYMONTH.
		sReturn += ";BYMONTH=" + (cal.get(Calendar.MONTH) + 1);
		
		return sReturn;
	}

	// -----------------------------------------
	// - calDSTToDate()
	// -----------------------------------------
	protected Calendar calDSTToDate(Calendar cal, int iYear)
	{
		// This rebuilds the DST transition day for iYear from its month, weekday and week number.
		// If week 2 asks for Sunday and the first Sunday is the 3rd, the result is the 10th at
		// 00:00.
		Calendar calDate = Calendar.getInstance(cal.getTimeZone());
		
		calDate.set(Calendar.YEAR, iYear);
		calDate.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		calDate.set(Calendar.DATE, 1);
		calDate.set(Calendar.HOUR_OF_DAY, 0);
		calDate.set(Calendar.MINUTE, 0);
		calDate.set(Calendar.SECOND, 0);
		calDate.set(Calendar.MILLISECOND, 0);
		
		// Which week are we looking for?
		int iWeekNum = (cal.get(Calendar.DATE) / 7) + 1;
		
		// Find first occurrence of this day of the week
		while (calDate.get(Calendar.DAY_OF_WEEK) != cal.get(Calendar.DAY_OF_WEEK))
			calDate.add(Calendar.DATE, 1);
		
		// We are now at the first occurrence of the DAY_OF_WEEK
		// of that month.  If we are looking for a week other than 
		// 1 add 7 days until we are at iWeekNum
		calDate.add(Calendar.DATE, 7 * (iWeekNum - 1));
				
		return calDate;
	}

	// -----------------------------------------
	// - createVCal()
	// -----------------------------------------
	public String createVCal(long lEventID, int lStyle)
	{
		// This returns the written path, or null when the event cannot be read.
		VCalData          vcalData = new VCalData();
		VCalData.VEntry   vVCalendar;
		Cursor            cursor;
		TimeZone          timeZone = TimeZone.getDefault();
		String            sFile = null;

		cursor = getEvent(lEventID);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				vVCalendar = new VCalData.VEntry("VCALENDAR");
				String sExtension = ".vcs";
				
				// VERSION:1.0
				if (lStyle == 1)
					vVCalendar.add(new VCalData.VLine("VERSION", "1.0"));
				else
				{
					sExtension = ".ics";
					vVCalendar.add(new VCalData.VLine("VERSION", "2.0"));
				}
				vcalData.add(vVCalendar);
				
				// If VCal is 2.0 or greater add timezone
				if (lStyle >= 2)
				{
					vVCalendar.add(createTimeZoneVCal(timeZone));
				}

				vVCalendar.add(createEventVCal(cursor, lStyle));
			
				sFile = App.getStorageLocationDb() + "event_" + lEventID + sExtension;
				Utility.stringToFile(sFile, vcalData.toVCalString(), false);
			}
			cursor.close();
		}
		
		return sFile;
	}
	
	// -----------------------------------------
	// - createVCalTask()
	// -----------------------------------------
	public String createVCalTask(long lTaskID)
	{
		VCalData          vcalData = new VCalData();
		VCalData.VEntry   vVCalendar;
		Cursor            cursor;
		TimeZone          timeZone = TimeZone.getDefault();
		String            sFile = null;

		cursor = getTask(lTaskID);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				vVCalendar = new VCalData.VEntry("VCALENDAR");
				// Tasks are always written as version 2.0 with a ".vcs" extension and no timezone
				// block.
				vVCalendar.add(new VCalData.VLine("VERSION", "2.0"));
				vcalData.add(vVCalendar);
				vVCalendar.add(createTaskVCal(cursor));

				sFile = App.getStorageLocationDb() + "task_" + lTaskID + ".vcs";
				Utility.stringToFile(sFile, vcalData.toVCalString(), false);
			}
			cursor.close();
		}
		
		return sFile;
	}

}
