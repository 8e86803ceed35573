/*
 * Wizard step where the user picks which contact accounts take part in sync and which of them is
 * the default. When contacts 2.0 is in use, initializeView fills the shared parallel arrays
 * m_accounts and m_bSelectedAccounts and marks only the default account as selected. load() then
 * replaces those choices with any saved in preferences. The accounts button opens a multi-select
 * dialog whose result updates the selection and the default index. fillIntentWithSettings passes
 * the default and the selected accounts to the next step as "type;name" strings, and the syncType
 * extra decides which screen comes next.
 */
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
import com.zaldanix.clusbsync.sync.ContactsSync;

import java.util.ArrayList;

public class WizardContactAccountsActivity extends BaseWizardActivity {
	public static final String	TAG = "WizardContactAccountsActivity";
	
	/**
	 * Stays null when contacts 2.0 is off; each index matches the same index in
	 * m_bSelectedAccounts.
	 */
	protected AndroidAccount[] m_accounts 			= null;
	/**
	 * Index into m_accounts of the account written out as "accountContactDefault".
	 */
	protected int 			   m_iDefaultAccountIndex = 0;
	protected boolean[]		   m_bSelectedAccounts	= null;
	
	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.wizard_contactaccounts);
		
		// Without contacts 2.0 both arrays stay null, so updateAccountButtons leaves the button
		// text alone and fillIntentWithSettings adds no extras.
		if(App.useContact20())
			getAccounts();

	    Button ButtonAccounts = (Button)findViewById(R.id.ButtonAccounts);
	    ButtonAccounts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The dialog opens with the current flags already checked.
				showGenericSelection(AccountsToGenericOption(m_accounts), m_bSelectedAccounts, false, new BaseActivity.SelectionDlgCallback() {
					@Override public void onCancel() {}
					@Override public void onResult(ArrayList<Object> selectedItemList, boolean[] bSelected, int iSelectedCount) {
						// Update the list of selected accounts
						m_bSelectedAccounts = bSelected;
						
						// If the number of selected items is 0, then select the first index
						int iNumSelected = 0;
						int iNumAccounts = m_bSelectedAccounts.length;
						for(int i = 0; i < iNumAccounts; i++)
							if(m_bSelectedAccounts[i])
								iNumSelected++;
						
						// Keeps at least one account selected; for example, clearing all three of
						// three accounts leaves only account 0 checked.
						if(iNumSelected == 0 && m_bSelectedAccounts.length > 0)
							m_bSelectedAccounts[0] = true;
						
						// If the the selected default account index is not in the list of selected items
						// then set the default account index to the first selected item
						if(m_bSelectedAccounts[m_iDefaultAccountIndex] == false) {
							for(int i = 0; i < iNumAccounts; i++) {
								if(m_bSelectedAccounts[i]) {
									m_iDefaultAccountIndex = i;
									break;
								}
							}
						}
						// Update the account text
						updateAccountButtons();
					}
				});
			}
		});
	    
		initializeWizardViews();
	}

	@Override
	protected Intent getIntentNext() {
		// The superclass result is not used; only the intent built here chooses the next screen.
		super.getIntentNext();
		
		// A missing syncType reads as 8, which falls through to the contact summary. Only 5
		// branches to the calendar step or the PC summary.
		long lSyncType = getIntent().getLongExtra("syncType", 8L);
		if(lSyncType == 5L) {
			if(App.isNativeCalendarSyncable(getContext()))
				return new Intent(this, WizardAndroidCalendarActivity.class);
			else
				return new Intent(this, WizardPCSyncSummaryActivity.class);
		}
		
		return new Intent(this, WizardContactSummaryActivity.class);
	}

	@Override
	protected void fillIntentWithSettings(Intent intent) {
		super.fillIntentWithSettings(intent);
		
        // With no accounts, neither extra is written.
        if(m_accounts != null && m_accounts.length > 0 && intent != null) {
			String sDefaultAccount = null;
        	
        	if(m_iDefaultAccountIndex >= 0)
        		sDefaultAccount = m_accounts[m_iDefaultAccountIndex].m_sAccountType + ";" + m_accounts[m_iDefaultAccountIndex].m_sAccountName;
        	
        	int iNumContactAccounts = m_accounts.length;
        	// Entries are joined with a tab, so two selected accounts A and B give
        	// "typeA;nameA\ttypeB;nameB".
        	String sSelectedAccounts = "";
        	for(int i = 0; i < iNumContactAccounts; i++) {
        		if(m_bSelectedAccounts[i]) {
                	if(sSelectedAccounts != null && sSelectedAccounts.length() > 0)
                		sSelectedAccounts += "\t";
        	
                	sSelectedAccounts += m_accounts[i].m_sAccountType + ";" + m_accounts[i].m_sAccountName;
        		}
        	}
        	
			intent.putExtra("accountContactDefault", sDefaultAccount);
			intent.putExtra("accountContactList",    sSelectedAccounts);
        }
	}
	
	/**
	 * Restores choices from preferences that use the same "type;name" and tab format that
	 * fillIntentWithSettings writes.
	 */
	protected void load() {
		super.load();

		if(App.useContact20()) {
			if(m_accounts != null && m_accounts.length > 0) {
				String sPrefDefaultAccount = App.getPrefStr("accountContactDefault", null);
				String sPrefContactAccounts = App.getPrefStr("accountContactList", null);
			
				int iNumContactAccounts = m_accounts.length;
		        // The first account whose type and name both match exactly becomes the default; if
		        // none matches, the index set by getAccounts stays.
		        if(sPrefDefaultAccount != null) {
		        	String[] sSplit = sPrefDefaultAccount.split(";");		        	
		        	for(int i = 0; i < iNumContactAccounts; i++) {
		        		if(m_accounts[i].m_sAccountType != null && m_accounts[i].m_sAccountType.equals(sSplit[0]) && m_accounts[i].m_sAccountName != null && m_accounts[i].m_sAccountName.equals(sSplit[1])) {
		            		m_iDefaultAccountIndex = i;
		            		break;
		            	}
		        	}
		        }
		        
		        // A saved list overrides every flag, and saved entries that match no current
		        // account are ignored.
		        if(sPrefContactAccounts != null) {
		        	// Start by setting all accounts to selected false
		        	for(int i = 0; i < iNumContactAccounts; i++)
		        		m_bSelectedAccounts[i] = false;
		        	
		        	// Look for selected accounts
		        	String sContactAccountList[] = sPrefContactAccounts.split("\t");
		        	for(String sAccount : sContactAccountList) {			        	
			        	String[] sSplit = sAccount.split(";");		        	
			        	for(int i = 0; i < iNumContactAccounts; i++) {
			        		if(m_accounts[i].m_sAccountType != null && m_accounts[i].m_sAccountType.equals(sSplit[0]) && m_accounts[i].m_sAccountName != null && m_accounts[i].m_sAccountName.equals(sSplit[1])) {
			            		m_bSelectedAccounts[i] = true;
			            	}
			        	}
		        	}
		        }
			}
		}

		// Runs even without contacts 2.0, where it changes nothing because the flag array is null.
		updateAccountButtons();
	}
	
	/**
	 * Any exception is logged, not thrown, and fields assigned before the failure keep their new
	 * values.
	 */
	protected void getAccounts() {
		try {
			ContactsSync.checkForPhoneAccount(this);
			
			ArrayList<AndroidAccount> accounts = ContactsSync.getContactAccounts(this, true);
			
			m_accounts = accounts.toArray(new AndroidAccount[accounts.size()]);
			m_iDefaultAccountIndex = ContactsSync.getDefaultContactAccount(this, accounts);
			
			int iNumAccounts = m_accounts.length;
			m_bSelectedAccounts = new boolean[iNumAccounts];
			for(int i = 0; i < iNumAccounts; i++)
				m_bSelectedAccounts[i] = false;
			// At first only the default account is selected.
			m_bSelectedAccounts[m_iDefaultAccountIndex] = true;
		}
		catch(Exception ex) {
			Log.e(TAG, "getAccounts()", ex);
		}
	}
	
	/**
	 * Sets the button text to the display names of the selected accounts in index order, joined by
	 * ", ", for example "Phone, Work".
	 */
	protected void updateAccountButtons() {
	    Button ButtonAccounts = (Button)findViewById(R.id.ButtonAccounts);
	    
	    // Make sure we are using contacts 2.0
	    if(m_bSelectedAccounts != null) {
	    	int iNumAccounts = m_bSelectedAccounts.length;
	    	String sAccounts = "";
	    	for(int i = 0; i < iNumAccounts; i++) {
	    		if(m_bSelectedAccounts[i]) {
		    		if(sAccounts.length() > 0)
		    			sAccounts += ", ";
		    		sAccounts += m_accounts[i].m_sDisplayName;
	    		}
	    	}
	        ButtonAccounts.setText(sAccounts);
	    }
	}
	
	/**
	 * Builds one dialog option per account, with option id equal to its array index. It returns
	 * null when either input is null.
	 */
	protected GenericOptionList.GenericOption[] AccountsToGenericOption(AndroidAccount[] accounts) {
		ArrayList<OS20Helper.AccountTypeInfo> accountTypeData = OS20Helper.getAccountTypeInfo(getContext());
		
		if(accounts == null || accountTypeData == null)
			return null;
		
		int iCount = accounts.length;
		GenericOptionList.GenericOption[] genericOptions = new GenericOptionList.GenericOption[iCount];
		for(int i = 0; i < iCount; i++) {
			OS20Helper.AccountTypeInfo typeFound = null;
			for(OS20Helper.AccountTypeInfo type : accountTypeData) {
				// Account types match case-insensitively; the first matching type supplies the
				// icon and the selection label.
				if(type.Type.equalsIgnoreCase(accounts[i].m_sAccountType) == true) {
					typeFound = type;
					break;
				}
			}
			GenericOptionList.GenericOption accountOption = new GenericOptionList.GenericOption(i, accounts[i].m_sDisplayName);
			genericOptions[i] = accountOption;
			if(typeFound != null) {
				genericOptions[i].m_cIconDrawable = typeFound.Icon;
				genericOptions[i].m_sSelection = typeFound.Name;
			}
			else if(accountOption.m_sLabel.equals(getContext().getString(R.string.phone_account_name)) == true)
				genericOptions[i].m_sSelection = genericOptions[i].m_sLabel;
		}
		
		return genericOptions;
	}
}
