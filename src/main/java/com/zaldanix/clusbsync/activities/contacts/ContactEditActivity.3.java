package com.zaldanix.clusbsync.activities.contacts;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Userfields;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.Calendar;

/**
 * Edits a contact or contact template. Records are loaded into the UI by field type, and date and
 * user-field dialogs are managed by numeric IDs 5 to 9.
 */
public class ContactEditActivity extends BaseEditActivity
{
    private static String TAG = "ContactEditActivity";

    private Spinner m_spChat1                   = null;
    private Spinner m_spChat2                   = null;
    private Spinner m_spChat3                   = null;    
    
    private DateOption[] m_cDateOptions      = null;    
    private Userfields.ClxUserField[] m_cUserFields = null;      	

    Button m_cButtonLabel                    = null;

	/**
	 * Next slot (1 to 3) for each repeatable phone type while a record is loading.
	 */
	private int     m_iOnWorkPhone           = 1;
	private int     m_iOnHomePhone           = 1;
	private int     m_iOnMobilePhone         = 1;
    /**
     * Milliseconds for the date; 0 means no date is set.
     */
    private long    m_lBirthday              = 0;
    private long    m_lAnniversary           = 0;

    /**
     * When above 0, this record is loaded instead of m_lRecordID.
     */
    protected long  m_lMergedRecordID        = 0;
    private LocationPickerDialog.LocationInfo   m_cAddressWork  = new LocationPickerDialog.LocationInfo();
    private LocationPickerDialog.LocationInfo   m_cAddressHome  = new LocationPickerDialog.LocationInfo();
    private LocationPickerDialog.LocationInfo   m_cAddressOther = new LocationPickerDialog.LocationInfo();
    
    
    private String  m_sFirstNameOriginal     = null;
    private String  m_sMiddleNameOriginal    = null;
    private String  m_sLastNameOriginal      = null;
    private String  m_sCompanyOriginal       = null;
    
    /**
     * True only while loadRecord is filling the UI.
     */
    private boolean m_bLoading               = false;    
    
    @Override
    protected void loadRecord()
    {
    	super.loadRecord();
    	
		Cursor cRecord = null;
        Cursor cTemplate = null;
        
    	// Marks the UI as being filled from the record. The catch below swallows exceptions, so
    	// the flag is always cleared at the end of this method.
    	m_bLoading = true;
        
        try
        {
            // The per-type phone counters must start at 1 before each load. Otherwise reloading
            // would carry on from the previous count and push numbers into the second and third
            // slots or drop them.
            m_iOnWorkPhone = 1;
            m_iOnHomePhone = 1;
            m_iOnMobilePhone = 1;
            
    	    long lRecordID = m_lRecordID;    		    	    

    		// If we've merged two records then load the results
    		if ( m_lMergedRecordID > 0 )
    			lRecordID = m_lMergedRecordID;

            Log.setLogStage(1);

    	    // With no record or no database, cursorToUI(null) still runs so the screen is filled
    	    // for a new record.
    	    if ( lRecordID <= 0 || App.DB == null )
    	    	cursorToUI(null);
    	    else if ( m_bIsTemplate == false )
    	    	cRecord = App.DB.getContact(lRecordID);
            else
            {                	
            	// A template ID of 0 means the template is loaded directly. Otherwise a new
            	// template is built from the contact, as below.
            	if ( m_lTemplateFromID == 0 )
            	{
            		// Templates always load from m_lRecordID; a merged record ID is not used on
            		// this path.
            		cTemplate = App.DB.getTemplate(m_lRecordID);
            		
            		if ( cTemplate != null && cTemplate.moveToFirst() )	                    	 
            			cRecord = App.DB.templateToContact(cTemplate);
            	}
            	else
            	{
            		Cursor cContact = App.DB.getContact(m_lRecordID);
            		if ( cContact != null )
            		{
                		if ( cContact.moveToFirst() )
                		{
	                    	// The contact row is turned into template values. Its "data" JSON is
	                    	// then unpacked back into a cursor with the contact columns, so
	                    	// cursorToUI sees the same shape as for a real contact.
	                    	ContentValues contentValues = App.DB.contactToTemplate(ClSqlDatabase.cursorToContentValues(cContact));
	                    	
	                    	ContentValues contentValuesContact = ClSqlDatabase.JSONtoContentValues(contentValues.getAsString("data"));                    	
	                    	
	                		cRecord = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), contentValuesContact);                    	
                		}	
                		cContact.close();
                		cContact = null;
            		}
            	}
            }
    	    
    	    if ( cRecord != null )
			{ 				
                Log.setLogStage(2);

				if ( cRecord.moveToFirst() )
				{					
					cursorToUI(cRecord);										
					
					cRecord.close();
					cRecord = null;
										
                    // cTemplate stays open until here because the template name is read from its
                    // column 1 after the fields are filled.
                    if ( m_bIsTemplate && cTemplate != null )
                        if ( findViewById(R.id.editTextTemplateName) != null )
                            ((EditText)findViewById(R.id.editTextTemplateName)).setText(cTemplate.getString(1));
				}		
			}

            if ( cTemplate != null )
                cTemplate.close();
    	} 
        catch ( Exception e ) 
        { 
            Log.e(TAG, "loadRecord()", e);
        }

        // Covers the case where an exception left cRecord open before it was closed above.
        if ( cRecord != null )
            cRecord.close();

        // The summary fields mirror the detail fields once they are filled. Templates skip this
        // step.
        if ( m_bIsTemplate == false )
        {
            if ( findViewById(R.id.EditTextLastNameSummary) != null && 
                 findViewById(R.id.EditTextLastName) != null )
                ((EditText)findViewById(R.id.EditTextLastNameSummary)).setText(((EditText)findViewById(R.id.EditTextLastName)).getText());
            if ( findViewById(R.id.EditTextFirstNameSummary) != null && 
                 findViewById(R.id.EditTextFirstName) != null )
                ((EditText)findViewById(R.id.EditTextFirstNameSummary)).setText(((EditText)findViewById(R.id.EditTextFirstName)).getText());
            if ( findViewById(R.id.EditTextCompanySummary) != null && 
                 findViewById(R.id.EditTextCompany) != null )
                ((EditText)findViewById(R.id.EditTextCompanySummary)).setText(((EditText)findViewById(R.id.EditTextCompany)).getText());
            
            if ( findViewById(R.id.EditTextWorkPhoneSummary) != null && 
                 findViewById(R.id.EditTextWorkPhone) != null )
                ((EditText)findViewById(R.id.EditTextWorkPhoneSummary)).setText(((EditText)findViewById(R.id.EditTextWorkPhone)).getText());
            if ( findViewById(R.id.EditTextMobilePhoneSummary) != null && 
                 findViewById(R.id.EditTextMobilePhone) != null )
                ((EditText)findViewById(R.id.EditTextMobilePhoneSummary)).setText(((EditText)findViewById(R.id.EditTextMobilePhone)).getText());
        }

        Log.setLogStage(0);

        // The logged names come from the fields captured as originals during the load. Records
        // that are not saved yet are logged as new.
        if ( m_lRecordID > 0 )
            Log.d(TAG, "loadRecord() " + ClxContacts.createFullName(m_sFirstNameOriginal, m_sMiddleNameOriginal, m_sLastNameOriginal, null, null) + 
                (m_sCompanyOriginal == null ? "" : ", " + m_sCompanyOriginal));
        else
            Log.d(TAG, "loadRecord() [new record]");
        
    	m_bLoading = false;
    }
    
    private void updateUIField(int iFieldID, String sData)
    {
    	// Values are trimmed before display; null passes through unchanged.
    	if ( sData != null )
    		sData = sData.trim();

        EditText editText = (EditText)findViewById(iFieldID);
        if ( editText != null )        	
        	if ( iFieldID == R.id.EditTextNote && useHTMLNotes(sData) )
        	{
        		editText.setText(textToHTMLSpan(sData));
        		m_bSaveNoteAsHTML = true;
        	}
        	else
        		editText.setText(sData);
    }
    
    private void updateUICheckField(int iFieldID, long lData)
    {
        CheckBox checkBox = (CheckBox)findViewById(iFieldID);
        if ( checkBox != null )
            checkBox.setChecked(lData == 1);   
    }
    
    private void updateUIAddress(int iLabel)
    {
        LocationPickerDialog.LocationInfo   cLocationInfo   = null;
        int                                 iFieldID        = 0;
        
        // Label 1 is work, 2 is home and 3 is other. Any other label changes nothing.
        switch (iLabel)
        {
            case 1: cLocationInfo = m_cAddressWork; iFieldID = R.id.editTextWorkAddress; break;
            case 2: cLocationInfo = m_cAddressHome; iFieldID = R.id.editTextHomeAddress; break;
            case 3: cLocationInfo = m_cAddressOther; iFieldID = R.id.editTextOtherAddress; break;
        }

        if ( cLocationInfo != null && iFieldID != 0 && findViewById(iFieldID) != null )
            ((EditText)findViewById(iFieldID)).setText(cLocationInfo.getLocationText(false));
    }
    
    private void updateUIChat(int iChatID, Cursor cRecord)
    {
    	Spinner spinner = null;
        int     iFieldID = 0;
    	
        switch (iChatID)
        {
            case 1: spinner = m_spChat1; iFieldID = R.id.EditTextIMChat1; break;
            case 2: spinner = m_spChat2; iFieldID = R.id.EditTextIMChat2; break;
            case 3: spinner = m_spChat3; iFieldID = R.id.EditTextIMChat3; break;
        }
    	
        // Only chat IDs 1 to 3 are handled; cRecord must be non-null for those.
        if ( spinner != null )
        {        
        	updateUIField(iFieldID, cRecord.getString(ClxContacts.Fields.getIMValueCol(iChatID)));
        	int iProtocol = cRecord.getInt(ClxContacts.Fields.getIMServiceProtocolCol(iChatID));
        	// Unknown protocols select the last spinner entry
        	if ( iProtocol < 0 )
        		iProtocol = 9;
        	spinner.setSelection(iProtocol);
        }
    }
    
    // We have numbered the phone numbers by types, but for people who have more than one of the same number
    // type we have to keep track of how many of each type of phone we have encountered
    private void updateUIPhone(int iPhoneID, Cursor cRecord)    
    {
        int     iFieldID        = 0;
        int     iFieldSectionID = 0;
        
        // Home, mobile and work each have three slots, filled in the order the entries are met.
        // The counter advances on every entry of its type, so a fourth home number finds no slot,
        // leaves iFieldID at 0 and is not shown.
        int iPhoneType = cRecord.getInt(ClxContacts.Fields.getPhoneLabelCol(iPhoneID));
        switch ( iPhoneType )
        {
            case 1: // home
            {
                switch ( m_iOnHomePhone )
                {
                    case 1: iFieldID = R.id.EditTextHomePhone; break;
                    case 2: 
                    {
                    	iFieldID = R.id.EditTextHomePhone2;
                    	iFieldSectionID = R.id.LinearLayoutHomePhone2; 
                    	break;
                    }
                    case 3: 
                    {
                    	iFieldID = R.id.EditTextHomePhone3; 
                    	iFieldSectionID = R.id.LinearLayoutHomePhone3;                     	
                    	break;
                    }                	
                }                
                m_iOnHomePhone++;
                break;
            }
            
            case 2: // mobile
            {
                switch ( m_iOnMobilePhone )
                {
                    case 1: iFieldID = R.id.EditTextMobilePhone; break;
                    case 2: 
                    {
                    	iFieldID = R.id.EditTextMobilePhone2;
                    	iFieldSectionID = R.id.LinearLayoutMobilePhone2; 
                    	break;
                    }
                    case 3: 
                    {
                    	iFieldID = R.id.EditTextMobilePhone3;
                    	iFieldSectionID = R.id.LinearLayoutMobilePhone3; 
                    	break;
                    }
                }
                m_iOnMobilePhone++;
                break;
            }
            
            case 12: // main
            {
            	iFieldID = R.id.EditTextMainPhone;
            	iFieldSectionID = R.id.LinearLayoutMainPhone; 
            	break;
            }
                
            case 3: // work
            {
                switch ( m_iOnWorkPhone )
                {
                    case 1: iFieldID = R.id.EditTextWorkPhone; break;
                    case 2: 
                    {
                    	iFieldID = R.id.EditTextWorkPhone2;
                    	iFieldSectionID = R.id.LinearLayoutWorkPhone2;
                    	break;
                    }
                    case 3:
                    {
                    	iFieldID = R.id.EditTextWorkPhone3;
                    	iFieldSectionID = R.id.LinearLayoutWorkPhone3; 
                    	break;
                    }
                }
                m_iOnWorkPhone++;
                break;                
            }
                
            case 4: // work fax
            {
            	iFieldID = R.id.EditTextWorkFax;	            	  
            	break;
            }
                
            case 7: // other
            {
            	iFieldID = R.id.EditTextOtherPhone; 	            	
            	break;
            }
                
            case 13: // other fax
            {
            	iFieldID = R.id.EditTextOtherFax;
            	iFieldSectionID = R.id.LinearLayoutOtherFax;
            	break;
            }
                
            case 6: // pager
            {
            	iFieldID = R.id.EditTextPagerPhone;
            	iFieldSectionID = R.id.LinearLayoutPagerPhone;
            	break;
            }
            
            case 9: // car
            {
            	iFieldID = R.id.EditTextCarPhone;
            	iFieldSectionID = R.id.LinearLayoutCarPhone;
            	break;
            }
            
            case 10: // company main
            {
            	iFieldID = R.id.EditTextCompanyPhone; 	            	
            	break;
            }
            
            case 14: // radio
            {
            	iFieldID = R.id.EditTextRadioPhone;
            	iFieldSectionID = R.id.LinearLayoutRadioPhone;
            	break;
            }
            
            case 8: // callback
            {
            	iFieldID = R.id.EditTextCallbackPhone;
            	iFieldSectionID = R.id.LinearLayoutCallbackPhone;
            	break;
            }
            
            case 5: // home fax
            {
            	iFieldID = R.id.EditTextHomeFax;
            	iFieldSectionID = R.id.LinearLayoutHomeFax;
            	break;
            }
            
            case 19: // assistant
            {
            	iFieldID = R.id.EditTextAssistantPhone; 	            	
            	break;
            }
            
            default: iFieldID = 0; break;
        }
        if ( iFieldID > 0 && findViewById(iFieldID) != null )
        {
        	String sNumber = cRecord.getString(ClxContacts.Fields.getPhoneValueCol(iPhoneID));
        	String sCurrentWork = ((EditText)findViewById(iFieldID)).getText().toString();
        	// An empty incoming number never blanks a field that already holds text. Types without
        	// a counter (main, fax, pager and the like) always map to the same field, so a later
        	// empty entry of that type leaves the earlier number in place, while a later non-empty
        	// one replaces it.
        	updateUIField(iFieldID, (sCurrentWork != null && sCurrentWork.length() > 0 && (sNumber == null || sNumber.length() == 0) ? sCurrentWork : sNumber));
        	// The second and third slots and the rarer types sit in sections hidden by the layout,
        	// which become visible only once a number lands in them.
        	if ( iFieldSectionID != 0 && findViewById(iFieldSectionID) != null )
        		findViewById(iFieldSectionID).setVisibility(View.VISIBLE);
        } 
    }   
       
    private void updateUICustom(int iFieldID, Cursor cRecord)
    {
        int iEditTextID = 0;
        int iLabelID = 0;
        
        switch (iFieldID)
        {
            // Only IDs 1 to 20 map to views; any other ID leaves both view IDs at 0.
            case 1: iEditTextID = R.id.EditTextUser1; iLabelID = R.id.TextViewUser1; break;
            case 2: iEditTextID = R.id.EditTextUser2; iLabelID = R.id.TextViewUser2; break;
            case 3: iEditTextID = R.id.EditTextUser3; iLabelID = R.id.TextViewUser3; break;
            case 4: iEditTextID = R.id.EditTextUser4; iLabelID = R.id.TextViewUser4; break;
            case 5: iEditTextID = R.id.EditTextUser5; iLabelID = R.id.TextViewUser5; break;
            case 6: iEditTextID = R.id.EditTextUser6; iLabelID = R.id.TextViewUser6; break;
            case 7: iEditTextID = R.id.EditTextUser7; iLabelID = R.id.TextViewUser7; break;
            case 8: iEditTextID = R.id.EditTextUser8; iLabelID = R.id.TextViewUser8; break;
            case 9: iEditTextID = R.id.EditTextUser9; iLabelID = R.id.TextViewUser9; break;
            case 10: iEditTextID = R.id.EditTextUser10; iLabelID = R.id.TextViewUser10; break;
            case 11: iEditTextID = R.id.EditTextUser11; iLabelID = R.id.TextViewUser11; break;
            case 12: iEditTextID = R.id.EditTextUser12; iLabelID = R.id.TextViewUser12; break;
            case 13: iEditTextID = R.id.EditTextUser13; iLabelID = R.id.TextViewUser13; break;
            case 14: iEditTextID = R.id.EditTextUser14; iLabelID = R.id.TextViewUser14; break;
            case 15: iEditTextID = R.id.EditTextUser15; iLabelID = R.id.TextViewUser15; break;
            case 16: iEditTextID = R.id.EditTextUser16; iLabelID = R.id.TextViewUser16; break;
            case 17: iEditTextID = R.id.EditTextUser17; iLabelID = R.id.TextViewUser17; break;
            case 18: iEditTextID = R.id.EditTextUser18; iLabelID = R.id.TextViewUser18; break;
            case 19: iEditTextID = R.id.EditTextUser19; iLabelID = R.id.TextViewUser19; break;
            case 20: iEditTextID = R.id.EditTextUser20; iLabelID = R.id.TextViewUser20; break;
        }
        
        if ( iEditTextID != 0 )
        {
            // A null cursor clears the field to an empty string.
            if ( cRecord != null )
            	updateUIField(iEditTextID, cRecord.getString(ClxContacts.Fields.getCustomValueCol(iFieldID)));
            else
            	updateUIField(iEditTextID, "");
        }
        
        // User Field Labels
        if ( iFieldID > 0 && iFieldID <= m_cUserFields.length )
        {
            String sLabel = m_cUserFields[iFieldID-1].m_sName;
            TextView labelTextView = (TextView)findViewById(iLabelID);
            EditText hintTextView = (EditText)findViewById(iEditTextID);
            
            if ( labelTextView != null )
                labelTextView.setText(sLabel);
            
            if ( hintTextView != null )
                hintTextView.setHint(sLabel);
        }        
    }   
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog = super.onCreateDialog(id);
    	
    	// A dialog is built here only when the base class did not create one for this ID.
    	if ( dialog == null )    	
	        switch (id) 
	        {
	            case 5: // birthday date picker
	            {
	            	Calendar date = Calendar.getInstance();
	            	ClxDatePickerDialog dialogDatePicker = new ClxDatePickerDialog(getContext(), getDialogTheme());
	            	dialog = dialogDatePicker;
	            	int iCurrentYear = date.get(Calendar.YEAR);
	            	
	            	dialogDatePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
	            	{
						@Override
						public void onDateSelected(int iYear, int iMonth, int iDay)
						{
							updateBirthday(iYear, iMonth, iDay);
						}	            			
	            	});	            	
	            	
	            	// The picker offers years from 100 before to 5 after the current year.
	            	dialogDatePicker.setYearRange(iCurrentYear - 100, iCurrentYear+5);
	                break;
	            }
	
	            case 6: // anniversary date picker
	            {
	            	Calendar date = Calendar.getInstance();
	            	ClxDatePickerDialog dialogDatePicker = new ClxDatePickerDialog(getContext(), getDialogTheme());
	            	dialog = dialogDatePicker;
	            	int iCurrentYear = date.get(Calendar.YEAR);
	            	
	            	dialogDatePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
	            	{
						@Override
						public void onDateSelected(int iYear, int iMonth, int iDay)
						{
							updateAnniversary(iYear, iMonth, iDay);
						}	            			
	            	});	            	
	            	
	            	dialogDatePicker.setYearRange(iCurrentYear - 100, iCurrentYear+5);	            	
	                break;
	            }
	
	            case 7: // birthday options
	            {
	                dialog = new GenericOptionList(getContext(), m_cDateOptions, getDialogTheme());
	                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	                {
	                	// This will be called after the options.
	                	@Override
						public void onDismiss(DialogInterface dialog) 
						{						
							GenericOptionList dialogSelect = (GenericOptionList)dialog;
							if ( dialogSelect.m_bCanceled == false )
							{	
								GenericOptionList.GenericOption optionSelected = (GenericOptionList.GenericOption)dialogSelect.m_oResult;
								// Option 1 opens the date picker. Any other choice, including a
								// null result, clears the date with zeros. Cancelling leaves the
								// date as it was.
								if ( optionSelected != null && optionSelected.m_lID == 1 )
									showDialog(5);								 
								else
			                        updateBirthday(0, 0, 0);
							}
						}
                    });	                
	                break;
	            }
	
	            case 8: // anniversary options
	            {
	                dialog = new GenericOptionList(getContext(), m_cDateOptions, getDialogTheme());
	                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	                {
	                	// This will be called after the options.
	                	@Override
						public void onDismiss(DialogInterface dialog) 
						{
							GenericOptionList dialogSelect = (GenericOptionList)dialog;
							if ( dialogSelect.m_bCanceled == false )
							{	
								GenericOptionList.GenericOption optionSelected = (GenericOptionList.GenericOption)dialogSelect.m_oResult;
								// Option 1 opens the anniversary picker. Any other choice clears
								// the date with zeros. Cancelling keeps it.
								if ( optionSelected != null && optionSelected.m_lID == 1 )
									showDialog(6);								 
								else
									updateAnniversary(0, 0, 0);
							}
						}
                    });
	                break;
	            }            
	            
	            case 9: // contact user field labels
	            {	            	
	                dialog = new GenericOptionList(getContext(), m_cUserFields, getDialogTheme());
	                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	                {
	                	// This will be called after the options.
	                	@Override
						public void onDismiss(DialogInterface dialog) 
						{
							GenericOptionList optionsUserField = (GenericOptionList)dialog;
							// m_cButtonLabel is the button that asked for a label. It is cleared
							// only after a real pick, so cancelling or a null result keeps the
							// same target. The chosen field is kept in the button's tag.
							if ( optionsUserField.m_bCanceled == false && m_cButtonLabel != null )
							{									
								if ( optionsUserField.m_oResult != null )
								{
									Userfields.ClxUserField userField = (Userfields.ClxUserField)optionsUserField.m_oResult;
									m_cButtonLabel.setText(userField.m_sName);
									m_cButtonLabel.setTag(userField);
									m_cButtonLabel = null;
								}
							}
						}
					});
	                break;
	            }
	        }
    	
    	return dialog;
    }
    
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    	
        switch (id) 
        {
            case 5: // birthday date picker
            {
                Calendar dateTime = Calendar.getInstance();                                        
                // A birthday of 0 means none is set, so the picker opens on today's date. The
                // creation step runs once per ID, but this runs before every showing, so the
                // picker reflects the current value.
                if ( m_lBirthday != 0 )
                	dateTime.setTimeInMillis(m_lBirthday);
                ClxDatePickerDialog dialogDatePicker = (ClxDatePickerDialog)dialog;
                // Calendar.MONTH is zero-based, so January is passed as 0.
                dialogDatePicker.initialize(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
                dialogDatePicker.setSelectedDate(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
                break;
            }
            
            case 6: // anniversary date picker
            {
                Calendar dateTime = Calendar.getInstance();                                        
                // An anniversary of 0 means none is set, and the picker opens on today's date.
                if ( m_lAnniversary != 0 )
                	dateTime.setTimeInMillis(m_lAnniversary);
                ClxDatePickerDialog dialogDatePicker = (ClxDatePickerDialog)dialog;
                dialogDatePicker.initialize(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
                dialogDatePicker.setSelectedDate(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
                break;
            }
        }
    }
}
