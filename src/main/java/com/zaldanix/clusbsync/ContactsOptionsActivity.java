/*
 * Builds the contacts settings screen from SettingsSpinner, SettingsCheckBox and SettingsClickable
 * views, fills them from App preferences in loadSettings, and writes them back inside one App.DB
 * transaction in saveSettings. It also runs contact maintenance from the same page: a three-step
 * dedupe (confirm, find duplicates on a worker thread behind a cancellable progress dialog, then
 * confirm and merge after a dated backup), a wipe of all contact records that needs the typed word
 * "wipe", and a widget category picker. The picker's choice is held in m_sWidgetCategories until
 * the next save. A change to the search option is reported to the caller as an extra on a result
 * Intent that is recreated on every resume.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;

import java.io.File;
import java.util.ArrayList;

public class ContactsOptionsActivity extends BaseOptionsActivity {
	/**
	 * Each spinner pairs a label with a long value, and that value is what goes to and from the
	 * preferences. Load and save null-check every spinner, so a layout may leave any of them out.
	 */
	private SettingsSpinner			m_spinnerSyncMode						= null;
	private SettingsSpinner			m_spinnerSearch							= null;
	private SettingsSpinner			m_spinnerDefaultCategory				= null;
	private SettingsSpinner			m_spinnerAddressFormat					= null;
	private SettingsSpinner			m_spinnerPhoneFormat					= null;
	private SettingsSpinner			m_spinnerDefaultPhoneDisplay			= null;
	private SettingsSpinner			m_spinnerDefaultMapRecordMax			= null;
	private SettingsSpinner			m_spinnerPhoneCalls						= null;
	private SettingsCheckBox		m_checkAutocompleteAddresses			= null;
	private SettingsCheckBox		m_checkLaunchInSearch					= null;
	private SettingsCheckBox		m_checkNextAction						= null;
	private SettingsClickable		m_clickableDeduplicate					= null;
	private SettingsClickable		m_clickableWipeDejaOfficeRecords		= null;
	private SettingsClickable		m_clickableWidgetCategory				= null;
	private Spinner					mDefaultCalendarSpinner					= null;
	private ArrayAdapter<String>	mDefaultCalendars_Adapter				= null;
	private SettingsClickable		m_layoutUserFields						= null;
	
	public boolean sShowSystemCalendars = false;
    public boolean sShowCreateOurCalendarButton = false;
	/**
	 * Only the search-options key is ever put on the result by this class; the sort-order and
	 * display-size keys are declared but not set here.
	 */
	public static final String INTENTEXTRA_CHANGED_SEARCHOPTIONS 	= "CHANGED_SEARCHOPTIONS";
	public static final String INTENTEXTRA_CHANGED_SORTORDER		= "CHANGED_SORTORDER";
	public static final String INTENTEXTRA_CHANGED_DISPLAYSIZE		= "CHANGED_DISPLAYSIZE";

	/**
	 * Recreated in onResume, filled by saveSettings and finish, and handed to setResult in both
	 * onPause and finish. It is null until the first resume.
	 */
	private Intent					m_cResultData							= null;
	
	/**
	 * Written on the UI thread by the progress dialog's cancel callback and read from the worker
	 * thread through onProgress. onDeduplicateConfirmMerge also reads it, so that it shows no "no
	 * duplicates" message after a cancel.
	 */
	protected boolean				m_bCancelDedupe							= false;
	/**
	 * Holds the widget category selection between loadSettings, the picker dialog and
	 * saveSettings; a picker result is persisted only when saveSettings runs.
	 */
	private String 					m_sWidgetCategories						= null;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    /** Loads the layout and objects for this page. */
	@Override
	protected void initializeView() {
		super.initializeView();
		
		// The no-title feature has to be requested before setContentView adds content, or Android
		// rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.contacts_options);

		// Add the title bar
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 6);
		
		m_spinnerSyncMode = (SettingsSpinner)findViewById(R.id.SpinnerSyncMode);
		if (m_spinnerSyncMode != null) {
			// Fast is stored as 1 and slow as 0; loadSettings defaults syncMode to 0, so slow is
			// selected when nothing is saved.
			if (useSyncMode()) {
				m_spinnerSyncMode.addOption(getString(R.string.contact_options_sync_mode_fast), 1);
				m_spinnerSyncMode.addOption(getString(R.string.contact_options_sync_mode_slow), 0);
			} else {
				m_spinnerSyncMode.setVisibility(View.GONE);
			}
		}
		
		m_spinnerSearch = (SettingsSpinner)findViewById(R.id.SpinnerSearch);
		if (m_spinnerSearch != null) {
			// Values 0 to 3 are stored as contactSortOptions. Load, save and finish all default to
			// 1 (name, company and notes), so those three must keep the same default for the
			// change check to work.
			m_spinnerSearch.addOption(getString(R.string.search_contacts_name_company), 0);
			m_spinnerSearch.addOption(getString(R.string.search_contacts_name_company_notes), 1);
			m_spinnerSearch.addOption(getString(R.string.search_contacts_all_fields), 2);
			m_spinnerSearch.addOption(getString(R.string.search_contacts_all_fields_except_notes), 3);
		}
		
        m_layoutUserFields = (SettingsClickable)findViewById(R.id.SettingsClickableUserFields);
        // Unlike the spinners, the clickable rows and check boxes are used without a null check,
        // so the layout must contain them.
        m_layoutUserFields.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ContactsOptionsActivity.this, UserFieldsActivity.class);
				startActivity(intent);
			}	
        });
		
		m_checkAutocompleteAddresses = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxAutocompleteAddresses);
		
		m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);
		
		m_checkNextAction = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxNextAction);
		
		m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
	    m_clickableDeduplicate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDeduplicate();
			}	
	    });
		
	    m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
	    m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onWipeDejaOfficeRecords();
			}	
	    });

	    // This spinner is matched by its option object, a category string, instead of by a long:
	    // loadSettings uses setOptionByObject and saveSettings casts getSelectedItemObject to
	    // String.
	    m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
        if (m_spinnerDefaultCategory != null) {
        	fillDefaultCategorySpinner(m_spinnerDefaultCategory);
        }
		
		m_spinnerAddressFormat = (SettingsSpinner)findViewById(R.id.SpinnerAddressFormat);
		if (m_spinnerAddressFormat != null) {
			// 0 is international and 1 is United States; the preference defaults to 0.
			m_spinnerAddressFormat.addOption(getString(R.string.international_address), 0);
			m_spinnerAddressFormat.addOption(getString(R.string.united_states_address), 1);
		}
		
		m_spinnerPhoneFormat = (SettingsSpinner)findViewById(R.id.SpinnerPhoneFormat);
		if (m_spinnerPhoneFormat != null) {
			// Use Android formatting is 1 and no formatting is 0. The list order puts value 1
			// first, so the position does not equal the stored value.
			m_spinnerPhoneFormat.addOption(getString(R.string.phone_format_use_android), 1);
			m_spinnerPhoneFormat.addOption(getString(R.string.phone_format_no_formatting), 0);
		}
		
		m_spinnerDefaultPhoneDisplay = (SettingsSpinner)findViewById(R.id.SpinnerDefaultPhone);
		if (m_spinnerDefaultPhoneDisplay != null) {
			// The values are not positions: picking work phone stores 3, assistant stores 19, and
			// "no phone or email" stores -1.
			m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.no_phone), 0);
			m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.no_phone_or_email), -1);
			m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_work_phone), 3);
			m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_mobile_phone), 2);
			m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_home_phone), 1);
			m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_work_fax), 4);
			m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_assistant_phone), 19);
			m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_company_phone), 10);
			m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.Other), 7);
		}
		
		m_spinnerDefaultMapRecordMax = (SettingsSpinner)findViewById(R.id.SpinnerMapRecordMax);
		if (m_spinnerDefaultMapRecordMax != null) {
			// The stored value is the record cap itself, so 50 means fifty records, and 0 stands
			// for unlimited.
			m_spinnerDefaultMapRecordMax.addOption(getString(R.string.option_20_records), 20);
			m_spinnerDefaultMapRecordMax.addOption(getString(R.string.option_50_records), 50);
			m_spinnerDefaultMapRecordMax.addOption(getString(R.string.option_100_records), 100);
			m_spinnerDefaultMapRecordMax.addOption(getString(R.string.option_unlimited_records), 0);
		}

		m_spinnerPhoneCalls = (SettingsSpinner)findViewById(R.id.SpinnerPhoneCalls);
		if (m_spinnerPhoneCalls != null) {
			// Stored as callMethod: 0 calls directly, 1 opens the dialer, 2 shows a chooser.
			m_spinnerPhoneCalls.addOption(getString(R.string.call_directly), 0);
			m_spinnerPhoneCalls.addOption(getString(R.string.open_dialer), 1);
			m_spinnerPhoneCalls.addOption(getString(R.string.call_chooser), 2);
		}
		
		m_clickableWidgetCategory = (SettingsClickable)findViewById(R.id.SettingsClickableContactWidgetCategory);
		m_clickableWidgetCategory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onWidgetCategory();
			}				
		});		

	}
	
	/**
	 * Clears the adapter before refilling it so that repeated calls do not duplicate entries. It
	 * does nothing while mDefaultCalendars_Adapter is null.
	 */
	void loadCalendars() {
		if (mDefaultCalendars_Adapter != null) {
			mDefaultCalendars_Adapter.clear();
			
			ArrayList<String> arrayCalendars = CalendarSync.getCalendars(this, true);
			int iNumCalendars = arrayCalendars.size();
			for (int iLoop_Calendar=0; iLoop_Calendar<iNumCalendars; iLoop_Calendar++) {
				mDefaultCalendars_Adapter.add(arrayCalendars.get(iLoop_Calendar));
			}
		}
	}
	
	/**
	 * Returns the collected result data when we are paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		setResult(RESULT_OK, m_cResultData);
	}

	/**
	 * Starts with fresh result data each time the page is shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// A fresh Intent on every resume means the extras returned in finish describe only
		// changes made since the page was last shown.
		m_cResultData = new Intent();
	}

	/**
	 * Sets the result before the page closes, since onPause runs after finish has sent it.
	 */
	@Override
	public void finish() {
		// saveSettings may not have run yet when finish is called, so this compares the spinner
		// with the stored value directly. For example, stored 1 and selected 3 adds the extra. If
		// saveSettings already stored 3, the two are equal here, but saveSettings has already put
		// the extra on the same Intent.
		if (App.DB != null && m_spinnerSearch != null && m_cResultData != null
				&& m_spinnerSearch.getSelectedItemLong() != App.getPrefLong("contactSortOptions", 1)) {
			m_cResultData.putExtra(INTENTEXTRA_CHANGED_SEARCHOPTIONS, true);
		}
		setResult(RESULT_OK, m_cResultData);
		super.finish();
	}

	/**
     * Loads the activity's state variables
     */
    @Override
	public void loadSettings() {
    	super.loadSettings();
    	
		// Returns before any preference is read when there is no database, leaving the controls as
		// initializeView built them.
		if (App.DB == null) return;
    		  
    	// Stays -1 when the saved calendarId is not in the adapter, because
    	// ArrayAdapter.getPosition returns -1 for a missing item.
    	int iIndex = -1;
    	
    	if (useSyncMode()) {
	        if (m_spinnerSyncMode != null) {
	        	long iSyncMode = App.getPrefLong("syncMode", 0);
	        	m_spinnerSyncMode.setOption(iSyncMode);
	        }
    	}
        
        if (mDefaultCalendars_Adapter != null) {
	        if (App.DB != null) {
	        	final String sCalendarId = App.getPrefStr("calendarId", "");
	        	iIndex = mDefaultCalendars_Adapter.getPosition(sCalendarId);
	        }
	
			if (mDefaultCalendarSpinner != null) {
				mDefaultCalendarSpinner.setSelection(iIndex);
			}
        }
    	
		if (m_spinnerSearch != null) {
			long iOption = App.getPrefLong("contactSortOptions", 1);
			m_spinnerSearch.setOption(iOption);
		}
		
		// The default of 1 leaves autocomplete checked when nothing is saved. The check boxes read
		// a stored 1 as checked and any other value as unchecked, matching the 1/0 written in
		// saveSettings.
		m_checkAutocompleteAddresses.setChecked(App.getPrefLong("autocompleteAddresses", 1) == 1);		
		if (m_checkLaunchInSearch != null) m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchContacts", 0) == 1);
		
		if (m_checkNextAction != null) {
			boolean bNextAction = App.getPrefLong("contactNextAction") == 1;
			m_checkNextAction.setChecked(bNextAction);
		}
		
		if (m_spinnerDefaultCategory != null) m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryContact", ""));
		if (m_spinnerAddressFormat != null) m_spinnerAddressFormat.setOption(App.getPrefLong("addressFormat", 0));
		if (m_spinnerPhoneFormat != null) m_spinnerPhoneFormat.setOption(App.getPrefLong("phoneFormat"));
		if (m_spinnerDefaultPhoneDisplay != null) m_spinnerDefaultPhoneDisplay.setOption(App.getPrefLong("contactDefaultPhone"));
		if (m_spinnerDefaultMapRecordMax != null) m_spinnerDefaultMapRecordMax.setOption(App.getPrefLong("contactMapCount"));
		if (m_spinnerPhoneCalls != null) m_spinnerPhoneCalls.setOption(App.getPrefLong("callMethod"));
		
		if (m_clickableWidgetCategory != null) {
			// Copied into the field so that the category picker starts from the saved selection,
			// and the row shows its display name.
			m_sWidgetCategories = App.getPrefStr("widgetCategoryContact");
			m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
		}
	}

	/**
     * Saves activity state variables
     */
    @Override
	public void saveSettings() {
    	super.saveSettings();
    	
		if (App.DB == null) return;

		// Every preference write below runs between beginTransaction and endTransaction with no
		// return in between, and checkCommitPrefs follows the transaction.
		App.DB.beginTransaction("ContactsOptionsActivity.saveSettings()");

		if (useSyncMode()) {
			if (m_spinnerSyncMode != null) App.setPrefLong("syncMode", m_spinnerSyncMode.getSelectedItemLong());
		}
		
		if (App.DB != null) {
			if (mDefaultCalendarSpinner != null && mDefaultCalendarSpinner.getSelectedItemPosition() >= 0) {
				App.setPrefStr("calendarId", (String)mDefaultCalendarSpinner.getSelectedItem());
			}
		}

		if (m_spinnerSearch != null) {
			long iNewOption = m_spinnerSearch.getSelectedItemLong();
			long iOldOption = App.getPrefLong("contactSortOptions", 1);
			// Writes and flags only on a real change: old 1 and new 2 stores 2 and adds
			// INTENTEXTRA_CHANGED_SEARCHOPTIONS, while old 2 and new 2 does neither.
			if (iOldOption != iNewOption) {
				App.setPrefLong("contactSortOptions", iNewOption);
				m_cResultData.putExtra(INTENTEXTRA_CHANGED_SEARCHOPTIONS, true);
			}
		}
		
		// Booleans are stored as 1 or 0 so that the "== 1" tests in loadSettings read them back.
		App.setPrefLong("autocompleteAddresses", m_checkAutocompleteAddresses.isChecked() ? 1 : 0);

		if (m_checkLaunchInSearch != null) App.setPrefLong("launchInSearchContacts", m_checkLaunchInSearch.isChecked() ? 1 : 0);

		if (m_checkNextAction != null) App.setPrefLong("contactNextAction", m_checkNextAction.isChecked() ? 1 : 0);

		if (m_spinnerDefaultCategory != null) App.setPrefStr("defaultCategoryContact", (String) m_spinnerDefaultCategory.getSelectedItemObject());
		
		if (m_spinnerAddressFormat != null) App.setPrefLong("addressFormat", m_spinnerAddressFormat.getSelectedItemLong());

		if (m_spinnerPhoneFormat != null) App.setPrefLong("phoneFormat", m_spinnerPhoneFormat.getSelectedItemLong());
		
		if (m_spinnerDefaultPhoneDisplay != null) App.setPrefLong("contactDefaultPhone", m_spinnerDefaultPhoneDisplay.getSelectedItemLong());
		
		if (m_spinnerDefaultMapRecordMax != null) App.setPrefLong("contactMapCount", m_spinnerDefaultMapRecordMax.getSelectedItemLong());
		
		if (m_spinnerPhoneCalls != null) App.setPrefLong("callMethod", m_spinnerPhoneCalls.getSelectedItemLong());
		
		if (m_clickableWidgetCategory != null) App.setPrefStr("widgetCategoryContact", m_sWidgetCategories);

		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);

		// Refreshes the large contacts widget after the preferences are committed, so that it sees
		// the new values such as the widget category.
		WidgetContactsLarge.updateWidget(getContext());
    }
    
    /**
     * Sync mode is only used when not using Contacts 2.0
     */
    private boolean useSyncMode() {
    	// Sync mode is offered only when App.useContact20() is false.
    	if (App.useContact20()) {
    		return false;
    	} else {
    		return true;
    	}
    }
	
	/**
     * Puts up an Yes/No dialog with the mergeDuplicateContacts question
     */
    protected void onDeduplicate() {
    	// Without a database nothing happens, not even the confirmation dialog.
    	if (App.DB == null) return;
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	
    	builder.setTitle(R.string.app_name);
    	builder.setMessage(R.string.merge_duplicates_confirmation);
    	builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// Resets the flag so that a cancel from an earlier run does not stop this one at
		    	// its first progress report.
		    	m_bCancelDedupe = false;
		    	
		    	// Progress monitor
		    	final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
		    		@Override
					public boolean onProgress(String sPrefix, final int iPercent, final int iCurrentStep, final int iNumSteps) {
		    			// onProgress is called from the worker thread, so the dialog update is
		    			// posted through m_handler instead of touching the view from that thread.
		    			m_handler.post(new Runnable() {
							@Override
							public void run() {
				    	    	updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_contacts), Integer.toString(iPercent)), iPercent);
				    	    }
				    	});
		    			
		    			// Returns whether to keep going: true until the user cancels, then false
		    			// on every later report.
		    			return !m_bCancelDedupe;
		    		}

		    		@Override
					public void onComplete() {
		    			m_handler.post(new Runnable() {
							@Override
							public void run() {
								dismissGenericProgress();
				    	    }
						});
		    		}
				};
				
				// Now that we have our callback, show the progress dialog
		    	showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_contacts), "0"), 0, new ProgressCancelCallback() {
					public void onCancel() {
						m_bCancelDedupe = true;
					}
				});
		    	
		    	// This takes awhile to run, it could cause the UI to not be friendly so run in a worker thread.
		    	Thread threadFindDuplicates = new Thread() {
		    	    public void run() {
		    	    	// The result may be null or empty. It is posted back through m_handler so
		    	    	// that onDeduplicateConfirmMerge builds its dialogs off the worker thread.
		    	    	final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateContacts(callback);
		    			m_handler.post(new Runnable() {
							@Override
							public void run() {
								onDeduplicateConfirmMerge(arrayDuplicateRecords);
				    	    }
						});
		    	    }
		    	};
		    	threadFindDuplicates.start();
		    }
		});
    	
    	builder.setNegativeButton(R.string.No, null);
    	
    	builder.show();
    }
    
    /**
     * mergeDuplicateContacts phase 2 - confirm the merge
     * @param arrayDuplicateRecords
     */
    protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
    	// Asks for confirmation only when at least one duplicate group was found; otherwise the
    	// else branch runs.
    	if (arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    		
	    	// Get the total number of contacts
    		int iNumRecords = (int)App.DB.getRecordCount("contacts");
    		
    		// Get the total number of records with duplicates
    		int iNumRecordsMerged = 0;
    		for(ClSqlDatabase.DuplicateRecord duplicateRecord : arrayDuplicateRecords) {
    			// Each group keeps one record, so a group contributes its size minus one. Groups
    			// of 3 and 2 ids give 2 + 1 = 3 records merged away.
    			iNumRecordsMerged += duplicateRecord.DuplicateIds.size() - 1;
    			String sContactIds = "";
    			for (long lContactId : duplicateRecord.DuplicateIds) {
    				// Joins the group's ids with single spaces, for example "12 40 57", only for
    				// the debug log below.
    				if (sContactIds.length() > 0) sContactIds += " ";
    				sContactIds += Long.toString(lContactId);
    			}
    			Log.d("BaseOptionsActivity", "Duplicates: " + sContactIds);
    		}
    		
    		builder.setTitle(R.string.app_name);
    		
    		// The message receives two numbers: the total contact count first and the number of
    		// records to be merged second.
    		String sQuestion = Utility.getString(getString(R.string.merge_confirm), Integer.toString(iNumRecords), Integer.toString(iNumRecordsMerged));
    		builder.setMessage(sQuestion);
    		
    		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int whichButton) {
    		    	onDeduplicateMerge(arrayDuplicateRecords);
    		    }
    		}); 	
    		builder.setNegativeButton(R.string.No, null);
    		builder.show();
    	} else {
    		// After a cancel, a null or empty result shows nothing; only an uncancelled search
    		// reports that no duplicates were found.
    		if (!m_bCancelDedupe) {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.app_name);
				builder.setMessage(getString(R.string.no_duplicates_found));
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
    		}
    	}
    }
    
    /**
     * mergeDuplicateContacts phase 3 - perform the merge.
     * @param arrayDuplicateRecords an ArrayList of duplicate contacts to merge.
     */
    protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
    	ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyy-MM-dd");
    	
		if (App.DB == null) return;
		
    	// The name is the base database name plus "-dedupe-", the yyyy-MM-dd date, "_enc" when the
    	// database is encrypted, and ".db".
    	String sFileName = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + dateFormat.format(System.currentTimeMillis());
    	if (App.DB.isEncrypted()) sFileName += "_enc";
    	sFileName += ".db";

    	File cFile = new File(App.getStorageLocationBackups(getContext()) + sFileName);
    	// A backup is made only if none exists under that name, so a second merge on the same day
    	// keeps the first backup rather than overwriting it.
    	if (!cFile.exists()) {
    		// Make a backup first, the merge could combine records by accident.
    		App.backupDatabase(getContext(), sFileName);
    	}
    	
    	// Cleared again because the flag may still be true from a cancelled search or merge.
    	m_bCancelDedupe = false;
    	
    	// Progress monitor
    	final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
    		@Override
			public boolean onProgress(String sPrefix, final int iPercent, final int iCurrentStep, final int iNumSteps) {
    			m_handler.post(new Runnable() {
					@Override
					public void run() {
		    	    	updateGenericProgress(getString(R.string.merging_records), iPercent);
		    	    }
		    	});
    			
    			return !m_bCancelDedupe;
    		}

    		@Override
			public void onComplete() {
    			m_handler.post(new Runnable() {
					@Override
					public void run() {
						dismissGenericProgress();
		    	    }
				});
    		}
		};
		
    	showGenericProgress(getString(R.string.merging_records), 0, new ProgressCancelCallback() {
			public void onCancel() {
				m_bCancelDedupe = true;
			}
		});
		
    	Thread threadMergeDuplicates = new Thread() {
    	    public void run() {
    	    	// No dialog follows the merge; the progress dialog closes only when the merge
    	    	// calls onComplete on the callback.
    	    	App.DB.mergeDuplicateContacts(arrayDuplicateRecords, callback);
    	    }
    	};
    	threadMergeDuplicates.start();		
    }
    
    /**
     * Asks the user to type "wipe" to confirm the wipe
     */
    protected void onWipeDejaOfficeRecords() {
    	showTextInputDialog(getContext().getString(R.string.app_name), Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt), getContext().getString(R.string.Contacts)), null, null, new TextInputDialog.OnTextInputListener() {
			@Override
			public void onResult(String sText, boolean bCheckBoxValue) {
				// The match ignores case, so "WIPE" also confirms; null or any other text does
				// nothing.
				if (sText != null && sText.equalsIgnoreCase("wipe")) {
					onWipeDejaOfficeRecordsConfirmed();
				}
			}
		});
    }
    
    /**
     * Actually perform the wipe
     */
    protected void onWipeDejaOfficeRecordsConfirmed() {
		if (App.DB != null) {
			// Passes a null selection and null arguments. The delete runs on the UI thread with no
			// progress dialog, and the toast appears once it returns.
			App.DB.delete(ClxContacts.CONTENT_URI, null, null);
			Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Displays the category select dialog
     */
    protected void onWidgetCategory() {
    	showCategorySelectDialog(m_sWidgetCategories, new CategorySelectDialogCallback() {
			@Override
			public void onResult(String sSelectedCategories) {
				// Updates only the field and the row's description; the choice is written to
				// widgetCategoryContact in saveSettings.
				m_sWidgetCategories = sSelectedCategories;
				m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
			}
		});		
    }
    
	protected void onAddUnknownContacts(CompoundButton buttonView, boolean isChecked) {
    }

	protected void onCallerIDChanged(CompoundButton buttonView, boolean isChecked) {
	}
	
	@TargetApi(23)
	protected boolean verifyCanDrawOverlays(boolean bShowDialog) {
		boolean bSuccess = true;
		
		// TargetApi(23) only silences the API-level lint warning and adds no runtime check, so
		// callers must run on API 23 or later.
		boolean bGrantedSystem = Settings.canDrawOverlays(getContext());
		if (!bGrantedSystem) {
			if (bShowDialog) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				
		    	builder.setTitle(R.string.app_name);
		    	builder.setMessage(R.string.callerid_permission_required);
		    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
						// Opens the system overlay-permission screen for this app's own package,
						// built from getPackageName.
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ContactsOptionsActivity.this.getPackageName()));
					    startActivityForResult(intent, 588211);
				    }
				});
		    	builder.setNegativeButton(R.string.Cancel, null);
		    	builder.show();
			}
			
			// Returns false even when the dialog is shown, because any grant happens later in
			// system settings; onActivityResult only passes the result to super and does not check
			// it again.
			bSuccess = false;
		}

		return bSuccess;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected int getRecordType() {
		return 1;
	}

}
