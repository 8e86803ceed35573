/*
 * Shows a wizard page listing calendar accounts that hold at least one record and are not of the
 * app's own account type, and imports the ones the user checks through CalendarSync.
 * initializeView builds the page and calls fillAccounts, whose check boxes add accounts to or
 * remove them from m_arrayImports and relabel Next through updateNextButton. onNext starts
 * onImport when the list is non-empty. The import runs on a worker thread and posts percentage
 * progress through m_handler. onImportComplete then clears the list and calls onNext again so the
 * wizard moves on. When calendar permission is missing, a load button requests it and then fills
 * the list.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.Manifest;
import android.content.Context;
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

import java.util.ArrayList;

public class WizardImportEventsActivity extends BaseWizardActivity {
	public static final String TAG = "WizardImportEventsActivity";
	
    /**
     * Intent extra. When true, the page is opened on its own rather than inside the wizard flow,
     * so Skip is hidden, Next reads as done, and onNext finishes the activity instead of
     * advancing.
     */
    public static final String EXTRA_IS_STANDALONE = "extraStandalone";
	
	/**
	 * Accounts the user has checked for import. No account appears twice, because each check
	 * change removes the account before re-adding it. The sync thread reads this list, and
	 * onImportComplete empties it.
	 */
	protected ArrayList<AndroidAccount> m_arrayImports = new ArrayList<AndroidAccount>();
	/**
	 * A new instance is created on each onImport so the progress dialog's cancel callback can stop
	 * the running sync.
	 */
	protected CalendarSync m_sync = null;
	protected boolean m_bIsStandalone = false;
	
	@Override
	protected void initializeView() {
		super.initializeView();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_importcalendar);
		
		m_bIsStandalone = getIntent().getBooleanExtra(EXTRA_IS_STANDALONE, false);
		if (m_bIsStandalone) {
			findViewById(R.id.ButtonSkip).setVisibility(View.GONE);
			((Button)findViewById(R.id.ButtonNext)).setText(R.string.wizard_done);
			((Button)findViewById(R.id.ButtonNext)).setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
		}

		if (App.useInterfaceV4OrHigher(getContext()))
			((ImageView)findViewById(R.id.ImageViewTitle)).setImageResource(Icons.getCalendarIcon(getContext(), Icons.IconType.Main));

		((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBox checkBox = (CheckBox) view;
				// Checking do-not-import unchecks every account box. Each box's own listener then
				// removes its account from m_arrayImports and resets the Next label.
				if (checkBox.isChecked())
					uncheckBoxes();
			}
		});
		((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setChecked(true);
		
		// Filled before initializeWizardViews. If permission is missing, the load-accounts button
		// below lets onLoadAccounts fill it later.
		fillAccounts((LinearLayout)findViewById(R.id.LinearLayoutImportAccounts));
		
		initializeWizardViews();

		// The load button may be absent from the layout. It is made visible only when the calendar
		// read and write permissions are not held.
		if (findViewById(R.id.buttonLoadAccounts) != null) {
			findViewById(R.id.buttonLoadAccounts).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onLoadAccounts();
				}
			});

			if (!App.hasPermission(getContext(), new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}))
				findViewById(R.id.buttonLoadAccounts).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected Intent getIntentNext() {
		// The base result is ignored. Tablet-sized devices go to tablet mode, otherwise to the
		// finish page when it is needed, otherwise null.
		super.getIntentNext();
		
		if (App.isPlanPlus(getContext())) {
			if (DejaLink.isDeviceTabletSized(this))
				return new Intent(this, WizardTabletModeActivity.class);
			
			if (WizardFinishActivity.isFinishNeeded(getContext()))
				return new Intent(this, WizardFinishActivity.class);
		} else {
			if (DejaLink.isDeviceTabletSized(this))
				return new Intent(this, WizardTabletModeActivity.class);
			
			if (WizardFinishActivity.isFinishNeeded(getContext()))
				return new Intent(this, WizardFinishActivity.class);
		}
		
		return null;
	}
	
	@Override
	protected void onNext() {
		// A non-empty selection runs the import first. onImportComplete empties the list and calls
		// back here, so the second pass takes the standalone-finish branch or the normal-advance
		// branch.
		if (m_arrayImports.size() > 0) {
			onImport();
		} else if (m_bIsStandalone)
			finish();
		else
			super.onNext();
	}

	/**
	 * See if we should show this wizard page
	 * @param context A context to the application
	 * @return true if the activity should be shown to the user
	 */
	public static boolean isImportEventsNeeded(Context context) {
        // Together with the next check, this returns false unless the classic setup wizard
        // preference is set; the standalone preference alone never shows the page.
        if (!App.getPrefBool("standalone") && !App.getPrefBool("useClassicSetupWizard"))
            return false;

		if (!App.getPrefBool("useClassicSetupWizard"))
			return false;
		
		// Without calendar permission the accounts can't be counted, so the page is shown to let
		// the user load them.
		if (!App.hasPermission(context, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}))
			return true;
		
		ArrayList<AndroidAccount> arrayAccounts = new ArrayList<AndroidAccount>();
		arrayAccounts = CalendarSync.getCalendarAccounts(context, false, true);
		
		if (arrayAccounts != null) {
			int iNumAccounts = arrayAccounts.size();
			for (int iAccount = 0; iAccount < iNumAccounts; iAccount++) {
				AndroidAccount account = arrayAccounts.get(iAccount);
		
				// Uses the same filter as fillAccounts: accounts of the app's own type (compared
				// case-insensitively) are skipped. The page is needed only if some other account
				// has at least one record.
				if (account != null) {
					if (account.m_sAccountType != null && account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context)))
						continue;
					
					if (account.m_lRecordCount > 0)
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Add the list of accounts that are not the default account. These can be
	 * 	imported locally if they want to.
	 * @param layout Layout that holds the account entries. We add
	 * 	the accounts to this
	 */
	protected void fillAccounts(LinearLayout layout) {
		ArrayList<AndroidAccount> 	arrayAccounts = new ArrayList<AndroidAccount>();
		// Table of installed account types with their icons, fetched only on SDK version 5 or
		// later and used below to pick each row's icon.
		ArrayList<OS20Helper.AccountTypeInfo> 	accountTypes = (App.GetSdkVersion() >= 5) ? OS20Helper.getAccountTypeInfo(getContext()) : null;
		
		arrayAccounts = CalendarSync.getCalendarAccounts(getContext(), false, true);
		
		if (arrayAccounts != null) {
			int iNumAccounts = arrayAccounts.size();
			for (int iAccount = 0; iAccount < iNumAccounts; iAccount++) {
				final AndroidAccount account = arrayAccounts.get(iAccount);

				// Skips the app's own account type and accounts with no records, so only
				// importable sources get a row.
				if (account.m_sAccountType != null && account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())))
					continue;
				
				if (account.m_lRecordCount <= 0) 
					continue;
				
				View.inflate(getContext(), R.layout.wizard_import_account_entry, layout);
				
				// View.inflate with a parent appends the row and returns the parent, so the new
				// row is fetched as the last child.
				RelativeLayout	entry	= (RelativeLayout)layout.getChildAt(layout.getChildCount() - 1);
				CheckBox		boxAccount = (CheckBox)entry.findViewById(R.id.checkBoxAccount);
				ImageView		image = (ImageView)entry.findViewById(R.id.imageViewIcon);
				
				boxAccount.setText(Utility.getString(getString(R.string.name_record_count), account.m_sDisplayName, Long.toString(account.m_lRecordCount)));
				// The account object is stored as the tag so the listener, uncheckBoxes and
				// m_arrayImports all refer to the same instance.
				boxAccount.setTag(account);
				
				boxAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						AndroidAccount accountTag = (AndroidAccount)buttonView.getTag();
						
						// Removing first and adding back only when checked keeps each account in
						// the list at most once, however often the box toggles.
						m_arrayImports.remove(accountTag);
						if (isChecked)
							m_arrayImports.add(accountTag);
						
						updateNextButton();
						
						// If we import anything they don't need to worry about the do not import check box
						if (isChecked)
							((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setChecked(false);
					}
				});

				// The first type whose string exactly equals the account type supplies the row
				// icon. With no match, the layout's default image stays.
				for(OS20Helper.AccountTypeInfo info : accountTypes) {
					if (info.Type.equals(account.m_sAccountType)) {
						image.setImageDrawable(info.Icon);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Update the next button to reflect if we are importing anything. Update
	 * 	Next to Import if they picked something
	 */
	protected void updateNextButton() {
		if (m_arrayImports.size() > 0)
			setButtonTextNext(getString(R.string.button_import));
		else
			setButtonTextNext(getString(R.string.next));
	}
	
	protected void onImport() {
		Log.d(TAG, "onImport()");
		
		// Total records across the selected accounts, used as the divisor for progress. For
		// example, accounts of 50 and 150 records give 200.
		long lFinalRecordCount = 0;
		
		for (AndroidAccount account : m_arrayImports) {
			lFinalRecordCount += account.m_lRecordCount;
		}
		
		m_sync = new CalendarSync(getContext(), m_handler);
		showGenericProgress(Utility.getString(getString(R.string.import_progress), "0"), 0, new BaseActivity.ProgressCancelCallback() {
			@Override
			public void onCancel() {
				m_sync.cancel();
			}
		});
		
		final long lFinalRecordCount2 = lFinalRecordCount; 
		m_sync.setSyncCallback(new ContactsSync.SyncCallback() {
			@Override
			public void updateStatus(int iAction, final int iOnRecord, final int iMaxRecords) {
				// The callback comes from the worker thread, so the view update is posted to
				// m_handler.
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						int iLocalOnRecord = iOnRecord;
						
						// Converts to an integer percentage of the combined total rather than of
						// iMaxRecords: record 30 of 200 gives 30*100/200 = 15. The total is
						// positive because only accounts with records get a box.
						iLocalOnRecord = iLocalOnRecord * 100 / (int)lFinalRecordCount2;
						
						updateGenericProgress(Utility.getString(getString(R.string.import_progress), Integer.toString(iLocalOnRecord)), iLocalOnRecord);
					}
				});
			}

			@Override
			public void setConduit(int iConduit) {
			}
		});
		
		// The sync runs off the UI thread. Completion is posted back so onImportComplete touches
		// views on the main thread.
		new Thread() {
			public void run() {
				m_sync.sync(m_arrayImports);
				
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						onImportComplete();						
					}
				});
			}
		}.start();
	}
	
	protected void onImportComplete() {
		Log.d(TAG, "onImportComplete()");
		
		dismissGenericProgress();
		
		// Clearing before onNext sends onNext to the finish or advance branch instead of starting
		// the import again.
		m_arrayImports.clear();
		
		onNext();
	}
	
	/**
	 * Uncheck any of the import check boxes
	 */
	protected void uncheckBoxes() {
		// Walks every row in the accounts container. Unchecking fires each box's listener, which
		// drops the account from m_arrayImports.
		LinearLayout 	layout = (LinearLayout)findViewById(R.id.LinearLayoutImportAccounts);
		View			entry = null;
		int 			iNumChildren = layout.getChildCount();
		CheckBox 		checkBox = null;
		
		for (int iCurrent = 0; iCurrent < iNumChildren; iCurrent++) {
			entry = layout.getChildAt(iCurrent);
			
			checkBox = (CheckBox)entry.findViewById(R.id.checkBoxAccount);
			
			if (checkBox != null)
				checkBox.setChecked(false);
		}
	}

	protected void onLoadAccounts() {
		// Without permission, this requests it and re-enters the method on grant, so the list is
		// filled only once permission is held.
		if (!hasPermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR})) {
			requestPermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
					new Runnable() {
				@Override
				public void run() {
					onLoadAccounts();
				}
			});
			return;
		}

		fillAccounts((LinearLayout)findViewById(R.id.LinearLayoutImportAccounts));
		// Hiding the button stops a further click from appending a second set of rows.
		findViewById(R.id.buttonLoadAccounts).setVisibility(View.GONE);
	}
}
