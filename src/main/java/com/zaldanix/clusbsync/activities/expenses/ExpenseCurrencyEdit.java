/*
 * Edits or creates an expense currency, made of a symbol and a number of decimal digits chosen
 * from a 0–9 spinner, stored through App.DB. initializeView attaches listeners to both controls so
 * updateExample redraws a formatted sample whenever the symbol or digit count changes. loadRecord
 * fills the controls from the stored row, or defaults to two digits. It also reads a read-only
 * flag that disables the controls, hides menu items and blocks saveRecord and onDelete.
 */
package com.zaldanix.clusbsync.activities.expenses;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

public class ExpenseCurrencyEdit extends BaseEditActivity {
	public static final String TAG = "ExpenseCurrencyEdit";

    
    // These member variables hold all the UI controls that you can manipulate on the screen.
    protected EditText m_editSymbol = null;
    protected Spinner m_spinnerDigits = null;
    protected TextView m_textExample = null;

    /**
     * Set by loadRecord from the stored row. Once true, the currency cannot be saved or deleted
     * from this screen.
     */
    protected boolean m_bReadOnly = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //This Record has no side menu
        m_bUseSideMenu = false;
        
        // Must come before initializeView, because window features cannot be requested after
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        initializeView();
        
        //Get the Record ID (If there is one)
        Intent intent = getIntent();
        // Only ACTION_EDIT carries an ID in the URI's last path segment. Any other action means a
        // new currency with ID -1.
        if ( intent.getAction().equals(Intent.ACTION_EDIT) ) {
        	m_lRecordID = Long.parseLong(intent.getData().getLastPathSegment());
        } else {
        	m_lRecordID = -1;
        }
        
        loadRecord();
    }
    
    @Override
    protected void initializeView() {
    	super.initializeView();
    	
        setContentView(R.layout.currency_edit);
        
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 31);
        
        m_iContextViewID = R.id.LinearLayout01;
        
        registerForContextMenu(findViewById(m_iContextViewID));
                
        m_editSymbol = (EditText)findViewById(R.id.EditTextSymbol);
        m_spinnerDigits = (Spinner)findViewById(R.id.SpinnerDigits);
        m_textExample = (TextView)findViewById(R.id.TextViewExample);
        
        // Each spinner position holds its own digit string, so position n means n digits.
        // loadRecord and the default selection both rely on this.
        Utility.fillSpinner(m_spinnerDigits, getContext(), new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});
        m_spinnerDigits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateExample();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
       	// Attach a listener to get called every time a character is typed.
       	// This keeps the example text in sync with the symbol.
       	m_editSymbol.addTextChangedListener(new TextWatcher() {
       		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

   			// Fires on every change to the symbol, including setText in loadRecord.
   			public void onTextChanged(CharSequence s, int start, int before, int count) { 
   				updateExample();
   			}

   			public void afterTextChanged(Editable s) { }
       	});
    }
    
    @Override
    public boolean saveRecord() {
        ContentValues values = new ContentValues();
        
        if ( m_editSymbol.getText().toString().length() > 0 && m_bReadOnly == false ) {
	        values.put("name", m_editSymbol.getText().toString());
	        // The selected item is parsed from its string so the digit count is stored as a
	        // number.
	        values.put("digits", Integer.parseInt((String)m_spinnerDigits.getSelectedItem()));
	        
	        // A non-negative ID updates the loaded currency. Otherwise a new one is inserted.
	        if ( m_lRecordID >= 0 )
	        	App.DB.updateExpenseCurrency(m_lRecordID, values);
	        else
	        	App.DB.insertExpenseCurrency(values);
        	
        	return true;
        }
        
        return false;
    }

    @Override
    protected void loadRecord() {
    	// Tracks whether a row was actually read, so a missing record falls back to the same
    	// defaults as a new one.
    	boolean bGotRecord = false;
    	
    	if ( m_lRecordID >= 0 ) {
		    Cursor cursorCurrency = App.DB.getExpenseCurrency(m_lRecordID);
	        if ( cursorCurrency != null ) {
	            if ( cursorCurrency.moveToFirst() ) {
	            	bGotRecord = true;
	            	
	                // Column 1 is the symbol and column 2 the digit count, used directly as the
	                // spinner position. Column 3 equal to 1 marks the currency read-only.
	                m_editSymbol.setText(cursorCurrency.getString(1));
	                m_spinnerDigits.setSelection(cursorCurrency.getInt(2));
	                m_bReadOnly = (cursorCurrency.getInt(3) == 1);
	            }
	            
	            cursorCurrency.close();
	        }
    	}
    	
    	// Position 2 holds the "2" item, so a new currency starts with two decimal digits.
    	if ( bGotRecord == false )
    		m_spinnerDigits.setSelection(2);	// Select the default of 2 digits
    	
    	// Called directly so the sample matches the loaded values even if no listener has fired
    	// yet.
    	updateExample();
    	
    	// Disabling comes after loading, so a read-only currency still shows its values but they
    	// cannot be changed.
    	m_editSymbol.setEnabled(!m_bReadOnly);
    	m_spinnerDigits.setEnabled(!m_bReadOnly);
    }
    
    @Override
    protected void onCancel() {
    	m_iResultCode = RESULT_CANCELED;
    	finish();
    } 
    
    protected void updateExample() {
    	String szName = m_editSymbol.getText().toString();
    	int iDigits = Integer.parseInt((String)m_spinnerDigits.getSelectedItem());
    	String szExample;
    	
    	// The factor is ten to the power (digits plus one), floored at 100. For example, 2 digits
    	// gives 1000, and 0 digits gives 10, which is raised to 100.
    	long lDigitsFactor = (long)Math.pow(10, iDigits + 1);
    	if ( lDigitsFactor < 100 )
    		lDigitsFactor = 100;
    	// A symbol equal to the localized "Other" string, ignoring case, is shown as typed instead
    	// of formatted.
    	if ( szName != null && szName.equalsIgnoreCase(getString(R.string.Other)) )
			szExample = szName;
    	else
    		szExample = Expenses.getFormattedCurrency(szName, iDigits, lDigitsFactor);
    	
    	m_textExample.setText(szExample);
    }
    
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
    	super.adjustContextMenu(menu, menuInfo);
    	
    	// Delete is shown only for an editable currency. A read-only one also loses Cancel and
    	// Save, and font size is hidden in every case.
    	MenuItem itemDelete = menu.findItem(R.id.item_menu_delete);
    	if ( itemDelete != null ) {
    		if ( m_bReadOnly )
    			itemDelete.setVisible(false);
    		else
    			itemDelete.setVisible(true);
    	}
    	
    	if ( m_bReadOnly ) {
        	MenuItem itemCancel = menu.findItem(R.id.item_menu_cancel);
        	if ( itemCancel != null )
        		itemCancel.setVisible(false);

        	MenuItem itemSave = menu.findItem(R.id.item_menu_save);
        	if ( itemSave != null )
        		itemSave.setVisible(false);
    	}

    	MenuItem itemFontSize = menu.findItem(R.id.item_menu_fontsize);
    	if ( itemFontSize != null )
    		itemFontSize.setVisible(false);
    }

    @Override
    protected void onDelete() {
    	// Deletes only a stored, editable currency. The result is set to cancelled either way.
    	if ( m_lRecordID >= 0 && m_bReadOnly == false )
    		App.DB.deleteExpenseCurrency(m_lRecordID);
    	
    	m_iResultCode = RESULT_CANCELED;
    	finish();
	}
    
    @Override
    public long getAddDate() {
    	return 0;
    }
}
