/*
 * Asks the user for a completion code and offers recently used codes as suggestions. The codes
 * live in the "mruCompletionCodes" preference as a semicolon-separated list.
 * getCompletionCodeAdapter splits that list into suggestions, and onOK passes the entered code
 * through CLPreferences.updateMRUList with a limit of 5. After the dialog closes, isOK tells
 * whether OK was pressed and getCompletionCode returns the text, or null after Cancel.
 * m_bBackPressed tells a back-key exit apart from other closes.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.CLPreferences;

public class CompletionCodeDialog extends Dialog 
{
	public boolean m_bBackPressed = false;
	
	private String m_sCompletionCode = null;
	private boolean m_bIsOK = false;
	
	private AutoCompleteTextView m_editCompletionCode = null;
	
    public CompletionCodeDialog(Context context) 
    {
        super(context);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// The layout and listeners are set up here rather than in onCreate, so each showing
		// inflates the views again and resets the back flag.
		m_bBackPressed = false;
        setTitle(R.string.completion_code);
        
        setContentView(R.layout.completion_code_dialog);

        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
                onOK();
            }
        });

        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
                onCancel();
            }
        });

        m_editCompletionCode = (AutoCompleteTextView)findViewById(R.id.editTextCompletionCode);
        
        m_editCompletionCode.setAdapter(getCompletionCodeAdapter());
        m_editCompletionCode.setThreshold(0);
        // Suggestions can appear before anything is typed, because focusing the field or tapping
        // its label calls showDropDown directly.
        m_editCompletionCode.setOnFocusChangeListener(new View.OnFocusChangeListener() 
        {

			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (hasFocus == true)
					m_editCompletionCode.showDropDown();
			}
		});
        
        findViewById(R.id.textViewCompletionCode).setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View view) 
	        {
        		m_editCompletionCode.showDropDown();
	        }
        });

	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
	}
    
    @Override
    public void show()
    {
        super.show();
    }
    
    @Override
    public void onBackPressed()
    {
    	// Set before super.onBackPressed, so the flag is already true when the dialog cancels and
    	// dismisses.
    	m_bBackPressed = true;
    	
        super.onBackPressed();
    }

    public String getCompletionCode()
    {
    	return m_sCompletionCode;
    }
    
    private void onOK()
    {
    	m_sCompletionCode = ((EditText)findViewById(R.id.editTextCompletionCode)).getText().toString();
    	m_bIsOK = true;
    	
		String sMruCompletionCodes = App.getPrefStr(getContext(), "mruCompletionCodes");
		// Stores the updated list of at most 5 codes, then asks App.DB to commit preferences so
		// the next showing offers this code.
		App.setPrefStr(getContext(), "mruCompletionCodes", CLPreferences.updateMRUList(sMruCompletionCodes, m_sCompletionCode, 5));
		App.DB.checkCommitPrefs(true);
		
    	dismiss();
    }
    
    private void onCancel()
    {
    	m_sCompletionCode = null;
    	m_bIsOK = false;
    	dismiss();
    }
    
    public boolean isOK()
    {
    	return m_bIsOK;
    }
    
    private ArrayAdapter<String> getCompletionCodeAdapter()
    {
    	String sMRU = App.getPrefStr(getContext(), "mruCompletionCodes");

        // Stored as a semicolon separated list
        String[] oAllMRU = null;
        // A null or empty preference gives no suggestions; split drops trailing empty strings, so
        // "a;b;" yields two entries.
        if (sMRU != null && sMRU.length() > 0)
        {
        	oAllMRU = sMRU.split(";");
        }
        
        // If nothing in the list then create an empty one
        if (oAllMRU == null)
        	oAllMRU = new String[0];
    	
    	return new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, oAllMRU);
    }
}
