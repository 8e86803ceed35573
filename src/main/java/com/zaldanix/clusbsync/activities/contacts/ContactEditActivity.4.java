package com.zaldanix.clusbsync.activities.contacts;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.Record;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.Calendar;
import java.util.Date;

/**
 * Edit screen for one contact. recordToContentValues turns the on-screen state into a
 * ContentValues for saving; sections that are not in the current layout contribute no keys.
 */
public class ContactEditActivity extends BaseEditActivity
{					
	private static String TAG = "ContactEditActivity";
	
	private Spinner m_spChat1 = null;
	private Spinner m_spChat2 = null;
	private Spinner m_spChat3 = null;
	
	private Button m_cButtonBirthday      = null;
	private Button m_cButtonAnniversary   = null;	
	private Button m_cPhoneDisplay        = null;
	/**
	 * Local-midnight milliseconds; 0 means not set.
	 */
	private long m_lBirthday              = 0;
	private long m_lAnniversary           = 0;
	
	/**
	 * Buffer of phone numbers edited on this screen. It is written into the values in one step by
	 * saveToCursor.
	 */
	private ClSqlDatabase.PhoneNumbers m_cPhoneNumbers = new ClSqlDatabase.PhoneNumbers();
	
	// Ringtone variables
	protected Uri m_uriRingtone = Settings.System.DEFAULT_RINGTONE_URI;
	/**
	 * 0 means this contact has no ringtone row yet.
	 */
	protected long m_lRingtoneID = 0;
	
	private LocationPickerDialog.LocationInfo m_cAddressWork  = new LocationPickerDialog.LocationInfo();
	private LocationPickerDialog.LocationInfo m_cAddressHome  = new LocationPickerDialog.LocationInfo();
	private LocationPickerDialog.LocationInfo m_cAddressOther = new LocationPickerDialog.LocationInfo();
	
	/**
	 * When true, hasNote and hasHistory are not written, and saveToCursor is called with false.
	 */
	private boolean m_bMiniEdit = false;
	
	private ButtonSpinner m_cSpinnerTimeZone = null;
	private String m_sTimeZone = null;
	private ButtonSpinner m_cSpinnerOwner = null;
	
	protected void updateBirthday(long lBirthday)
	{
		// Initialize our calendar object to the current date and time
		Calendar calendar = Calendar.getInstance();
		
		// Update the birthday button with the text for it
		if(lBirthday != 0)
		{
			// The millisecond value is reduced to its local year, month and day and then rebuilt
			// at midnight. This drops any time of day it carried.
			calendar.setTimeInMillis(lBirthday);
			updateBirthday(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		else
			updateBirthday(0, 0, 0);
	}	

	protected void updateBirthday(int iYear, int iMonth, int iDay)
	{
		// Initialize our calendar object to the current date and time
		Calendar calendar = Calendar.getInstance();
		ClxSimpleDateFormat dlf = ClxSimpleDateFormat.getLongDateFormat(getContext());
		
		// Update the birthday button with the text for it
		if(iYear > 0)
		{
			// Calendar months are zero based, so iMonth 0 is January. The time is forced to local
			// midnight with milliseconds cleared, so the same day always gives the same stored
			// value.
			calendar.set(iYear, iMonth, iDay, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			m_lBirthday = calendar.getTimeInMillis();
			if(m_cButtonBirthday != null)
				m_cButtonBirthday.setText(dlf.format(calendar.getTime()));
		}
		else
		{
			if(m_cButtonBirthday != null)
				m_cButtonBirthday.setText(getContext().getString(R.string.not_set));
			m_lBirthday = 0;
		}
	}
	
	protected void updateAnniversary(long lAnniversary)
	{
		// Initialize our calendar object to the current date and time
		Calendar calendar = Calendar.getInstance();
		
		// Update the anniversary button with the text for it
		if(lAnniversary != 0)
		{
			calendar.setTimeInMillis(lAnniversary);
			updateAnniversary(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		else
			updateAnniversary(0, 0, 0);
	}

	protected void updateAnniversary(int iYear, int iMonth, int iDay)
	{
		// Initialize our calendar object to the current date and time
		Calendar calendar = Calendar.getInstance();
		ClxSimpleDateFormat dlf = ClxSimpleDateFormat.getLongDateFormat(getContext());

		// Update the anniversary button with the text for it
		if(iYear > 0)
		{
			calendar.set(iYear, iMonth, iDay, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			if(m_cButtonAnniversary != null)
				m_cButtonAnniversary.setText(dlf.format(calendar.getTime()));
			m_lAnniversary = calendar.getTimeInMillis();
		}
		else
		{
			if(m_cButtonAnniversary != null)
				m_cButtonAnniversary.setText(getContext().getString(R.string.not_set));
			m_lAnniversary = 0;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		m_bCancel = false;
		
		// Reload the record unless told to skip it
		if(m_iResultCode != -11 && m_bSkipLoad == false)
			loadRecord();
		
		m_iResultCode = RESULT_OK;
		m_bSkipLoad = false;
	}
	
	/**
	 * Returns null when the view is not in the layout, and the text untrimmed otherwise.
	 */
	private String getUIField(int iID)
	{
		String sResult = null;
		EditText editText = (EditText)findViewById(iID);
		if(editText != null)
			sResult = editText.getText().toString();
		return(sResult);
	}
	
	private void updateDBField(int iID, String sDBField, ContentValues contentValues)
	{
		// A field whose view is not in the current layout adds no key at all, so that column is
		// left out of the values rather than blanked.
		if(findViewById(iID) != null)
		{
			String sVal;
			 
			if(iID == R.id.EditTextNote)
			{
				// The note is saved as HTML when m_bSaveNoteAsHTML is set or the app supports HTML
				// notes; otherwise the plain text is used.
				if(m_bSaveNoteAsHTML || App.isHTMLNoteSupported())
					sVal = noteToString(getNoteField());
				else
					sVal = getUIField(iID);
			}
			else
				sVal = getUIField(iID);
			
			// Values are trimmed before storing, so a field of only spaces is saved as an empty
			// string.
			if(sVal != null)
				contentValues.put(sDBField, sVal.trim());
		}
	}

	private void updateDBCheckedField(int iID, String sDBField, ContentValues contentValues)
	{
		CheckBox checkBox = (CheckBox)findViewById(iID);
		if(checkBox != null)
		{
			// Stored as 1 for checked and 0 for unchecked; a missing checkbox writes nothing.
			if(checkBox.isChecked() == true)
				contentValues.put(sDBField, 1);
			else
				contentValues.put(sDBField, 0);
		}
	}
	
	private void updateDBAddress(int iAddress, ContentValues contentValues)
	{
		int iSectionID = 0;
		LocationPickerDialog.LocationInfo location = null;
		int iType = 0;

		// Address 1 is work, 2 is home and 3 is other
		switch(iAddress)
		{
		case 1:
			iSectionID = R.id.LinearLayoutSectionWorkAddress;
			location = m_cAddressWork;
			iType = 2;
			break;
			
		case 2:
			iSectionID = R.id.LinearLayoutSectionHomeAddress;
			location = m_cAddressHome;
			iType = 1;
			break;
			
		case 3:
			iSectionID = R.id.LinearLayoutSectionOtherAddress;
			location = m_cAddressOther;
			iType = 3;
			break;

		default:
			break;
		}
		
		if(findViewById(iSectionID) != null && location != null)
		{
			String sFreeFormAddress = location.getLocationText(false);
			
			contentValues.put(ClxContacts.Fields.getAddressStreetAddress(iAddress), location.Street);
			contentValues.put(ClxContacts.Fields.getAddressCity(iAddress), location.City);
			contentValues.put(ClxContacts.Fields.getAddressState(iAddress), location.State);
			contentValues.put(ClxContacts.Fields.getAddressZipCode(iAddress), location.Zip);
			contentValues.put(ClxContacts.Fields.getAddressCountry(iAddress), location.Country);
			contentValues.put(ClxContacts.Fields.getAddressLabel(iAddress), iType);
			contentValues.put(ClxContacts.Fields.getAddressFreeFormAddress(iAddress), sFreeFormAddress);
			contentValues.put(ClxContacts.Fields.getAddressMapType(iAddress), location.MapType);

			// Map filenames
			contentValues.put(ClxContacts.Fields.getAddressMapFile(iAddress), location.MapFile);
			contentValues.put(ClxContacts.Fields.getAddressMapFileOther(iAddress), location.MapFileOther);
			
			// Latitude and longitude
			contentValues.put(ClxContacts.Fields.getAddressLatitude(iAddress), Double.valueOf(location.Latitude));
			contentValues.put(ClxContacts.Fields.getAddressLongitude(iAddress), Double.valueOf(location.Longitude));
		}
	}
	
	private void updateDBPhone(int iID, int iPhoneLabel, ContentValues contentValues)
	{
		// Uses the first number of that label.
		updateDBPhone(iID, iPhoneLabel, 1, contentValues);
	}
	
	private void updateDBPhone(int iID, int iPhoneLabel, int iNumber, ContentValues contentValues)
	{
		if(findViewById(iID) != null)
		{
			String sVal = getUIField(iID);
			// A missing value is treated as empty so it can be compared with the buffered number.
			if(sVal == null)
				sVal = "";
			
			// Only update the number in our buffer if it has changed,
			// otherwise we will let it just remain as-is
			ClSqlDatabase.PhoneNumber phoneNumer = m_cPhoneNumbers.getPhone(iPhoneLabel, iNumber);
			String sOldVal = "";
			if(phoneNumer != null)
				if(phoneNumer.m_sValue != null)
					sOldVal = phoneNumer.m_sValue;
			// The comparison ignores case. If the field still matches the buffered number, the
			// buffer entry is left as it was, so a stored number is never reformatted just because
			// the screen was saved.
			if(sOldVal.equalsIgnoreCase(sVal) == false)
			{
				// Formatting is applied only to numbers that changed, and only when the
				// phoneFormat preference is on.
				if(App.getPrefBool("phoneFormat"))
					sVal = App.formatPhone(sVal);
				
				Log.d(TAG, "updateDBPhone("+iPhoneLabel+", "+sVal+", "+iNumber+")");
				
				if(sVal != null && sVal.length() > 0)
					m_cPhoneNumbers.updatePhone(iPhoneLabel, iNumber, sVal);
				else
				{
					// Clear an existing number
					if(m_cPhoneNumbers.getPhone(iPhoneLabel, iNumber) != null)
						m_cPhoneNumbers.updatePhone(iPhoneLabel, iNumber, "");
				}
			}
		}
	}
	
	private void updateDBIMChat(int iID, int iChat, ContentValues contentValues, int iIMLabel)
	{
		if(findViewById(iID) != null)
		{
			// Any iChat other than 2 or 3 falls back to the first spinner.
			Spinner spinner = m_spChat1;
			if(iChat == 2)
				spinner = m_spChat2;
			else if(iChat == 3)
				spinner = m_spChat3;
			
			if(spinner != null)
			{
				Utility.SpinnerItem si = (Utility.SpinnerItem)spinner.getSelectedItem();
				int iProtocol = si.getInt();
				
				contentValues.put(ClxContacts.Fields.getIMServiceProtocol(iChat), iProtocol);
				updateDBField(iID, ClxContacts.Fields.getIMValue(iChat), contentValues);
				contentValues.put(ClxContacts.Fields.getIMLabel(iChat), iIMLabel);
			}
		}
	}
	
	@Override
	protected ContentValues recordToContentValues()
	{
		ContentValues contentValues = new ContentValues();
		ContentValues contentValuesRingtone = new ContentValues();
		
		try
		{		
			// Templates skip the name fields, fullName and displayText. As a result, searchName
			// below is also only derived for non-templates.
			if(m_bIsTemplate == false)
			{
				updateDBField(R.id.EditTextFirstName, "firstName", contentValues);
				updateDBField(R.id.EditTextMiddleName, "middleName", contentValues);
				updateDBField(R.id.EditTextLastName, "lastName", contentValues);
				updateDBField(R.id.EditTextPrefix, "prefix", contentValues);
				updateDBField(R.id.EditTextSuffix, "suffix", contentValues);
				updateDBField(R.id.EditTextNickname, "nickname", contentValues);
				
				// Update the full name
				contentValues.put("fullName", ClxContacts.createFullName(getUIField(R.id.EditTextFirstName), getUIField(R.id.EditTextMiddleName), 
						getUIField(R.id.EditTextLastName), getUIField(R.id.EditTextPrefix), getUIField(R.id.EditTextSuffix)) );
				
				// Update the file as field if the field is blank or if they changed the name/company fields.
				String sFileAs = getUIField(R.id.EditTextFileAs);
				// A File As value typed by the user is kept unless it is blank or the name or
				// company changed. In those two cases it is rebuilt from first, middle, last and
				// company.
				if(sFileAs == null || 
				   sFileAs.length() < 1 || 
				   isNameOrCompanyDifferent() == true)
				{						
					sFileAs = ClxContacts.createFileAs(getUIField(R.id.EditTextFirstName),
							 						   getUIField(R.id.EditTextMiddleName), 
							 						   getUIField(R.id.EditTextLastName), 
							 						   getUIField(R.id.EditTextCompany));
				}
				
				contentValues.put("displayText", sFileAs);
			}
			
			// Put in a private value for this contact
			if(m_bIsTemplate == true)
				updateDBCheckedField(R.id.CheckBoxPrivateTemplate, "private", contentValues);
			else
				updateDBCheckedField(R.id.CheckBoxPrivate, "private", contentValues);
			
			updateDBField(R.id.EditTextCompany,     "companyName", contentValues);
			updateDBField(R.id.EditTextJobTitle,    "jobTitle", contentValues);
			updateDBField(R.id.EditTextDepartment,  "department", contentValues);
			updateDBField(R.id.EditTextSpouse,      "spouse", contentValues);
			updateDBField(R.id.EditTextChildren,    "children", contentValues);
			// Stores the first category on its own plus the normalized full list.
			contentValues.put("clxcategory", Categories.getFirstCategory(this.m_sCategories));
			contentValues.put("multiCategory", Categories.getNormalizedCategoryList(this.m_sCategories));
			
			
			// Add support for up to three email addresses
			updateDBField(R.id.EditTextEmail1, ClxContacts.Fields.getEmailValue(1), contentValues);
			updateDBField(R.id.EditTextEmail2, ClxContacts.Fields.getEmailValue(2), contentValues);
			updateDBField(R.id.EditTextEmail3, ClxContacts.Fields.getEmailValue(3), contentValues);
			
			// Update the email labels
			contentValues.put("emailLabel1", 2);
			contentValues.put("emailLabel2", 1);
			contentValues.put("emailLabel3", 3);
			
			// Add support for up to three address sections
			for(int iAddress = 1; iAddress <= 3; iAddress++)
				updateDBAddress(iAddress, contentValues);

			// Office and mobile phone	
			updateDBPhone(R.id.EditTextWorkPhone,     3, contentValues);
			updateDBPhone(R.id.EditTextMobilePhone,   2, contentValues);
		    updateDBPhone(R.id.EditTextHomePhone,     1, contentValues);
			updateDBPhone(R.id.EditTextWorkFax,       4, contentValues);
			
			// Extra phone fields
			updateDBPhone(R.id.EditTextAssistantPhone, 19, contentValues);
			updateDBPhone(R.id.EditTextCompanyPhone,   10, contentValues);
			updateDBPhone(R.id.EditTextOtherPhone,     7, contentValues);
			
			// Add support for up to three of each phone number type
			updateDBPhone(R.id.EditTextHomePhone2,  1, 2, contentValues);
			updateDBPhone(R.id.EditTextWorkPhone2,  3, 2, contentValues);
			updateDBPhone(R.id.EditTextMobilePhone2,2, 2, contentValues);

			updateDBPhone(R.id.EditTextHomePhone3,  1, 3, contentValues);
			updateDBPhone(R.id.EditTextWorkPhone3,  3, 3, contentValues);
			updateDBPhone(R.id.EditTextMobilePhone3,2, 3, contentValues);
			
			// Other phone fields
			updateDBPhone(R.id.EditTextRadioPhone,    14, contentValues);
			updateDBPhone(R.id.EditTextPagerPhone,    6, contentValues);
			updateDBPhone(R.id.EditTextMainPhone,     12, contentValues);
			updateDBPhone(R.id.EditTextCallbackPhone, 8, contentValues);
			updateDBPhone(R.id.EditTextHomeFax,       5, contentValues);
			updateDBPhone(R.id.EditTextOtherFax,      13, contentValues);
			updateDBPhone(R.id.EditTextCarPhone,      9, contentValues);
			// Every updateDBPhone call must come before this line, because only saveToCursor
			// copies the buffered numbers into the values. The ringtone block below reads
			// phoneValue1 to phoneValue3, which are only present after this runs. The flag is
			// false in mini edit.
			m_cPhoneNumbers.saveToCursor(contentValues, !m_bMiniEdit);
			
			// Add support for up to three URL
			updateDBField(R.id.EditTextUrl1, ClxContacts.Fields.getURLURL(1), contentValues);
			updateDBField(R.id.EditTextUrl2, ClxContacts.Fields.getURLURL(2), contentValues);
			updateDBField(R.id.EditTextUrl3, ClxContacts.Fields.getURLURL(3), contentValues);
						
			// User definable fields.
			updateDBField(R.id.EditTextUser1, ClxContacts.Fields.getCustomValue(1), contentValues);
			updateDBField(R.id.EditTextUser2, ClxContacts.Fields.getCustomValue(2), contentValues);
			updateDBField(R.id.EditTextUser3, ClxContacts.Fields.getCustomValue(3), contentValues);
			updateDBField(R.id.EditTextUser4, ClxContacts.Fields.getCustomValue(4), contentValues);
			updateDBField(R.id.EditTextUser5, ClxContacts.Fields.getCustomValue(5), contentValues);
			updateDBField(R.id.EditTextUser6, ClxContacts.Fields.getCustomValue(6), contentValues);
			updateDBField(R.id.EditTextUser7, ClxContacts.Fields.getCustomValue(7), contentValues);
			updateDBField(R.id.EditTextUser8, ClxContacts.Fields.getCustomValue(8), contentValues);
			updateDBField(R.id.EditTextUser9, ClxContacts.Fields.getCustomValue(9), contentValues);
			updateDBField(R.id.EditTextUser10, ClxContacts.Fields.getCustomValue(10), contentValues);
			updateDBField(R.id.EditTextUser11, ClxContacts.Fields.getCustomValue(11), contentValues);
			updateDBField(R.id.EditTextUser12, ClxContacts.Fields.getCustomValue(12), contentValues);
			updateDBField(R.id.EditTextUser13, ClxContacts.Fields.getCustomValue(13), contentValues);
			updateDBField(R.id.EditTextUser14, ClxContacts.Fields.getCustomValue(14), contentValues);
			updateDBField(R.id.EditTextUser15, ClxContacts.Fields.getCustomValue(15), contentValues);
			updateDBField(R.id.EditTextUser16, ClxContacts.Fields.getCustomValue(16), contentValues);
			updateDBField(R.id.EditTextUser17, ClxContacts.Fields.getCustomValue(17), contentValues);
			updateDBField(R.id.EditTextUser18, ClxContacts.Fields.getCustomValue(18), contentValues);
			updateDBField(R.id.EditTextUser19, ClxContacts.Fields.getCustomValue(19), contentValues);
			updateDBField(R.id.EditTextUser20, ClxContacts.Fields.getCustomValue(20), contentValues);
			
			// Instant messaging fields
			updateDBIMChat(R.id.EditTextIMChat1, 1, contentValues, 1);
			updateDBIMChat(R.id.EditTextIMChat2, 2, contentValues, 0);
			updateDBIMChat(R.id.EditTextIMChat3, 3, contentValues, 2);
			
			updateDBField(R.id.EditTextNote, "notes", contentValues);
			
			// Write the birthday and anniversary values
			if(m_cButtonBirthday != null) {
				// A cleared date is stored as an empty string, not omitted. Nothing is written
				// when the button is not part of the layout.
				if(m_lBirthday != 0)
					contentValues.put("birthday", ClxContacts.convertBirthdayAnniversary(new Date(m_lBirthday)));
				else
					contentValues.put("birthday", "");
			}
			
			if(m_cButtonAnniversary != null) {
				if(m_lAnniversary != 0)
					contentValues.put("anniversary", ClxContacts.convertBirthdayAnniversary(new Date(m_lAnniversary)));
				else
					contentValues.put("anniversary", "");
			}
			
			if(App.isRingtoneSupported())
			{
				if(findViewById(R.id.ButtonRingtone) != null)
				{
					if(m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) != 0)
					{
						contentValuesRingtone.put("id", m_uriRingtone.toString());
						contentValuesRingtone.put("title", ((Button)findViewById(R.id.ButtonRingtone)).getText().toString());

						if(contentValues.containsKey("phoneValue1") == true)
							contentValuesRingtone.put("phone1",    contentValues.getAsString("phoneValue1"));
						if(contentValues.containsKey("phoneValue2") == true)
							contentValuesRingtone.put("phone2",    contentValues.getAsString("phoneValue2"));
						if(contentValues.containsKey("phoneValue3") == true)
							contentValuesRingtone.put("phone3",    contentValues.getAsString("phoneValue3"));
					}
					
					// Now we either need to add or update a ringtone entry...
					// Add a new record if m_uriRingtone is set and m_lRingtoneID is 0
					if(m_lRingtoneID == 0 && m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) != 0)
					{
						m_lRingtoneID = App.DB.addRingtone(contentValuesRingtone);
						contentValues.put("ringtoneID", m_lRingtoneID);
					}
					else if(m_lRingtoneID != 0)
					{
						// Delete an old record if the current ringtone is the default ringtone... otherwise update an existing one
						if(m_uriRingtone.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0)
						{
							App.DB.deleteRingtone(m_lRingtoneID);
							contentValues.put("ringtoneID", 0);
						}
						else
							App.DB.updateRingtone(m_lRingtoneID, contentValuesRingtone);
					}
				}
			}
						

			// Only write the linking fields if the linking section is shown
			if(findViewById(R.id.LinearLayoutSectionLinkingInfo) != null)
			{
				// Now write the linking fields
				contentValues.put("multiContactIds",    getLinkIds());
				contentValues.put("multiContactNames",  getLinkNames());
				contentValues.put("multiContactEmails", getLinkEmails());
			}
			
			// Now if we aren't editing it in mini mode, then write these fields
			if(m_bMiniEdit == false)
			{
				// Determine if this contact has a note
				if(contentValues.containsKey("notes") && contentValues.getAsString("notes").trim().length() > 0)
					contentValues.put("hasNote", 1);
				else
					contentValues.put("hasNote", 2);
	
				// A new contact that links to other contacts is flagged as having no history
				String simpleIDs[] = CL_Tables.listToArray(getLinkIds(), ";");
				
				// For a new record (m_lRecordID 0) with no link IDs, hasHistory is 1. A saved
				// record takes its value from Record.hasHistory.
				if(m_lRecordID == 0 &&
				   simpleIDs != null &&
				   simpleIDs.length > 0 &&
				   simpleIDs[0] != null &&
				   simpleIDs[0].length() > 0)
					contentValues.put("hasHistory", 2);
				else if(m_lRecordID > 0)
					contentValues.put("hasHistory", Record.hasHistory(getContext(), m_lRecordID));
				else
					contentValues.put("hasHistory", 1);
			}
			
			// Verify that this contact is setup for displaying a phone number on it
			verifyPhoneDisplay();
			
			// Add the phone display column
			if(m_cPhoneDisplay != null)
			{
				// This will check to make sure it is not empty
				Long   lButtonTag = (Long)m_cPhoneDisplay.getTag();
				// A null or zero tag stores an empty phoneDisplay, whatever text the button shows.
				if(lButtonTag != null && lButtonTag.longValue() != 0)
					contentValues.put("phoneDisplay", m_cPhoneDisplay.getText().toString());
				else
					contentValues.put("phoneDisplay", "");
			}
			
			// If we are modifying the fullName or companyName fields... update the searchName and searchCompany fields
			if(contentValues.containsKey("fullName") == true)
				contentValues.put("searchName", ClxContacts.getSearchName(contentValues.getAsString("fullName")));
			if(contentValues.containsKey("companyName") == true)
				contentValues.put("searchCompany", ClxContacts.getSearchName(contentValues.getAsString("companyName")));			
			
			// Handle the time zone
			if(m_cSpinnerTimeZone != null)
				contentValues.put("timezone", m_sTimeZone);
			
			// If there's an owner, update it
			if(m_cSpinnerOwner != null && isOwnerSupported())
				contentValues.put("userID", getOwner(m_cSpinnerOwner));
			
			// Update the modified time every time it is saved
			contentValues.put("modifiedHH", Calendar.getInstance().getTimeInMillis());
		}
		catch(Exception e)
		{
			Log.e(TAG, "recordToContentValues()", e);
		}
		
		return(contentValues);
	}
}
