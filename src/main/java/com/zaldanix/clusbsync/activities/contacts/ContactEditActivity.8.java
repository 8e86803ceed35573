package com.zaldanix.clusbsync.activities.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.controls.MoreButton;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Ringtones;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TimeZoneEntry;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.TimeZone;

/**
 * Activity class for editing a contact in the database.
 */
public class ContactEditActivity extends BaseEditActivity
{
	private static String TAG = "ContactEditActivity";
	
	/**
	 * Both start as the system default ringtone and stay equal until the user picks another.
	 */
	protected Uri m_uriRingtone         = Settings.System.DEFAULT_RINGTONE_URI;
	protected Uri m_uriRingtoneOriginal = Settings.System.DEFAULT_RINGTONE_URI;
	protected long m_lRingtoneID        = 0;
	
	private String m_sFirstNameOriginal		= null;
	private String m_sMiddleNameOriginal	= null;
	private String m_sLastNameOriginal		= null;
	private String m_sCompanyOriginal		= null;
	private ButtonSpinner m_cSpinnerTimeZone		= null;
	private MoreButton m_buttonMore = null;
	private CheckBox m_checkAlwaysShowMore = null;
	private boolean m_bShowMore = false;
	/**
	 * While true, check box changes do not post focus requests.
	 */
	private boolean m_bLoading = false;
	
	/********************************************************************************************************
	 * Member Functions
	 ********************************************************************************************************/
	// Override onClearLocation to preserve the company when Clear Company is pressed.
	@Override
	protected void onClearLocation(EditText edittext, LocationPickerDialog.LocationInfo location, int id)
	{
		// Cache the company, so we can restore it after.
		String sCompany = null;
		// Only id 1 keeps the company across the clear.
		if (id == 1)
			sCompany = location.Company;
		
		super.onClearLocation(edittext, location, id);
		
		// Set the company back to what it was before.
		if (id == 1)
			location.Company = sCompany;
	}

	@Override
	protected int getRecordType()
	{
		return 1;
	}
	
	@Override
	protected Intent getResultIntent()
	{
		Intent intent = new Intent();
		// The caller receives the record ID under "id". It is still 0 if nothing was saved.
		intent.putExtra("id", m_lRecordID);
		
		return intent;
	}

	protected boolean isNameOrCompanyDifferent()
	{
		boolean                 bDifferent     = false;
		String                  sFirstName     = getUIField(R.id.EditTextFirstName);
		String                  sMiddleName    = getUIField(R.id.EditTextMiddleName);
		String                  sLastName      = getUIField(R.id.EditTextLastName);
		String                  sCompany       = getUIField(R.id.EditTextCompany);
		
		// Blank or missing UI fields become "" so the trim and compare below never see null.
		if (sMiddleName == null)
			sMiddleName = "";
		if (sLastName == null)
			sLastName = "";
		if (sCompany == null)
			sCompany = "";
		
		if (sFirstName == null)
			sFirstName = "";
		sFirstName = sFirstName.trim();
		sMiddleName = sMiddleName.trim();
		sLastName = sLastName.trim();
		sCompany = sCompany.trim();
		
		// Case is ignored, so a case-only edit counts as unchanged. The originals are not trimmed.
		// A null original never equals the current text, even empty text, because
		// equalsIgnoreCase(null) is false.
		if (sFirstName.length() != (m_sFirstNameOriginal == null ? 0 : m_sFirstNameOriginal.length()) ||
				!sFirstName.equalsIgnoreCase(m_sFirstNameOriginal))
			bDifferent = true;
		
		if (sMiddleName.length() != (m_sMiddleNameOriginal == null ? 0 : m_sMiddleNameOriginal.length()) ||
				!sMiddleName.equalsIgnoreCase(m_sMiddleNameOriginal))
			bDifferent = true;
		
		if (sLastName.length() != (m_sLastNameOriginal == null ? 0 : m_sLastNameOriginal.length()) ||
				!sLastName.equalsIgnoreCase(m_sLastNameOriginal))
			bDifferent = true;
		
		if (sCompany.length() != (m_sCompanyOriginal == null ? 0 : m_sCompanyOriginal.length()) ||
				!sCompany.equalsIgnoreCase(m_sCompanyOriginal))
			bDifferent = true;
		
		return bDifferent;
	}
	
	protected void showPhoneFieldsPlanPlus()
	{
		// Only the first work, mobile and home phone rows are shown here, plus fax, company, pager
		// and main. The main phone is relabelled as a general phone.
		if( App.isPlanPlus( getContext() ) )
		{
			// Each view is null-checked because a layout may not contain every row.
			if( findViewById(R.id.LinearLayoutWorkPhone) != null)
				findViewById(R.id.LinearLayoutWorkPhone).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutWorkPhone2) != null)
				findViewById(R.id.LinearLayoutWorkPhone2).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutWorkPhone3) != null)
				findViewById(R.id.LinearLayoutWorkPhone3).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutMobilePhone) != null)
				findViewById(R.id.LinearLayoutMobilePhone).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutMobilePhone2) != null)
				findViewById(R.id.LinearLayoutMobilePhone2).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutMobilePhone3) != null)
				findViewById(R.id.LinearLayoutMobilePhone3).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutHomePhone) != null)
				findViewById(R.id.LinearLayoutHomePhone).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutHomePhone2) != null)
				findViewById(R.id.LinearLayoutHomePhone2).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutHomePhone3) != null)
				findViewById(R.id.LinearLayoutHomePhone3).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutWorkFax) != null)
				findViewById(R.id.LinearLayoutWorkFax).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutAssistantPhone) != null)
				findViewById(R.id.LinearLayoutAssistantPhone).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutCompanyPhone) != null)
				findViewById(R.id.LinearLayoutCompanyPhone).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutOtherPhone) != null)
				findViewById(R.id.LinearLayoutOtherPhone).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutRadioPhone) != null)
				findViewById(R.id.LinearLayoutRadioPhone).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutPagerPhone) != null)
				findViewById(R.id.LinearLayoutPagerPhone).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutMainPhone) != null)
				findViewById(R.id.LinearLayoutMainPhone).setVisibility( View.VISIBLE );
			if( findViewById(R.id.LinearLayoutCallbackPhone) != null)
				findViewById(R.id.LinearLayoutCallbackPhone).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutHomeFax) != null)
				findViewById(R.id.LinearLayoutHomeFax).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutOtherFax) != null)
				findViewById(R.id.LinearLayoutOtherFax).setVisibility( View.GONE );
			if( findViewById(R.id.LinearLayoutCarPhone) != null)
				findViewById(R.id.LinearLayoutCarPhone).setVisibility( View.GONE );
			
			if( findViewById(R.id.TextViewMainPhoneLabel) != null)
				((TextView)findViewById(R.id.TextViewMainPhoneLabel)).setText( R.string.general_phone );
		}
	}
	
	@Override
	protected void showTemplateViews(boolean bShow)
	{
		// Template sections and the summary, name and picture sections are shown in opposite
		// states.
		if (findViewById(R.id.linearLayoutTemplate) != null)
			findViewById(R.id.linearLayoutTemplate).setVisibility( (bShow ? View.VISIBLE : View.GONE) );
		
		if (findViewById(R.id.linearLayoutCategoryTemplate) != null)
			findViewById(R.id.linearLayoutCategoryTemplate).setVisibility( (bShow ? View.VISIBLE : View.GONE) );
		
		if (findViewById(R.id.linearLayoutPrivateTemplate) != null)
			findViewById(R.id.linearLayoutPrivateTemplate).setVisibility( (bShow ? View.VISIBLE : View.GONE) );
		
		if (findViewById(R.id.LinearLayoutSectionSummary) != null)
			findViewById(R.id.LinearLayoutSectionSummary).setVisibility( (bShow ? View.GONE : View.VISIBLE) );
		if (findViewById(R.id.LinearLayoutSectionName) != null)
			findViewById(R.id.LinearLayoutSectionName).setVisibility( (bShow ? View.GONE : View.VISIBLE) );
		if (findViewById(R.id.LinearLayoutPicture) != null)
			findViewById(R.id.LinearLayoutPicture).setVisibility( (bShow ? View.GONE : View.VISIBLE) );
		
	}
	
	@Override
	protected EditText getNoteField()
	{
		return (EditText)findViewById(R.id.EditTextNote);
	}

	private void showMore(boolean bShow)
	{
		// No-op when the state is unchanged, so a repeated request does not save and restart
		// again.
		if (m_bShowMore == bShow)
			return;
		m_bShowMore = bShow;
		
		// Save before restarting so the new activity reopens the stored record under m_lRecordID
		// rather than losing edits.
		saveRecord();
		
		Uri uri = ContentUris.withAppendedId(ClxContacts.CONTENT_URI, m_lRecordID);
		
		Intent intent;
		if (getIntent() == null)
			intent = new Intent(getContext(), getClass());
		else
			intent = new Intent(getIntent());
		// The extra is the inverse of the show state: a mini edit means "more" is hidden.
		intent.putExtra("miniEdit", !m_bShowMore);
		intent.setData(uri);
		// Only an existing record, one with a positive ID, is reopened as an edit.
		if (m_lRecordID > 0)
			intent.setAction(Intent.ACTION_EDIT);
		
		// Close this activity and restart it in the new show state
		finish();
		
		startActivity(intent);
	}

	protected void setTimeZone(String sTimeZone)
	{
		try
		{
			// Blank input clears the zone. TimeZone.getTimeZone returns GMT for an unknown ID
			// rather than throwing, so the catch only covers other failures.
			if( Utility.isNullOrWhiteSpace( sTimeZone ) == true )
				setTimeZone((TimeZone)null);
			else
				setTimeZone(TimeZone.getTimeZone(sTimeZone));
		}
		catch(Exception e)
		{
			Log.e(TAG, "setTimeZone()", e);

			// Any exception falls back to the device zone.
			setTimeZone(TimeZone.getDefault());
		}
	}
	
	protected void setTimeZone(TimeZone timezone)
	{
		if (m_cSpinnerTimeZone != null)
			TimeZoneEntry.setTimeZone(m_cSpinnerTimeZone, timezone);
	}
	
	protected void updatePhoneLabelInstances()
	{
		// Update the instances of the Work Phone fields
		updatePhoneLabelInstance((LinearLayout)findViewById(R.id.LinearLayoutWorkPhone2), 2, getString(R.string.label_contact_work_phone));
		updatePhoneLabelInstance((LinearLayout)findViewById(R.id.LinearLayoutWorkPhone3), 3, getString(R.string.label_contact_work_phone));
		
		// Update the instances of the Home Phone fields
		updatePhoneLabelInstance((LinearLayout)findViewById(R.id.LinearLayoutHomePhone2), 2, getString(R.string.label_contact_home_phone));
		updatePhoneLabelInstance((LinearLayout)findViewById(R.id.LinearLayoutHomePhone3), 3, getString(R.string.label_contact_home_phone));
		
		// Update the instances of the Mobile Phone fields
		updatePhoneLabelInstance((LinearLayout)findViewById(R.id.LinearLayoutMobilePhone2), 2, getString(R.string.label_contact_mobile_phone));
		updatePhoneLabelInstance((LinearLayout)findViewById(R.id.LinearLayoutMobilePhone3), 3, getString(R.string.label_contact_mobile_phone));
	}
	
	protected void updatePhoneLabelInstance(LinearLayout linearLayout, int phoneInstanceCode, String originalLabel)
	{
		// Instance 1 and below keep the plain label.
		if( linearLayout == null || phoneInstanceCode <= 1 )
			return;
		
		if( linearLayout.getChildCount() > 0 )
		{
			for( int i = 0, childCount = linearLayout.getChildCount(); i < childCount; i++ )
			{
				View view = linearLayout.getChildAt(i);
				
				// EditText is tested first because it is a subclass of TextView; otherwise its
				// text, not its hint, would be relabelled.
				if( view instanceof EditText )
				{
					EditText editText = (EditText)view;
					
					String hint = editText.getHint().toString();
					if( hint.equalsIgnoreCase( originalLabel ) )
					{
						// Example: hint "Work Phone" becomes "Work Phone 2". A label already
						// suffixed no longer matches, so repeated calls do not append twice.
						editText.setHint( hint + " " + Integer.toString( phoneInstanceCode ) );
					}
				}
				else if( view instanceof TextView )
				{
					TextView textView = (TextView)view;
					String text = textView.getText().toString();
					if( text.equalsIgnoreCase( originalLabel ) )
					{
						textView.setText( text + " " + Integer.toString( phoneInstanceCode ) );
					}
				}
			}
		}
	}
	
	
	private void reloadRingtoneDisplay()
	{
		// The default ringtone text depends on the categories, so category changes must refresh
		// it.
		loadRingtoneDisplay(m_lRingtoneID, Categories.getNormalizedCategoryList( m_sCategories ));
	}
	
	private void loadRingtoneDisplay(long lRingtoneID, String sCategories)
	{
		if( !App.isRingtoneSupported() )
			return;
		
		// Recorded only when ringtones are supported, because of the early return above.
		m_lRingtoneID = lRingtoneID;
		// A positive ID is a stored ringtone row, -1 means silent, and 0 means use a category
		// default. Other negative IDs change nothing on screen.
		if( m_lRingtoneID > 0 )
		{
			Cursor cursor = App.DB.getRingtone(  m_lRingtoneID );
			if( cursor != null )
			{
				if( cursor.moveToFirst() )
				{
					String sURI  = cursor.getString( 1 );
					String sName = cursor.getString( 6 );
					// The loaded URI is copied into the original as well, so a freshly loaded
					// ringtone is treated as unchanged. An empty URI leaves both as they were.
					if( sURI != null && sURI.length() > 0 )
					{
						m_uriRingtone = Uri.parse( sURI );
						m_uriRingtoneOriginal = m_uriRingtone;
						
						if (findViewById(R.id.ButtonRingtone) != null)
							((Button)findViewById(R.id.ButtonRingtone)).setText( sName );
					}
				}
				
				cursor.close();
			}
		}
		else if( lRingtoneID == -1 )
		{
			m_uriRingtone = Ringtones.RINGTONE_SILENT_URI;
			m_uriRingtoneOriginal = m_uriRingtone;
			
			if (findViewById(R.id.ButtonRingtone) != null)
				((Button)findViewById(R.id.ButtonRingtone)).setText( getContext().getString(R.string.ringtone_silent) );
		}
		else if( lRingtoneID == 0)
		{
			// We have no selected ringtone, so check the categories for a default
			String sRingtoneName = getRingtoneNameFromCategories( sCategories );
			if (findViewById(R.id.ButtonRingtone) != null)
			{
				if( Utility.isNullOrWhiteSpace( sRingtoneName ) == false )
					((Button)findViewById(R.id.ButtonRingtone)).setText( getContext().getString(R.string.ringtone_default) + " (" + sRingtoneName + ")");
				else
					((Button)findViewById(R.id.ButtonRingtone)).setText( getContext().getString(R.string.ringtone_default) );
			}
		}
	}

	@Override
	protected void onCategoryAdd(String sCategoryName) 
	{
		super.onCategoryAdd(sCategoryName);
		reloadRingtoneDisplay();
	}

	@Override
	protected void removeCategory(String sName)
	{
		super.removeCategory(sName);
		reloadRingtoneDisplay();
	}
	
	// Called when a field should have focus for when the activity is created or 
	// resumed.
	@Override
	protected void focusOnField()
	{
		// A pending resume focus ID takes precedence over the field chosen at creation.
		if (m_iFocusIDOnResume != 0)
		{
			super.focusOnField();
			return;
		}
		
		// -1 means leave focus alone. 1 means the end of the note. Any other value means the last
		// name.
		if (m_focusField == -1)
			return;
		
		if (m_focusField == 1)
		{
			Toast.makeText(getContext(), R.string.scrolling_to_end_of_note, Toast.LENGTH_SHORT).show();
			
			// Set focus at the end of the note field
			focusAtEndOfField((EditText)findViewById(R.id.EditTextNote));
		}
		else
			focusAtEndOfField((EditText)findViewById(R.id.EditTextLastName));
	}
	
	private void initializeMore()
	{
		if (m_buttonMore == null)
			return;
		
		m_buttonMore.setShowMore(m_bShowMore);
		m_buttonMore.setAlwaysShowMore(App.getPrefBool("contactShowMoreByDefault"));
		if (m_checkAlwaysShowMore != null)
			m_checkAlwaysShowMore.setChecked(App.getPrefBool("contactShowMoreByDefault"));
		
		m_buttonMore.setListener(new MoreButton.MoreButtonListener()
		{
			@Override
			public void onShowMore(boolean bShow)
			{
				clearFocus();
				showMore(bShow);
			}
			
			@Override
			public void onAlwaysShowMore(boolean bAlways)
			{
				App.setPrefBool("contactShowMoreByDefault", bAlways);
				clearFocus();
				
				showMore(m_bShowMore);
			}
		});
		
		if (m_checkAlwaysShowMore != null)
		{
			m_checkAlwaysShowMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					App.setPrefBool("contactShowMoreByDefault", isChecked);
					clearFocus();
					
					// Show or hide the more button depending on the checked state and show state
					if (m_bShowMore == true && isChecked == true)
						m_buttonMore.setVisibility(View.GONE);
					else
						m_buttonMore.setVisibility(View.VISIBLE);

					// Skipped while loading, so setting the check box during load does not scroll
					// to it.
					if (!m_bLoading)
					{
						// Keep the check box in view after the layout changes
						m_handler.post(new Runnable()
						{
							@Override
							public void run() { m_checkAlwaysShowMore.getParent().requestChildFocus(m_checkAlwaysShowMore, m_checkAlwaysShowMore); }
						});
					}
				}
			});
		}
		
		// Show or hide the more button depending on the checked state and show state
		if (m_bShowMore == true && m_buttonMore.isAlwaysShowMore())
			m_buttonMore.setVisibility(View.GONE);
		else
			m_buttonMore.setVisibility(View.VISIBLE);
	}

	protected int fixAddressLabel(int param, int addressType1, int addressType2)
	{
		// create the preferred address type
		int preferredAddressType = 2;
		// Example: types (2, 1) give preferred 1, which collides with type 2 and becomes 3. Types
		// (1, 0) keep preferred 2.
		if (2 == addressType1)
			preferredAddressType = 1;
		if (preferredAddressType == addressType2)
			preferredAddressType = 3;

		// use the preferred label when the label is unset or collides with one of the given address types
		if( 
			(addressType1 != 0 && param == addressType1) ||
			(addressType2 != 0 && param == addressType2) ||
			param == 0
		  )
			return preferredAddressType;
		else
			return param;						// does not require fixing
	}
	
	@Override
	public long getAddDate() {
		return 0;
	}

	public static class DateOption extends GenericOptionList.GenericOption
	{
		public static final int DATEOPTION_CLEAR = 2;
		/**
		 * The IDs identify which option the user chose in the date option list.
		 */
		public static final int DATEOPTION_EDIT = 1;

		public DateOption(int id, String sName)
		{
			super(id, sName);
		}

		public static DateOption[] getAll(Context context)
		{
			return new DateOption[] {
					new DateOption(DATEOPTION_EDIT, context.getString(R.string.edit)),
					new DateOption(DATEOPTION_CLEAR, context.getString(R.string.clear))
			};
		}
	}
}
