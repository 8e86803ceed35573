/*
 * Wizard page where the user enters cloud sync credentials and picks an owner for the account,
 * then passes those settings on to the next wizard screen. initializeView fills the fields from
 * saved preferences and wires the listeners. The owner list is fetched on a background thread the
 * first time the owner spinner is clicked, and the results are posted back to the UI thread
 * through m_handler. When the selection moves away from the previously saved owner,
 * checkForOwnerChange may offer to delete that owner's local records. fillIntentWithSettings packs
 * the final choices, plus a re-read flag after an accepted owner switch, into the Intent for the
 * next screen.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Encrypt;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.CloudSync;
import com.zaldanix.clusbsync.sync.ContactsSync;

import java.util.ArrayList;

/**
 * Wizard screen for entering the cloud sync account and selecting the owner.
 */
public class WizardCloudSyncActivity extends BaseWizardActivity
{
	public static final String TAG = "WizardWirelessSyncActivity"; 
	
	private EditText m_cEditTextPassword = null;				//The Cloud Sync Password EditText box
	private ButtonSpinner m_spinnerOwners = null;				//The ButtonSpinner with the user's list of owners
	private TextView m_cTextViewOwnerPassword = null;			//The TextView for the owner password
	private EditText m_cEditTextOwnerPassword = null;			//The EditText box for the owner password
	/**
	 * Stays null until a background fetch returns, and is set back to null after a login error so
	 * the next spinner click fetches again.
	 */
	private CloudSync.CloudOwnerInfo m_cOwnerInfo = null;		//The owner info for the cloud account (holds all owners for the cloud account)
	/**
	 * Name of the owner whose local records are the baseline for change detection; it only
	 * advances once a switch is accepted or no records block it.
	 */
	private String m_sLastOwner = null;							//The name of the last owner
	/**
	 * Set only after a switch away from a previous owner is accepted; it makes
	 * fillIntentWithSettings add the cloudRereadCloud extra.
	 */
	private boolean m_bChangedOwner = false;					//True if the owner was changed
	
	public WizardCloudSyncActivity() 
	{
	}

    @Override
	protected void initializeView() 
    {
    	super.initializeView();
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 

        setContentView(R.layout.wizard_cloudsync);
        
        // Re-check the Next button when the password or username changes
		TextWatcher textWatcher = new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				verifyNextButton();
			}
		};
		
        Utility.useURL((TextView)this.findViewById(R.id.TextViewStep1), "%LINK%", "http://www.sync-vendor.example");

    	EditText editTextUsername = (EditText)this.findViewById(R.id.EditTextUsername);
    	// The stored credentials are kept encrypted in preferences, so they are decrypted before
    	// being shown; an empty default decrypts for a first run.
    	editTextUsername.setText(Encrypt.decrypt(App.getPrefStr("cloudUsername", "")));
    	editTextUsername.addTextChangedListener(textWatcher);
    	
    	EditText editTextPassword = (EditText)this.findViewById(R.id.EditTextPassword);
    	editTextPassword.setText(Encrypt.decrypt(App.getPrefStr("cloudPassword", "")));
    	editTextPassword.addTextChangedListener(textWatcher);
    	
        Utility.useURL((TextView)this.findViewById(R.id.TextViewCreateAccount), "http://sync.cloud-vendor.example/account/create.php");
        Utility.useURL((TextView)this.findViewById(R.id.TextViewManageAccount), "http://sync.cloud-vendor.example/account");
   
        m_cEditTextPassword = (EditText)this.findViewById(R.id.EditTextPassword);
        m_cTextViewOwnerPassword = (TextView)this.findViewById(R.id.textViewOwnerPassword);
        m_cEditTextOwnerPassword = (EditText)this.findViewById(R.id.editTextOwnerPassword); 
        m_spinnerOwners = (ButtonSpinner)findViewById(R.id.spinnerOwners);
        
    	this.findViewById(R.id.textViewShowPassword).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onShowPassword();
			}
		});
        
    	this.findViewById(R.id.textViewShowOwnerPassword).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onShowOwnerPassword();
			}
		});
    	
        // The list is filled before any owner is selected, so the saved owner can be matched as a
        // placeholder entry before the real list has been fetched.
        fillOwners();
        
        m_spinnerOwners.setDataLoaded(false);
        
        m_spinnerOwners.setOnButtonSpinnerClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// An empty or failed owner list marks the spinner as unloaded, so a click after a
				// failed login starts a new fetch.
				if ( m_cOwnerInfo == null || m_cOwnerInfo.getOwnerCount() == 0 )
					m_spinnerOwners.setDataLoaded(false);
				
				// loadOwners returns at once when an owner list is already held, so repeated
				// clicks only reselect the saved owner.
				loadOwners();
				loadOwner();
			}
        });
        
        m_spinnerOwners.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
			{
				checkForOwnerChange();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
        
		initializeWizardViews();
		
        m_cEditTextOwnerPassword.setText(Encrypt.decrypt(App.getPrefStr("cloudOwnerPassword")));
        // Selects the saved owner, then enables or disables the owner password fields to match
        // that selection.
        loadOwner();
        onOwnerChanged();
        
        // Set last, so any checkForOwnerChange that runs while this is still null only refreshes
        // the owner password controls.
        m_sLastOwner = App.getPrefStr("cloudOwnerName");
    }
    
    /**
     * Used by the initializeWizardViews() function to get the Intent for the next
     * screen. In most cases this should be the next screen, but if there are viewing
     * conditions this allows overriding it easily by changing the return value.
     */
    @Override
    protected Intent getIntentNext()
    {
    	// In direct UI mode the import, tablet and finish screens are skipped. Otherwise the first
    	// screen that reports it is needed wins: contacts import, then events import, then tablet
    	// mode on tablet-sized devices, then finish.
    	super.getIntentNext();
    	
    	if ( App.getUIMode() == CLPreferences.UI_MODE_DIRECT )
    		return new Intent(getContext(), WizardNativeSyncActivity.class);
    		
		// Check for next screen in wizard
		if ( WizardImportContactsActivity.isImportContactsNeeded(getContext()) ) 
			return new Intent(this, WizardImportContactsActivity.class);
		else if ( WizardImportEventsActivity.isImportEventsNeeded(getContext()) ) 
			return new Intent(this, WizardImportEventsActivity.class);
		else
		{
			if ( App.isBlackBerry(getContext()) )
			{
				if ( DejaLink.isDeviceTabletSized(this) ) // If this is a tablet, ask them if they are using tablet mode or not
					return new Intent(this, WizardTabletModeActivity.class);
				else
				{
					if ( WizardFinishActivity.isFinishNeeded(getContext()) ) // All done				
						return new Intent(this, WizardFinishActivity.class);
				}
			}
			else
			{
				if ( DejaLink.isDeviceTabletSized(this) ) // If this is a tablet, ask them if they are using tablet mode or not
					return new Intent(this, WizardTabletModeActivity.class);
				else
				{
					if ( WizardFinishActivity.isFinishNeeded(getContext()) ) // All done				
						return new Intent(this, WizardFinishActivity.class);
				}
			}
		}
		
		// No next screen is needed when none of the checks above apply.
		return null;
    }
    
	@Override
	protected void fillIntentWithSettings(Intent intent) 
	{
		super.fillIntentWithSettings(intent);
    	
    	// The credentials go out encrypted, while the owner name below goes out as plain text.
    	intent.putExtra("cloudUsername", Encrypt.encrypt(getUsernameFromUI()));
    	
    	intent.putExtra("cloudPassword", Encrypt.encrypt(getPasswordFromUI()));

    	Utility.SpinnerItem item = (Utility.SpinnerItem)m_spinnerOwners.getSelectedItem();
    	// A negative id marks the "None" entry, so the owner name becomes an empty string.
    	if (  item == null || item.m_lId < 0)
    		intent.putExtra("cloudOwnerName", "");
    	else
    		intent.putExtra("cloudOwnerName", item.m_sName);
    	
    	intent.putExtra("cloudOwnerPassword", Encrypt.encrypt(this.m_cEditTextOwnerPassword.getText().toString()));
    	
    	if ( m_bChangedOwner )
    		intent.putExtra("cloudRereadCloud", 1L);
	}
	
	/**
	 * Do the checks to see if the Next button should be enabled, disabled, hidden...
	 */
	@Override
	protected void verifyNextButton()
	{
		super.verifyNextButton();
		
        int iLenUsername = ((EditText)this.findViewById(R.id.EditTextUsername)).getText().toString().length();
        int iLenPassword = ((EditText)this.findViewById(R.id.EditTextPassword)).getText().toString().length();

        // Next is enabled only when both fields contain text; whitespace counts as text, so "   "
        // has length 3 and enables it.
        if ( iLenUsername == 0 || iLenPassword == 0 )
		{
			this.findViewById(R.id.ButtonNext).setEnabled(false);
		}
		else
		{
			this.findViewById(R.id.ButtonNext).setEnabled(true);
		}
	}
	
	/**
	 * Switch the password field between hidden password input and visible
	 * text input so they can see what they typed in.
	 */
	protected void onShowPassword()
	{
		// The visible-password variation is tested as a mask. Hidden input is 0x81, and 0x81 &
		// 0x90 = 0x80, so it switches to visible. Visible input is 0x91, and 0x91 & 0x90 = 0x90,
		// so it switches back to hidden. The label always names the action the next tap will take.
		if ( ( m_cEditTextPassword.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD )
		{
			((TextView)this.findViewById(R.id.textViewShowPassword)).setText(getString(R.string.show));
			m_cEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else
		{
			((TextView)this.findViewById(R.id.textViewShowPassword)).setText(getString(R.string.hide));
			m_cEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}
	
	/**
	 * Same toggle as onShowPassword, applied to the owner password field and its show/hide label.
	 */
	protected void onShowOwnerPassword()
	{
		if ( ( m_cEditTextOwnerPassword.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD )
		{
			((TextView)this.findViewById(R.id.textViewShowOwnerPassword)).setText(getString(R.string.show));
			m_cEditTextOwnerPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else
		{
			((TextView)this.findViewById(R.id.textViewShowOwnerPassword)).setText(getString(R.string.hide));
			m_cEditTextOwnerPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}
	
	private void fillOwners()
	{
		if ( m_spinnerOwners == null )
			return;
		
		ArrayList<Utility.SpinnerItem> cArray = new ArrayList<Utility.SpinnerItem>();
		// Entry 0 is always "None" with id -1. loadOwner relies on it sitting at position 0, and
		// getSelectedOwner relies on its negative id.
		cArray.add(new Utility.SpinnerItem(getString(R.string.None), -1));
		
		if ( m_cOwnerInfo == null )
		{
			//If we are spinning for owners and we have one in the device
			// preferences, then show that one until we get a response
			String sOwner = App.getPrefStr(getContext(), "cloudOwnerName");
			if ( Utility.isNullOrWhiteSpace(sOwner) == false )
				cArray.add(new Utility.SpinnerItem(sOwner, 0));
		}
		
		if( m_cOwnerInfo != null )
		{
			int iCount = m_cOwnerInfo.getOwnerCount();
			for ( int iOwner = 0; iOwner < iCount; iOwner++ )
			{
				// Each fetched owner's id is its index in the owner info, which is zero or more
				// and so counts as a real owner.
				cArray.add(new Utility.SpinnerItem(m_cOwnerInfo.getOwnerName(iOwner), iOwner));
			}
		}
		
		Utility.fillSpinner(m_spinnerOwners, getContext(), cArray); 
	}
	
	private void loadOwners()
	{
		if ( m_cOwnerInfo == null )
		{
			Log.d(TAG, "loadOwners()");
			
			showProgress(true);
			new Thread()
			{
				public void run()
				{
					// Runs off the UI thread with whatever credentials are typed at that moment.
					// UI updates are posted to the main thread afterwards.
					m_cOwnerInfo = CloudSync.getCloudOwnerInfoStatic(getContext(), 0L, getUsernameFromUI(), getPasswordFromUI());

					m_handler.post(new Runnable() 
					{
		            	public void run() 
		            	{
		            		try
		            		{
		                		// A LoginResult of 0 means success. The list is rebuilt first so
		                		// the saved owner can then be found in it and selected.
		                		if ( m_cOwnerInfo != null && m_cOwnerInfo.LoginResult == 0 )
		                		{
		                			fillOwners();
		                			loadOwner();
		                		}
		                		
		                		if ( m_cOwnerInfo != null && m_cOwnerInfo.LoginResult != 0 )
		                		{
									// Any other LoginResult shows its error message, and the owner
									// info is cleared so a later click can retry.
									showMessage(CloudSync.getCloudSyncLoginErrorMessage(getContext(), m_cOwnerInfo.LoginResult));
		                			m_cOwnerInfo = null;
		                		}
		                		else
		                		{
		                			showProgress(false);
		                			// Reached on success, and also when the fetch returned no
		                			// owner info at all.
		                			m_spinnerOwners.setDataLoaded(true, true);
		                		}
		            		}
		            		catch(Exception ex)
		            		{
		            			Log.e(TAG, "loadOwners()", ex);
		            		}
		            	}
	        		});
				}
			}.start();
		}
	}
	
	private void loadOwner()
	{
		// Selects the owner saved in preferences.
		loadOwner(App.getPrefStr(getContext(), "cloudOwnerName"));
	}
	
	private void loadOwner(String sOwnerName)
	{
		if ( m_spinnerOwners == null )
			return;
		
		// A null or blank name selects "None".
		if ( Utility.isNullOrWhiteSpace(sOwnerName) )
		{
			m_spinnerOwners.setSelection(0); // Select "None"
			return;
		}
		
		int iCount = m_spinnerOwners.getCount();
		for ( int iItem = 0; iItem < iCount; iItem++ )
		{
			Utility.SpinnerItem cItem = (Utility.SpinnerItem)m_spinnerOwners.getItemAtPosition(iItem);
			// Names are matched ignoring case. When no entry matches, the current selection is
			// left unchanged.
			if ( sOwnerName.equalsIgnoreCase(cItem.m_sName) )
			{
				m_spinnerOwners.setSelection(iItem);
				break;
			}
		}	
	}
	
	private void onOwnerChanged()
	{
		if ( m_cTextViewOwnerPassword == null 
		|| m_cEditTextOwnerPassword == null 
		|| m_spinnerOwners == null )
			return;
		
		//If we have an owner selected, then enable the owner's password
		Utility.SpinnerItem selectedItem = (Utility.SpinnerItem)m_spinnerOwners.getSelectedItem();
		// Owner password controls are enabled only for a real owner (id 0 or more). They are
		// disabled for "None" or when nothing is selected.
		boolean bEnabled = selectedItem != null && selectedItem.m_lId >= 0;
		
		m_cTextViewOwnerPassword.setEnabled(bEnabled);
		m_cEditTextOwnerPassword.setEnabled(bEnabled);
		this.findViewById(R.id.textViewShowOwnerPassword).setEnabled(bEnabled);
	}
	
	private String getSelectedOwner()
	{
		Utility.SpinnerItem selectedItem = (Utility.SpinnerItem)m_spinnerOwners.getSelectedItem();
		if ( selectedItem != null && selectedItem.m_lId >= 0 )
			return selectedItem.m_sName;
		
		// An empty string for "None" or no selection. Because of this, moving from a saved owner
		// to "None" still counts as a change in checkForOwnerChange.
		return "";
	}
	
	private void checkForOwnerChange()
	{
		// With no previous owner there are no local records to protect, so only the password
		// controls are refreshed.
		if ( Utility.isNullOrWhiteSpace(m_sLastOwner) )
		{
			// We have no previous owner, so no transition has been made
			onOwnerChanged();
			return;
		}
		else if ( m_sLastOwner.equalsIgnoreCase(getSelectedOwner()) )
		{
			//We are the same, then just return
			return;
		}

		Log.d(TAG, "checkForOwnerChanged(LastOwner=" + m_sLastOwner + ", NewOwner=" + getSelectedOwner() + ")");

		// Counts the previous owner's local records relative to the last sync time. The result
		// decides between prompting, switching silently, or just refreshing the controls.
		ClSqlDatabase.UserInfoInDatabase cUserInfo = App.DB.getDatabaseUserInfo(m_sLastOwner, CloudSync.getLastSyncTime(getContext()));
		if ( cUserInfo != null )
		{
			if ( cUserInfo.getTotalCount() > 0 )
			{
				boolean bAddressBook = ContactsSync.isSyncForDejaOfficeAccount(getContext());
				boolean bCalendar = CalendarSync.isSyncForDejaOfficeAccount(getContext());
				
				//There are records that belong to the old owner, prompt as to
				// what action to take
				String sMessage = "";
				// The message is built in parts: the record count and user ID first, a general
				// notice second, the modified-record count only when it is above zero, and a
				// fourth part only when contacts or calendar sync is on.
				sMessage += Utility.getString(getString(R.string.change_owner_prompt_status1), Long.toString(cUserInfo.getTotalCount()), cUserInfo.UserID);
				sMessage += "\n\n" + getString(R.string.change_owner_prompt_status2);
				
				if ( cUserInfo.getTotalModifiedCount() > 0 )
				{
					sMessage += "\n\n" + Utility.getString(getString(R.string.change_owner_prompt_status3), Long.toString(cUserInfo.getTotalModifiedCount()));
				}
				
				if ( bAddressBook || bCalendar )
				{	
					sMessage += "\n\n" + getString(R.string.change_owner_prompt_status4);
				}
				
				// The purge code concatenates one letter per enabled sync. For example, contacts
				// on and calendar off gives "A", and both on gives "AD".
				final String sPurge = (bAddressBook ? "A" : "") + (bCalendar ? "D" : "");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(sMessage);
				builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						showProgress(true);
						new Thread()
						{
							public void run()
							{
								// The delete runs off the UI thread. The owner name is read inside
								// the thread, so it is still the previous owner at that point.
								App.DB.deleteRecordsForUser(m_sLastOwner);
								App.setPrefStr("purge", sPurge);
								
								m_handler.post(new Runnable() 
								{
					            	public void run() 
					            	{
						        		showProgress(false);
										showMessage(R.string.change_owner_complete);
										
										// Only after the delete finishes does the selection become
										// the new baseline and the switch get flagged for the next
										// screen.
										onOwnerChanged();
										m_sLastOwner = getSelectedOwner();
										m_bChangedOwner = true;
					            	}
				        		});	
							}
						}.start();
					}
				});
				builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						//Reselect the old owner since delete was rejected
						loadOwner(m_sLastOwner);
						onOwnerChanged();
					}
				});
				builder.show();				
			}
			else
			{
				Log.d(TAG, "checkForOwnerChanged() No records belonging to old user, skipping prompt");
				
				// With no records to protect, the switch is accepted and flagged immediately, with
				// no prompt.
				onOwnerChanged();
				m_sLastOwner = getSelectedOwner();
				m_bChangedOwner = true;
			}
		}
		else
		{
			Log.d(TAG, "checkForOwnerChanged() failed to retrieve user info");
			
			// When the record lookup fails, the new owner becomes the baseline, but
			// m_bChangedOwner is left unchanged, so the Intent gets no re-read flag from this
			// path.
			onOwnerChanged();
			m_sLastOwner = getSelectedOwner();
		}
	}	
	
	/**
	 * Reads the username field on each call, so the background fetch uses the text present when it
	 * starts.
	 */
	private String getUsernameFromUI()
	{
		EditText editTextUsername = (EditText)this.findViewById(R.id.EditTextUsername);
    	return editTextUsername.getText().toString();
	}
	
	private String getPasswordFromUI()
	{
		EditText editTextPassword = (EditText)this.findViewById(R.id.EditTextPassword);
    	return editTextPassword.getText().toString();
	}
}
