/*
 * Edits one expense record, or an expense template, in a form. onCreate works out from the intent
 * action whether the record is new or existing. initializeView builds the type, currency, payment
 * and tip spinners from the database. onResume then calls loadRecord, which passes a cursor, or
 * null for defaults, to cursorToUI. saveRecord runs the other way: it gathers the form through
 * recordToContentValues and inserts or updates the expense or template. Amounts are stored as
 * whole minor units scaled by each currency's digit count. The date lives in a UTC Calendar that
 * counts only while the has-date checkbox is ticked, and m_bLoading mutes the checkbox and tip
 * listeners while loadRecord fills the form.
 */
package com.zaldanix.clusbsync.activities.expenses;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClSqlDatabase.ExpenseCurrencyInfo;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.dialogs.ClxDateTimePickerDialog;
import com.zaldanix.clusbsync.dialogs.ClxDateTimePickerDialog.OnDateTimeSelectedListener;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog.LocationInfo;
import com.zaldanix.clusbsync.helpers.HtmlHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.helpers.Utility.SpinnerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Record type 6 is the code passed for expenses to the attachment, change-notification and
 * field-list calls. m_lRecordID is positive for an existing record, -1 for an insert and -2 for an
 * unrecognised intent action.
 */
public class ExpenseActivity extends BaseEditActivity {
	private static final String TAG = "ExpenseActivity";
	
	private ButtonSpinner m_spType = null;
	private EditText m_textAmount = null;
	
	private ButtonSpinner m_spTip = null;
	private Button m_buttonTip = null;
	
	private ButtonSpinner m_spCurrency = null;
	private AutoCompleteTextView m_textVendor = null;
	
	private CheckBox m_checkHasDate = null;
	private Button  m_buttonDate = null;
	/**
	 * Stays null until a date is first needed, so a new record with no date also has no Calendar;
	 * it is always created in the UTC zone.
	 */
	protected Calendar m_calDate = null;

	private EditText m_textLocation = null;
	private ButtonSpinner m_spMethod = null;
	private CheckBox m_checkPrivate = null;
	private EditText m_textNote = null;
	
	private ButtonSpinner m_cSpinnerOwner = null;
	private LinearLayout  m_layoutOwner = null;
	
	/**
	 * Passed to showDialog and matched in onCreateDialog and onPrepareDialog to build and refresh
	 * the date-time picker.
	 */
	public static final int START_DATE_DIALOG_ID = 99;
	
	/**
	 * True only while loadRecord fills the form, so that the has-date checkbox and the tip spinner
	 * ignore the changes made in code instead of reacting as if the user made them.
	 */
	boolean m_bLoading = false;
	
	/**
	 * Holds the full structured location (coordinates, address parts, map files); only its name is
	 * shown in m_textLocation, and recordToContentValues writes every part.
	 */
	private LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
	
	/**
	 * Maps a currency id to its info, whose Digits gives how many decimal places an amount in that
	 * currency carries; it is read on load, on save and by the tip calculator.
	 */
	protected HashMap<Long, ExpenseCurrencyInfo> m_hashCurrencyInfo = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      
		// The side menu is turned off before the view is built, because initializeView runs at the
		// end of this method.
		m_bUseSideMenu = false;
		
		Intent cIntent = getIntent();
		String sAction = cIntent.getAction();
				
		// ACTION_EDIT takes the record id from the last path segment of the data URI, so a URI
		// ending in 42 edits record 42; a missing URI leaves the inherited id untouched.
		if (sAction != null && Intent.ACTION_EDIT.equals(sAction)) 
        {
            Uri uri = cIntent.getData();
            
            if (uri != null)        		
            	m_lRecordID = Long.parseLong(uri.getLastPathSegment());
        }
        else
        if (sAction != null && Intent.ACTION_INSERT.equals(sAction)) 
        {
        	m_lRecordID = -1;        	
        }
        else
        {
        	// An unrecognised action cannot be edited, so the activity closes before any view is
        	// built.
        	m_lRecordID = -2;
        	Log.e(TAG, "Unknown action, exiting");
        	finish();
        	return;
        }			
				
		// RESULT_SAVED_INSTANCE tells onResume to skip loadRecord, so a recreated activity keeps
		// the restored form instead of reloading it from the database.
		if (savedInstanceState != null)
			m_iResultCode = RESULT_SAVED_INSTANCE;
		
		// Android requires this window feature to be requested before setContentView, which
		// initializeView calls next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeView();
	}

	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		// One list is reused for the type, currency and method lookups; it is cleared before each
		// one, and toArray copies it, so each spinner gets its own array.
		ArrayList<SpinnerItem> arrayAll = new ArrayList<SpinnerItem>();
		
		Cursor cCursor = null;
	    SpinnerItem[] aItemsType = null;
	    SpinnerItem[] aItemsCurrency = null;
	    SpinnerItem[] aItemsMethod = null;
	    		
        if (isTabletSubScreen() == false)
        {
        	if (App.useInterfaceV4OrHigher(getContext()))
        		setContentView(R.layout.expense_edit_newinterface);
        	else
        		setContentView(R.layout.expense);
        		
        	showTemplateViews(m_bIsTemplate);
        }
		
		m_iViewParentID = R.id.LinearLayout01;
		
        if (isTabletSubScreen() == false)
        	TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 22);		
		
		// Shrink the field sizes if we are in small edit mode
		if (isSmallEditScreen())
		{
			ViewGroup vg = (ViewGroup) this.findViewById(R.id.LinearLayout01);
			Utility.changeEditText(vg);
		}			
		
		// Get a list of expense types from the backend and fill in the spinner.
		m_spType = (ButtonSpinner)findViewById(R.id.expense_type_spinner);		
		// Each lookup cursor gives the id in column 0 and the display name in column 1. When a
		// cursor is null, the matching items array stays null and is passed to fillSpinner as
		// null.
		cCursor = App.DB.getExpenseTypes();
		if (cCursor != null)
		{
			arrayAll.clear();
			boolean bCursorLoop = cCursor.moveToFirst();
			while (bCursorLoop) 
			{
				arrayAll.add(new SpinnerItem(cCursor.getString(1), cCursor.getLong(0)));
				
				bCursorLoop = cCursor.moveToNext();
			}
			cCursor.close();
			
			aItemsType = arrayAll.toArray(new SpinnerItem[arrayAll.size()]);
		}
	    
		// Get a list of currencies from the backend and fill in the spinner.
		m_spCurrency = (ButtonSpinner)findViewById(R.id.expense_currency_spinner);		
		cCursor = App.DB.getExpenseCurrencies();
		if (cCursor != null)
		{
			arrayAll.clear();
			boolean bCursorLoop = cCursor.moveToFirst();
			while (bCursorLoop) 
			{
				arrayAll.add(new SpinnerItem(cCursor.getString(1), cCursor.getLong(0)));
				
				bCursorLoop = cCursor.moveToNext();
			}
			cCursor.close();
			
			aItemsCurrency = arrayAll.toArray(new SpinnerItem[arrayAll.size()]);
		}
				
		// Get a list of payment methods from the backend and fill in the spinner.
		m_spMethod = (ButtonSpinner)findViewById(R.id.expense_method_spinner);		
		cCursor = Expenses.getMethods();
		if (cCursor != null)
		{
			arrayAll.clear();
			boolean bCursorLoop = cCursor.moveToFirst();
			while (bCursorLoop) 
			{
				arrayAll.add(new SpinnerItem(cCursor.getString(1), cCursor.getLong(0)));

				bCursorLoop = cCursor.moveToNext();
			}
			cCursor.close();

			aItemsMethod = arrayAll.toArray(new SpinnerItem[arrayAll.size()]);
		}		
				
		// Fill in the spinners
		Utility.fillSpinner(m_spType, getContext(), aItemsType, true, isSmallEditScreen());
		Utility.fillSpinner(m_spCurrency, getContext(), aItemsCurrency, false, isSmallEditScreen());
		Utility.fillSpinner(m_spMethod, getContext(), aItemsMethod, true, isSmallEditScreen());
		
		// Load the default currency
		long lDefaultCurrency = App.getPrefLong("expenseDefaultCurrency", 0);
		// The currency saved by the last successful saveRecord becomes the starting choice for
		// every form; cursorToUI overrides it for an existing record.
		Utility.SetSpinnerItemLong(m_spCurrency, lDefaultCurrency);		
		
		// Get the text fields
		m_textAmount = (EditText)findViewById(R.id.expense_amount);
		m_textVendor = (AutoCompleteTextView)findViewById(R.id.expense_vendor);		
		m_textLocation = (EditText)findViewById(R.id.expense_location);
		m_textNote = (EditText)findViewById(R.id.expense_note);
		m_checkPrivate = (CheckBox)findViewById(R.id.expense_private_checkbox);
		m_checkHasDate = (CheckBox)findViewById(R.id.expense_hasdate_checkbox);
		m_buttonDate = (Button)findViewById(R.id.expense_date_button);

		m_buttonDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
                showDialog(START_DATE_DIALOG_ID);
            }
        });

		// Ticking the box with a date already set reopens the picker through the date button.
		// Ticking it with no date yet starts from the current moment and opens the picker, unless
		// state is being restored. Unticking clears the date through setDateTime(0).
		m_checkHasDate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!m_bLoading)
				{
					if (isChecked)
					{
						if (m_calDate != null)
							m_buttonDate.performClick();
						else
						{
							m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
							updateStartDateTime();

							if (!m_bRestoringState)
								showDialog(START_DATE_DIALOG_ID);
						}
					}
					else
						setDateTime(0);
				}
			}
		} );
		
        // On that device the amount field becomes plain text with a digits filter that accepts a
        // sign and a decimal point.
        if (App.isKindleFire())
        {
			DigitsKeyListener dkl = new DigitsKeyListener( true, true );
			InputFilter[] fa = new InputFilter[1];
			fa[ 0 ] = dkl;
			m_textAmount.setInputType(InputType.TYPE_CLASS_TEXT);
			m_textAmount.setFilters(fa);
        }
        
        // The currency map is loaded only when a database exists; getAmountField and the tip
        // calculator read it without a null check.
        if (App.DB != null)
        	m_hashCurrencyInfo = App.DB.getExpenseCurrencyInfoMap();
        
        // Tip calculator
        initTipCalculator();
        
		initializeCategories(R.id.expense_category_entries, R.id.button_category_add, false);
		initializeLinking(R.id.expense_linkinginfo_links, R.id.button_link_add, false);
		
		Utility.fixLargeEditText((EditText)findViewById(R.id.expense_note));

		setupLocationField(m_textLocation, (ImageView)findViewById(R.id.imageLocationPickerSearch), 1);
		
		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));
		updateCardTheme((LinearLayout)findViewById(R.id.LinearLayout01), m_iThemeID);
		
		registerForContextMenu(this.findViewById(m_iContextViewID));
		initContextMenu();

		focusOnField();

        if (App.getPrefLong("autoComplete", 1) == 1)
        	setupAutocomplete((AutoCompleteTextView)findViewById(R.id.expense_vendor), 9);		
		
		((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);				
		
		initializeAttachmentListControl((AttachmentListControl)findViewById(R.id.attachmentListControl));		
		
		updateNoteFontSize(m_textNote);
		
		if (findViewById(R.id.buttonNoteDateTime) != null)
			findViewById(R.id.buttonNoteDateTime).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onNoteDateTime();					
				}				
			});		 
			
	    m_layoutOwner = (LinearLayout)findViewById(R.id.linearLayoutOwner);
	    m_cSpinnerOwner = (ButtonSpinner)findViewById(R.id.SpinnerOwner);
		
		// When the owner row exists but owners are not supported, the row is hidden and the
		// spinner is not filled; otherwise the spinner is filled if it is present.
		if (m_layoutOwner != null && !isOwnerSupported())
			m_layoutOwner.setVisibility(LinearLayout.GONE);
		else if (m_cSpinnerOwner != null)
			fillOwners(m_cSpinnerOwner);
		
		HtmlHelper.initializeHtmlEditButtons((LinearLayout)findViewById(R.id.linearLayoutHtmlEditButtons), m_textNote);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = super.onCreateDialog(id);
		
	    switch (id) {
	        case START_DATE_DIALOG_ID:
	        	// A missing Calendar is created here, set to the current moment, so that the
	        	// picker listener below always has a Calendar to write into.
	        	if (m_calDate == null)
	        		m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	        	if (m_calDate != null)
	        	{
					ClxDateTimePickerDialog pickerDialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
					pickerDialog.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
					pickerDialog.setOnDateTimeSelectedListener(new OnDateTimeSelectedListener() {
			            // Only the chosen start time is used; endDate and allDay are ignored, and
			            // the button label is refreshed from the new value.
			            public void onDateTimeSelected(long date, long endDate, boolean allDay) {
			            	m_calDate.setTimeInMillis(date);			            	
			            	updateStartDateTime();
			            }
			        });
					return pickerDialog;
	        	}
	    }
	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
	    switch (id) {
	        case START_DATE_DIALOG_ID:
	        	// onPrepareDialog runs every time the dialog is shown, so the picker always opens
	        	// at the current date. A zero or missing date is treated as unset and replaced by
	        	// now, and the all-day option is turned off for expenses.
	        	if (m_calDate == null || m_calDate.getTimeInMillis() == 0)
	        		m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			    			
				ClxDateTimePickerDialog pickerDialog = (ClxDateTimePickerDialog)dialog;
				long lMillisecond = m_calDate.getTime().getTime();				
				pickerDialog.m_bIncludeAllday = false;				
				pickerDialog.initialize(lMillisecond);
	            break;
	    }
    }	
	
	protected void onSaveInstanceState(Bundle savedInstanceState)
    {
		super.onSaveInstanceState(savedInstanceState);
		
	    if (savedInstanceState != null)
	    {
		    // The date is saved only when a Calendar exists; onRestoreInstanceState checks for the
		    // key, so a form with no date restores without one.
		    if (m_calDate != null)
		    	savedInstanceState.putLong("m_calDate", m_calDate.getTimeInMillis());
		    
	    	savedInstanceState.putLong("mId", m_lRecordID);
		}
	    
	    checkSaveInstanceStateBundle(savedInstanceState);	    
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			long lStart = 0; 
			
			if (savedInstanceState.containsKey("m_calDate"))
			{
				if (m_calDate == null)
					m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				
				m_calDate.setTimeInMillis(savedInstanceState.getLong("m_calDate")); 
				lStart = m_calDate.getTimeInMillis();
				// setDateTime re-ticks or unticks the checkbox and the button label to match the
				// restored value. A saved value of 0 restores as no date.
				setDateTime(lStart);
			}			
			
			m_lRecordID = savedInstanceState.getLong("mId");
		}
	}	

	@Override
	protected void onResume()
	{
		super.onResume();

		// The form is reloaded on every resume unless the state was just restored or a subclass or
		// dialog asked to skip it. Both flags are then reset, so the next resume reloads.
		if (m_iResultCode != RESULT_SAVED_INSTANCE && !m_bSkipLoad)
			loadRecord();

		m_iResultCode = RESULT_OK;
		m_bSkipLoad = false;
	}	
		
	@Override
	protected void cursorToUI(Cursor cursor) 
	{		
		String sCategory = null;
		
		// cursorToUI() can be called with a null cursor. In this case we initialize all the
		// fields in the UI to a default state.
		if (cursor != null)
		{		
			// clxtype
			long lExpenseType = cursor.getLong(9);
			// Each spinner is matched by the stored id, not by position; if no item has that id,
			// the spinner keeps its current selection.
			int iCount = m_spType.getCount();
			for (int i=0; i<iCount; i++) 
			{
				SpinnerItem spiCurrent = (SpinnerItem)m_spType.getItemAtPosition(i);
				if (spiCurrent.m_lId == lExpenseType) 
				{
					m_spType.setSelection(i);
					break;
				}
			}
			
			// currency
			long lCurrency = cursor.getLong(11);
			iCount = m_spCurrency.getCount();
			for (int i=0; i<iCount; i++) 
			{
				SpinnerItem spiCurrent = (SpinnerItem)m_spCurrency.getItemAtPosition(i);
				if (spiCurrent.m_lId == lCurrency) 
				{
					m_spCurrency.setSelection(i);
					break;
				}
			}
			
			// amount
			long  lAmount = cursor.getLong(6);
			
			// Amounts are stored in minor units: with Digits 2, a stored 1250 is shown through
			// getFormattedCurrency; an unknown currency shows the raw integer.
			ExpenseCurrencyInfo expenseCurrencyInfo = m_hashCurrencyInfo.get(lCurrency);
			
			if (m_textAmount != null)
			{
				if (expenseCurrencyInfo != null)
					m_textAmount.setText(Expenses.getFormattedCurrency(null, expenseCurrencyInfo.Digits, lAmount), TextView.BufferType.EDITABLE);
				else
					m_textAmount.setText(Long.toString(lAmount), TextView.BufferType.EDITABLE);
			}
			
			// location
			String sLocation = cursor.getString(12);
			if (m_textLocation != null)
				m_textLocation.setText(sLocation, TextView.BufferType.EDITABLE);
			
			// note
			String sNote = cursor.getString(7);
			if (m_textNote != null)
			{
				// Any length filter is removed first, so that a long stored note is not cut short
				// when it is put into the field.
				removeLengthFilter(m_textNote);
				// A note in HTML form is shown as styled text, and m_bSaveNoteAsHTML makes the
				// save keep it as HTML.
				if (useHTMLNotes(sNote))
				{
					m_textNote.setText(textToHTMLSpan(sNote), TextView.BufferType.EDITABLE);

					m_bSaveNoteAsHTML = true;
				}
				else
					m_textNote.setText(fixNoteTabs(sNote), TextView.BufferType.EDITABLE);
			}
						
			// category
			sCategory = cursor.getString(2);
			// The multi-category column 2 is preferred; the single-category column 1 is used only
			// when column 2 is empty.
			if (sCategory == null || sCategory.length() == 0)
				sCategory = cursor.getString(1);
			
			// vendor						
			String sVendor = cursor.getString(13);
			m_textVendor.setText(sVendor, TextView.BufferType.EDITABLE);						
			
			// payment method
			long lPayment = cursor.getLong(10);
			iCount = m_spMethod.getCount();
			for (int i=0; i<iCount; i++) 
			{
				SpinnerItem spiCurrent = (SpinnerItem)m_spMethod.getItemAtPosition(i);
				if (spiCurrent.m_lId == lPayment) 
				{
					m_spMethod.setSelection(i);
					break;
				}
			}
			
			setDateTime(cursor.getLong(8));
			
			long lPrivate = cursor.getLong(5);
			// Any positive value in the private column counts as private.
			if (lPrivate > 0)
				m_checkPrivate.setChecked(true);
			else
				m_checkPrivate.setChecked(false);

			addLinks(cursor.getString(14), cursor.getString(15), "");

			// Column 18 holds the longitude and column 19 the latitude; they are copied both into
			// the inherited fields and into m_cLocation.
			m_dLocationLongitude = cursor.getDouble(18);
			m_dLocationLatitude = cursor.getDouble(19);						
			
			m_cLocation.Name = cursor.getString(12);
			m_cLocation.Latitude = cursor.getDouble(19);			
			m_cLocation.Longitude = cursor.getDouble(18);			
			m_cLocation.Company = cursor.getString(21);
			m_cLocation.Street = cursor.getString(22);
			m_cLocation.City = cursor.getString(23);
			m_cLocation.State = cursor.getString(24);
			m_cLocation.Zip = cursor.getString(25);
			m_cLocation.Country = cursor.getString(26);			
			m_cLocation.MapFile = cursor.getString(28);
			m_cLocation.MapFileOther = cursor.getString(29);
			
			AttachmentListControl attachmentListControl = ((AttachmentListControl)findViewById(R.id.attachmentListControl));
			attachmentListControl.clearAttachments();
			// Attachments are keyed by the record type 6 and the row id in column 0; the list is
			// cleared first so that a reload does not repeat entries.
			attachmentListControl.addAttachments(App.DB.getAttachmentInfos(6, cursor.getLong(0)));
			BaseActivity.updateAllFonts(attachmentListControl);	
			
			if (m_cSpinnerOwner != null && isOwnerSupported())
				loadOwner(m_cSpinnerOwner, cursor.getString(31));
		}
		else
		{		
			Intent cIntent = getIntent();
			
			setDateTime(0);
			
			// For a new record the category comes from the intent extra, then from the
			// defaultCategoryExpense preference; "-" or null means no category.
			if (isTabletSubScreen() == false && cIntent != null)
				sCategory = cIntent.getStringExtra("extraCategory");
			
			// If the default was overridden then use that, otherwise use the default category.
			if (sCategory == null || sCategory.length() == 0)
				sCategory = App.getPrefStr("defaultCategoryExpense", "");				
			
			if (sCategory == null || sCategory.equalsIgnoreCase("-"))
				sCategory = "";
			
			if (isTabletSubScreen() == false && cIntent != null)
			{				
				String sMultiContactIds = cIntent.getStringExtra("extraMultiContactIds");							
				String sMultiContactNames = cIntent.getStringExtra("extraMultiContactNames");

				addLinks(sMultiContactIds, sMultiContactNames, "");
				
				if (App.getPrefBool("locationLinkedContacts"))
				{
					// With locationLinkedContacts set, the first linked contact's address fills
					// the location.
					long lContactID = CL_Tables.getFirstEntryInListAsLong(sMultiContactIds);
					addContactAddressToLocation(lContactID);
				}				
			}
			
			// The default payment method is the one named like the localised Cash string, found by
			// its position in the spinner. If the lookup fails, position 1 is tried. A position
			// past the end falls back to 0: a spinner with one method gets 0, not 1.
			long  lMethodCash = 1;
			
			Cursor cPaymentMethod = Expenses.getMethods("name=?", new String[]{getString(R.string.Cash)}, null);
			if (cPaymentMethod != null)
			{
				if (cPaymentMethod.moveToFirst())
				{
					long lDefaultMethodID = cPaymentMethod.getLong(0);
					
					int iCount = m_spMethod.getCount();
					for (int i=0; i<iCount; i++) 
					{
						SpinnerItem spiCurrent = (SpinnerItem)m_spMethod.getItemAtPosition(i);
						if (spiCurrent.m_lId == lDefaultMethodID) 
						{
							lMethodCash = i;
							break;
						}
					}
				}
				cPaymentMethod.close();
			}
			
			if (lMethodCash >= m_spMethod.getCount())
				lMethodCash = 0;			
			
			m_spType.setSelection(0);
			m_spMethod.setSelection((int)lMethodCash);			
						
			// No date is kept for a new record, so that ticking the has-date box later starts from
			// the current moment.
			m_calDate = null;						
			
			if (cIntent != null)
			{
				if (cIntent.getBooleanExtra("extraPrivate", false))
					m_checkPrivate.setChecked(true);
				if (cIntent.hasExtra("extraNote"))
					m_textNote.setText(cIntent.getStringExtra("extraNote"));
			}
			
			if (m_cSpinnerOwner != null && isOwnerSupported())
				loadDefaultOwner(m_cSpinnerOwner);
		}
		
		// This runs for both branches; for a new record it may receive the empty string, and the
		// value is shown as the form's category.
		updateCategory(sCategory);
	}
	
	@Override
	protected void loadRecord()
	{
		super.loadRecord();
		
		Cursor cursor = null;
		Cursor cursorTemplate = null;
		
		// Every listener guarded by m_bLoading ignores changes until the flag is cleared at the
		// end of this method.
		m_bLoading = true;		
		
		if (m_lRecordID > 0 && App.DB != null)
    	{
			if (m_bIsTemplate)
			{
				// With m_lTemplateFromID 0, the record id is a template's id and the template is
				// turned into an expense-shaped cursor. Otherwise the id is an expense's id and
				// its row is what the new template will be based on.
				if (m_lTemplateFromID == 0)
				{
					cursorTemplate = App.DB.getTemplate(m_lRecordID);
					if (cursorTemplate != null)
					{
						if (cursorTemplate.moveToFirst())
							cursor = App.DB.templateToExpense(cursorTemplate);
					}
				}
				else
				{
					// Normalize the JSON here so the fields match the current DB fields
					cursor = null;
					Cursor cursorExpense = App.DB.getExpense(m_lRecordID);
					if (cursorExpense != null)
					{
						if (cursorExpense.moveToFirst())
						{
							// The expense row is turned into a template and parsed back from its
							// JSON data. The resulting cursor uses the field list for this record
							// type, so cursorToUI can read it by the usual column positions.
							ContentValues cvExpense = ClSqlDatabase.cursorToContentValues(cursorExpense);							
							ContentValues cTempl = App.DB.expenseToTemplate(cvExpense);							
							ContentValues cvNormalized = ClSqlDatabase.JSONtoContentValues(cTempl.getAsString("data"));							
							cursor = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), cvNormalized);
						}
						cursorExpense.close();
					}
				}
			}
			else
				cursor = App.DB.getExpense(m_lRecordID);

			if (cursor != null)
	    	{	    
				if (cursor.moveToFirst()) 
					cursorToUI(cursor);
				cursor.close();
				
				// The template cursor stays open until after this read, because column 1 supplies
				// the template name shown in the form.
				if (m_bIsTemplate && cursorTemplate != null)
					((EditText)findViewById(R.id.editTextTemplateName)).setText(cursorTemplate.getString(1));
	    	}

			if (cursorTemplate != null)
				cursorTemplate.close();
    	}
		else
			cursorToUI(null);
		
		m_bLoading = false;

		if (m_lRecordID > 0)
			Log.d(TAG, "loadRecord() " + m_textVendor.getText());
		else
			Log.d(TAG, "loadRecord() [new record]");
	}		

	/**
	 * A positive lDate sets the date, ticks the box and formats the label. Zero or less unticks
	 * the box and shows the not-set label; an existing Calendar is then set to 0, and a null one
	 * is left null.
	 */
	private void setDateTime(long lDate)
	{
		if (m_calDate == null)
		{
			if (lDate > 0)
			{
				m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));					
				m_calDate.setTimeInMillis(lDate);
			}
		}
		else
			m_calDate.setTimeInMillis(lDate);
		
		if (lDate > 0)
		{
			m_checkHasDate.setChecked(true);			
			updateStartDateTime();
		}
		else
		{
			m_checkHasDate.setChecked(false);
			m_buttonDate.setText(R.string.not_set);			
		}
	}
	
	private long getDateTime()
	{
		long lDate = 0;
		
		// An unticked box means no date, even when a Calendar is held. Seconds and milliseconds
		// are zeroed, so 10:15:42.500 is stored as 10:15:00.000.
		if (m_calDate != null && m_checkHasDate.isChecked())
		{
			m_calDate.set(Calendar.SECOND, 0);
			m_calDate.set(Calendar.MILLISECOND, 0);
			
			lDate = m_calDate.getTimeInMillis();			
		}

		Log.d(TAG, "getDateTime() returning " + lDate);
		
		return lDate;
	}
	
	@Override
	protected ContentValues recordToContentValues()
	{
		// Any exception while reading the form, such as a failed amount parse in getAmountField,
		// makes this return null instead of partial values.
		ContentValues values = new ContentValues();
		
		try
		{			
			long lCurrency = 0;
			long lAmount = 0;
			
			values.put("type", ((SpinnerItem)m_spType.getSelectedItem()).m_lId);	
			values.put("typeString", ((SpinnerItem)m_spType.getSelectedItem()).m_sName);

			String sNote = noteToString(m_textNote);
			
			lCurrency = ((SpinnerItem)m_spCurrency.getSelectedItem()).m_lId;
			lAmount = getAmountField();

			values.put("currency", lCurrency);
			values.put("amount", lAmount);				
			values.put("vendor", m_textVendor.getText().toString());
			values.put("payment", ((SpinnerItem)m_spMethod.getSelectedItem()).m_lId);
			values.put("location", m_textLocation.getText().toString());
			values.put("datetime", getDateTime());
			values.put("private", m_checkPrivate.isChecked() ? 1 : 0);
			values.put("note", sNote);
			values.put("modifiedHH", System.currentTimeMillis());
			values.put("clxcategory", Categories.getFirstCategory(m_sCategories));			
			values.put("multiCategory", Categories.getNormalizedCategoryList(m_sCategories));
			values.put("multiContactIds", getLinkIds());
			values.put("multiContactNames", getLinkNames());							
			// ContentValues.put replaces an earlier value under the same key, so the locLat and
			// locLong written from m_cLocation are the ones stored.
			values.put("locLong", m_dLocationLongitude);
			values.put("locLat", m_dLocationLatitude);
			values.put("locLat", m_cLocation.Latitude);
			values.put("locLong", m_cLocation.Longitude);
			values.put("locCompany", m_cLocation.Company);
			values.put("locStreet", m_cLocation.Street);
			values.put("locCity", m_cLocation.City);
			values.put("locState", m_cLocation.State);
			values.put("locZip", m_cLocation.Zip);
			values.put("locCountry", m_cLocation.Country);
			values.put("locMapFile", m_cLocation.MapFile);
			values.put("locMapFileOther", m_cLocation.MapFileOther);
			values.put("locMapType", m_cLocation.MapType);
			
			if (m_cSpinnerOwner != null && isOwnerSupported())
				values.put("userID", getOwner(m_cSpinnerOwner));
			
		}
		catch(Exception e)
		{
			Log.e(TAG, "recordToContentValues()", e);
			return null;
		}		

		return values;
	}

	@Override
	public boolean saveRecord() 
	{	
		super.saveRecord();
		
		if (App.DB == null)
			return false;
		
		long lCurrency = -1;
					
		try
		{ 			
			ContentValues values = recordToContentValues();
			// If recordToContentValues returned null, this line throws, and the catch below
			// returns false.
			lCurrency = values.getAsLong("currency");
			// A record counts as worth saving when the amount field has text; a template may also
			// be saved with just a name.
			boolean bValidRecord = m_textAmount.getText().toString().length() > 0;			
			
			if (m_bIsTemplate)
			{
				ContentValues cvTemplate = App.DB.expenseToTemplate(values);
								
				cvTemplate.put("name", ((EditText)findViewById(R.id.editTextTemplateName)).getText().toString());
				cvTemplate.put("modifiedHH", System.currentTimeMillis());
				
				if (!bValidRecord)
					bValidRecord = cvTemplate.getAsString("name").length() > 0;
				
				if (bValidRecord)
				{
					// An existing template opened directly is updated. One built from an expense
					// (m_lTemplateFromID non-zero) or a new one is inserted, and m_lRecordID then
					// takes the new template's id.
					if (m_lRecordID > 0 && m_lTemplateFromID == 0)
						App.DB.updateTemplate(m_lRecordID, cvTemplate);
					else
						m_lRecordID = App.DB.insertTemplate(cvTemplate);
				}
			}
			else
			{
				AttachmentListControl attachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
			
				if (m_lRecordID > 0)
				{
					// Attachments are written first, and their changed flag joins the field
					// comparison, so a change to attachments alone still updates the expense and
					// fires the change notifications.
					boolean bAttachmentsChanged = App.DB.updateAttachmentsForRecord(6, m_lRecordID, attachmentListControl.getAttachments());
					if (App.DB.isExpenseChanged(values, m_lRecordID) || bAttachmentsChanged)
					{
						Toast.makeText(this.getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();							
						App.DB.updateExpense(m_lRecordID, values);
						updateLinkedContactsHasHistory();
						onUserChangedRecord(6, m_lRecordID);
					}								
				}
				else if (bValidRecord)
				{
					Toast.makeText(this.getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
					
					// The insert gives the new id, which the attachments and the added-record
					// notification need, so those steps must come after it.
					m_lRecordID = App.DB.insertExpense(values);
					updateLinkedContactsHasHistory();
					App.DB.updateAttachmentsForRecord(6, m_lRecordID, attachmentListControl.getAttachments());
					onUserAddedRecord(6, m_lRecordID);
				}
				else
					lCurrency = -1;				
			}
			
	    	// The currency of any saved or unchanged record becomes the starting currency for the
	    	// next form.
	    	if (lCurrency >= 0)
	    		App.setPrefLong("expenseDefaultCurrency", lCurrency);
		}
		catch(Exception e)
		{
			Log.e(TAG, "saveExpense failed", e);
			return false;
		}
		
		// Callers see false when there is no database or when saving failed with an exception.
		return true;
	}

	protected void onDelete()
	{
		try
		{
			// A new record (id -1) has nothing to delete. A template is removed at once; an
			// expense is deleted only after the user confirms, and the callback then notifies,
			// sets RESULT_DELETED and closes.
			if (m_lRecordID >= 0 && App.DB != null)
			{
				if (m_bIsTemplate)
				{
					App.DB.deleteTemplate(m_lRecordID);
					m_iResultCode = RESULT_DELETED;
					finish();
				}
				else
				{
					App.deleteExpenseConfirm(getContext(), m_lRecordID, new DejaLink.GenericCallback() {						
						@Override
						public void onComplete(int iReturnCode) 
						{	
							ExpenseActivity.this.onUserDeletedRecord(6, ExpenseActivity.this.m_lRecordID);
							
							m_iResultCode = RESULT_DELETED;
							finish();	
						}
					});
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "onDelete failed", e);
		}
	}
	
	protected int getRecordType()
	{
		return 6;
	}	
	
	private void updateStartDateTime() 
    {
		// The label is the date and the time, joined by a space, each in the app's format; it also
		// ticks the box, which fires the checkbox listener if the form is not loading.
		ClxSimpleDateFormat sdfDate = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat sdfTime = ClxSimpleDateFormat.getTimeFormat(getContext());
		
    	if (m_calDate == null)
    		m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	
    	String sDate = "";
    	sDate += sdfDate.format(m_calDate.getTime());
    	sDate += " ";
    	sDate += sdfTime.format(m_calDate.getTime());
    	
    	m_buttonDate.setText(sDate);
    	m_checkHasDate.setChecked(true);
    	
    	Log.d(TAG, "updateStartDateTime() setting date string as " + sDate);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A picked contact fills the location only when the location preference is on and the
		// field is still empty. The text is built from the contact's street, city, state and zip
		// columns, and only if the street is not empty.
		if (requestCode == ACTIVITY_CONTACTPICKER && App.getPrefBool("locationLinkedContacts"))
		{
			long lAddressTextSize = 0;
			lAddressTextSize = m_textLocation.getText().toString().length();			
			
			if (resultCode == RESULT_OK && lAddressTextSize == 0)
			{
				Cursor cContact = null;
				long lContactID = data.getLongExtra("extraContactID", 0);
				
				if (App.DB != null)
					cContact = App.DB.getContact(lContactID);
				
				if (cContact != null)
				{
					if (cContact.moveToFirst())
					{
						String sStreet = cContact.getString(71);
						String sCity = cContact.getString(53);
						String sState = cContact.getString(68);
						String sZip = cContact.getString(74);
						
						if (sStreet != null && sStreet.length() > 0)
							m_textLocation.setText(sStreet + ", " + sCity + ", " + sState + " " + sZip);
					}
					cContact.close();
				}
			}
		}
	}
	
	/**
	 * Converts the typed amount to whole minor units: with Digits 2, "12,50" becomes "12.50", then
	 * 12.5 times 100, which rounds to 1250. An empty field gives 0, and text that is not a number
	 * throws NumberFormatException.
	 */
	protected long getAmountField()
	{
		long   lAmount = 0;		
		String sAmount = m_textAmount.getText().toString();
		
		double dAmount = 0;
		long iDigits = 0;
		
		long lCurrency = ((SpinnerItem)m_spCurrency.getSelectedItem()).m_lId;
		ExpenseCurrencyInfo expenseCurrencyInfo = m_hashCurrencyInfo.get(lCurrency);
		
		// A comma is read as the decimal separator, so both "12,50" and "12.50" parse.
		sAmount = sAmount.replace(',', '.');
		
		if (sAmount != null && sAmount.length() > 0)
			dAmount = Double.parseDouble(sAmount);
		
		iDigits = expenseCurrencyInfo.Digits;
		
		if (iDigits > 0)
			dAmount = dAmount * Math.pow(10, iDigits);			
		
		lAmount = Math.round(dAmount);
		
		return lAmount;
	}

	protected void initTipCalculator()
	{
		m_spTip = (ButtonSpinner)findViewById(R.id.expense_tip_spinner);
		
		// Each item's id is the tip percent, and 0 means no tip.
		SpinnerItem[] aItems = new SpinnerItem[]{
			new SpinnerItem(this.getContext().getString(R.string.None), 0),
			new SpinnerItem("5%", 5),
			new SpinnerItem("10%", 10),
			new SpinnerItem("15%", 15),
			new SpinnerItem("20%", 20)};		
		
		Utility.fillSpinner(m_spTip, getContext(), aItems, false, isSmallEditScreen());
		
		m_buttonTip = (Button)findViewById(R.id.expense_tip_button);				
		
		// The separate tip button only opens the tip spinner's list.
		m_buttonTip.setOnClickListener(new View.OnClickListener() {            
			public void onClick(View v) {
				m_spTip.performClick();                                        
			}        
		});
		
		m_spTip.setOnItemSelectedListener(new OnItemSelectedListener() {			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (!m_bLoading)
				{
					long lPercent = ((SpinnerItem)m_spTip.getSelectedItem()).m_lId;
					long lCurrency = ((SpinnerItem)m_spCurrency.getSelectedItem()).m_lId;
					ExpenseCurrencyInfo expenseCurrencyInfo = m_hashCurrencyInfo.get(lCurrency);
					
					// The tip is applied to the current amount: 15% of 1000 minor units gives 1.15
					// times 1000, which rounds to 1150, and this is written back formatted.
					if (lPercent != 0)
					{
						double dAmount = (lPercent / 100.0 + 1.0) * getAmountField();

						// Round to the smallest currency unit so floating point error doesn't drop a unit
						String sAmount = Expenses.getFormattedCurrency(null, expenseCurrencyInfo.Digits, Math.round(dAmount));
						m_textAmount.setText(sAmount);
						
						// Resetting to None lets the same percent be chosen again. The listener
						// then fires with 0 and does nothing.
						m_spTip.setSelection(0);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});		
	}

	@Override
	public void onLocationResult(int iRequestCode, boolean bSuccess, LocationInfo cLocation) 
	{
		if (bSuccess)
		{
			// The whole picked location replaces the stored one; a failed pick leaves the field
			// and m_cLocation unchanged.
			m_cLocation = cLocation;
			m_textLocation.setText(cLocation.getLocationText());
		}
	}

	@Override
	protected LocationInfo getLocationInfo(int iRequestCode)
	{
		// The name is copied from the text field first, so typed edits reach the picker.
		if (m_cLocation != null && m_textLocation != null)
			m_cLocation.Name = m_textLocation.getText().toString();
		
		return m_cLocation;
	}
	
	@Override
	protected void showTemplateViews(boolean bShow) 
	{
		findViewById(R.id.linearLayoutTemplate).setVisibility(bShow ? LinearLayout.VISIBLE : LinearLayout.GONE);
	}	
	
	public long getAddDate() 
	{
		return 0;
	}
	
	@Override
	protected boolean useCardTheme()
	{
		return App.useInterfaceV4OrHigher(getContext());
	}
	
	@Override
	protected EditText getNoteField()
	{
		return (EditText)findViewById(R.id.expense_note);
	}
	
	protected void onMarkPrivate()
	{
		if (m_checkPrivate != null)
			m_checkPrivate.setChecked(true);
	}
	
	private void addContactAddressToLocation(long lContactID)
	{
		addContactAddressToLocation(lContactID, m_textLocation);
	}
	
	@Override
	protected void focusOnField() 
	{
		// A focus target set by the base class wins. Otherwise, m_focusField -1 sets no focus, 1
		// moves to the end of the note with a notice, and any other value moves to the end of the
		// amount.
		if (m_iFocusIDOnResume != 0)
		{
			super.focusOnField();
			return;
		}
		
		if (m_focusField == -1)
			return;
		
		if (m_focusField == 1)
		{
			Toast.makeText(getContext(), R.string.scrolling_to_end_of_note, Toast.LENGTH_SHORT).show();
			focusAtEndOfField(m_textNote);
		}
		else
			focusAtEndOfField(m_textAmount);
	}	
}
