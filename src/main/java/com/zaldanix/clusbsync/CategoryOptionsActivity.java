/*
 * Provides the options screen for categories. It binds one checkbox and two spinners to
 * long-valued preferences. It also offers three maintenance actions on the category table: merge
 * duplicates, wipe every category, and delete unused ones. Duplicate merging goes confirm, then a
 * background search, then a confirm with counts, then a backup, then a background merge. Worker
 * threads report progress through callbacks that post UI updates to m_handler, and they stop when
 * the shared cancel flag is set. Unused categories are held in a queue and removed one prompt at a
 * time by a single reused dialog callback that re-invokes the prompt until the queue is empty.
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

import java.io.File;
import java.util.ArrayList;

public class CategoryOptionsActivity extends BaseOptionsActivity {
	public static final String TAG = "CategoryOptionsActivity";
	
	protected SettingsClickable m_clickableDeduplicate = null;
	private SettingsClickable m_clickableWipeDejaOfficeRecords = null;
	private SettingsCheckBox m_checkboxCategoryFilterMultiSelect = null;
	private SettingsSpinner  m_checkboxCategoryListViewCategoryFilter = null;
	private SettingsSpinner  m_spinnerCategorySearch = null;
	/**
	 * Set to true by the progress dialog's cancel button and read by the worker-thread progress
	 * callbacks, which return its negation. It is reset to false at the start of each search or
	 * merge so an earlier cancel does not carry over.
	 */
	protected boolean        m_bCancelDedupe = false;
	
	/**
	 * Queue of unused categories still to be prompted for; its first element is the one currently
	 * shown, and null means nothing is pending.
	 */
	private ArrayList<ClSqlDatabase.CategoryInfo> m_arrayUnusedCategories = null;
	/**
	 * Holds the checkbox state from the latest prompt; when true, that answer is applied to all
	 * remaining queued categories.
	 */
	private boolean m_bDeleteAllUnusedCategories = false;
	/**
	 * Built lazily on the first prompt and then reused for every later prompt.
	 */
	private DialogYesNoWithCheckbox.OnDialogResult m_deleteUnusedCategoryPromptCallback = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void initializeView() {
		super.initializeView();
		
		// Android requires window features to be requested before content is set, so this call
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.category_options);
	
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 50);
				
		m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
		m_clickableDeduplicate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onDeduplicate();
			}
		});
		m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
		m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onWipeDejaOfficeRecords();
			}
		});

		m_checkboxCategoryFilterMultiSelect = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxFilterMultiSelect);
		
		m_checkboxCategoryListViewCategoryFilter = (SettingsSpinner)findViewById(R.id.SettingsCheckBoxListViewCategoryFilter);
		// The stored preference values are 1 for show and 0 for hide when not set; loadSettings
		// passes the stored value back to setOption.
		m_checkboxCategoryListViewCategoryFilter.addOption(this.getString(R.string.show), 1L);
		m_checkboxCategoryListViewCategoryFilter.addOption(this.getString(R.string.hide_when_not_set), 0L);
		
		m_spinnerCategorySearch = (SettingsSpinner)findViewById(R.id.SettingsSpinnerCategorySearch);
		// The stored value is 0 to search within the selected category and 1 to search all
		// records.
		m_spinnerCategorySearch.addOption(this.getString(R.string.category_search_within_selected_category), 0L);
		m_spinnerCategorySearch.addOption(this.getString(R.string.category_search_all_records), 1L);
		
		// The layout may not contain this view; findViewById then returns null, and the listener
		// is attached only when the view exists.
		if (findViewById(R.id.ClickableClearUnusedCategories) != null) {
			findViewById(R.id.ClickableClearUnusedCategories).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onClearUnusedCategories();
				}
			});
		}
	}
	
	@Override
	protected void saveSettings() {
		super.saveSettings();

		if (App.DB == null) return;
		
		// The three preference writes are grouped in one transaction, and checkCommitPrefs runs
		// only after that transaction ends.
		App.DB.beginTransaction("saveSettings()");
		
		App.setPrefLong(this.getContext(), "categoryFilterMultiSelect", (m_checkboxCategoryFilterMultiSelect.isChecked() ? 1L : 0L));
		App.setPrefLong(this.getContext(), "categoryListViewFilter", m_checkboxCategoryListViewCategoryFilter.getSelectedItemLong());		
		App.setPrefLong(this.getContext(), "categorySearch", m_spinnerCategorySearch.getSelectedItemLong());

		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);
	}
	
	@Override
	protected void loadSettings() {
		super.loadSettings();

		if (App.DB == null) return;
		
		// Only a stored value of exactly 1 checks the box; 0 or any other value leaves it
		// unchecked.
		m_checkboxCategoryFilterMultiSelect.setChecked(App.getPrefLong("categoryFilterMultiSelect") == 1 ? true : false);
		m_checkboxCategoryListViewCategoryFilter.setOption(App.getPrefLong("categoryListViewFilter"));
		m_spinnerCategorySearch.setOption(App.getPrefLong("categorySearch"));
	}
	
	protected void onDeduplicate() {
		if (App.DB == null) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.merge_duplicates_confirmation);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				m_bCancelDedupe = false;

				// Runs on the worker thread, so every UI change is posted to m_handler. Each
				// progress call returns false once the user has cancelled.
				final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
					@Override
					public boolean onProgress(String sName, final int iPercent, int iCurrent, int iTotal) {
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								updateGenericProgress(Utility.getString(getString(R.string.reading_categories), Integer.toString(iPercent)), iPercent);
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

				// The dialog is shown before the thread starts, so it is on screen when the first
				// progress post arrives.
				showGenericProgress(Utility.getString(getString(R.string.reading_categories), "0"), 0, new ProgressCancelCallback() {
					@Override
					public void onCancel() {
						m_bCancelDedupe = true;
					}
				});

				// The search runs off the UI thread; its result is posted back because
				// onDeduplicateConfirmMerge builds dialogs.
				new Thread() {
					@Override
					public void run() {
						final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateCategories(callback);
						m_handler.post(new Runnable() {
							@Override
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
	
	protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		if (arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0) {
			// Total rows in the categories table, narrowed from long to int for the message.
			int nRecords = (int)App.DB.getRecordCount("categories");
			int nDuplicates = 0;
			for (ClSqlDatabase.DuplicateRecord duplicateRecord : arrayDuplicateRecords) {
				// One id per group is not counted. For example, groups of 3 ids and 2 ids give
				// nDuplicates = 2 + 1 = 3.
				nDuplicates += (duplicateRecord.DuplicateIds.size() - 1);
			}
			
			builder.setTitle(R.string.app_name);
			builder.setMessage(Utility.getString(this.getString(R.string.merge_confirm), Integer.toString(nRecords), Integer.toString(nDuplicates)));
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					onDeduplicateMerge(arrayDuplicateRecords);
				}
			});
			builder.setNegativeButton(R.string.No, null);
			builder.show();
		}
		else { 
			// A null or empty result after a cancel shows nothing, so an aborted search is not
			// reported as having found no duplicates.
			if (!m_bCancelDedupe) {
				builder.setTitle(R.string.app_name);
				builder.setMessage(this.getString(R.string.no_duplicates_found));
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		}
	}

	protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		ClxSimpleDateFormat sdf = new ClxSimpleDateFormat("yyyy-MM-dd");
		
		if (App.DB == null) return;
		
		// The name carries only the day, so a second merge on the same day finds the file already
		// present and keeps the first backup.
		String sDatabaseName = App.getBaseDatabaseNameNoExtension(getContext()) + 
		                       "-dedupe-" + 
				               sdf.format(System.currentTimeMillis());
		// Encrypted databases get an "_enc" suffix before the extension.
		if (App.DB.isEncrypted()) sDatabaseName += "_enc";
		sDatabaseName += ".db";

		// See if we already have a backup file with this name
		File fileDatabaseTest = new File(App.getStorageLocationBackups(getContext()) + sDatabaseName);
		if (!fileDatabaseTest.exists()) {
			// Backup first
			App.backupDatabase(this.getContext(), sDatabaseName);
		}
		
		// Reset again because the search phase may have left the flag set.
		m_bCancelDedupe = false;
		
		final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
			@Override
			public boolean onProgress(String sName, final int iPercent, int iCurrent, int iTotal) {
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
			@Override
			public void onCancel() {
				m_bCancelDedupe = true;
			}
		});

		new Thread() {
			@Override
			public void run() {
				// The worker thread only starts the merge; the dialog is closed by the callback's
				// onComplete, and cancelling takes effect through onProgress returning false.
				App.DB.mergeDuplicateCategories(arrayDuplicateRecords, callback);
			}
		}.start();
	}
	
	protected void onWipeDejaOfficeRecords() {	
		showTextInputDialog(getContext().getString(R.string.app_name), 
							Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt), getContext().getString(R.string.categories)), 
							null, 
							null, 
							new TextInputDialog.OnTextInputListener() {
								@Override
								public void onResult(String sText, boolean bChecked) {
									// Only the typed word "wipe", in any letter case, proceeds;
									// null or any other text does nothing.
									if (sText != null && sText.equalsIgnoreCase("wipe")) {
										onWipeDejaOfficeRecordsConfirmed();
									}
								}
							}
		);
	}
	
	protected void onWipeDejaOfficeRecordsConfirmed() {
		if (App.DB == null) return;
		
		// Every category is deleted here, used or not (one row per name); the special rows are not listed.
		ArrayList<ClSqlDatabase.CategoryInfo> arrayCategories = ClSqlDatabase.categoryInfoHashToList(App.DB.getCategoryListMap(0, false));
		
		// With no categories, no transaction is opened, but the completion toast is still shown.
		if (arrayCategories.size() > 0) {
			int nDeleted = 0;
			
			App.DB.beginTransaction("onWipeDejaOfficeRecordsConfirmed()");
			for (ClSqlDatabase.CategoryInfo category : arrayCategories) {
				App.DB.deleteCategory(category.m_lID);
				
				nDeleted++;
				
				// Commit in batches of 100 deletions
				if (nDeleted >= 100) {
					// Ends the current transaction and opens a new one. For example, 250
					// categories commit after 100 and 200, and the final endTransaction after the
					// loop covers the last 50.
					App.DB.endTransaction();
					App.DB.beginTransaction("onWipeDejaOfficeRecordsConfirmed()");
					nDeleted = 0;
				}
			}
			App.DB.endTransaction();
		}
		
		Toast toast = Toast.makeText(this.getContext(), R.string.wipe_complete, Toast.LENGTH_LONG);
		toast.show();
	}
	
	protected void onClearUnusedCategories() {
		Log.d(TAG, "onClearUnusedCategories()");
		
		m_bDeleteAllUnusedCategories = false;
		
		// An empty result is turned into null so the single null check below covers both cases.
		m_arrayUnusedCategories = App.DB.getUnusedCategories();
		if (m_arrayUnusedCategories != null && m_arrayUnusedCategories.size() == 0) m_arrayUnusedCategories = null;
		
		if (m_arrayUnusedCategories == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.no_unused_categories);
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
		}
		else clearUnusedCategoryPrompt();
	}
	
	protected void clearUnusedCategoryPrompt() {
		if (m_deleteUnusedCategoryPromptCallback == null) {
			m_deleteUnusedCategoryPromptCallback = new DialogYesNoWithCheckbox.OnDialogResult() {
				@Override
				public void onResult(int nResult, boolean bChecked) {
					ClSqlDatabase.CategoryInfo category = null;
					// The first element is the category whose prompt produced this result.
					if (m_arrayUnusedCategories != null) category = m_arrayUnusedCategories.get(0);
					m_bDeleteAllUnusedCategories = bChecked;
						
					// Any result other than 0 skips the deletion, but the first element is still
					// removed below so the queue always advances.
					if (nResult == 0) {
						// Yes
						Log.d(TAG, "Deleting category: " + category.m_sName);
						App.DB.deleteCategory(category.m_lID);
					}
					
					if (m_arrayUnusedCategories != null) m_arrayUnusedCategories.remove(0);
					
					// With the box ticked, the same answer runs over every remaining entry without
					// more prompts. A yes deletes them all, and any other answer just empties the
					// queue.
					if (m_bDeleteAllUnusedCategories) {
						Log.d(TAG, "Applying action to all categories");
						while(m_arrayUnusedCategories != null && m_arrayUnusedCategories.size() > 0) {
							category = m_arrayUnusedCategories.get(0);
							m_arrayUnusedCategories.remove(0);
							if (nResult == 0) {
								// Yes
								Log.d(TAG, "Deleting category: " + category.m_sName);
								App.DB.deleteCategory(category.m_lID);
							}
						}
					}
					
					// Shows the next prompt, or clears the queue when it is empty, which ends the
					// chain.
					clearUnusedCategoryPrompt();
				}
			};
		}
		
		// The prompt is posted to m_handler instead of being shown directly, so the next dialog
		// opens in a later message after the current callback has returned.
		if (m_arrayUnusedCategories != null && m_arrayUnusedCategories.size() > 0) {		
			// Just use the top item, we will remove it from the array after it is processed (deleted or skipped)
			m_handler.post(new Runnable() {
				public void run() {
					ClSqlDatabase.CategoryInfo category = m_arrayUnusedCategories.get(0);
					String sMessage = Utility.getString(getContext().getString(R.string.confirm_delete_item), category.m_sName);

					showPromptYesNoWithCheckbox(sMessage, m_deleteUnusedCategoryPromptCallback);
				}
			});
		}
		else {
			// Reset to null, marking that no unused-category pass is in progress.
			m_arrayUnusedCategories = null;
		}
	}

}
