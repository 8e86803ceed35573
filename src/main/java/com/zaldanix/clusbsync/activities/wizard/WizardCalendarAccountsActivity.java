package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.OS20Helper;
import com.zaldanix.clusbsync.sync.CalendarSync;

import java.util.ArrayList;

/**
 * Wizard step for choosing which calendar accounts take part in sync and which one is the default.
 * The choice is handed on through the "calendarId" and "calendarAccountIds" intent extras.
 */
public class WizardCalendarAccountsActivity extends BaseWizardActivity {
//*********************************************************
// public constants
//*********************************************************
	public static final String TAG = "WizardCalendarAccountsActivity";
	
//*********************************************************
// protected member variables
//*********************************************************
	protected AndroidAccount[] m_accounts;
	protected int m_iDefaultAccountIndex;
	/**
	 * Parallel to m_accounts: entry i says whether m_accounts[i] is selected, so both arrays must
	 * keep the same length and order.
	 */
	protected boolean[] m_bSelectedAccounts;
	
//*********************************************************
// protected member functions
//*********************************************************
	public WizardCalendarAccountsActivity()
	{
		super();
		
		m_accounts = null;
		m_iDefaultAccountIndex = 0;
		m_bSelectedAccounts = null;
	}
	
    /**
     * Perform activity layout on the view 
     */
	@Override
    protected void initializeView() 
	{
        super.initializeView();

        setContentView(R.layout.wizard_calendaraccounts);

        // Accounts are read only when App.useCalendar20() is true. Otherwise m_accounts stays null,
        // and the button text and intent extras are left untouched.
        if (App.useCalendar20() == true)
		    getAccounts();
    	
		// This will allow the user to set the account
		final Button buttonAccounts = (Button)findViewById(R.id.ButtonAccounts);
		buttonAccounts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showGenericSelection(AccountsToGenericOption(m_accounts), m_bSelectedAccounts, false, new BaseActivity.SelectionDlgCallback(){
					@Override
					public void onResult(ArrayList<Object> objects, boolean[] selectedObjects,
							int iItemCount) 
					{
						int i, iSelectedCount, iCount;
						
						// The dialog's array replaces the selection. Option ids equal array
						// indexes, so entry i still refers to m_accounts[i].
						m_bSelectedAccounts = selectedObjects;
						
						iCount = m_bSelectedAccounts.length;
						
						// Make sure at least one is selected
						iSelectedCount = 0;
						for (i = 0; i < iCount; i++)
							if (m_bSelectedAccounts[i] == true)
								iSelectedCount++;
						
						// Forces the first account on when nothing is ticked, so at least one
						// account stays selected.
						if (iSelectedCount == 0)
							if (m_bSelectedAccounts.length > 0)
								m_bSelectedAccounts[0] = true;
						
						// Make sure the default is selected
						if (m_bSelectedAccounts[m_iDefaultAccountIndex] == false)
						{
							// Moves the default to the first selected account, so the default is
							// always one of the selected accounts.
							for (i = 0; i < iCount; i++)
							{
								if (m_bSelectedAccounts[i] == true)
								{
									m_iDefaultAccountIndex = i;
									break;
								}
							}
						}
						
						updateAccountButtons();
					}

					@Override
					public void onCancel() 
					{
					}
				});				
			}
		});
    	    	
		initializeWizardViews();
    }
	
    /**
     * Get the next intent to be issued 
     * 
     * @return the next intent to launch if next is selected
     */	
    @Override
    protected Intent getIntentNext()
    {
    	super.getIntentNext();
    	
    	// A missing "syncType" reads as 8. Only 5 skips the calendar summary and goes straight to
    	// the PC sync summary.
    	if (getIntent().getLongExtra("syncType", 8L) == 5L)
    		return new Intent(this, WizardPCSyncSummaryActivity.class);
    	else
    		return new Intent(this, WizardCalendarSummaryActivity.class);
    }

    /**
     * This will be called to add information to the intent
     * 
     * @param intent is the intent to be filled with the information
     */
    @Override
    protected void fillIntentWithSettings(Intent intent)
    {
    	int iCount, i;
    	String sSelectedAccounts, sDefaultAccountId = null;
    	
    	super.fillIntentWithSettings(intent);
    	
    	if (m_accounts != null && m_accounts.length > 0)
    	{
    		if (m_iDefaultAccountIndex >= 0)
	    		sDefaultAccountId = Long.toString(m_accounts[m_iDefaultAccountIndex].m_lID);
	    	
			iCount = m_accounts.length;
			
			// Selected ids are joined with tabs, e.g. ids 3 and 7 give "3\t7". load() splits on
			// the same tab.
			sSelectedAccounts = "";
			for (i = 0; i < iCount; i++)
			{
				if (m_bSelectedAccounts[i] == true)
				{
					if (sSelectedAccounts != null && sSelectedAccounts.length() > 0)
						sSelectedAccounts += "\t";
					sSelectedAccounts += Long.toString(m_accounts[i].m_lID);
				}
			}
			
			if (sDefaultAccountId != null)
				intent.putExtra("calendarId", Long.parseLong(sDefaultAccountId));
			intent.putExtra("calendarAccountIds", sSelectedAccounts);
		}
    }
    
    /**
     * Read all settings from the preferences 
     */
    @Override
    protected void load()
    {
    	super.load();
    	

    	
        // Set the default if none set
        if (App.useCalendar20() == true)
        {
        	if (m_accounts != null && m_accounts.length > 0)
        	{
		    	long lDefaultId, lAccountId;
		    	String sDefaultId, sAccountIds;
		    	int iCount, i;
		    	
	        	// Default to the first account
	        	sDefaultId = Long.toString(App.getPrefLong("calendarId", 0));
	        	sAccountIds = App.getPrefStr("calendarAccountIds", null);
	        	
	        	iCount = m_accounts.length;
	        	if (sDefaultId != null)
	        	{
	        		lDefaultId = Long.parseLong(sDefaultId);
	            	for (i = 0; i < iCount; i++)
	            	{
	            		if (m_accounts[i].m_lID == lDefaultId)
	            		{
	            			m_iDefaultAccountIndex = i;
	            			break;
	            		}
	            	}
	        	}
	        	
	        	// Set all selected accounts
	        	if (sAccountIds != null)
	        	{    			
	    			// A saved list exists, so the device default is cleared and only saved ids end
	    			// up selected. Ids with no matching account are ignored.
	    			for (i = 0; i < iCount; i++)
	    				m_bSelectedAccounts[i] = false;
	    			
	    			String[] sArray = sAccountIds.split("\t");
	    			iCount = sArray.length;
	    			int j, iCount2;
	    			for (i = 0; i < iCount; i++)
	    			{
	    				// Skips empty pieces, such as the single "" that splitting an empty string
	    				// gives.
	    				if (sArray[i].length() > 0)
	    				{
	    			    	iCount2 = m_accounts.length;
	    			    	lAccountId = Long.parseLong(sArray[i]);
	    			    	
	    		        	for (j = 0; j < iCount2; j++)
	    		        	{
		            			if (m_accounts[j].m_lID == lAccountId)
		            				m_bSelectedAccounts[j] = true;
	    		        	}
	    				}
	    			}
	        	}
	    	}
        }
        
        updateAccountButtons();
    }
    
    /**
     * This will read all calendar accounts stored on the mobile device into accounts array.
     */
    protected void getAccounts()
    {
    	try
    	{
    		ArrayList<AndroidAccount> accounts = CalendarSync.getCalendarAccounts(this, false);
    		m_accounts = new AndroidAccount[accounts.size()];
    		m_accounts = accounts.toArray(m_accounts);
    		
    		// Only the device default calendar starts selected. If none matches, nothing is
    		// selected and the default index stays 0.
    		long lDefaultId = CalendarSync.getDefaultCalendarId(this);
    		
    		// Set an index array for all selected accounts
    		m_bSelectedAccounts = new boolean[m_accounts.length];
    		
            // Figure out the index of the default account
        	for (int i = 0; i < m_accounts.length; i++)
        	{
        		if (m_accounts[i].m_lID == lDefaultId)
        		{
                	m_bSelectedAccounts[i] = true;
                	m_iDefaultAccountIndex = i;
        		}
        		else
        			m_bSelectedAccounts[i] = false;
        	}
    	}
    	catch(Exception ex)
    	{
    		// Failures are only logged. Fields keep whatever was assigned before the exception,
    		// possibly null.
    		Log.e(TAG, "getAccounts()", ex);
    	}   	
    }
    
    /**
     * Update the account and default account buttons
     */
    protected void updateAccountButtons()
    {
    	int i, iCount;
    	String sText;
    	Button button;
    	
    	button = (Button)findViewById(R.id.ButtonAccounts);
    	
    	// Null when accounts were never read, in which case the button text is left as it is.
    	if (m_bSelectedAccounts != null)
    	{
	    	iCount = m_bSelectedAccounts.length;
	    	
			sText = "";
			for (i = 0; i < iCount; i++)
			{
				if (m_bSelectedAccounts[i] == true)
				{
					if (sText.length() > 0)
						sText += ", ";
					sText += m_accounts[i].m_sDisplayName;
				}
			}
			
	    	button.setText(sText);
    	}
    }
    
    /**
     * Convert accounts to generic options
     *  
     * @param accounts the array of accounts to be converted to options
     * 
     * @return convert account array to generic options array 
     */
    protected GenericOptionList.GenericOption[] AccountsToGenericOption(AndroidAccount[] accounts)
    {
    	// If the type list or the accounts are null, no options are built and null is returned.
    	ArrayList<OS20Helper.AccountTypeInfo> types = OS20Helper.getAccountTypeInfo(getContext());
    	
    	if (accounts != null && types != null)
    	{
	    	int iCount = accounts.length;
	    	int i, iIndex2, iCount2;
	    	
	        GenericOptionList.GenericOption[] options = new GenericOptionList.GenericOption[iCount];
	        OS20Helper.AccountTypeInfo typeToInfo;
	    	
	        for (i = 0; i < iCount; i++)
	        {
	        	typeToInfo = null;
	        	iCount2 = types.size();
	        	for (iIndex2 = 0; iIndex2 < iCount2; iIndex2++)
	        	{
	        		// Types are matched case-insensitively, and the first match supplies the icon
	        		// and the type name.
	        		if (types.get(iIndex2).Type.equalsIgnoreCase(accounts[i].m_sAccountType) == true)
	        		{
	        			typeToInfo = types.get(iIndex2);
	        			break;
	        		}
	        	}
	        	
	        	options[i] = new GenericOptionList.GenericOption(i, accounts[i].m_sDisplayName);
	        	
	        	if (typeToInfo != null)
	        	{
	        		options[i].m_cIconDrawable = typeToInfo.Icon;
	        		options[i].m_sSelection = typeToInfo.Name;
	        	}
	        	else if (options[i].m_sLabel.equals(getContext().getString(R.string.phone_account_name)) == true)
	        		options[i].m_sSelection = options[i].m_sLabel;
	        }
	        
	        return options;
    	}
    	else
    		return null;
    }
}
