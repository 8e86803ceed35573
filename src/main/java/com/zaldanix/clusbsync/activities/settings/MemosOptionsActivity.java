/*
 * Settings screen for memos that loads and saves three preferences (launch-in-search, default
 * category, widget categories) and offers two maintenance actions on memo records. Deduplication
 * runs in two background stages: first finding duplicate groups, then, after the user confirms,
 * backing up the database and merging them. Each stage drives the generic progress screen through
 * a callback whose UI work is posted to m_handler. The shared flag m_bCancelDedupe is set by the
 * progress screen's cancel button and read by both callbacks. Wiping asks the user to type a word
 * before deleting every memo row, and m_sWidgetCategories carries the widget category choice from
 * its dialog to saveSettings.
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
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.WidgetMemosLarge;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.ArrayList;

public class MemosOptionsActivity extends BaseOptionsActivity {
	private static final String TAG = "MemosOptionsActivity";
	
	/**
	 * Button that is used to start the dedupe process
	 */
	private SettingsClickable   m_clickableDeduplicate = null;
	/**
	 * Opens the typed-confirmation prompt that leads to deleting all memo records.
	 */
	private SettingsClickable   m_clickableWipeDejaOfficeRecords = null;
	
	/**
	 * Persisted as 1 or 0 under "launchInSearchMemos".
	 */
	private SettingsCheckBox    m_checkLaunchInSearch = null;
	/**
	 * Its selected item object is saved as the "defaultCategoryMemo" string.
	 */
	private SettingsSpinner     m_spinnerDefaultCategory = null;
	/**
	 * Both loadSettings and saveSettings skip the widget preference when this control is null.
	 */
	private SettingsClickable   m_clickableWidgetCategory = null;
	
	/**
	 * This is set whenever the user presses the cancel button during the dedupe process
	 */
	protected boolean    m_bCancelDedupe = false;
	
	/**
	 * Categories shown in the memos widget
	 */
	private String m_sWidgetCategories = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();

		// Android only accepts window features requested before content is added, so this must
		// come before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.memos_options);
		TitleBarHelper.addTitleBar(this, ((LinearLayout) findViewById(R.id.LinearLayoutTitle)), this, 9);

        m_clickableDeduplicate = (SettingsClickable) findViewById(R.id.SettingsClickableDeduplicate);
        m_clickableDeduplicate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	onDeduplicate();
            }
        });

        m_clickableWipeDejaOfficeRecords = (SettingsClickable) findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
        m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	onWipeDejaOfficeRecords();
            }
        });
        
        m_checkLaunchInSearch = (SettingsCheckBox) findViewById(R.id.SettingsCheckBoxLaunchInSearch);
        
        m_spinnerDefaultCategory = (SettingsSpinner) findViewById(R.id.SpinnerDefaultCategory);
		// The spinner needs its options in place before loadSettings can select the stored
		// category with setOptionByObject.
		fillDefaultCategorySpinner(m_spinnerDefaultCategory);
		
        m_clickableWidgetCategory = (SettingsClickable) findViewById(R.id.SettingsClickableMemoWidgetCategory);
        m_clickableWidgetCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	onWidgetCategory();
            }
        });
	}

	@Override
	protected void loadSettings() {
		super.loadSettings();
		
	    // Without an open database, the controls keep their layout defaults.
	    if (App.DB == null) return;
	    
	    // A missing preference reads as 0, and only a stored value of exactly 1 checks the box.
	    m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchMemos", 0L) == 1);
	    m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryMemo", ""));
	    
	    if (m_clickableWidgetCategory != null) {
	    	m_sWidgetCategories = App.getPrefStr("widgetCategoryMemo");
	    	m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
	    }
	}

	@Override
	protected void saveSettings() {
		super.saveSettings();
		
	    if (App.DB == null) return;
	    
	    // All writes share one transaction; a throwing setter is logged and execution falls
	    // through to endTransaction.
	    App.DB.beginTransaction("MemosOptionsActivity.saveSettings()");
	    try {
	        App.setPrefLong("launchInSearchMemos", m_checkLaunchInSearch.isChecked() ? 1 : 0);
	        App.setPrefStr("defaultCategoryMemo", (String) m_spinnerDefaultCategory.getSelectedItemObject());	    
	
	        if (m_clickableWidgetCategory != null) App.setPrefStr("widgetCategoryMemo", m_sWidgetCategories);
	    }
	    catch(Exception ex) {
	    	Log.e(TAG, "saveOptions failed", ex);
	    }
        App.DB.endTransaction();
        App.DB.checkCommitPrefs(true);
	    
        // Refreshes the large memo widget so a changed widget category is shown.
        WidgetMemosLarge.updateWidget(getContext());
	}
	
    /**
     * Asks for confirmation, then shows a cancellable progress screen and searches for duplicates
     * on a worker thread; the result is handed to onDeduplicateConfirmMerge on the UI thread.
     */
    protected void onDeduplicate() {
		if (App.DB == null) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.merge_duplicates_confirmation);
		
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		        // Clears any cancel left over from an earlier run, so the new search is not
		        // stopped at once.
		        m_bCancelDedupe = false;
				
			    final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
					
					@Override
					public boolean onProgress(final String sMessage, final int iPercent, int iCurrent,
							int iTotal) {

						// onProgress is called from the search thread, so the progress screen is
						// updated through the handler instead.
						m_handler.post(new Runnable() {
					        public void run() { 
					        	updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_memos), Integer.toString(iPercent)), iPercent);
					        }
					    });
						
						// Reports back to the search whether to continue: false once cancel has
						// been pressed.
						return !m_bCancelDedupe;
					}

					@Override
					public void onComplete() {
						// All done so just get rid of the progress screen
						m_handler.post(new Runnable() {							
					        public void run() { 
					            dismissGenericProgress();
					        }
					    });
					}
				};
		        
				// Start the progress screen
				showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_memos), "0"), 0, new ProgressCancelCallback() {
					@Override
					public void onCancel() {
						m_bCancelDedupe = true;    					
					}
				});

				// The search runs off the UI thread; dialogs must be shown on the UI thread, so
				// its result is posted back through m_handler.
				new Thread() {
					public void run() {
						// Find duplicates in a thread and once they are found we will update the UI
						ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateMemos(callback);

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
     * The search for duplicates has finished. Ask the user to confirm the merge before starting it.
     * 
     * @param arrayDuplicateRecords Merge suggestions
     */
    protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0) {
			// Total number of memo rows, shown next to the duplicate count in the confirmation.
			int iRecordCount = (int) App.DB.getRecordCount("memos");			
			int iDuplicatesCount = 0;
			// In each group, one id is kept and the rest are counted as surplus; for example,
			// groups of 3 and 2 ids give 2 + 1 = 3 duplicates.
			for (ClSqlDatabase.DuplicateRecord duplicateRecord: arrayDuplicateRecords) iDuplicatesCount += duplicateRecord.DuplicateIds.size() - 1;
			
			String sMessage = getString(R.string.merge_confirm);
			sMessage = Utility.getString(sMessage, Integer.toString(iRecordCount), Integer.toString(iDuplicatesCount));
			
			// If there are duplicates then we ask for confirmation
			builder.setTitle(R.string.app_name);
			builder.setMessage(sMessage);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) { 
	    			onDeduplicateMerge(arrayDuplicateRecords);
	    		}
			});
			builder.setNegativeButton(R.string.No, null);
			builder.show();
			
		} else if (!m_bCancelDedupe) {	
			// no duplicates were found
			builder.setTitle(R.string.app_name);
			builder.setMessage(getString(R.string.no_duplicates_found));
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
		}		
    }
    
	/**
	 * The user has requested a merge. Start the merge and show the progress.
	 *  
	 * @param arrayDuplicateRecords Merge suggestions
	 */
    protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
    	// Only the day goes into the backup name, so at most one dedupe backup name exists per
    	// day.
    	final ClxSimpleDateFormat sdfDate = new ClxSimpleDateFormat("yyyy-MM-dd");
    		
		if (App.DB == null) return;
		
		Log.d(TAG, "onDeduplicateMerge()");
		
		// Back up before merging
		Log.d(TAG, "Backing up database prior to merge");
		// For example, a base name "memos" gives "memos-dedupe-yyyy-MM-dd.db", or "..._enc.db"
		// when the database is encrypted.
		String sFilename = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + sdfDate.format(System.currentTimeMillis());
		if (App.DB.isEncrypted()) sFilename += "_enc";
		sFilename += ".db";
		// An existing backup with today's name is kept, so a second merge on the same day relies
		// on the first backup; this call runs on the UI thread before the progress screen appears.
		if (!new File(App.getStorageLocationBackups(getContext()) + sFilename).exists()) BackupHelper.backupDatabase(getContext(), sFilename);
		
		// The merge stage reuses the same cancel flag, so it is reset here.
		m_bCancelDedupe = false;
		
	    final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
			
			@Override
			public boolean onProgress(String sMessage, final int iPercent, final int iCurrent, final int iTotal) {
				
				m_handler.post(new Runnable() {
			        public void run() { 
			        	updateGenericProgress(getString(R.string.merging_records), iPercent);
			        }
			    });
				
				// Returns false after the user cancels, so the merge learns of the cancel through
				// this value.
				return !m_bCancelDedupe;
			}
			
			@Override
			public void onComplete() {
				// All done so just get rid of the progress screen
				m_handler.post(new Runnable() {							
			        public void run() { 
			            dismissGenericProgress();
			        }
			    });
			}
		};
        
		// Start the progress screen
		showGenericProgress(getString(R.string.merging_records), 0, new ProgressCancelCallback() {
			@Override
			public void onCancel() {
				m_bCancelDedupe = true;    					
			}
		});
		
		Log.d(TAG, "Starting merge thread");

		// Start the merge itself in a separate thread
		new Thread() {
			public void run() {
				// The merge runs on a worker thread; the callback's onComplete removes the
				// progress screen.
				App.DB.mergeDuplicateMemos(arrayDuplicateRecords, callback);
			}
		}.start();
    }
    
    /**
     * Ask the user to type "wipe" to confirm deleting all memo records.
     */
    protected void onWipeDejaOfficeRecords() {
		// Only an answer equal to "wipe", ignoring case, continues; any other text or a null
		// result does nothing.
		showTextInputDialog(getContext().getString(R.string.app_name), 
				            Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt),
                            		getContext().getString(R.string.Memos)), null, null, new TextInputDialog.OnTextInputListener() {
				@Override
				public void onResult(String sResult, boolean bCheckBoxChecked, GenericOptionList.GenericOption option) {
					if (sResult != null && sResult.equalsIgnoreCase("wipe")) {
						onWipeDejaOfficeRecordsConfirmed();
					}
				}
		});
    }
    
    /**
     * Delete all memo records from the database.
     */
    protected void onWipeDejaOfficeRecordsConfirmed() {
    	if (App.DB != null)
    	{
    		// With a null selection and null arguments, the delete matches every row under the
    		// memo content URI.
    		App.DB.delete(Memos.CONTENT_URI, null, null);
    		
    		Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
    	}
    }
    
	/**
	 * Opens the category picker preset to the current choice; the result is shown and held in
	 * m_sWidgetCategories, and it is persisted only by saveSettings.
	 */
	protected void onWidgetCategory() {
		showCategorySelectDialog(m_sWidgetCategories, new CategorySelectDialogCallback() {
			
			@Override
			public void onResult(String sSelectedCategories) {
				m_sWidgetCategories = sSelectedCategories;
				m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
			}
		});
	}
	
	@Override
	protected int getRecordType() {
		return 4;
	}
}
