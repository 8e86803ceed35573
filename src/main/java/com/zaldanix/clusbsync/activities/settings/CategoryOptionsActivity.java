/*
 * A settings screen for category options that loads preferences into its controls, saves them
 * back, and runs four category maintenance actions: merging duplicates, wiping every category,
 * clearing unused ones and rebuilding. initializeView binds the controls, loadSettings fills them
 * from stored preferences, and saveSettings writes them back. Duplicate scanning, merging and
 * rebuilding run on background threads and reach the UI by posting to m_handler or runOnUiThread.
 * The cancel callbacks of the progress dialog share m_bCancelDedupe with those threads.
 * m_arrayUnusedCategories is a queue that the chain of unused-category prompts consumes one head
 * at a time.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.DialogYesNoWithCheckbox;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.ArrayList;

public class CategoryOptionsActivity extends BaseOptionsActivity {
	public static final String TAG = "CategoryOptionsActivity";
	protected SettingsClickable m_clickableDeduplicate = null;
	private SettingsClickable	m_clickableWipeDejaOfficeRecords = null;
	private SettingsCheckBox        m_checkboxCategoryFilterMultiSelect = null;
	private SettingsSpinner         m_checkboxCategoryListViewCategoryFilter = null;
	private SettingsSpinner         m_spinnerCategorySearch = null;
	private SettingsCheckBox	m_checkboxShowGroupRecordCounts = null;
	private SettingsClickable       m_clickableRebuildCategories = null;
	private SettingsSpinner         m_spinnerWhiteFontLuminosity = null;
	private SettingsCheckBox        m_checkboxCreateCategoriesFromSync = null;
	/**
	 * Set true only by the progress dialog's cancel callback and read by the worker's onProgress,
	 * whose false return is how a cancel reaches the scan or merge; onDeduplicateConfirmMerge also
	 * reads it.
	 */
	protected boolean m_bCancelDedupe = false;

	/**
	 * Queue of unused categories still awaiting an answer; index 0 is always the one being asked
	 * about, and null means no prompt chain is active.
	 */
	private ArrayList<ClSqlDatabase.CategoryInfo> m_arrayUnusedCategories = null;
	/**
	 * Holds the checkbox state of the last answer; when true, that answer is applied to every
	 * remaining queued category without further prompts.
	 */
	private boolean                 m_bDeleteAllUnusedCategories = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();
		// Android requires requestWindowFeature before setContentView; calling it after content is
		// set throws, so these two lines cannot be swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.category_options);
		
		// The window title was removed above, so the title bar is built inside the layout's own
		// LinearLayoutTitle container.
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 50);

		m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
		m_clickableDeduplicate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDeduplicate();
			}
		});

        m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
		m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWipeDejaOfficeRecords();
			}
		});

		m_checkboxCategoryFilterMultiSelect = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxFilterMultiSelect);
		m_checkboxCategoryListViewCategoryFilter = (SettingsSpinner)findViewById(R.id.SettingsCheckBoxListViewCategoryFilter);
        // The option values are what gets stored: 1 for show and 0 for hide when not set, saved
        // under "categoryListViewFilter" and selected again by value in loadSettings.
        m_checkboxCategoryListViewCategoryFilter.addOption(getString(R.string.show), 1L);
        m_checkboxCategoryListViewCategoryFilter.addOption(getString(R.string.hide_when_not_set), 0L);
        
        m_spinnerCategorySearch = (SettingsSpinner)findViewById(R.id.SettingsSpinnerCategorySearch);
        // 0 searches within the selected category and 1 searches all records; the value is stored
        // as "categorySearch".
        m_spinnerCategorySearch.addOption(getString(R.string.category_search_within_selected_category), 0L);
        m_spinnerCategorySearch.addOption(getString(R.string.category_search_all_records), 1L);
        // The clear-unused row may be absent from the layout, so the listener is attached only
        // when findViewById finds it.
        if (findViewById(R.id.ClickableClearUnusedCategories) != null)
        	findViewById(R.id.ClickableClearUnusedCategories).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClearUnusedCategories();
				}
        	});
        
		m_checkboxShowGroupRecordCounts = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxShowGroupRecordCounts);
        
		m_clickableRebuildCategories = (SettingsClickable)findViewById(R.id.ClickableRebuildCategories);
		m_clickableRebuildCategories.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CategoryOptionsActivity.this.onRebuildCategories();
			}
		});
        
		m_spinnerWhiteFontLuminosity = (SettingsSpinner)findViewById(R.id.SettingsSpinnerWhiteFontLuminosity);
		// Seven options, 2 through 8, each with a stored value equal to its label; that value is
		// both saved and passed to Categories.
		for (int i = 2; i <= 8; i++)
			m_spinnerWhiteFontLuminosity.addOption(Integer.toString(i), i);

        m_checkboxCreateCategoriesFromSync = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxCreateCategoriesFromSync);
	}
	
	protected void saveSettings() {
		super.saveSettings();
		
		if (App.DB == null)
			return;
		
		// All six preference writes sit between one begin/endTransaction pair, followed by
		// checkCommitPrefs(true); everything goes through App.DB, hence the early return when it
		// is null.
		App.DB.beginTransaction("saveSettings()");
		// The checkbox is stored as the long 1 or 0; loadSettings tests for ==1, so any other
		// stored value shows as unchecked.
		App.setPrefLong(getContext(), "categoryFilterMultiSelect", (m_checkboxCategoryFilterMultiSelect.isChecked() ? 1L:0L));
		App.setPrefLong(getContext(), "categoryListViewFilter", m_checkboxCategoryListViewCategoryFilter.getSelectedItemLong());
		App.setPrefLong(getContext(), "categorySearch", m_spinnerCategorySearch.getSelectedItemLong());
		App.setPrefBool(getContext(), "showGroupRecordCount", m_checkboxShowGroupRecordCounts.isChecked());
		App.setPrefLong(getContext(), "whiteFontLuminosity", m_spinnerWhiteFontLuminosity.getSelectedItemLong());
        App.setPrefBool(getContext(), "categoryCreateCategoriesFromSync", m_checkboxCreateCategoriesFromSync.isChecked());
		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);

		// Categories gets the new value directly so it takes effect without rereading preferences;
		// the long fits an int because the only options are 2 to 8.
		Categories.setWhiteFontLuminosity((int)m_spinnerWhiteFontLuminosity.getSelectedItemLong());
	}
	
	protected void loadSettings() {
		super.loadSettings();
		if (App.DB == null)
			return;

		m_checkboxCategoryFilterMultiSelect.setChecked(App.getPrefLong("categoryFilterMultiSelect")==1);
		m_checkboxCategoryListViewCategoryFilter.setOption(App.getPrefLong("categoryListViewFilter"));
		m_spinnerCategorySearch.setOption(App.getPrefLong("categorySearch"));
		m_checkboxShowGroupRecordCounts.setChecked(App.getPrefBool("showGroupRecordCount"));
		m_spinnerWhiteFontLuminosity.setOption(App.getPrefLong("whiteFontLuminosity"));
		m_checkboxCreateCategoriesFromSync.setChecked(App.getPrefBool("categoryCreateCategoriesFromSync"));
	}
	
	/**
	 * The flow runs in four steps: confirm, scan for duplicates in the background with a
	 * cancellable progress dialog, post the result to onDeduplicateConfirmMerge on the handler,
	 * then merge only after a second confirmation.
	 */
	protected void onDeduplicate() {
		if (App.DB == null)
			return;
		
		AlertDialog.Builder builder= new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.merge_duplicates_confirmation);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cleared before each run so a cancel from an earlier scan does not stop this one
				// at its first progress report.
				m_bCancelDedupe = false;
				final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
					@Override
					public boolean onProgress(String sStatus, final int iPercent, int iProgress, int iMax) {
						// Don't cause an ANR error for progress messages
						m_handler.post(new Runnable() {
				        	@Override
				            public void run() {
								updateGenericProgress(Utility.getString(getString(R.string.reading_categories), Integer.toString(iPercent)), iPercent);
				            }
						});
						
						// Returning false asks findDuplicateCategories to stop, returning true
						// lets it continue; the flag is checked on every progress report.
						if (m_bCancelDedupe)
							return false;
						
						return true;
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
				
				// The dialog opens at 0 percent before the thread starts; its cancel callback only
				// raises the flag, which the worker notices at its next progress report.
				showGenericProgress(Utility.getString(getString(R.string.reading_categories), "0"), 0, 
									new BaseActivity.ProgressCancelCallback() {
										@Override
										public void onCancel() {
											m_bCancelDedupe = true;
										}
				});
				// The scan runs off the UI thread, and its result is handed back through m_handler
				// so the follow-up dialogs are built on the handler's thread.
				Thread t = new Thread() {
					public void run() {
					    final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateCategories(callback);
						m_handler.post(new Runnable() {
				        	@Override
				            public void run() {
				    			onDeduplicateConfirmMerge(arrayDuplicateRecords);
				            }
						});
					}
				};
				t.start();
			}
		});
		builder.setNegativeButton(R.string.No, null);
		builder.show();
	}
	
	/**
	 * A null list and an empty list are treated alike, as no duplicates found.
	 */
	protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		AlertDialog.Builder builder= new AlertDialog.Builder(getContext());

		if (arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0) {
			int iTotalCategories = (int)App.DB.getRecordCount("categories");
			int iTotalDuplicates = 0;
			// Each record groups the IDs of one duplicated category; for groups of 3 and 2 IDs the
			// count is (3-1)+(2-1) = 3 duplicates.
			for (ClSqlDatabase.DuplicateRecord record : arrayDuplicateRecords)
			    iTotalDuplicates += record.DuplicateIds.size() - 1; // subtract 1 so we don't count our original as a duplicate
			
			builder.setTitle(R.string.app_name);
			builder.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(iTotalCategories), Integer.toString(iTotalDuplicates)));
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					onDeduplicateMerge(arrayDuplicateRecords);
				}
			});
			builder.setNegativeButton(R.string.No, null);
			builder.show();
		} else {
			// After a cancel, the "no duplicates" message is skipped, because an empty result then
			// does not mean the scan finished without finding any.
			if (!m_bCancelDedupe) {
				builder.setTitle(R.string.app_name);
				builder.setMessage(getString(R.string.no_duplicates_found));
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		}
	}
	
	protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		ClxSimpleDateFormat sdf = new ClxSimpleDateFormat("yyyy-MM-dd");
		if (App.DB == null)
			return;

		// The name is the base database name plus "-dedupe-" and the current day in yyyy-MM-dd
		// form, then "_enc" when the database is encrypted and finally ".db".
		String sFilename = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + sdf.format(System.currentTimeMillis());
		
		if (App.DB.isEncrypted())
			sFilename += "_enc";
		sFilename += ".db";
		
		File BackupFile = new File(App.getStorageLocationBackups(getContext()) + sFilename);
		
		// A backup is made only if none exists for this day, so a second merge on the same day
		// keeps the first snapshot rather than overwriting it.
		if (!BackupFile.exists())
			BackupHelper.backupDatabase(getContext(), sFilename);
		
		// Reset for the merge, because the scan's cancel may have left it true.
		m_bCancelDedupe = false;
		final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
			@Override
			public boolean onProgress(String sStatus, final int iPercent, int iProgress, int iMax) {
				m_handler.post(new Runnable() {
		        	@Override
		            public void run() {
		    			updateGenericProgress(getString(R.string.merging_records), iPercent);
		            }
				});
				
				// A false return asks mergeDuplicateCategories to stop at this point.
				if (m_bCancelDedupe)
					return false;
				
				return true;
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
		
		showGenericProgress(getString(R.string.merging_records), 0, 
							new BaseActivity.ProgressCancelCallback() {
								@Override
								public void onCancel() {
									m_bCancelDedupe = true;
								}
		});
		// The merge runs in the background; nothing is posted after it except the dismissal in
		// onComplete.
		Thread t = new Thread() {
			public void run() {
				App.DB.mergeDuplicateCategories(arrayDuplicateRecords, callback);
			}
		};
		t.start();
	}

	/**
	 * The wipe proceeds only if the user types "wipe" in any letter case, so "WIPE" passes, while
	 * any other text or a null result does nothing.
	 */
	protected void onWipeDejaOfficeRecords() {
        showTextInputDialog(getContext().getString(R.string.app_name),
                Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt), getContext().getString(R.string.categories)),
                null,
                null,
                new TextInputDialog.OnTextInputListener() {
                    @Override
                    public void onResult(String s, boolean bChecked, GenericOptionList.GenericOption option) {
                        if (s != null && s.equalsIgnoreCase("wipe"))
                            onWipeDejaOfficeRecordsConfirmed();
                    }
                });
	}
	
	protected void onWipeDejaOfficeRecordsConfirmed() {
		if (App.DB == null)
			return;

		// Every category is deleted, used or not (one row per name); the special rows are not listed here.
		ArrayList<ClSqlDatabase.CategoryInfo> arrayCategories = ClSqlDatabase.categoryInfoHashToList(App.DB.getCategoryListMap(0, false));
		
		// Wipe every category
		if (arrayCategories.size() > 0) {
    		// Deletes are committed in batches of 100: with 250 categories, the transactions hold
    		// 100, 100 and 50 deletes.
    		App.DB.beginTransaction("onWipeDejaOfficeRecordsConfirmed()");
	    	int iDeleted = 0;
    		for (ClSqlDatabase.CategoryInfo info:arrayCategories) {
    			App.DB.deleteCategory(info.m_lID);
    			iDeleted++;
    			// After each hundredth delete the batch is ended and a new one begun, with the
    			// counter reset to 0.
    			if (iDeleted >= 100) {
    				App.DB.endTransaction();
    				App.DB.beginTransaction("onWipeDejaOfficeRecordsConfirmed()");
    				iDeleted = 0;
    			}
    		}
    		// Closes the last batch; when the count is an exact multiple of 100 this batch holds
    		// no deletes.
    		App.DB.endTransaction();
		}
		
		// The toast appears even when there was nothing to delete.
		Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
	}
	
	protected void onClearUnusedCategories() {
		Log.d(TAG, "onClearUnusedCategories()");
		m_bDeleteAllUnusedCategories = false;
		m_arrayUnusedCategories = App.DB.getUnusedCategories();
		// An empty list is turned into null so that a single null check below picks between the
		// message and the prompt chain.
		if (m_arrayUnusedCategories != null && m_arrayUnusedCategories.size() == 0)
			m_arrayUnusedCategories = null;
		
		if (m_arrayUnusedCategories == null) {
			AlertDialog.Builder builder= new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.no_unused_categories);
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
		} else {
			clearUnusedCategoryPrompt();
		}
	}

	
	/**
	 * Created lazily and reused for every prompt in the chain; it reads the shared queue each time
	 * instead of capturing a category.
	 */
	private DialogYesNoWithCheckbox.OnDialogResult m_deleteUnusedCategoryPromptCallback = null;
	protected void clearUnusedCategoryPrompt() {
		if (m_deleteUnusedCategoryPromptCallback == null) {
			m_deleteUnusedCategoryPromptCallback = new DialogYesNoWithCheckbox.OnDialogResult() {
	    		@Override
	    		public void onResult(final int iResult, boolean aboolTag) {
	    			// The head of the queue is the category the prompt was just shown for.
	    			final ClSqlDatabase.CategoryInfo info;
	    			if (m_arrayUnusedCategories != null)
		    			info = m_arrayUnusedCategories.get(0);
	    			else
	    				info = null;
	    			
	    			m_bDeleteAllUnusedCategories = aboolTag;
	    			// A result of 0 deletes the category; any other result keeps it.
	    			if (iResult == 0) {
	    				Log.d(TAG, "Deleting category: " + info.m_sName);
	    				App.DB.deleteCategory(info.m_lID);
	    			}
	    			
	    			// Dropping the head advances the queue to the next category.
	    			if (m_arrayUnusedCategories != null)
	    				m_arrayUnusedCategories.remove(0);
	    			
	    			// Apply the same answer to all of the remaining items
	    			if (m_bDeleteAllUnusedCategories) {
	    				Log.d(TAG, "Applying action to all categories");
	    				// For a queue A, B, C with result 0 and the box ticked on A: A is deleted,
	    				// then B and C are removed and deleted without prompts, and the queue is
	    				// left empty.
	    				while (m_arrayUnusedCategories != null && m_arrayUnusedCategories.size() > 0) {
	        				ClSqlDatabase.CategoryInfo infoRemaining = m_arrayUnusedCategories.get(0);
	    					m_arrayUnusedCategories.remove(0);
	    					
	    					if (iResult == 0) {
	    						Log.d(TAG, "Deleting category: " + infoRemaining.m_sName);
	    						App.DB.deleteCategory(infoRemaining.m_lID);
	    					}
	    				}
	    			}
	    			// Continues the chain: another prompt opens if categories remain, otherwise
	    			// the next call sets the queue to null.
	    			clearUnusedCategoryPrompt();
	    		}
	    	};
		}
		
        if (m_arrayUnusedCategories != null &&
            m_arrayUnusedCategories.size() > 0)
        {
            // The prompt is posted through m_handler, so it opens from a later message rather than
            // inside the dialog callback that called this method.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    // The head is read when the Runnable runs, so it is the category that remains
                    // first at that moment.
                    ClSqlDatabase.CategoryInfo info = m_arrayUnusedCategories.get(0);
                    String sMessage = Utility.getString(getContext().getString(R.string.confirm_delete_item), info.m_sName);
                    showPromptYesNoWithCheckbox(sMessage, m_deleteUnusedCategoryPromptCallback);
                }
            });
        } else {
            // Ends the chain, marking that no prompt is pending.
            m_arrayUnusedCategories = null;
        }
	}
	
	private void onRebuildCategories() {
		Log.d(TAG, "onRebuildCategories()");
		
        // No cancel callback is passed, and the worker checks no flag, so once started the rebuild
        // runs to the end.
        showGenericProgress(getString(R.string.rebuilding_categories), -1);
        
        Runnable runnable = new Runnable() {
            public void run() {
        		if (App.DB != null) {
        			// These four repair steps run in this fixed order on the worker thread:
        			// semicolons in names, then spaces in names, then cleanCategories, then
        			// rebuildInternalEvents.
        			App.DB.fixCategoriesWithSemicolonInName();
        			App.DB.fixSpaceInCategoryNames();
        			App.DB.cleanCategories(true, null);
        			App.DB.rebuildInternalEvents(getContext());
		    		// The dialog is dismissed through runOnUiThread because this code runs on the
		    		// worker thread.
		    		runOnUiThread(new Runnable() {
		    			public void run() {
		    				if(m_dlgGenericProgress != null)
		    					m_dlgGenericProgress.dismiss();
		    			}
		    		});
        		}
            }
        };
        new Thread(runnable).start();
	}
}
