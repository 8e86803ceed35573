/*
 * Settings screen for memos that loads stored preferences into its controls, writes them back
 * inside one database transaction and then refreshes the large memo widget. It also offers two
 * maintenance actions: merging duplicate memos and wiping all memo records. Deduplication is a
 * chain of four steps: a confirmation dialog, a background scan, a second confirmation showing the
 * counts, and then a backup followed by a background merge. While each background step runs, its
 * progress callback hands UI updates to m_handler. Both the progress callback and the cancel
 * callback use m_bCancelDedupe: cancelling the progress dialog sets it, and the progress callback
 * then starts returning false.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Memos;

import java.io.File;
import java.util.ArrayList;

public class MemosOptionsActivity extends BaseOptionsActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "MemosOptionsActivity";

	// User interface
	private SettingsClickable m_clickableDeduplicate = null;  
	private SettingsClickable m_clickableWipeDejaOfficeRecords = null;
	private SettingsCheckBox m_checkLaunchInSearch = null;
	private SettingsSpinner m_spinnerDefaultCategory = null;
	private SettingsClickable m_clickableWidgetCategory = null;

	// Variables
	protected boolean m_bCancelDedupe = false;
	/**
	 * In-memory widget category selection, set from preferences in loadSettings and changed by
	 * onWidgetCategory; it is written back only in saveSettings.
	 */
	private String m_sWidgetCategories = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initializeView() {
		super.initializeView();
		// The no-title feature has to be requested before setContentView, which is why these two
		// calls stay in this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.memos_options);

		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 9);  

		m_clickableDeduplicate = (SettingsClickable) findViewById(R.id.SettingsClickableDeduplicate);		
		m_clickableDeduplicate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDeduplicate();
			}
		});		

		m_clickableWipeDejaOfficeRecords = (SettingsClickable) findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
		m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onWipeDejaOfficeRecords();
			}
		});		

		m_checkLaunchInSearch = (SettingsCheckBox) findViewById(R.id.SettingsCheckBoxLaunchInSearch);	  
		m_spinnerDefaultCategory = (SettingsSpinner) findViewById(R.id.SpinnerDefaultCategory);
		fillDefaultCategorySpinner(m_spinnerDefaultCategory);

		m_clickableWidgetCategory = (SettingsClickable) findViewById(R.id.SettingsClickableMemoWidgetCategory);		
		m_clickableWidgetCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onWidgetCategory();
			}
		});
	}

	@Override
	protected void loadSettings() {
		super.loadSettings();
		
		// Without a database no preference is read, so the controls keep their layout defaults.
		if (App.DB == null)
			return;

		// The check box is stored as a long preference, 1 for checked and 0 for unchecked; any
		// other stored value shows as unchecked.
		m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchMemos", 0) == 1);
		m_spinnerDefaultCategory.setOptionByObject((Object) App.getPrefStr("defaultCategoryMemo", ""));

		// The widget category row is null-checked both here and in saveSettings, so a layout
		// without that row skips only the widget preference.
		if (m_clickableWidgetCategory != null) {
			m_sWidgetCategories = App.getPrefStr("widgetCategoryMemo");
			m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
		}
	}

	@Override
	protected void saveSettings() {
	  super.saveSettings();
	  if(App.DB == null)
		  return;
	  
	  // All preference writes happen inside this transaction. An exception is logged rather than
	  // rethrown, so endTransaction, checkCommitPrefs and the widget refresh below still run after
	  // a failed write.
	  App.DB.beginTransaction("MemosOptionsActivity.saveSettings()");
	  try {
		  App.setPrefLong("launchInSearchMemos", m_checkLaunchInSearch.isChecked() ? 1 : 0);
		  App.setPrefStr("defaultCategoryMemo", (String) m_spinnerDefaultCategory.getSelectedItemObject());
		    
		  if (m_clickableWidgetCategory != null)
		  	App.setPrefStr("widgetCategoryMemo", m_sWidgetCategories);
			} catch (Exception e) {
				Log.e(TAG, "saveOptions failed", e);
			}
	  	App.DB.endTransaction();
	  	App.DB.checkCommitPrefs(true);

	  	WidgetMemosLarge.updateWidget(getContext());
	}

	@Override
	protected int getRecordType() {
		return 4;
	}

	/**
	 * First step of deduplication: it asks for confirmation, then scans for duplicate memos on a
	 * worker thread while a cancellable progress dialog is shown.
	 */
	protected void onDeduplicate() {
	  if(App.DB == null)
		  return;

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.merge_duplicates_confirmation);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				// The flag is cleared at each run, so a cancel from an earlier run does not stop
				// this one.
				m_bCancelDedupe = false;
				final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
					@Override
					public boolean onProgress(String sMessage, final int iPos, int iStep, int iTotal) {
						// onProgress is called from the worker thread started below, so the
						// progress dialog is updated by posting to m_handler.
						m_handler.post(new Runnable() {
							public void run() {
								String sFormat = Utility.getString(getString(R.string.sync_progress_reading_memos), Integer.toString(iPos));
								updateGenericProgress(sFormat, iPos);													
							}
						});
						// Returns false once the user has cancelled the progress dialog.
						return !m_bCancelDedupe;
					}
					@Override
					public void onComplete() {
						m_handler.post(new Runnable() {
							public void run() {
								dismissGenericProgress(); 
							}
						});
					}
				};

				showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_memos), "0"), 0, new ProgressCancelCallback() {
					@Override
					public void onCancel() {
						m_bCancelDedupe = true;
					}					
				});

				// The scan runs off the UI thread. Its result, which may be null or empty, is
				// posted back to onDeduplicateConfirmMerge.
				new Thread() {
					public void run() {
						final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateMemos(callback);

						m_handler.post(new Runnable() {
							public void run() {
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
	 * Second step: it shows the total memo count and the number of extra copies, and starts the
	 * merge only if the user confirms.
	 */
	protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		if (arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0) {
		  	int iMemos = (int) App.DB.getRecordCount("memos");
			  int iDuplicates = 0;
		  
			  for (ClSqlDatabase.DuplicateRecord duplicateRecord : arrayDuplicateRecords) {
				  // Each group keeps one record, so it adds its size minus one. For example,
				  // groups of 3 and 2 ids give 2 + 1 = 3 duplicates.
				  iDuplicates += (duplicateRecord.DuplicateIds.size() - 1);				  
			  }

			  builder.setTitle(R.string.app_name);
  			String sMessage = Utility.getString(getString(R.string.merge_confirm), Integer.toString(iMemos), Integer.toString(iDuplicates));
			  builder.setMessage(sMessage);
			  builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() { 
			  	public void onClick(DialogInterface dialog, int which) {
			  		onDeduplicateMerge(arrayDuplicateRecords);
			  	}
			  });
			  builder.setNegativeButton(R.string.No, null);
			  builder.show();						
		} 
		else {
			// A null or empty result after a cancel shows nothing; the "no duplicates" message
			// appears only when the scan was not cancelled.
			if (m_bCancelDedupe == false) {
			  builder.setTitle(R.string.app_name);
			  builder.setMessage(getString(R.string.no_duplicates_found));
			  builder.setPositiveButton(R.string.ok, null);
			  builder.show();			
			}
		}
	}

	/**
	 * Last step: it backs up the database at most once per day, then merges the duplicate groups
	 * on a worker thread behind a cancellable progress dialog.
	 */
	protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyy-MM-dd");
	  
		if(App.DB == null)
			return;

		Log.d(TAG, "onDeduplicateMerge()");

		// If a dedupe backup from today already exists then do not back up again, so the
		// pre-deduplication backup is not overwritten
		Log.d(TAG, "Backing up database prior to merge");
		// The backup name is the base database name, then "-dedupe-" and today's date as
		// yyyy-MM-dd, then "_enc" if the database is encrypted, and finally ".db".
		String sDatabaseBackup = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + dateFormat.format(System.currentTimeMillis());
		if(App.DB.isEncrypted())
			sDatabaseBackup += "_enc";
		sDatabaseBackup += ".db";

		boolean bBackupDatabase = true;
		// The path is built by string concatenation, so the backup location string must already
		// end with a separator.
		File fileBackup = new File(App.getStorageLocationBackups(getContext()) + sDatabaseBackup);
		if (fileBackup.exists())
			bBackupDatabase = false;
		if (bBackupDatabase) {
			App.backupDatabase(getContext(), sDatabaseBackup);
		}
		
		m_bCancelDedupe = false;
		final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
			@Override
			public boolean onProgress(String sMessage, final int iPos, int iStep, int iTotal) {
				m_handler.post(new Runnable() {
					public void run() {
						updateGenericProgress(getString(R.string.merging_records), iPos);													
					}
				});
				return !m_bCancelDedupe;
			}
			@Override
			public void onComplete() {
				m_handler.post(new Runnable() {
					public void run() {
						dismissGenericProgress(); 
					}
				});
			}
		};

		showGenericProgress(getString(R.string.merging_records), 0, new ProgressCancelCallback() {
			@Override
			public void onCancel() {
				m_bCancelDedupe = true;
			}					
		});
	  
		Log.d(TAG, "Starting merge thread");
	  	// The progress dialog is dismissed only through the callback's onComplete; nothing else is
	  	// shown after the merge.
	  	new Thread() {
	  		public void run() {
	  			App.DB.mergeDuplicateMemos(arrayDuplicateRecords, callback);							  
	  		}
	  	}.start();							
	}

	protected void onWipeDejaOfficeRecords() {
		showTextInputDialog(getContext().getString(R.string.app_name), Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt), getContext().getString(R.string.Memos)), null, null, new TextInputDialog.OnTextInputListener() {
			@Override
			public void onResult(String sValue, boolean bCanceled) {
				// The wipe runs only when the typed text equals "wipe" (case ignored); cancelling
				// or typing anything else does nothing.
				if (sValue != null && sValue.equalsIgnoreCase("wipe"))
					onWipeDejaOfficeRecordsConfirmed();					
  	}      
    });		
	}

	protected void onWipeDejaOfficeRecordsConfirmed() {
		if(App.DB != null) {
			// The delete passes no selection and no arguments.
			App.DB.delete(Memos.CONTENT_URI, null, null);
			Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
		}				
	}

	protected void onWidgetCategory() {
		// The dialog opens with the current selection. The chosen value updates the row text at
		// once but is saved only when saveSettings runs.
		showCategorySelectDialog(m_sWidgetCategories, new CategorySelectDialogCallback() {
			@Override
			public void onResult(String sCategories) {
			  	m_sWidgetCategories = sCategories;
			  	m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
			}
		});				
	}

}
