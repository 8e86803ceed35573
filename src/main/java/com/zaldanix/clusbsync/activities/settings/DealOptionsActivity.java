/*
 * Settings screen for deals that keeps three preferences, shows a summary of deal stages, and
 * offers two bulk actions on deal records. initializeView finds and wires the controls, and
 * loadSettings and saveSettings then use those fields, so they depend on it having run first. The
 * stage summary is rebuilt from live stage rows on load and again when the stage list activity
 * returns. Deduplication runs in steps: the user confirms, a worker thread finds duplicates, the
 * user confirms the counts, a backup is made, and a second worker thread merges. Both worker
 * threads and the cancel button share m_bCancelDedupe, and progress updates are posted to
 * m_handler. Wiping deletes every deal row, but only after the user types a confirmation word.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import com.zaldanix.clusbsync.activities.deals.DealStageListActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.DealStages;
import com.zaldanix.clusbsync.database.Deals;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.ArrayList;

/** Activity used to allow the user to set up options for Deals. 
 */
public class DealOptionsActivity extends BaseOptionsActivity
{
	public static final String TAG = "DealOptionsActivity";

	/**
	 * Stored as the long preference "useDeals"; only the value 1 shows as checked.
	 */
	private SettingsCheckBox	        m_checkUseDeals                = null ;
	private SettingsCheckBox	        m_checkLaunchInSearch          = null ;
	/**
	 * Shows a comma-joined summary of the stage labels; clicking it opens the stage list for
	 * editing.
	 */
	protected SettingsClickable         m_clickableStages              = null ;
    /**
     * Its selected object is stored as the string preference "defaultCategoryDeal".
     */
    private SettingsSpinner             m_spinnerDefaultCategory       = null ;
    private SettingsClickable           m_clickableDeduplicate         = null ;
    private SettingsClickable           m_clickableWipeDejaOfficeRecords= null ;

	/** Request code used when launching the activity to select record Stages */
    final protected static int ACTIVITYRESULT_DEAL_STAGES = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    }
    
	@Override
	protected int getRecordType() 
	{
		return 9 ;
	}	    

	@Override
	protected void initializeView() 
	{
		super.initializeView();
		
		// requestWindowFeature must come before setContentView, or Android throws when the feature
		// is requested after content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deal_options);

	    TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 77);
	    
		m_clickableStages = (SettingsClickable)findViewById(R.id.ClickableDealStages);
		// Long stage summaries are cut off with an ellipsis rather than wrapping.
		m_clickableStages.setEllipsizeDescription(true);
		m_clickableStages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDealStages();
			}
		});
		
		m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate) ;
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

		m_checkLaunchInSearch = (SettingsCheckBox) findViewById(R.id.SettingsCheckBoxLaunchInSearch) ;
		m_checkUseDeals = (SettingsCheckBox) findViewById(R.id.SettingsCheckBoxUseDeals) ;
		
	    m_spinnerDefaultCategory = (SettingsSpinner) findViewById(R.id.SpinnerDefaultCategory) ;
	    // The options are filled here, so loadSettings can select the stored category by matching
	    // its object.
	    fillDefaultCategorySpinner(m_spinnerDefaultCategory);
	}
	
	@Override
	protected void loadSettings() 
	{
		super.loadSettings();
        // Without a database nothing is read, and the controls keep their layout defaults.
        if (App.DB == null)
            return;
		
        m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryDeal", "")) ;
        updateDealStages();
		// The default of 0 leaves the box unchecked when the preference was never set.
		m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchDeals", 0) == 1);

		m_checkUseDeals.setChecked(App.getPrefLong("useDeals") == 1);
	}

	@Override
	protected void saveSettings() 
	{
		super.saveSettings();
		
		if (App.DB == null)
			return;
		
		// The writes are grouped in one transaction. The catch does not rethrow, so endTransaction
		// below is still reached when a write or the String cast fails.
		App.DB.beginTransaction("DealOptionsActivity.saveSettings()");
		try
		{
		    App.setPrefLong("launchInSearchDeals", m_checkLaunchInSearch.isChecked() ? 1 : 0);
			App.setPrefLong("useDeals", m_checkUseDeals.isChecked() ? 1 : 0);
			
		    // The selected object must be a String; any other type throws ClassCastException,
		    // which the catch logs.
		    App.setPrefStr("defaultCategoryDeal", (String)m_spinnerDefaultCategory.getSelectedItemObject()) ;
		}
		catch (Exception err)
		{
			Log.e(TAG, "saveOptions failed", err);
		}

        App.DB.endTransaction();
        App.DB.checkCommitPrefs(true);
	}
	
	/** Called when the select record stages activity returns */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored, so the stage summary is refreshed even when the user backs
		// out of the stage list.
		switch (requestCode) 
		{
			case ACTIVITYRESULT_DEAL_STAGES:
				updateDealStages();
				break;
		}
	}

	/** Sets up and runs the activity used to select record stages */
    protected void onDealStages()
    {
        Intent i = new Intent(getContext(), DealStageListActivity.class);
        startActivityForResult(i, ACTIVITYRESULT_DEAL_STAGES);
    }

    /** Retrieves the record stages and displays them on the form */
	protected void updateDealStages()
	{
		int				iLine = 0 ;
		Cursor			c ;
		String			strLabel ;
		String			strStages = "" ;
		
		// Only stages with clxdeleted = 0 are listed, and each label is read from column index 1.
		c = DealStages.Instance.getRecords("clxdeleted=?", new String[] { "0" });
		if (c != null)
		{
			for (boolean bValid = c.moveToFirst(); bValid; bValid = c.moveToNext())
			{
				strLabel = c.getString(1) ;
				iLine++ ;
				// Example: with 10 stages, labels 1 to 7 are joined, the eighth sets iLine to 8,
				// appends ", ..." and stops, giving "A, B, C, D, E, F, G, ...". A null cursor
				// leaves the description empty.
				if (iLine > 7)
				{
					strStages += ", ..." ;
					break ;
				}

				// The separator goes only before the second and later labels.
				if (strStages.length() > 0)
					strStages += ", " ;
				strStages += strLabel ;
			}
			c.close();
		}		
		
		m_clickableStages.setDescription(strStages) ;
	}
	
	/**
	 * Set by the progress dialog's cancel callback on the UI thread, read by the progress
	 * callbacks on the worker threads, and reset before each search or merge.
	 */
	protected boolean			m_bCancelDedupe = false;
	protected void onDeduplicate()
	{
		AlertDialog.Builder		builder = null; 

		if(App.DB == null) return;
		
		builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.merge_duplicates_confirmation);			
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) 
		    {
				// Cleared so that a cancel from an earlier run does not stop this search.
				m_bCancelDedupe = false;
		    	final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
					
					@Override
					public boolean onProgress(String strStatus, final int iPercent, int iCurrent, int iCount)
					{
						// onProgress is called from the worker thread, so the dialog update is
						// posted to the UI thread. The method returns false once the user has
						// cancelled.
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_deals), Integer.toString(iPercent)), iPercent);
							}
						});
						return !m_bCancelDedupe;
					}
					
					@Override
					public void onComplete()
					{
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								dismissGenericProgress();
							}
						});
						
					}
				};
		    	
		    	// The progress dialog opens at 0 percent before the thread starts, and its cancel
		    	// button only sets the flag.
		    	showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_deals), "0"), 0, new BaseActivity.ProgressCancelCallback() {
					@Override
					public void onCancel() {
						m_bCancelDedupe = true;
					}
				});
		    	
	            new Thread() {
	                public void run() 
	                {
					    // This search runs off the UI thread. Its result, which may be null or
					    // empty, is passed back through m_handler.
					    final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateDeals(callback);
	
					    // Update the UI inside a handler so it is run synchronised on the main UI thread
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
	
	/** Called after the initial find of duplicate records is done to confirm that the user
	 * wants to proceed. */
	protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
	{       
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0)
        {
            // The total deal count is used only in the confirmation message.
            int iTotal = (int)App.DB.getRecordCount("deals");
            
            int iDuplicates = 0;
            for (ClSqlDatabase.DuplicateRecord record : arrayDuplicateRecords)
                iDuplicates += record.DuplicateIds.size() - 1;
            
            builder.setTitle(R.string.app_name);
            builder.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(iTotal), Integer.toString(iDuplicates)));                  
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) 
                {
                    onDeduplicateMerge(arrayDuplicateRecords);
                }
            });
            builder.setNegativeButton(R.string.No, null);
            builder.show();
        }
        else if (!m_bCancelDedupe)
        {
            builder.setTitle(R.string.app_name);
            builder.setMessage(getString(R.string.no_duplicates_found));
            builder.setPositiveButton(R.string.ok, null);
            builder.show();                    
        }
	}
		
	/** Called to merge the records. This is done after the initial find of duplicate records 
	 * is confirmed by the user */
	protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
	{
	    ClxSimpleDateFormat format = new ClxSimpleDateFormat("yyyy-MM-dd");
	    
	    if(App.DB == null) return;

	    String strFileName = App.getBaseDatabaseNameNoExtension(getContext());
	    // The name is <base>-dedupe-<yyyy-MM-dd>, plus "_enc" for an encrypted database, then
	    // ".db".
	    strFileName += "-dedupe-" + format.format(System.currentTimeMillis());
	    if(App.DB.isEncrypted())
	        strFileName += "_enc" ;
	    strFileName += ".db" ;

	    // If there is no backup of this type yet then backup first
	    if(!(new File(App.getStorageLocationBackups(getContext()) + strFileName).exists()))
	    {
	        // The backup is started on the calling thread, before the merge thread starts.
	        BackupHelper.backupDatabase(getContext(), strFileName);
	    }
	    
        // The flag is reset again because the search's cancel state must not carry into the merge.
        m_bCancelDedupe = false;
        final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
            
            @Override
            public boolean onProgress(String strStatus, final int iPercent, int iCurrent, int iCount)
            {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateGenericProgress(getString(R.string.merging_records), iPercent);
                    }
                });
                return !m_bCancelDedupe;
            }
            
            @Override
            public void onComplete()
            {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissGenericProgress();
                    }
                });
                
            }
        };
        
        showGenericProgress(getString(R.string.merging_records), 0, new BaseActivity.ProgressCancelCallback() {
            @Override
            public void onCancel() {
                m_bCancelDedupe = true;
            }
        });
	    
        new Thread() {
            public void run() 
            {
                // Nothing runs here after the merge returns; the progress dialog closes only
                // through the callback's onComplete.
                App.DB.mergeDuplicateDeals(arrayDuplicateRecords, callback);
            }
        }.start();          	    
	}
	
	/* Called when the wipe our Deja Office records button is pressed */
	protected void onWipeDejaOfficeRecords()
	{
		// The prompt names the deals app, and the reply is checked in onResult.
		showTextInputDialog(getContext().getString(R.string.app_name), 
				Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt), getContext().getString(R.string.app_name_deals)), 
				null, 
				null, 
				new TextInputDialog.OnTextInputListener() 
				{	
					@Override
					public void onResult(String text, boolean bAddRecord, GenericOptionList.GenericOption selectedOption) 
					{
						// The match ignores case, so "WIPE" works. Null or any other text does
						// nothing.
						if(text != null && text.equalsIgnoreCase("wipe"))
						{
							onWipeDejaOfficeRecordsConfirmed();
						}
					}
				});
	}
	
	/** Called if the user confirms that they are sure they want to wipe the Deja Office records */
	protected void onWipeDejaOfficeRecordsConfirmed()
	{
		if(App.DB != null)
		{
            // A null selection deletes every row under Deals.CONTENT_URI, and no backup is made
            // first, unlike the merge. The toast is shown whatever the number of deleted rows.
            App.DB.delete(Deals.CONTENT_URI, null, null);
            Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
		}
	}
}
