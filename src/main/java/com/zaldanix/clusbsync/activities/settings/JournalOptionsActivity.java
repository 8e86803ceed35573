package com.zaldanix.clusbsync.activities.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.activities.categories.CategoryListActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.DejaHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.SmsMmsHelper;
import com.zaldanix.clusbsync.sync.SmsMmsSyncService;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Settings related to history and SMS display.
 */
public class JournalOptionsActivity extends BaseOptionsActivity {
	public static final String TAG = "JournalOptionsActivity"; 
	
	// Activities
	public static final int ACTIVITY_COLLET_SMS_CATEGORIES 							= 100;

	// Periods for reading past SMS
	private static final long READ_PAST_WEEK 										= 1;
	private static final long READ_PAST_MONTH 										= 2;
	private static final long READ_PAST_YEAR 										= 3;
	private static final long READ_PAST_ALL 										= 4;

	protected SettingsCheckBox m_checkAddUseDejaJournal 							= null;
	protected SettingsClickable m_clickableDeduplicate 								= null; // clickable for do deduplicate job
	private SettingsCheckBox    m_checkLaunchInSearch								= null; // Checkbox for launch in Journal search
	private SettingsClickable   m_clickableWipeDejaOfficeRecords					= null; // Clickable for wipe Journal
	private SettingsSpinner m_spinnerAddJournalAfterCall 														= null; // Spinner for auto record Journal preference
	private SettingsSpinner m_spinnerDefaultCategory 								= null; // Spinner to set the default category.
	private SettingsSpinner m_spinnerCollectSMS            							= null; // Spinner for SMS Sync mode preference
	private SettingsClickable m_clickableCollectSMSCategories 						= null; // Clickable for specifying what categories to use when importing automatically collected SMS.
	private SettingsCheckBox m_checkAddJournalAfterCompletion 						= null;
	private SettingsCheckBox m_checkUseCompletionDialog 							= null;
	private SettingsCheckBox m_checkCombineSMSByDate								= null;
	private SettingsClickable m_clickableClearSMSHistories 							= null;
	private SettingsClickable m_clickableReadPastSMS 								= null;
	private SettingsCheckBox m_checkUseCallLog 										= null;
	/**
	 * Written by the progress dialog's cancel on the UI thread and read by the worker through
	 * onProgress.
	 */
	protected boolean m_bCancelDedupe 												= false; // Set when the user cancels the dedupe progress.
	private ArrayList<Long> m_arrayCollectSMSCategories 							= new ArrayList<Long>();
	private Hashtable<Long, ClSqlDatabase.CategoryInfo> m_hashIDToCategory 			= null; // Use a hashtable for efficient searching.
	/**
	 * The SMS mode when the screen loaded. onBack compares against it to decide on a rescan.
	 */
	private long m_lCollectSMSOriginal 												= 0;
	/**
	 * Set in onBack when the SMS mode differs from m_lCollectSMSOriginal. It then leads to a save
	 * and a rescan.
	 */
	private boolean m_bRunFullSMSSync 												= false; // True if we should run the SMS sync on back
	private boolean m_bUseCallLog 													= false; // Keep track of our setting for this.

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initializeView() {
		super.initializeView();
		
		// Android needs the window feature requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.journal_options);

		// Add the title bar
		LinearLayout linearLayoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
		TitleBarHelper.addTitleBar(this, linearLayoutTitle, this, 36);
		
		m_checkAddUseDejaJournal = (SettingsCheckBox)findViewById(R.id.SettingsCheckboxUseJournal);
		m_spinnerCollectSMS = (SettingsSpinner)findViewById(R.id.SpinnerCollectSMS);
		m_checkAddJournalAfterCompletion = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxAddJournalAfterCompletion);
		m_spinnerAddJournalAfterCall = (SettingsSpinner)findViewById(R.id.SpinnerAddJournalAfterCall);
		m_clickableCollectSMSCategories = (SettingsClickable)findViewById(R.id.ClickableCollectSMSCategories);
		m_checkCombineSMSByDate = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxCombineSMSByDate);
		m_clickableClearSMSHistories = (SettingsClickable)findViewById(R.id.ClickableClearSMSHistories);
		m_clickableReadPastSMS = (SettingsClickable)findViewById(R.id.ClickableReadPastSMS);
		m_checkUseCallLog = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxUseCallLog);
		m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
		m_clickableDeduplicate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDeduplicate();
			}
		});
		
		// Setup the wipe button
		m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
		m_clickableWipeDejaOfficeRecords.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onWipeDejaOfficeRecords();
					}
				}
				);

		m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);
		m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
		fillDefaultCategorySpinner(m_spinnerDefaultCategory);

		// Make it so when they un-check this option they cannot over-ride the what is sync'd
		CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_checkLaunchInSearch.setEnabled(isChecked);
				m_spinnerAddJournalAfterCall.setEnabled(isChecked);
				m_spinnerDefaultCategory.setEnabled(isChecked);
				m_clickableDeduplicate.setEnabled(isChecked);
				m_clickableWipeDejaOfficeRecords.setEnabled(isChecked);
			}
		};
		m_checkAddUseDejaJournal.setOnCheckedChangeListener(checkChangeListener);
		
		m_checkUseCompletionDialog = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxUseCompletionDialog);

		if (DejaHelper.isSupported()) {
			// Fill the add journal after call spinner
			m_spinnerAddJournalAfterCall.clearOptions();
			m_spinnerAddJournalAfterCall.addOption(getString(R.string.Never), 0);
			m_spinnerAddJournalAfterCall.addOption(getString(R.string.option_prompt), 1);
			
			// Automatic options are only offered below API 29
			if (Build.VERSION.SDK_INT < 29) {
				m_spinnerAddJournalAfterCall.addOption(getString(R.string.option_automatic), 2);
			}
			
			m_spinnerAddJournalAfterCall.addOption(getString(R.string.option_prompt_if_contact_exists), 3);
			if (Build.VERSION.SDK_INT < 29) {
				m_spinnerAddJournalAfterCall.addOption(getString(R.string.option_automatic_if_contact_exists), 4);
			}

			// Now fill the SMS sync mode spinner
			m_spinnerCollectSMS.addOption(getString(R.string.None), 0);
			// Id 1 is offered only with debugShowMore. Id 2 is always offered, with a different
			// label in that mode.
			if ( App.getPrefBool("debugShowMore") == true )
				m_spinnerCollectSMS.addOption(getString(R.string.collect_sms_all), 1);
			if ( App.getPrefBool("debugShowMore") == true )
				m_spinnerCollectSMS.addOption(getString(R.string.collect_sms_djo_only), 2);
			else
				m_spinnerCollectSMS.addOption(getString(R.string.collect_sms_djo), 2);
			// Id 3 is the mode that shows the category picker in onCollectSMSChanged.
			m_spinnerCollectSMS.addOption(getString(R.string.collect_sms_djo_category_only), 3); // Always visible
			
			// Now we want to know when they change the spinner so we can do the job based on what was selected
			m_spinnerCollectSMS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					onCollectSMSChanged(id);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			// Now watch for when they click on the categories to use
			m_clickableCollectSMSCategories.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCollectSMSCategories();
				}
			});
			
			if (m_spinnerAddJournalAfterCall != null) {
				m_spinnerAddJournalAfterCall.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						onAddJournalAfterCallItemSelected(id);
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
			}

			if (m_clickableClearSMSHistories != null)
				m_clickableClearSMSHistories.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClearSMSHistories();
					}
				});

			if ( m_clickableReadPastSMS != null )
				m_clickableReadPastSMS.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onReadPastSMSPrompt();
					}
				});

			if ( m_checkUseCallLog != null )
				m_checkUseCallLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// We need to know if the value has changed
						if ( m_bUseCallLog != isChecked ) {
							onCallLogChanged();
							m_bUseCallLog = isChecked;
						}
					}
				});
		} else {
			// Not supported, so hide the call and SMS options.
			m_spinnerAddJournalAfterCall.setVisibility(View.GONE);
			m_spinnerCollectSMS.setVisibility(View.GONE);
			m_checkAddJournalAfterCompletion.setVisibility(View.GONE);
			m_clickableCollectSMSCategories.setVisibility(View.GONE);
			m_checkCombineSMSByDate.setVisibility(View.GONE);
			m_clickableClearSMSHistories.setVisibility(View.GONE);
			m_clickableReadPastSMS.setVisibility(View.GONE);
			
			// here we also need to hide the setting bar
			View settingBar = findViewById(R.id.SettingBarAddCallJournals);
			settingBar.setVisibility(View.GONE);
			settingBar = findViewById(R.id.settingsBarCollectSMS);
			settingBar.setVisibility(View.GONE);
			settingBar = findViewById(R.id.SettingBarCollectSMSCategories);
			settingBar.setVisibility(View.GONE);
			settingBar = findViewById(R.id.SettingsBarCombineSMSByDate);
			settingBar.setVisibility(View.GONE);
			settingBar = findViewById(R.id.SettingsBarClearSMSHistories);
			settingBar.setVisibility(View.GONE);
		} 
	}

	/**
	 * Save the current settings.
	 */
	@Override
	protected void saveSettings() {
		super.saveSettings();
		
		try {
			// All preference writes are grouped in one database transaction and committed together
			// after endTransaction.
			App.DB.beginTransaction("JournalOptionsActivity.saveSettings()");
			// Call and SMS preferences are written only when their controls are shown. Otherwise
			// the stored values stay as they are.
			if (DejaHelper.isSupported()) {
				App.setPrefLong("addCallJournals", m_spinnerAddJournalAfterCall.getSelectedItemLong());
				App.setPrefLong("collectSMS", m_spinnerCollectSMS.getSelectedItemLong());
				App.setPrefStr("collectSMSCategories", collectSMSCategoriesToPreference());
			}
			App.setPrefLong("launchInSearchHistory", m_checkLaunchInSearch.isChecked() == true ? 1 : 0);
			App.setPrefLong("useDejaJournal", m_checkAddUseDejaJournal.isChecked() == true ? 1 : 0);
			App.setPrefStr("defaultCategoryJournal", (String)m_spinnerDefaultCategory.getSelectedItemObject());
			App.setPrefLong("historyAddAfterCompletion", m_checkAddJournalAfterCompletion.isChecked() == true ? 1 : 0);
			App.setPrefBool("historyUseCompletionDialog", m_checkUseCompletionDialog.isChecked());
			App.setPrefBool("historyCombineSmsByDate", m_checkCombineSMSByDate.isChecked());
			App.setPrefBool("useCallLog", m_checkUseCallLog.isChecked());

			App.DB.endTransaction();
			App.DB.checkCommitPrefs(true);
		} catch ( Exception e ) {
			Log.e(TAG, "saveSettings()", e);
		}
	}

	/**
	 * Fill the UI from the current settings.
	 */
	@Override
	protected void loadSettings() {
		super.loadSettings();
		
		m_lCollectSMSOriginal = App.getPrefLong("collectSMS");
		// Must be read before the checkbox is set below, so loading the saved value doesn't count
		// as a change in the call log listener and zero lastCallLogSync.
		m_bUseCallLog = App.getPrefBool("useCallLog");
		m_hashIDToCategory = App.DB.getCategoryListIDMap(0, true);

		if (DejaHelper.isSupported()) {
			// With no stored value, the call journal mode is Never (0).
			m_spinnerAddJournalAfterCall.setOption(App.getPrefLong("addCallJournals", 0));
			m_spinnerCollectSMS.setOption(App.getPrefLong("collectSMS"));
			setCollectSMSCategoriesFromPreference(App.getPrefStr("collectSMSCategories"));
			m_clickableCollectSMSCategories.setDescription(getCollectSMSCategoriesUIString());
		}
		
		m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchHistory", 0) == 1);
		// With no stored value, the journal counts as on (default 1).
		m_checkAddUseDejaJournal.setChecked(App.getPrefLong("useDejaJournal", 1) == 1);
		m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryJournal", ""));
    	m_checkAddJournalAfterCompletion.setChecked(App.getPrefLong("historyAddAfterCompletion") == 1);
    	m_checkUseCompletionDialog.setChecked(App.getPrefBool("historyUseCompletionDialog"));
	    m_hashIDToCategory = App.DB.getCategoryListIDMap(0, true);
	    m_checkCombineSMSByDate.setChecked(App.getPrefBool("historyCombineSmsByDate"));
	    m_checkUseCallLog.setChecked(App.getPrefBool("useCallLog"));
	}
	

	
	/**
	 *	Start a confirmation dialog that asks the user if they want to deduplicate
	 */
	protected void onDeduplicate() {
		if ( null == App.DB )
			return;
		
		// now setup an alert dialog for confirmation
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.merge_duplicates_confirmation);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// initiate a job of searching the records
				m_bCancelDedupe = false;
		    	final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
					@Override
					public boolean onProgress(String sMessage, final int iPercent, int iCount, int iTotal) {
						// check status and update text
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_journal), Integer.toString(iPercent)), iPercent);
							}
						});						
						
						// Returning false asks the search to stop. The flag is set by the progress
						// dialog's cancel button on the UI thread and read here on the search
						// thread.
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
				
				// show the modal progress window
				showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_journal), "0"), 0, new BaseActivity.ProgressCancelCallback() {
					@Override
					public void onCancel() {
						m_bCancelDedupe = true;
					}
				});
				
				// The search runs off the UI thread. Its result is posted back through m_handler
				// because the confirmation dialog must be built on the UI thread.
				new Thread() {
					public void run() {
						// find the duplicate records
						final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateHistories(callback);
						
						// post a notice to do the continue action
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								// now ask to confirm the merge
								onDeduplicateConfirmMerge(arrayDuplicateRecords);
							}
						});
					}
				}.start();
			}
		});
		builder.setNegativeButton(R.string.No, null);
		builder.show();
	}
	
	/**
	 *	Continue the deduplicate job and ask for confirmation, once confirmed will merge items.
	 *	@param arrayDuplicateRecords array of duplicate groups
	 */
	protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		// Counts records the merge will remove, not groups.
		int iDuplicates = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		
		// check the result code, now find out how many total items will be removed
		if ( arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0 ) {
			// ok, we have some duplicates found, now get the total number of items
			int iTotalItems = (int)App.DB.getRecordCount("history");

			// now count each group and remove 1 from each to get the reduced total
			for ( ClSqlDatabase.DuplicateRecord group : arrayDuplicateRecords ) {
				// Each group keeps one record, so it removes size − 1. For example, groups of 3
				// and 2 ids remove 2 + 1 = 3 records.
				int iDupCount = group.DuplicateIds.size(); 
				iDuplicates += (iDupCount - 1);
			}
			
			// String with 2 vars {iTotalItems, iDuplicates}
			builder.setTitle(R.string.app_name);
			builder.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(iTotalItems), Integer.toString(iDuplicates)));
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// start the job of comitting the merge
					onDeduplicateMerge(arrayDuplicateRecords);
				}
			});
			builder.setNegativeButton(R.string.No, null);
			builder.show();
		} else {
			// we didn't find any duplicates, show an informational dialog
			if ( m_bCancelDedupe == false ) {
				builder.setTitle(R.string.app_name);
				builder.setMessage(getString(R.string.no_duplicates_found));
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		}
	}
	
	/**
	 *	If the user selects yes for duplicate merge we will actually merge records together
	 *	@param arrayDuplicateRecords array of firstid,remaingids that are the same
	 */
	protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyy-MM-dd");

		if ( App.DB == null )
			return;
		
		// The backup name is the base database name + "-dedupe-" + the date as yyyy-MM-dd, then
		// "_enc" if encrypted, then ".db". Several merges on one day share one name.
		String sBackupDate = App.getBaseDatabaseNameNoExtension(this.getContext()) + "-dedupe-" + dateFormat.format(System.currentTimeMillis());
		if ( App.DB.isEncrypted() )
			sBackupDate += "_enc";
		sBackupDate += ".db";
		
		String sBackupPath = App.getStorageLocationBackups(this.getContext()) + sBackupDate;
		File fileOldBackup = new File(sBackupPath);
		
		// Only the first merge of a day makes a backup. Later merges that day keep the earlier
		// file, which still holds the data from before that day's first merge.
		if ( !fileOldBackup.exists() ) {
			// Back up the database before merging
			BackupHelper.backupDatabase(this.getContext(), sBackupDate);
		}

		// initiate a job of merging the records
		m_bCancelDedupe = false;
    	final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
			@Override
			public boolean onProgress(String sMessage, final int iPercent, int iCount, int iTotal) {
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

		// show the modal progress window
		showGenericProgress(getString(R.string.merging_records), 0, new BaseActivity.ProgressCancelCallback() {
			@Override
			public void onCancel() {
				m_bCancelDedupe = true;
			}
		});
		
		new Thread() {
			public void run() {
				// ok, now do the merge operation
				App.DB.mergeDuplicateHistories(arrayDuplicateRecords, callback);
			}
		}.start();
	}
	
	/**
	 * Top level handler that prompts the user as to whether they would really
	 * like to delete the journal records.
	 */
	protected void onWipeDejaOfficeRecords() {
		showTextInputDialog(
				getContext().getString(R.string.app_name),
				Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt),
				getContext().getString(R.string.app_name_Journal)),
				null,
				null,
				new TextInputDialog.OnTextInputListener() {

					@Override
					public void onResult(String text, boolean bCancelled, GenericOptionList.GenericOption optionNeutral) {
						// Only the typed word "wipe", in any case, goes on. Cancel, null or any
						// other text leaves the records as they are.
						if ( text != null && text.equalsIgnoreCase("wipe") == true )
							onWipeDejaOfficeRecordsConfirmed();
					}
			
		});
	}
	
	/**
	 * Handler called to actually wipe the records.
	 */
	protected void onWipeDejaOfficeRecordsConfirmed() {
		if ( App.DB != null ) {
			App.DB.delete(History.CONTENT_URI, null, null);
			// After all history is deleted, the SMS and call log positions go back to 0, the same
			// start value onReadPastSMS uses for "All", so a later sync reads from the start.
			App.setPrefLong(this.getContext(), "lastSMSSync", 0);
			App.setPrefLong(this.getContext(), "lastCallLogSync", 0);
			Toast.makeText(this.getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Handler called when the user clicks on the button to start selecting categories the auto collected SMS records will be placed in.
	 */
	protected void onCollectSMSCategories() {
		Intent intent = new Intent(getContext(), CategoryListActivity.class);
		
		ArrayList<Long> arrayCategories = m_arrayCollectSMSCategories;
		
		// Allow picking multiple categories
		intent.putExtra("extraMultiPicker", true);

		// Offer the no category entry
		intent.putExtra("extraShowNoCategory", true);
		// An empty list sends no preselection, so the picker opens with nothing checked.
		int iCount = arrayCategories.size();
		if ( iCount > 0 ) {
			long [] lCategories = new long[iCount];
			
			// now copy the IDs into the array
			for ( int iIndex = 0; iIndex < iCount; iIndex++ ) {
				long lID = (long)arrayCategories.get(iIndex);
				
				lCategories[iIndex] = lID;
			}
			
			// now save the selected categories to the extra
			intent.putExtra("extraInputSelectedCategories", lCategories);
		}
		
		startActivityForResult(intent, ACTIVITY_COLLET_SMS_CATEGORIES);
	}
	
	/**
	 * Handler called when the sync arrangement is changed.
	 * @param lNewMode the new sync manner
	 */
	protected void onCollectSMSChanged(long lNewMode) {
		boolean bShowCategories = false;
		
		// Only mode 3 uses a category list, so only then are the picker and its bar shown.
		if ( lNewMode == 3 )
			bShowCategories = true;
		
		m_clickableCollectSMSCategories.setVisibility(bShowCategories ? View.VISIBLE : View.GONE);
		findViewById(R.id.SettingBarCollectSMSCategories).setVisibility(bShowCategories ? View.VISIBLE : View.GONE);
		// Mode 0 collects no SMS, so combining and reading past SMS have nothing to act on.
		m_checkCombineSMSByDate.setEnabled(lNewMode != 0);

		// Allow them to read only if sms collect isn't 0
		m_clickableReadPastSMS.setEnabled(lNewMode != 0);

		if ( lNewMode == 0 ) {
			App.getPrefLong("lastSMSSync");
		}

		
		// Only a change to a nonzero mode is checked here. The preference is written at once,
		// before saveSettings, so the helper can receive the new setting.
		if ( App.getPrefLong("collectSMS") != lNewMode && lNewMode != 0 ) {
			if ( DejaHelper.useDejaHelper() == true ) {
				// If they enable this let's make sure DejaHelper is installed
				if ( DejaHelper.isInstalled(getContext()) == false ) {
					DejaHelper.showSetupGuidePrompt(this.getContext());
					// Without the helper, the selection goes back to None and the preference is
					// left as it was.
					m_spinnerCollectSMS.setOption(0);
					return;
				}

				if ( DejaHelper.isInstalled(getContext()) == true ) {
					App.setPrefLong("collectSMS", lNewMode);
					DejaHelper.sendUpdateSettings(this.getContext());
				}
			}
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch ( requestCode ) {
		case ACTIVITY_COLLET_SMS_CATEGORIES:
			if ( resultCode == RESULT_OK && data != null )
				onCollectSMSCategoriesComplete(data);
			break;
		}	
	}
	
	/**
	 * Handler called when categories selection is complete from the activity.
	 * @param data the intent data, contains the categories the user selected
	 */
	protected void onCollectSMSCategoriesComplete(Intent data) {
		// "All categories" or a missing id array both leave the list empty. An empty list shows as
		// "All" and is saved as an empty preference.
		boolean bAllCategories = data.getBooleanExtra("extraAllCategories", false);
		long [] lCategoryIDs = data.getLongArrayExtra("extraCategoryIds");

		if ( bAllCategories == true || lCategoryIDs == null ) {
			// All categories or nothing selected, so clear the list
			m_arrayCollectSMSCategories.clear();
			return;
		}
		
		m_arrayCollectSMSCategories.clear();
		for ( long lID : lCategoryIDs ) {
			m_arrayCollectSMSCategories.add(lID);
		}
	}
	
	protected String getCollectSMSCategoriesUIString() {
		String sCategories = "";
		
		if ( m_hashIDToCategory != null ) {
			for ( long lID : m_arrayCollectSMSCategories ) {
				ClSqlDatabase.CategoryInfo categoryInfo = m_hashIDToCategory.get(lID);
				if ( sCategories.length() > 0 )
					sCategories += ", ";
				sCategories += categoryInfo.m_sName;
			}
		}
		
		if ( sCategories.length() == 0 )
			sCategories = getString(R.string.all);
		
		return sCategories;
	}
	
	/**
	 * Builds the stored form: category names joined by ";" and normalised by CL_Tables. For
	 * example, Work plus the no-category entry gives "Work;-" before normalising.
	 */
	protected String collectSMSCategoriesToPreference() {
		String sCategories = "";
		
		if ( m_hashIDToCategory != null ) {
			for ( long lID : m_arrayCollectSMSCategories ) {
				ClSqlDatabase.CategoryInfo categoryInfo = m_hashIDToCategory.get(lID);
				if ( sCategories.length() > 0 )
					sCategories += ";";
				// The no category entry is stored as "-"
				if ( categoryInfo.m_iSpecialCode == 100 )
					sCategories += "-";
				else
					sCategories += categoryInfo.m_sName;
			}
		}
		
		// An empty list stays "" and skips normalising.
		if ( sCategories.length() > 0 )
			sCategories = CL_Tables.normalizeList(sCategories);
		
		return sCategories;
	}
	
	/**
	 * Reverses collectSMSCategoriesToPreference: "-" maps to the category looked up by an empty
	 * name. Names that match no category are dropped.
	 */
	protected void setCollectSMSCategoriesFromPreference(String sPreference) {
		// keep adding the categories to the categories array, and pre-check them on form
		String [] sCategories = CL_Tables.listToArray(sPreference, ";");
		m_arrayCollectSMSCategories.clear();
		// A null array from the list parse leaves the list empty, that is, all categories.
		if ( sCategories != null ) {
			for ( String sCategory : sCategories ) {
				ClSqlDatabase.CategoryInfo categoryInfo = null;
				
				if ( sCategory.equalsIgnoreCase("-") == true )
					categoryInfo = getCategoryInfo("");
				else
					categoryInfo = getCategoryInfo(sCategory);

				if ( categoryInfo != null )
					m_arrayCollectSMSCategories.add(categoryInfo.m_lID);
			}
		}
	}
	
	protected void onPromptForSMSMMSRemoval() {
		Log.d(TAG, "onPromptForSMSMMSRemoval()");

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getDialogContext());

		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.prompt_sms_mms_removal);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// finished after user hits yes to delete SMS
				SmsMmsHelper smsHelper = new SmsMmsHelper(getContext());
				int iRecordsModified = smsHelper.deleteAllSMSMMS();

				// now make sure their collect SMS is set to zero from this point forward.
				App.setPrefLong("collectSMS", 0);
				m_spinnerCollectSMS.setOption(0);

				String sMessage = Utility.getString(getString(R.string.clear_sms_results), Integer.toString(iRecordsModified));
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.app_name);
				builder.setMessage(sMessage);
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// finished after user hits no to delete SMS
			}
		});
		builder.show();
	}


	@Override
	protected boolean onBack() {
		boolean bResult = super.onBack();

		// may need to run an SMS sync job
		if (m_spinnerCollectSMS.getSelectedItemLong() != m_lCollectSMSOriginal) {
			m_bRunFullSMSSync = true;
		}

		if ( m_bRunFullSMSSync == true ) {
			// Save before the scan request so collectSMS and the category list are already stored
			// when the scan runs.
			saveSettings();

			// Also now run SMS sync if we should
			if (SmsMmsHelper.isSyncEnabled(this.getContext()) == true) {
				// rescan the SMS of the last 3 days
				App.setPrefLong("lastSMSSync", System.currentTimeMillis() - 259200000L);
				// Clear the next sync time before sending the scan request; the other order leaves
				// the request open to being held back.
				DejaHelper.clearNextSMSSyncTime(); // Now make sure the sync isn't too soon that it blocks that one we just asked for.
				DejaHelper.sendScanSMSForHistories(this.getContext());
			}
		}
		
		return bResult;
	}
	
	@Override
	protected void onSmsMmsSyncEnd() {
		super.onSmsMmsSyncEnd();
	}
	
	/**
	 * Handler called when the add jounals after call setting is changed.
	 */
	private void onAddJournalAfterCallItemSelected(final long lNew) {
		long lCurrent = App.getPrefLong("addCallJournals");

		if ( lCurrent != lNew && lNew != 0 ) {
			if ( DejaHelper.useDejaHelper() == true ) {
				// If they enable this let's make sure DejaHelper is installed
				if ( DejaHelper.isInstalled(getContext()) == false ) {
					DejaHelper.showSetupGuidePrompt(this.getContext());
					// The preference hasn't been written yet, so it still holds the old value to
					// restore.
					m_spinnerAddJournalAfterCall.setOption(App.getPrefLong("addCallJournals", 0)); //Restore old value
				} else if ( DejaHelper.isInstalled(getContext()) == true ) {
					App.setPrefLong("addCallJournals", lNew);
					DejaHelper.sendUpdateSettings(this.getContext());
				}
			}
		} else {
			// On API 29 and above, picking the same value or Never is still stored and sent to the
			// helper.
			if (App.GetSdkVersion() >= 29) {
				if ( DejaHelper.isInstalled(getContext()) == true &&
						DejaHelper.useDejaHelper() == true ) {
					App.setPrefLong("addCallJournals", lNew);
					DejaHelper.sendUpdateSettings(this.getContext());
				}
			}
		}

		// Make the use call option enabled or not
		m_checkUseCallLog.setEnabled(lNew != 0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Turn off the call and SMS options whose permissions are missing
		if ( DejaHelper.isSupported() && DejaHelper.useDejaHelper() ) {			
			// Any missing call permission forces the call journal mode to Never, both in the
			// preference and on screen, each time the screen resumes.
			boolean bHasPermission = DejaHelper.hasPermissions(getContext(), new String[] { Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE});
			
			// now enable/disable the call log option
			if ( bHasPermission == false ) {
				App.setPrefLong("addCallJournals", 0);
				if ( m_spinnerAddJournalAfterCall != null )
					m_spinnerAddJournalAfterCall.setOption(0);
			}
			
			// Without SMS permission, SMS collection is forced to None.
			bHasPermission = DejaHelper.hasPermissions(getContext(), new String[] { Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE});

			// determine if permission was granted
			if ( bHasPermission == false ) {
				App.setPrefLong("collectSMS", 0);
				if ( m_spinnerCollectSMS != null )
					m_spinnerCollectSMS.setOption(0);
			}

			long lCombineSMSSetting = App.getPrefLong("historyCombineSmsByDate");
			
			// -1 means the combine setting was never chosen. Both answers store 0 or 1, so the
			// prompt appears only once while collection is on.
			if ( lCombineSMSSetting == -1 && App.getPrefLong("collectSMS") != 0 ) {
				// they don't have a setting yet and the sync is 'on' so let's prompt them
				showCombineSmsByDatePrompt();
			}
		}	
	}
	
	/**
	 * Shows a prompt with a Yes Or No asking if the user wants to enable combine SMS by date as a default
	 * setting. This setting will allow them to combine SMS from the same sender, to the same person, to the
	 * same category into one history record.
	 */
	private void showCombineSmsByDatePrompt() {
		Log.d(TAG, "showCombineSmsByDatePrompt()");
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.combine_sms_by_date_prompt);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Enable this now
				App.setPrefLong("historyCombineSmsByDate", 1);
				m_checkCombineSMSByDate.setChecked(true);
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Disable it and now they won't be prompted again, they can manually enable if they want
				App.setPrefLong("historyCombineSmsByDate", 0);
				m_checkCombineSMSByDate.setChecked(false);
			}
		});

		builder.show();
	}

	/**
	 * Handler called when user hits option to clear SMS histories
	 */
	private void onClearSMSHistories() {
		Log.d(TAG, "onClearSMSHistories()");
		onPromptForSMSMMSRemoval();
	}

	/**
	 * Handles the option press intent for prompting user to read past SMS/MMS records
	 */
	private void onReadPastSMSPrompt() {
		// Reading past SMS needs SMS sync on. Without it the option does nothing.
		if (SmsMmsHelper.isSyncEnabled(this.getContext()) == false) {
			// Let's not allow running if not enabled.
			return;
		}
		
		Log.d(TAG, "onReadPastSMSPrompt()");
		ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();
		options.add(new GenericOptionList.GenericOption(READ_PAST_WEEK, getString(R.string.time_week_1)));
		options.add(new GenericOptionList.GenericOption(READ_PAST_MONTH, getString(R.string.time_month_1)));
		options.add(new GenericOptionList.GenericOption(READ_PAST_YEAR, getString(R.string.time_year_1)));
		options.add(new GenericOptionList.GenericOption(READ_PAST_ALL, getString(R.string.all)));

		showGenericSelection(options, -1, false, new BaseActivity.SelectionDlgCallback() {
			@Override
			public void onResult(ArrayList<Object> listSelectedItems, boolean [] bIncludeExtra, int iSelectedPosition) {
				// Read past SMS for the first selected period
				if ( listSelectedItems != null ) {
					if ( listSelectedItems.size() > 0 ) {
						// Only the first selected period is used.
						GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)listSelectedItems.get(0);
						if ( option != null ) {
							// Reading all SMS asks for confirmation first. The other periods start
							// at once.
							if (option.m_lID == READ_PAST_ALL) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

								builder.setTitle(R.string.app_name);
								builder.setMessage(R.string.read_all_sms_confirmation);
								builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										onReadPastSMS(READ_PAST_ALL);
									}
								});
								builder.setNegativeButton(R.string.No, null);
								builder.show();
							} else {
								onReadPastSMS(option.m_lID);
							}
						}
					}
				}
			}
			
			@Override
			public void onCancel() {
			}
		});
	}
	
	/**
	 * Handles the actual reading of past records with the specified period of time
	 * @param lPeriod the time span that we should be reading past for display (such as week, month, year)
	 */
	private void onReadPastSMS(long lPeriod) {
		// Checked again here because the "All" path reaches this method after a second dialog.
		if (SmsMmsHelper.isSyncEnabled(this.getContext()) == false) {
			// Let's not allow running if not enabled.
			return;
		}

		long lSyncFrom = System.currentTimeMillis();
		
		if (lPeriod == READ_PAST_WEEK) {
			lSyncFrom = lSyncFrom - 604800000L;		// 7 days
		} else if (lPeriod == READ_PAST_MONTH) {
			lSyncFrom = lSyncFrom - 2678400000L;	// 31 days
		} else if (lPeriod == READ_PAST_YEAR) {
			lSyncFrom = lSyncFrom - 31536000000L;	// 365 days
		} else if (lPeriod == READ_PAST_ALL) {
			// 0 makes the scan start from the earliest message.
			lSyncFrom = 0;
		}
	
		// The scan reads from this position, so setting it earlier makes the service reread older
		// messages.
		App.setPrefLong("lastSMSSync", lSyncFrom);
		Log.d(TAG, "onReadPastSMS() " + ClxSimpleDateFormat.formatCL(this.getContext(), lSyncFrom));

		SmsMmsSyncService.setListener(new SmsMmsHelper.SmsMmsSyncProgressListener() {
			@Override
			public void onProgressSMS(int iDone, int iTotal) {}
			@Override
			public void onProgressMMS(int iDone, int iTotal) {}
			@Override
			public void onProgress(int iDone, int iTotal) {}

			@Override
			public void onComplete(final int iSMSRead, final int iMMSRead, final int iHistoriesCreated) {
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						// Write a message to ui
						Log.d(TAG, "SmsMmsSyncProgressListener.onComplete()");
						
						try {
							String sMessage = Utility.getString(getString(R.string.read_sms_results), Integer.toString(iSMSRead + iMMSRead), Integer.toString(iHistoriesCreated));
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setTitle(R.string.app_name);
							builder.setMessage(sMessage);
							builder.setPositiveButton(R.string.ok, null);
							builder.show();
							
							// The listener is cleared once the result is shown, so a later scan's
							// completion doesn't show this dialog again.
							SmsMmsSyncService.setListener(null);
							
							showProgress(false);
						} catch ( Exception e ) {
							Log.e(TAG, "SmsMmsSyncService.Listener.onComplete()", e);
						}
					}
				});
			}
		});
		
		// Show progress until the scan completes
		showProgress(true);
		
		DejaHelper.clearNextSMSSyncTime(); // Now make sure the sync isn't too soon that it blocks that one we just asked for.
    	DejaHelper.sendScanSMSForHistories(this.getContext(), true);
		// Matches the current mode so onBack sees no change and doesn't ask for a second scan.
		m_lCollectSMSOriginal = m_spinnerCollectSMS.getSelectedItemLong(); // Reset this so onBack doesn't start another SMS scan
	}
	
	/**
	 * Updates and manages settings when the call log option changes
	 */
	private void onCallLogChanged() {
		// 0 makes the next call log sync read from the start.
		App.setPrefLong("lastCallLogSync", 0);
	}
	
	@Override
	protected int getRecordType() {
		return 2;
	}
}
