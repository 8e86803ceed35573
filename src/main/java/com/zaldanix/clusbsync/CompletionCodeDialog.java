package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.zaldanix.clusbsync.database.CLPreferences;

/**
 * Dialog box which asks the user for a completion code.
 */
public class CompletionCodeDialog extends Dialog {
	public boolean m_bBackPressed = false;	
	private String  m_sCompletionCode = null;
	private boolean m_bIsOK = false;
	private AutoCompleteTextView m_editCompletionCode = null;
	
	/**
	 * Constructor
	 * @param context
	 */
	public CompletionCodeDialog(Context context) {
		super(context);
	}

    /**
     * Fires when the dialog is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	       
    }
    
    /**
     * Called when the dialog is starting.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	// onStart runs on every show, so this flag and the layout below are reset each time. The
    	// field starts empty and the MRU list is read again.
    	m_bBackPressed = false;
    	
		setTitle(R.string.completion_code);
		setContentView(R.layout.completion_code_dialog);
		
		// Setup any button handlers
		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOK();
			}
		});
		
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
		
		// Get our edit control and setup a dropdown
		m_editCompletionCode = (AutoCompleteTextView) findViewById(R.id.editTextCompletionCode);
		m_editCompletionCode.setAdapter(getCompletionCodeAdapter());
		// AutoCompleteTextView treats a threshold below 1 as 1. For that reason the dropdown is
		// also opened explicitly on focus and when the label is tapped.
		m_editCompletionCode.setThreshold(0);
		m_editCompletionCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					m_editCompletionCode.showDropDown();
			}
		});

		
		findViewById(R.id.textViewCompletionCode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_editCompletionCode.showDropDown();
			}
		});
    }
    
    /**
     * Called when the dialog is stopping.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    /**
     * Show the dialog.
     */
    @Override
	public void show() {
		super.show();
	}
    
	/**
     * Callback for when the back key is pressed while the dialog is showing. 
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
    public void onBackPressed() {
    	// This is set before super, which cancels and dismisses the dialog, so dismiss handlers
    	// already see it.
    	m_bBackPressed = true;
    	super.onBackPressed();
    }

	/**
	 * Return the completion code that the user entered.
	 * @return the completin code that the user entered
	 */
	public String getCompletionCode() {
		// This is null after Cancel or before OK. After OK it may be an empty string if the field
		// was left blank.
		return m_sCompletionCode;
	}
	
	/**
	 * Called when the user clicks the "OK" button. This closes the dialog and saves the completion code.
	 */
	private void onOK() {
		m_sCompletionCode = ((EditText) findViewById(R.id.editTextCompletionCode)).getText().toString();
		m_bIsOK = true;
		
		// Update our MRU list.
		String prefMRUList = App.getPrefStr(getContext(), "mruCompletionCodes");
		// The entered code goes into the semicolon-separated list that getCompletionCodeAdapter
		// reads back. 5 is handed on as the list size.
		App.setPrefStr(getContext(), "mruCompletionCodes", CLPreferences.updateMRUList(prefMRUList, m_sCompletionCode, 5));
		App.DB.checkCommitPrefs(true);
		dismiss();
	}

	/**
	 * Called when the user clicks the "CANCEL" button. This closes the dialog.
	 */
	private void onCancel() {
		m_sCompletionCode = null;
		m_bIsOK = false;
		dismiss();
	}
	
	/**
	 * Return true if the user hit OK.
	 * @return true if the user hit OK, false if not
	 */
	public boolean isOK() {
		return m_bIsOK;
	}
	
	/**
	 * Get the completion code adapter.
	 * @return the completion code adapter
	 */
	private ArrayAdapter<String> getCompletionCodeAdapter() {
		// Read in our semicolon separated list of the most recently used completion codes.
		String sMRUList = App.getPrefStr(getContext(), "mruCompletionCodes");
		String[] arrayMRU = null;
		// A missing or empty preference leaves an empty array, because splitting an empty string
		// would yield one blank entry. For example, "A;B" gives two dropdown items.
		if (sMRUList != null && sMRUList.length() > 0)
			arrayMRU = sMRUList.split(";");
		
		if (arrayMRU == null)
			arrayMRU = new String[0];
				
		return new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, arrayMRU);
	}
}
