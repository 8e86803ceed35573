package com.zaldanix.clusbsync.activities.contacts;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.controls.ClxBitmapDrawable;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TimeZoneHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ContactEditActivity extends BaseEditActivity {
	private static String TAG = "ContactEditActivity";
	// These are data members which are not always stored in UI controls
    private long						m_lAndroidID = 0;
	private Button						m_cPhoneDisplay = null;
	private long						m_lBirthday = 0;
	private long						m_lAnniversary = 0;
	private ImageButton					m_imageButtonPicture = null;
	
	private ClSqlDatabase.PhoneNumbers	m_cPhoneNumbers = new ClSqlDatabase.PhoneNumbers();

	protected long						m_lMergedRecordID = 0;
	// Address coordinates
	protected double					m_dAddressLongitude1 = 0.0, m_dAddressLatitude1 = 0.0;
	protected double					m_dAddressLongitude2 = 0.0, m_dAddressLatitude2 = 0.0;
	protected double					m_dAddressLongitude3 = 0.0, m_dAddressLatitude3 = 0.0;
	
	private String						m_sFirstNameOriginal = null;
	private String						m_sMiddleNameOriginal = null;
	private String						m_sLastNameOriginal = null;
	private String						m_sCompanyOriginal = null;

	private ButtonSpinner				m_cSpinnerOwner        = null;     // Owner selection
	
	/**
	 * Fills the edit screen. A non-null cursor loads an existing contact or template. A null
	 * cursor sets up a new contact from preferences and intent extras.
	 */
	@Override
	protected void cursorToUI(Cursor rCursor) {
		if(rCursor!=null) {
			Log.setLogStage(3);
			
			// When the stored address labels fail validation, they are repaired and the contact is
			// queried again so the columns read below come from the repaired row. The cursor
			// passed in is closed here, and the new one must be moved to its first row before any
			// get call.
			if(App.DB.isAddressLabelsValid(rCursor)==false) {
				App.DB.fixAddressLabels();
				
				rCursor.close();
				rCursor = App.DB.getContact(0L);
				rCursor.moveToFirst();
			}
	
			// The Android ID is taken from the row only when no merged record ID has been set.
			if(m_lMergedRecordID==0)
				m_lAndroidID = rCursor.getLong(14);
			m_cPhoneNumbers.loadFromCursor(rCursor);
			
			Log.setLogStage(4);
			// Load up the controls from the cursor
			if(m_bIsTemplate==false) {
				updateUIField(R.id.EditTextFirstName, rCursor.getString(13));
				updateUIField(R.id.EditTextMiddleName, rCursor.getString(16));
				updateUIField(R.id.EditTextLastName, rCursor.getString(15));
				updateUIField(R.id.EditTextPrefix, rCursor.getString(50));
				updateUIField(R.id.EditTextSuffix, rCursor.getString(52));
				updateUIField(R.id.EditTextNickname, rCursor.getString(19));
				updateUIField(R.id.EditTextFileAs, rCursor.getString(2));
				
				Log.setLogStage(5);
				// Get the original names and company
				m_sFirstNameOriginal = rCursor.getString(13);
				m_sMiddleNameOriginal = rCursor.getString(16);
				m_sLastNameOriginal = rCursor.getString(15);
				m_sCompanyOriginal = rCursor.getString(77);
				if(m_sFirstNameOriginal==null) m_sFirstNameOriginal = "";
				if(m_sMiddleNameOriginal==null) m_sMiddleNameOriginal = "";
				if(m_sLastNameOriginal==null) m_sLastNameOriginal = "";
				if(m_sCompanyOriginal==null) m_sCompanyOriginal = "";
				m_sFirstNameOriginal = m_sFirstNameOriginal.trim();
				m_sMiddleNameOriginal = m_sMiddleNameOriginal.trim();
				m_sLastNameOriginal = m_sLastNameOriginal.trim();
				m_sCompanyOriginal = m_sCompanyOriginal.trim();
			}

			updateUIField(R.id.EditTextCompany, rCursor.getString(77));
			updateUIField(R.id.EditTextJobTitle, rCursor.getString(78));
			updateUIField(R.id.EditTextDepartment, rCursor.getString(138));

			Log.setLogStage(6);
			// An empty category in column 127 falls back to column 1.
			String sCategory = rCursor.getString(127);
			if(sCategory==null || sCategory.length()==0) {
				sCategory = rCursor.getString(1);
			}
			updateCategory(sCategory);
			Log.setLogStage(7);
			updateUIField(R.id.EditTextSpouse, rCursor.getString(107));
			updateUIField(R.id.EditTextChildren, rCursor.getString(104));
			Log.setLogStage(8);
			updateUIField(R.id.EditTextEmail1, rCursor.getString(ClxContacts.Fields.getEmailValueCol(1)));
			updateUIField(R.id.EditTextEmail2, rCursor.getString(ClxContacts.Fields.getEmailValueCol(2)));
			updateUIField(R.id.EditTextEmail3, rCursor.getString(ClxContacts.Fields.getEmailValueCol(3)));
			Log.setLogStage(9);

			Log.setLogStage(10);
			if(App.isPlanPlus(getContext())==true) {
				showPhoneFieldsPlanPlus();
			}
			for(int i = 1; i <= 10; i++)
				updateUIPhone(i, rCursor);
			
			Log.setLogStage(11);
			updateUIField(R.id.EditTextUrl1, rCursor.getString(ClxContacts.Fields.getURLURLCol(1)));
			updateUIField(R.id.EditTextUrl2, rCursor.getString(ClxContacts.Fields.getURLURLCol(2)));
			updateUIField(R.id.EditTextUrl3, rCursor.getString(ClxContacts.Fields.getURLURLCol(3)));
			
			Log.setLogStage(12);
			for(int i = 1; i <= 20; i++)
				updateUICustom(i, rCursor);
			
			Log.setLogStage(13);
			updateUIChat(1, rCursor);
			updateUIChat(2, rCursor);
			updateUIChat(3, rCursor);
			
			Log.setLogStage(14);
			// The length filter is removed before the note is set, so the filter cannot limit the
			// loaded text.
			removeLengthFilter((EditText)findViewById(R.id.EditTextNote));
			updateUIField(R.id.EditTextNote, fixNoteTabs(rCursor.getString(79)));
			// Templates use a separate private checkbox.
			updateUICheckField((m_bIsTemplate==true) ? R.id.CheckBoxPrivateTemplate : R.id.CheckBoxPrivate, rCursor.getLong(128));
			
			// Get the birthdays and anniversarys
			Date cDate = ClxContacts.convertBirthdayAnniversary(rCursor.getString(105));
			if(cDate!=null) m_lBirthday = cDate.getTime();
			else m_lBirthday = 0;
			
			cDate = ClxContacts.convertBirthdayAnniversary(rCursor.getString(106));
			if(cDate!=null) m_lAnniversary = cDate.getTime();
			else m_lAnniversary = 0;

			Log.setLogStage(15);
			updateBirthday(m_lBirthday);
			updateAnniversary(m_lAnniversary);
			
			// Get the picture
			Log.setLogStage(16);
			if(m_imageButtonPicture!=null) {
				String sPictureFile = rCursor.getString(103);

				// An empty picture name in column 103 falls back to column 126. The image is only
				// set when the file exists in the pictures storage location.
				if(sPictureFile==null || sPictureFile.length()==0)
					sPictureFile = rCursor.getString(126);

				if(sPictureFile!=null && sPictureFile.length()>0) {
					String sPictureFileFullPath = App.getStorageLocationPictures(getContext(), sPictureFile);
					if(new File(sPictureFileFullPath).exists()==true) {
						BitmapDrawable d = null;
						
						// BitmapDrawable(String) is the only path used before ECLAIR.
						if(App.GetSdkVersion()>=Build.VERSION_CODES.ECLAIR)
							d = ClxBitmapDrawable.getBitmapDrawable(getContext().getResources(), sPictureFileFullPath);
						else
							d = new BitmapDrawable(sPictureFileFullPath);
						m_imageButtonPicture.setImageDrawable(d);
					}
				}
			}

			Log.setLogStage(17);
			addLinks(rCursor.getString(134), rCursor.getString(135), rCursor.getString(167));

			loadRingtoneDisplay(rCursor.getLong(130), rCursor.getString(127));
			
			// Load the addresses
			Log.setLogStage(18);
			boolean bSetEuropeanAddresses = false;
			
			// Check the format in the preferences
			if(App.getPrefLong(getContext(), "addressFormat", 0L)==1)
				bSetEuropeanAddresses = true;

			// Each address slot defaults its label when it is stored as zero: slot 1 to 2, slot 2
			// to 1, slot 3 to 3. fixAddressLabel is then given the labels already taken by earlier
			// slots, so the slots must be resolved in order 1, 2, 3.
			int nCLAddressLabel1 = rCursor.getInt(65);
			if(nCLAddressLabel1==0) nCLAddressLabel1 = 2;
			nCLAddressLabel1 = fixAddressLabel(nCLAddressLabel1, 0, 0);
			LocationPickerDialog.LocationInfo cLocationInfo1 = getLocationInfoByAddressLabel(nCLAddressLabel1);
			m_dAddressLongitude1 = rCursor.getDouble(139); m_dAddressLatitude1 = rCursor.getDouble(142);
			cLocationInfo1.Name = rCursor.getString(62);
			cLocationInfo1.Latitude = rCursor.getDouble(142);
			cLocationInfo1.Longitude = rCursor.getDouble(139);
			cLocationInfo1.Company = rCursor.getString(77);
			cLocationInfo1.Street = rCursor.getString(71);
			cLocationInfo1.City = rCursor.getString(53);
			cLocationInfo1.State = rCursor.getString(68);
			cLocationInfo1.Zip = rCursor.getString(74);
			cLocationInfo1.Country = rCursor.getString(56);
			cLocationInfo1.MapType = rCursor.getInt(146);
			cLocationInfo1.MapFile = rCursor.getString(149);
			cLocationInfo1.MapFileOther = rCursor.getString(152);
			// ForceUSFormat is true only when the addressFormat preference is 1.
			cLocationInfo1.ForceUSFormat = bSetEuropeanAddresses;
			
			// If a company is set, put it in front of the name
			if(Utility.isNullOrEmpty(cLocationInfo1.Company)==false && (cLocationInfo1.Name==null || cLocationInfo1.Name.length()==0)) {
				cLocationInfo1.Name = cLocationInfo1.Company;
				
			} else if(Utility.isNullOrEmpty(cLocationInfo1.Company)==false) {
				cLocationInfo1.Name = cLocationInfo1.Company + "\n" + cLocationInfo1.Name;
			}
			
			int nCLAddressLabel2 = rCursor.getInt(66);
			if(nCLAddressLabel2==0) nCLAddressLabel2 = 1;
			nCLAddressLabel2 = fixAddressLabel(nCLAddressLabel2, nCLAddressLabel1, 0);
			LocationPickerDialog.LocationInfo cLocationInfo2 = getLocationInfoByAddressLabel(nCLAddressLabel2);
			m_dAddressLongitude2 = rCursor.getDouble(140); m_dAddressLatitude2 = rCursor.getDouble(143);
			// Addresses 2 and 3 never show a company.
			cLocationInfo2.Name = rCursor.getString(63); cLocationInfo2.Company = null;
			cLocationInfo2.Latitude = rCursor.getDouble(143);
			cLocationInfo2.Longitude = rCursor.getDouble(140);
			cLocationInfo2.Street = rCursor.getString(72);
			cLocationInfo2.City = rCursor.getString(54);
			cLocationInfo2.State = rCursor.getString(69);
			cLocationInfo2.Zip = rCursor.getString(75);
			cLocationInfo2.Country = rCursor.getString(57);
			cLocationInfo2.MapType = rCursor.getInt(147);
			cLocationInfo2.MapFile = rCursor.getString(150);
			cLocationInfo2.MapFileOther = rCursor.getString(153);
			cLocationInfo2.ForceUSFormat = bSetEuropeanAddresses;

			int nCLAddressLabel3 = rCursor.getInt(67);
			if(nCLAddressLabel3==0) nCLAddressLabel3 = 3;
			nCLAddressLabel3 = fixAddressLabel(nCLAddressLabel3, nCLAddressLabel1, nCLAddressLabel2);
			LocationPickerDialog.LocationInfo cLocationInfo3 = getLocationInfoByAddressLabel(nCLAddressLabel3);
			m_dAddressLongitude3 = rCursor.getDouble(141); m_dAddressLatitude3 = rCursor.getDouble(144);
			cLocationInfo3.Name = rCursor.getString(64); cLocationInfo3.Company = null;
			cLocationInfo3.Latitude = rCursor.getDouble(144);
			cLocationInfo3.Longitude = rCursor.getDouble(141);
			cLocationInfo3.Street = rCursor.getString(73);
			cLocationInfo3.City = rCursor.getString(55);
			cLocationInfo3.State = rCursor.getString(70);
			cLocationInfo3.Zip = rCursor.getString(76);
			cLocationInfo3.Country = rCursor.getString(58);
			cLocationInfo3.MapType = rCursor.getInt(148);
			cLocationInfo3.MapFile = rCursor.getString(151);
			cLocationInfo3.MapFileOther = rCursor.getString(154);
			cLocationInfo3.ForceUSFormat = bSetEuropeanAddresses;
			
			// Update the UI control display of each address
			for(int i = 1; i <= 3; i++) 
				updateUIAddress(i);
			
			// Look for an extra number in the intent
			Intent intent = getIntent();
			ArrayList<Integer> rFieldsToSet = new ArrayList<Integer>();
			
			EditText editText;
			if(intent!=null) {
				// We have an extra for this field
				String sExtraPhoneNumber = intent.getStringExtra("extraPhoneNumber");
				if(sExtraPhoneNumber!=null && sExtraPhoneNumber.length()>0) {
					rFieldsToSet.add(Integer.valueOf(R.id.EditTextWorkPhone));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextMobilePhone));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextHomePhone));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextWorkPhone2));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextWorkPhone3));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextMobilePhone2));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextMobilePhone3));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextHomePhone2));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextHomePhone3));

                    // The extra number goes into the first empty phone field in the order listed
                    // above, and only one field is filled. If every field already holds a value,
                    // the number is dropped.
                    for(int i = 0; i < rFieldsToSet.size(); i++) {
						editText = (EditText)findViewById(rFieldsToSet.get(i));
						if(editText!=null && editText.getText().toString().length()==0) {
							editText.setText(sExtraPhoneNumber);
							break;
						}
					}
				}
				// The list is cleared so it can be reused for the e-mail fields. The same string
				// variable is also reused below to hold the e-mail.
				rFieldsToSet.clear();
				
				// Look for an extra e-mail in the intent
				sExtraPhoneNumber = intent.getStringExtra(Intent.EXTRA_EMAIL); 
				if(sExtraPhoneNumber!=null && sExtraPhoneNumber.length()>0) {
					rFieldsToSet.add(Integer.valueOf(R.id.EditTextEmail1));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextEmail2));
                    rFieldsToSet.add(Integer.valueOf(R.id.EditTextEmail3));
					
					for(int i = 0; i < rFieldsToSet.size(); i++) {
						editText = (EditText)findViewById(rFieldsToSet.get(i));
						if(editText!=null && editText.getText().toString().length()==0) {
							editText.setText(sExtraPhoneNumber);
							break;
						}
					}
				}
			}
			
			// An empty display-phone column shows the default label. verifyPhoneDisplay runs
			// whether or not the button exists.
			if(m_cPhoneDisplay!=null) {
				String sDisplayPhone = rCursor.getString(145); 
				if(sDisplayPhone==null || sDisplayPhone.length()==0)
					m_cPhoneDisplay.setText(getString(R.string.default_display));
				else
					m_cPhoneDisplay.setText(sDisplayPhone);
			}
			verifyPhoneDisplay();
						
			AttachmentListControl rAttachmentList = (AttachmentListControl)findViewById(R.id.attachmentListControl);
			if(rAttachmentList!=null) {
				rAttachmentList.clearAttachments();
				// Attachments are looked up with type 1 and the record ID from column 0.
				rAttachmentList.addAttachments(App.DB.getAttachmentInfos(1, rCursor.getLong(0)));
				BaseActivity.updateAllFonts(rAttachmentList);
			}
			
			// When column 171 is empty, the zone comes from TimeZoneHelper. If that also yields
			// nothing, the ID passed on stays null or empty.
			String sTimeZoneID = rCursor.getString(171);
			if(sTimeZoneID==null || sTimeZoneID.length()==0) {
				TimeZone cTimeZone = TimeZoneHelper.getTimeZone(rCursor);
				if(cTimeZone!=null)
					sTimeZoneID = cTimeZone.getID();
				
			}
			setTimeZone(sTimeZoneID);
			
			// Owner controls are loaded only when the spinner exists and owners are supported.
			// Existing records load the stored owner from column 172, and new ones load the
			// default owner.
			if(m_cSpinnerOwner!=null && isOwnerSupported()==true)
				loadOwner(m_cSpinnerOwner, rCursor.getString(172));
			
		} else {
			// New contact. The category comes from the intent extra, then the default-category
			// preference. "-" means no category.
			Log.setLogStage(100);
			String sCategory = null;
			Intent cIntentAndroid = getIntent();
			if(cIntentAndroid!=null)
				sCategory = cIntentAndroid.getStringExtra("extraCategory");
			if(sCategory==null || sCategory.length()==0)
				sCategory = App.getPrefStr("defaultCategoryContact", "");
			if(sCategory==null || sCategory.equalsIgnoreCase("-"))
			    sCategory = "";
			
			Log.setLogStage(101);
			updateCategory(sCategory);
			for(int i = 1; i <= 20; i++)
			    updateUICustom(i, null);
			updateBirthday(0, 0, 0);
			updateAnniversary(0, 0, 0);
			
			Log.setLogStage(102);
			// See if this information came from an intent
			if(cIntentAndroid!=null) {
				// The phone number is taken from the first non-empty extra, in this order:
				// extraPhoneNumber, the phone-number extra, then "phone".
				String sPhoneNumber = cIntentAndroid.getStringExtra("extraPhoneNumber");
				if(sPhoneNumber==null || sPhoneNumber.length()==0)
					sPhoneNumber = cIntentAndroid.getStringExtra("android.intent.extra.PHONE_NUMBER");

				if(sPhoneNumber==null || sPhoneNumber.length()==0)
					sPhoneNumber = cIntentAndroid.getStringExtra("phone");
				
				String sEmail = null;
				
				// Only the first element of a "data" list is examined, and only if it is a
				// ContentValues. A phone value from it is used only when no phone extra was found.
				// An e-mail value from it takes precedence over the e-mail extras checked below.
				if(cIntentAndroid.hasExtra("data")==true) {
					Object oData = cIntentAndroid.getExtras().get("data");
					
					ArrayList<?> rProperties = null;
					if(oData instanceof ArrayList<?>) rProperties = (ArrayList<?>)oData;
					ContentValues vProperties = null;
					if(rProperties!=null && rProperties.size()>0 && rProperties.get(0) instanceof ContentValues)
						vProperties = (ContentValues)rProperties.get(0);

					if(vProperties!=null && vProperties.containsKey("mimetype") && vProperties.containsKey("data1")) {
						String sType = vProperties.getAsString("mimetype");
						String sValue = vProperties.getAsString("data1");
						
						if(sType!=null && sValue!=null) {
							if(sType.equals("vnd.android.cursor.item/phone_v2") && (sPhoneNumber==null || sPhoneNumber.length()==0))
								sPhoneNumber = sValue;
							
							if(sType.equals("vnd.android.cursor.item/email_v2"))
								sEmail = sValue;
						}
					}
				}
				
				// A US country code is stripped only when the app's country code is "us". Blank
				// numbers are left as they are.
				if(Utility.isNullOrWhiteSpace(sPhoneNumber)==false) {
					String sCountryCode = App.getCountryCode();
					if(sCountryCode!=null && sCountryCode.equalsIgnoreCase("us")==true)
						sPhoneNumber = App.removeUSCountryCodeFromPhone(sPhoneNumber);
				}
				
				// This is called even when no phone number was found.
				showPromptForPhone(sPhoneNumber);
				
				if(sEmail==null || sEmail.length()==0)
					sEmail = cIntentAndroid.getStringExtra(Intent.EXTRA_EMAIL);

				if(sEmail==null || sEmail.length()==0)
					sEmail = cIntentAndroid.getStringExtra("email");
				
				// An e-mail from the intent always goes into the first e-mail field.
				if(sEmail!=null && sEmail.length()>0)
					updateUIField(R.id.EditTextEmail1, sEmail);
			}
			
			// Set the default phone display value
			Log.setLogStage(103);
			if(m_cPhoneDisplay!=null)
				m_cPhoneDisplay.setText(getString(R.string.default_display));
			verifyPhoneDisplay();
			
			Log.setLogStage(104);
			if(cIntentAndroid!=null) {
				if(cIntentAndroid.getBooleanExtra("extraPrivate", false)==true) {
					updateUICheckField((m_bIsTemplate==true) ? R.id.CheckBoxPrivateTemplate : R.id.CheckBoxPrivate, 1);
				}
				
				// Possible note already set
				if(cIntentAndroid.hasExtra("extraNote")==true)
				    updateUIField(R.id.EditTextNote, cIntentAndroid.getStringExtra("extraNote"));
			}
			
			// Look for a name extra, which is used as the company
			if(cIntentAndroid!=null && cIntentAndroid.hasExtra("name")==true) {
				// The "name" extra fills the company field, not the person's name.
				String sName = cIntentAndroid.getStringExtra("name");
				if(sName!=null && sName.length()>0) {
					Log.d(TAG, "cursorToUI() Using name from intent (as company): " +  sName);
					updateUIField(R.id.EditTextCompany, sName);
				}
			}
			
			if(m_cSpinnerOwner!=null && isOwnerSupported()==true)
				loadDefaultOwner(m_cSpinnerOwner);
		}
	}

}
