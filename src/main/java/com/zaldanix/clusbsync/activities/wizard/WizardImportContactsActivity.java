/*
 * A setup-wizard page that lists device contact accounts, and calendar accounts when the
 * classic-wizard preference is off, so the user can tick which ones to import. Only accounts with
 * records and a type other than the app's own are listed. Each account checkbox adds or removes
 * its AndroidAccount in m_arrayImports or m_arrayImportsCalendar and relabels the Next button.
 * onNext asks once for contacts permission, then either advances or calls onImport. onImport runs
 * the contacts sync on a worker thread, hands off to onImportCalendar when calendar accounts are
 * also ticked, and ends in onImportComplete, which empties both lists and calls onNext again so
 * the wizard moves on. The static isImportContactsNeeded applies the same account filter to decide
 * whether the page is shown at all.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.Icons;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.helpers.AccountHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.OS20Helper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;

import java.util.ArrayList;

public class WizardImportContactsActivity extends BaseWizardActivity 
{
	public static final String TAG = "WizardImportContactsActivity";
	/**
	 * Boolean intent extra. When true, the Skip button is hidden, Next is labelled as done, and
	 * with nothing selected onNext finishes the activity instead of moving to the next wizard
	 * page.
	 */
	public static final String EXTRA_IS_STANDALONE = "extraStandalone";
	
	/**
	 * Contact accounts currently ticked, kept in sync by the checkbox listeners in fillAccounts.
	 * onImportComplete empties it, which is what lets the follow-up onNext call advance instead of
	 * importing again.
	 */
	protected ArrayList<AndroidAccount> m_arrayImports         = new ArrayList<AndroidAccount>();
	/**
	 * Calendar counterpart of m_arrayImports; it is read only when isCalendarIncluded() is true.
	 */
	protected ArrayList<AndroidAccount> m_arrayImportsCalendar = new ArrayList<AndroidAccount>();
	/**
	 * A new instance is created on each onImport call. It is held in a field so the progress
	 * cancel callback and the worker thread act on the same object.
	 */
	protected ContactsSyncInterface m_sync         = null;
	protected CalendarSync          m_syncCalendar = null;
	
	protected boolean m_bIsStandalone = false;
	/**
	 * Limits the permission dialog in onNext to one showing per activity instance. Both dialog
	 * buttons re-enter onNext, and this flag sends that second call to the import branch even if
	 * permission was refused.
	 */
	private boolean m_bAskedForPermissions = false;
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of the layout selection below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// With the classic layout, isCalendarIncluded() returns false, so none of the calendar
		// views referenced below are looked up.
		if (App.getPrefBool("useClassicSetupWizard"))
			setContentView(R.layout.wizard_importcontacts_classic);
		else
			setContentView(R.layout.wizard_importcontacts);

		m_bIsStandalone = getIntent().getBooleanExtra(EXTRA_IS_STANDALONE, false);
		if (m_bIsStandalone)
		{
			((Button)findViewById(R.id.ButtonSkip)).setVisibility(View.GONE);
			((Button)findViewById(R.id.ButtonNext)).setText(R.string.wizard_done);
			((Button)findViewById(R.id.ButtonNext)).setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
		}
		
		if (App.useInterfaceV4OrHigher(getContext()))
			((ImageView)findViewById(R.id.ImageViewTitle)).setImageResource(Icons.getContactIcon(getContext(), Icons.IconType.Main));
		
		if (isCalendarIncluded() && App.useInterfaceV4OrHigher(getContext()))
			((ImageView)findViewById(R.id.ImageViewTitleCalendar)).setImageResource(Icons.getCalendarIcon(getContext(), Icons.IconType.Main));
		
		((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Only ticking this box clears the account boxes; unticking it leaves the current
				// selection unchanged.
				if ( ((CheckBox)v).isChecked())
					uncheckBoxes();
			}
		});
		((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setChecked(true);
		
		if (isCalendarIncluded())
		{
			((CheckBox)findViewById(R.id.CheckBoxDoNotImportCalendar)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if ( ((CheckBox)v).isChecked())
						uncheckBoxesCalendar();
				}
			});
			((CheckBox)findViewById(R.id.CheckBoxDoNotImportCalendar)).setChecked(true);
		}
		
		// The list is filled right away. When permission is missing, the load-accounts button
		// below lets the user grant it, and onLoadAccounts then fills the list again.
		fillAccounts((LinearLayout)findViewById(R.id.LinearLayoutImportAccounts));
		if (isCalendarIncluded())
			fillAccountsCalendar((LinearLayout)findViewById(R.id.LinearLayoutImportAccountsCalendar));

		initializeWizardViews();
		
		// Button that requests permission and then loads the contact accounts
		if (findViewById(R.id.buttonLoadAccounts) != null)
		{
			findViewById(R.id.buttonLoadAccounts).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					onLoadAccounts();
				}
			});
			
			// If we haven't yet been granted permission, make button visible
			if (!App.hasPermission(getContext(), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}))
				findViewById(R.id.buttonLoadAccounts).setVisibility(View.VISIBLE);
		}
	
		// Button that requests permission and then loads the calendar accounts
		if ( isCalendarIncluded() && (findViewById(R.id.buttonLoadAccountsCalendar) != null))
		{
			findViewById(R.id.buttonLoadAccountsCalendar).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					onLoadAccountsCalendar();
				}
			});
			
			// If we haven't yet been granted permission, make button visible
			if (!App.hasPermission(getContext(), new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}))
				findViewById(R.id.buttonLoadAccountsCalendar).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected Intent getIntentNext()
	{
		// The base result is discarded. The next page is chosen in this order: events import (only
		// when the calendar section is not shown here and that page reports it is needed), then
		// tablet setup on tablet-sized devices, then the finish page if needed; otherwise null.
		super.getIntentNext();
		
		// If we need to import events, go to that activity next
		if (!isCalendarIncluded() && WizardImportEventsActivity.isImportEventsNeeded(getContext()))
			return new Intent(this, WizardImportEventsActivity.class);
		
		// If it's a tablet, go to tablet mode setup
		if (DejaLink.isDeviceTabletSized(this))
			return new Intent(this, WizardTabletModeActivity.class);
		
		// If we need to finish wizard activity next
		if (WizardFinishActivity.isFinishNeeded(getContext()))
		{
			return new Intent(this, WizardFinishActivity.class);
		}
			
		return null;
	}
	
	@Override
	protected void onNext()
	{
		// The dialog shows only when permission is missing and has not yet been asked for on this
		// page; every other case falls through to the import-or-advance branch.
		if (!m_bAskedForPermissions && !hasPermission(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.synchroize_with_native_contacts);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// On Yes, the runnable passed to requestPermission stores 1 in
					// syncAndroidContactsToPC and re-enters onNext.
					requestPermission(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
	                		new Runnable()
	                		{
	                			@Override
	                			public void run()
	    						{
	                				App.setPrefLong(getContext(), "syncAndroidContactsToPC", 1L);
	                				onNext();
	    						}
	                		});
				}
			});
			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					// On No, 0 is stored and onNext is re-entered. Because m_bAskedForPermissions
					// is already true, that call goes straight to the else branch.
					App.setPrefLong(getContext(), "syncAndroidContactsToPC", 0L);
					onNext();
				}
			});
			builder.show();
			
			// Set right after show() and before either button can be pressed, so every re-entry
			// from the dialog skips this block.
			m_bAskedForPermissions = true;
		}
		else
		{
			// Any selected contact account, or calendar account when that section is shown, starts
			// an import, which comes back here through onImportComplete(). With nothing selected,
			// a standalone launch closes and the wizard moves on.
			if (m_arrayImports.size() > 0 || (isCalendarIncluded() && m_arrayImportsCalendar.size() > 0))
				onImport();
			else
			{
				if (m_bIsStandalone)
					finish();
				else
					super.onNext();
			}
		}
	}
	
	/**
	 * Check to see if we should show import contacts wizard page
	 * @param context used to access Application resources
	 * @return Return true if we should show ImportContacts wizard page
	 */
	public static boolean isImportContactsNeeded(Context context)
	{
		// Outside standalone or classic-wizard mode this method always returns false.
		if (App.getPrefBool("standalone") || App.getPrefBool("useClassicSetupWizard"))
		{
			// Without contacts permission, show the page so the user can be prompted
			if (!App.hasPermission(context, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}))
				return true;
			
			// Check to see if we have any accounts other than ours that have records
			ArrayList<AndroidAccount> arrayAccounts = new ArrayList<AndroidAccount>();
			// Called before listing, as fillAccounts does, so this check sees the same account set
			// the page will display.
			ContactsSync.checkForPhoneAccount(context);
			arrayAccounts = ContactsSync.getContactAccounts(context, false, true);
			if (arrayAccounts != null)
			{
				int iAccountSize = arrayAccounts.size();
				for (int iAccount = 0; iAccount < iAccountSize; iAccount++)
				{
					AndroidAccount account = arrayAccounts.get(iAccount);
					if (account != null)
					{
						// A null type counts as foreign, and the type comparison ignores case. For
						// example, an account of the app's own type written in different case is
						// excluded, and a foreign account with 0 records is also excluded.
						if ((account.m_sAccountType == null || !account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context))) && (account.m_lRecordCount>0))
							return true;
					}
				}
			}
		}
		
		return false;
	}
	
	protected void fillAccounts(LinearLayout linearLayout)
	{
		ArrayList<AndroidAccount> arrayPrior = new ArrayList<AndroidAccount>();
		
		ArrayList<OS20Helper.AccountTypeInfo> arrayAccountTypeInfo = null;
		// Account-type icons are fetched only on SDK 5 or later.
		if (App.GetSdkVersion() >= 5)
			arrayAccountTypeInfo = OS20Helper.getAccountTypeInfo(getContext());
		
		ContactsSync.checkForPhoneAccount(getContext());
		// Uses the same call and filter as isImportContactsNeeded, so the page lists exactly the
		// accounts that made it necessary.
		ArrayList<AndroidAccount> arrayAccounts = ContactsSync.getContactAccounts(getContext(), false, true);
		if (arrayAccounts != null)
		{
			int iAccountSize = arrayAccounts.size();
			for (int iAccount = 0; iAccount < iAccountSize; iAccount++)
			{
				AndroidAccount account = arrayAccounts.get(iAccount);

				// Only add accounts that do not match us
				if((account.m_sAccountType == null || !account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext()))) && (account.m_lRecordCount>0))
				{
					// Inflate a new item
					View.inflate(getContext(), R.layout.wizard_import_account_entry, linearLayout);
					
					// The newly inflated view should be at the end of our child list
					RelativeLayout relativeLayout = (RelativeLayout)linearLayout.getChildAt(linearLayout.getChildCount()-1);
					CheckBox checkBoxAccount = (CheckBox)relativeLayout.findViewById(R.id.checkBoxAccount);
					final ImageView imageView = (ImageView)relativeLayout.findViewById(R.id.imageViewIcon);
					
					checkBoxAccount.setText(Utility.getString(getString(R.string.name_record_count), account.m_sDisplayName, Long.toString(account.m_lRecordCount)));
					// The tag carries the AndroidAccount so the listener can tell which account
					// the box belongs to.
					checkBoxAccount.setTag(account);
					checkBoxAccount.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() 
			        {
			            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			            {
			            	AndroidAccount account = (AndroidAccount)buttonView.getTag();
			            	// Removing before adding keeps at most one entry per account in the
			            	// list, whatever the previous state.
			            	m_arrayImports.remove(account);
							if (isChecked)
								m_arrayImports.add(account);
							// Relabels Next as Import or Next to match whether any selection now
							// exists.
							updateNextButton();
							
							// Since the user has checked an account, clear "do not import"
							if (isChecked)
							{
			    				CheckBox doNOTImport = (CheckBox)findViewById(R.id.CheckBoxDoNotImport);
			    				doNOTImport.setChecked(false);
							}
			            }
			        });
					
					// Set the icon
					for (OS20Helper.AccountTypeInfo info : arrayAccountTypeInfo)
					{
						// The icon is matched on the exact, case-sensitive type; if nothing
						// matches, the entry keeps the icon from its layout.
						if (info.Type.equals(account.m_sAccountType))
						{
							imageView.setImageDrawable(info.Icon);
							break;
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Mirrors fillAccounts but uses calendar accounts without the phone-account check, and records
	 * ticks in m_arrayImportsCalendar.
	 */
	protected void fillAccountsCalendar(LinearLayout linearLayout)
	{
		ArrayList<AndroidAccount> arrayPrior = new ArrayList<AndroidAccount>();
		
		ArrayList<OS20Helper.AccountTypeInfo> arrayAccountTypeInfo = null;
		if (App.GetSdkVersion() >= 5)
			arrayAccountTypeInfo = OS20Helper.getAccountTypeInfo(getContext());
				
		ArrayList<AndroidAccount> arrayAccounts = CalendarSync.getCalendarAccounts(getContext(), false, true);
		if (arrayAccounts != null)
		{
			int iAccountSize = arrayAccounts.size();
			for (int iAccount = 0; iAccount < iAccountSize; iAccount++)
			{
				AndroidAccount account = arrayAccounts.get(iAccount);

				// Only add accounts that do not match us
				if((account.m_sAccountType == null || !account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext()))) && (account.m_lRecordCount>0))
				{
					// Inflate a new item
					View.inflate(getContext(), R.layout.wizard_import_account_entry, linearLayout);
					
					// The newly inflated view should be at the end of our child list
					RelativeLayout relativeLayout = (RelativeLayout)linearLayout.getChildAt(linearLayout.getChildCount()-1);
					CheckBox checkBoxAccount = (CheckBox)relativeLayout.findViewById(R.id.checkBoxAccount);
					final ImageView imageView = (ImageView)relativeLayout.findViewById(R.id.imageViewIcon);
					
					checkBoxAccount.setText(Utility.getString(getString(R.string.name_record_count), account.m_sDisplayName, Long.toString(account.m_lRecordCount)));
					checkBoxAccount.setTag(account);
					checkBoxAccount.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() 
			        {
			            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			            {
			            	AndroidAccount account = (AndroidAccount)buttonView.getTag();
			            	m_arrayImportsCalendar.remove(account);
							if (isChecked)
								m_arrayImportsCalendar.add(account);
							updateNextButton();
							
							// Since the user has checked an account, clear "do not import"
							if (isChecked)
							{
			    				CheckBox doNOTImport = (CheckBox)findViewById(R.id.CheckBoxDoNotImport);
			    				doNOTImport.setChecked(false);
							}
			            }
			        });
					
					// Set the icon
					for (OS20Helper.AccountTypeInfo info : arrayAccountTypeInfo)
					{
						if (info.Type.equals(account.m_sAccountType))
						{
							imageView.setImageDrawable(info.Icon);
							break;
						}
					}
				}
			}
		}
	}
	
    protected void updateNextButton()
    {
    	// Uses the same test onNext applies when choosing to import, so the label always predicts
    	// what pressing the button will do.
    	if (m_arrayImports.size() > 0 || (isCalendarIncluded() && m_arrayImportsCalendar.size()>0))
    		setButtonTextNext(getString(R.string.button_import));
    	else
    		setButtonTextNext(getString(R.string.next));
    }
    
    protected void onImport()
    {
    	Log.d(TAG, "onImport()");

    	// If only events are selected, import them directly
    	if (isCalendarIncluded() && (m_arrayImports.size() == 0) && (m_arrayImportsCalendar.size()>0))
    	{
    		onImportCalendar();
    		return;
    	}

    	m_sync = ContactsSync.newInstance(getContext(), m_handler);
    	showGenericProgress(Utility.getString(getString(R.string.import_progress), "0"), 0, new BaseActivity.ProgressCancelCallback()
    	{
			@Override
			public void onCancel()
			{
				// Cancel only signals the sync object; the worker thread still posts its
				// completion step afterwards.
				m_sync.cancel();
			}
    	});
		m_sync.setSyncCallback(new ContactsSync.SyncCallback()
		{
			public void setConduit(int iConduit)
			{
			}
			
			public void updateStatus(int iConduit, final int iOnRecord, final int iTotalRecords)
			{
				m_handler.post(new Runnable()
				{
					public void run()
					{
			        	// Integer percentage that rounds down: record 25 of 200 gives 2500 / 200 =
			        	// 12.
			        	int percentage = (iOnRecord * 100) / iTotalRecords;
			        	updateGenericProgress(Utility.getString(getString(R.string.import_progress), Integer.toString(percentage)), percentage);
					}
				});
			}
		});
		
		// Import the data
		new Thread()
		{
			public void run()
			{
				// This call blocks on the worker thread. The follow-up is posted through m_handler
				// so it runs on that handler's thread rather than the worker.
				m_sync.syncToCLDB(m_arrayImports);
				
				m_handler.post(new Runnable()
				{
					public void run()
					{
						// Chains into the calendar import when calendar accounts are ticked;
						// otherwise the import is finished.
						if (isCalendarIncluded() && m_arrayImportsCalendar.size()>0)
				    		onImportCalendar();
				    	else
				    		onImportComplete();		
					}
				});
			}
		}.start();
    }
    
    protected void onImportCalendar()
    {
    	Log.d(TAG, "onImportCalendar()");

    	// Find out how many total records there are to import
    	long lTotalRecords = 0;
    	// The total comes from the ticked accounts' record counts and replaces the callback's own
    	// total as the divisor. For example, accounts with 120 and 80 records give 200, so record
    	// 50 shows 25%.
    	for (AndroidAccount androidAccount : m_arrayImportsCalendar)
    		lTotalRecords += androidAccount.m_lRecordCount;
    	
    	m_syncCalendar = new CalendarSync(getContext(), m_handler);
    	
    	showGenericProgress(Utility.getString(getString(R.string.import_progress), "0"), 0, new BaseActivity.ProgressCancelCallback()
    	{
			@Override
			public void onCancel()
			{
				m_syncCalendar.cancel();
			}
    	});
    	// Final copy so the anonymous callback can capture the total.
    	final long lFinalRecordCount = lTotalRecords;
		m_syncCalendar.setSyncCallback(new ContactsSync.SyncCallback()
		{
			public void setConduit(int iConduit)
			{
			}
			
			public void updateStatus(int iConduit, final int iOnRecord, final int iTotalRecords)
			{
				m_handler.post(new Runnable()
				{
					public void run()
					{
						int percentage = (iOnRecord * 100) / (int)lFinalRecordCount;
			        	updateGenericProgress(Utility.getString(getString(R.string.import_progress), Integer.toString(percentage)), percentage);
					}
				});
			}
		});
		
		// Import the data
		new Thread()
		{
			public void run()
			{
				m_syncCalendar.sync(m_arrayImportsCalendar);
				
				m_handler.post(new Runnable()
				{
					public void run()
					{
						// Posted through m_handler like the contacts step, so completion runs off
						// the worker thread.
						onImportComplete();
					}
				});
			}
		}.start();
    }
    
    protected void onImportComplete()
    {
    	Log.d(TAG, "onImportComplete()");

    	// Clearing the selections is what stops the onNext() call below from starting the
    	// same import again, since onNext() imports whenever a selection list is non-empty.
    	dismissGenericProgress();;
    	
    	// Don't want to import our content again
    	m_arrayImports.clear();
    	m_arrayImportsCalendar.clear();
    	
    	// Go to the next page
    	onNext();
    }
    
    /**
     * If "Do not import contacts" is checked, we need to uncheck all other 
     * checkboxes
     */
    protected void uncheckBoxes()
    {
		// Each setChecked(false) fires that box's listener, which removes the account from
		// m_arrayImports and relabels Next. The selection is emptied through the listeners, not
		// directly.
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayoutImportAccounts);
		int iChildCount = linearLayout.getChildCount();
		for (int iChild = 0; iChild < iChildCount; iChild++)
		{
			CheckBox checkBox = (CheckBox)linearLayout.getChildAt(iChild).findViewById(R.id.checkBoxAccount);
			// Children without an account checkbox are skipped by this null check.
			if (checkBox != null)
				checkBox.setChecked(false);
		}
		
		// Ticking the contacts "do not import" box also clears the calendar selection when that
		// section is shown.
		if (isCalendarIncluded())
			uncheckBoxesCalendar();
    }
    
    /**
     * If "Do not import events" is checked, we need to uncheck all other 
     * checkboxes
     */
    protected void uncheckBoxesCalendar()
    {
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayoutImportAccountsCalendar);
		int iChildCount = linearLayout.getChildCount();
		for (int iChild = 0; iChild < iChildCount; iChild++)
		{
			// As in uncheckBoxes, the listeners remove each account from m_arrayImportsCalendar.
			CheckBox checkBox = (CheckBox)linearLayout.getChildAt(iChild).findViewById(R.id.checkBoxAccount);
			if (checkBox != null)
				checkBox.setChecked(false);
		}
    }

    protected void onLoadAccounts()
    {
    	if (!hasPermission(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}))
    	{
    		// The runnable re-enters this method, so once the permission is granted the else
    		// branch fills the list.
    		requestPermission(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
	    		new Runnable()
	    		{
	    			@Override
	    			public void run()
					{
	    				onLoadAccounts();
					}
	    		});
    	}
    	else
    	{
    		fillAccounts((LinearLayout)findViewById(R.id.LinearLayoutImportAccounts));
    		// The button is hidden once the list has been filled.
    		findViewById(R.id.buttonLoadAccounts).setVisibility(View.GONE);
    	}
    }
    
    protected void onLoadAccountsCalendar()
    {
    	if (!hasPermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}))
    	{
    		// Same retry pattern as onLoadAccounts, using the calendar permissions.
    		requestPermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
	    		new Runnable()
	    		{
	    			@Override
	    			public void run()
					{
	    				onLoadAccountsCalendar();
					}
	    		});
    	}
    	else
    	{
    		fillAccountsCalendar((LinearLayout)findViewById(R.id.LinearLayoutImportAccountsCalendar));
    		findViewById(R.id.buttonLoadAccountsCalendar).setVisibility(View.GONE);
    	}
    }
    
    private boolean isCalendarIncluded()
    {
    	// The preference is read on every call, so the calendar section and calendar imports exist
    	// only when the classic wizard is off.
    	return(!App.getPrefBool("useClassicSetupWizard"));
    }
}
