/*
 * Options screen for the journal (history) records. loadSettings fills the checkboxes, the default
 * category spinner and the SMS-collection category list from stored preferences, and saveSettings
 * writes them back inside one database transaction. A master checkbox enables or disables the
 * controls that depend on it. Two maintenance actions start here. Deduplication scans for
 * duplicate history records on a background thread, asks for confirmation with counts, then backs
 * up the database and merges on another thread. A wipe deletes every history row after the user
 * types a confirmation word. Progress reaches the UI only through m_handler, and m_bCancelDedupe
 * is the flag shared between the progress dialog and the worker threads.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.History;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class JournalOptionsActivity extends BaseOptionsActivity
{
	public static final String TAG="JournalOptionsActivity";

	protected SettingsCheckBox m_checkAddUseDejaJournal=null;
	
	protected SettingsClickable m_clickableDeduplicate=null; 

	private SettingsCheckBox m_checkLaunchInSearch=null;

	private SettingsClickable m_clickableWipeDejaOfficeRecords=null;

	private SettingsSpinner m_spinnerDefaultCategory;

	private SettingsCheckBox m_checkAddJournalAfterCompletion=null;

	/**
	 * Request code passed to startActivityForResult in onCollectSMSCategories and matched in
	 * onActivityResult to route the category picker's result.
	 */
	public static final int ACTIVITY_COLLET_SMS_CATEGORIES=100;

	/**
	 * Set by the progress dialog's cancel callback on the UI thread and read by the worker's
	 * progress callbacks; reset to false at the start of each scan and each merge.
	 */
	protected boolean m_bCancelDedupe=false;
	
	/**
	 * Category IDs chosen for SMS collection; an empty list stands for all categories, both in
	 * getCollectSMSCategoriesUIString and when the picker reports that all were chosen.
	 */
	private ArrayList<Long> m_arrayCollectSMSCategories=new ArrayList<Long>();
	/**
	 * ID-to-category lookup loaded in loadSettings; while it is null,
	 * collectSMSCategoriesToPreference and getCollectSMSCategoriesUIString produce no category
	 * names.
	 */
	private Hashtable<Long, ClSqlDatabase.CategoryInfo> m_hashIDToCategory=null;
	
	/**
	 * Value of the collectSMS preference captured when settings are loaded.
	 */
	private long m_lCollectSMSOriginal=0;
	private boolean m_bRunFullSMSSync=false;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	protected void initializeView()
	{
		super.initializeView();

		// Window features must be requested before setContentView adds content, or Android throws,
		// so this order has to stay.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.journal_options);
		
		// Setup the standard title bar.
		{
			LinearLayout linearTitle=null;
			
			linearTitle=(LinearLayout)findViewById(R.id.LinearLayoutTitle);
			TitleBarHelper.addTitleBar(this, linearTitle, this, 36);
		}
		
		m_checkAddUseDejaJournal=(SettingsCheckBox)findViewById(R.id.SettingsCheckboxUseJournal);

		m_clickableDeduplicate=(SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate); 
		
		m_clickableDeduplicate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				onDeduplicate();
			}
		});

		m_clickableWipeDejaOfficeRecords=(SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
		
		m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				onWipeDejaOfficeRecords();
			}
		});

		m_checkLaunchInSearch=(SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);
		m_spinnerDefaultCategory=(SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
		fillDefaultCategorySpinner(m_spinnerDefaultCategory);
		
		// The journal checkbox gates the controls that only matter when the journal is used;
		// unchecking it disables search launch, default category, deduplicate and wipe together.
		m_checkAddUseDejaJournal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				m_checkLaunchInSearch.setEnabled(isChecked);	
				m_spinnerDefaultCategory.setEnabled(isChecked);
				m_clickableDeduplicate.setEnabled(isChecked);
				m_clickableWipeDejaOfficeRecords.setEnabled(isChecked);
			}
		});
		
		m_checkAddJournalAfterCompletion=(SettingsCheckBox)findViewById(R.id.SettingsCheckBoxAddJournalAfterCompletion);
	}
	
	protected void saveSettings()
	{
		super.saveSettings();
		
		try
		{
			// All five preferences are written between beginTransaction and endTransaction so they
			// are stored together; booleans are kept as longs, 1 for checked and 0 for unchecked.
			App.DB.beginTransaction("JournalOptionsActivity.saveSettings()");
			{
				long lBool=0;
					
				lBool=m_checkLaunchInSearch.isChecked() ? 1 : 0;
				App.setPrefLong("launchInSearchHistory",lBool);
					
				lBool=m_checkAddUseDejaJournal.isChecked() ? 1 : 0;
				App.setPrefLong("useDejaJournal", lBool);
				
				App.setPrefStr("defaultCategoryJournal", (String)m_spinnerDefaultCategory.getSelectedItemObject());
				
				String sCategoryList="";
				// Stored as a semicolon list of category names rather than IDs; see
				// collectSMSCategoriesToPreference.
				sCategoryList=this.collectSMSCategoriesToPreference();
				App.setPrefStr("collectSMSCategories",sCategoryList);
				
				lBool=m_checkAddJournalAfterCompletion.isChecked() ? 1 : 0;
				App.setPrefLong("historyAddAfterCompletion",lBool);
			}
			App.DB.endTransaction();
			// Runs after the transaction closes; any exception here or above is only logged, so
			// the user sees no error.
			App.DB.checkCommitPrefs(true);
		}
		catch (Exception e)
		{
			Log.e(TAG,"saveSettings()", e);
		}
	}
	
	protected void loadSettings()
	{
		super.loadSettings();
		
		m_lCollectSMSOriginal=App.getPrefLong("collectSMS");
		
		// Defaults differ: launchInSearchHistory reads as unchecked when nothing is stored
		// (default 0), useDejaJournal as checked (default 1).
		m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchHistory", 0)==1);
		m_checkAddUseDejaJournal.setChecked(App.getPrefLong("useDejaJournal", 1)==1);
		m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryJournal", ""));
		m_checkAddJournalAfterCompletion.setChecked(App.getPrefLong("historyAddAfterCompletion")==1);
		
		// The ID map must be loaded before anything turns m_arrayCollectSMSCategories back into
		// names or a preference string.
		m_hashIDToCategory=App.DB.getCategoryListIDMap(0, true);
		setCollectSMSCategoriesFromPreference(App.getPrefStr("collectSMSCategories", ""));
	}
	
	protected void onDeduplicate()
	{
		// With no open database there is nothing to scan, so no dialog is shown.
		if (App.DB==null) return;

		AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.merge_duplicates_confirmation);
		builder.setPositiveButton(R.string.Yes, new android.content.DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface arg0, int arg1) 
			{
				// Cleared before each scan so a cancel from an earlier run does not stop this one
				// at its first progress call.
				m_bCancelDedupe=false;
				
				// Prepare for the generic progress
				final DejaLink.GenericProgressCallback callback=new DejaLink.GenericProgressCallback()
		        {
		              @Override
		              public boolean onProgress(String sUpdate, final int iPercent,
		            		  					final int iWhat, final int iArg1)
		              {
		            	  // The callback is invoked from the worker thread, so the dialog update
		            	  // is posted to the UI thread through m_handler.
		            	  m_handler.post(new Runnable()
		            	  {
		            		 @Override
		            		 public void run() 
		            		 {
				        		  String sText=Utility.getString(getString(R.string.sync_progress_reading_journal), Integer.toString(iPercent));
			        		  
		            			  updateGenericProgress(sText, iPercent);		            			  
		            		 }
		            	  });

		            	  // Returns false once the user has cancelled, telling the scan to stop.
		            	  return !m_bCancelDedupe;
		              }

		              @Override
		              public void onComplete()
		              {
		            	  m_handler.post(new Runnable()
		            	  {
		            		 @Override
		            		 public void run() 
		            		 {
			            			 dismissGenericProgress();
		            		 }
		            	  });
		              }
		        };
		        
		        // Show the progress dialog
				showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_journal),"0"),0, new ProgressCancelCallback()
		        {
		               @Override
		               public void onCancel()
		               {
		            	   m_bCancelDedupe=true;
		               }		            	   
		        });
				
		        // Now that we have the UI in place we need to use another thread for the actual work
				Thread thread = new Thread()
				{
					public void run()
					{
						// The scan runs off the UI thread; its result, which may be null or empty
						// after a cancel, is handed back to the UI thread for the confirmation
						// step.
						final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords=App.DB.findDuplicateHistories(callback);

		            	  m_handler.post(new Runnable()
		            	  {
		            		 @Override
		            		 public void run() 
		            		 {
		        				onDeduplicateConfirmMerge(arrayDuplicateRecords);
		            		 }
		            	  });						
					}
				};			
							
				thread.start();
			}		            	   
		});
		
		builder.setNegativeButton(R.string.No, null);
		builder.show();			
	}
	
	/**
	 * Second step of deduplication, run on the UI thread with the scan's result: with duplicates
	 * it shows counts and asks whether to merge, and with none it reports so only if the scan was
	 * not cancelled, so cancelling stays silent.
	 */
	protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
		
		if (arrayDuplicateRecords!=null && arrayDuplicateRecords.size()>0)
		{
			int iUniqueRecords=0;
			int iDuplicates=0;
			
			// This count is the total number of rows in the history table.
			iUniqueRecords=(int)App.DB.getRecordCount("history");
			for (ClSqlDatabase.DuplicateRecord record : arrayDuplicateRecords)
			{
				// Each group keeps one record, so a group whose DuplicateIds holds 3 IDs adds 2;
				// groups of 3 and 2 IDs give 3 duplicates.
				iDuplicates+=(record.DuplicateIds.size()-1);
			}
			
			builder.setTitle(R.string.app_name);
			String sMessage=Utility.getString(getString(R.string.merge_confirm),Integer.toString(iUniqueRecords),Integer.toString(iDuplicates));
			builder.setMessage(sMessage);
			builder.setPositiveButton(R.string.Yes, new android.content.DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface arg0, int arg1) 
				{
					onDeduplicateMerge(arrayDuplicateRecords);
				}		            	   
			});
			builder.setNegativeButton(R.string.No, null);
			builder.show();
		}
		else if (m_bCancelDedupe==false)
		{
			builder.setTitle(R.string.app_name);
			builder.setMessage(getString(R.string.no_duplicates_found));
			builder.setPositiveButton(R.string.ok, null);
			builder.show();			
		}
	}
	
	/**
	 * Backs up the database, then merges the confirmed duplicate groups on a worker thread behind
	 * a cancellable progress dialog.
	 */
	protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
	{
		String sBackupFile="";
		ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyy-MM-dd");
		
		if (App.DB==null) return;
		
		sBackupFile=App.getBaseDatabaseNameNoExtension(this.getContext());
		// The backup name is the base database name plus "-dedupe-", the current date as
		// yyyy-MM-dd, "_enc" when the database is encrypted, and ".db".
		sBackupFile+="-dedupe-" + dateFormat.format(System.currentTimeMillis());
		if (App.DB.isEncrypted())
			sBackupFile+="_enc";
		sBackupFile+=".db";
		File fileCheck=new File(App.getStorageLocationBackups(this.getContext()) + sBackupFile);
		// The backup is made only if no file of that name exists, so a later merge on the same day
		// keeps the earlier backup instead of overwriting it.
		if (fileCheck.exists() == false)
			App.backupDatabase(this.getContext(),sBackupFile);

		m_bCancelDedupe=false;
		
		// Prepare for the generic progress
		final DejaLink.GenericProgressCallback callback=new DejaLink.GenericProgressCallback()
        {
              @Override
              public boolean onProgress(String sUpdate, final int iPercent, final int iWhat, final int iArg1)
              {
            	  m_handler.post(new Runnable()
            	  {
            		 @Override
            		 public void run() 
            		 {
            			  updateGenericProgress(getString(R.string.merging_records), iPercent);
            		 }
            	  });

            	  return !m_bCancelDedupe;
              }

              @Override
              public void onComplete()
              {
            	  m_handler.post(new Runnable()
            	  {
            		 @Override
            		 public void run() 
            		 {
            			 dismissGenericProgress();
            		 }
            	  });
              }
        };
        
        // Show the progress dialog
		showGenericProgress(getString(R.string.merging_records),0, new ProgressCancelCallback()
        {
               @Override
               public void onCancel()
               {
            	   m_bCancelDedupe=true;
               }		            	   
        });
		
        // Now that we have the UI in place we need to use another thread for the actual work
		Thread thread = new Thread()
		{
			public void run()
			{
				// mergeDuplicateHistories gets the same cancel-aware callback, whose onComplete
				// dismisses the dialog through m_handler.
				App.DB.mergeDuplicateHistories(arrayDuplicateRecords, callback);													
			}
		};			
					
		thread.start();
	}

	protected void onWipeDejaOfficeRecords()
	{
		showTextInputDialog(getContext().getString(R.string.app_name),
				 Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt),getContext().getString(R.string.app_name_Journal)),
				 null,
				 null,
				 new TextInputDialog.OnTextInputListener() 
		{
			@Override
			public void onResult(String sInputText, boolean bCanceled) 
			{
				// Only the word wipe, in any letter case, goes on; cancelling or any other text
				// leaves the records untouched.
				if (sInputText!=null && sInputText.equalsIgnoreCase("wipe"))
				{
					onWipeDejaOfficeRecordsConfirmed();
				}
			}
		});
	}
		
	protected void onWipeDejaOfficeRecordsConfirmed()
	{
		if (App.DB!=null)
		{
			// A null selection and null arguments delete every history row.
			App.DB.delete(History.CONTENT_URI, null, null);
			// The lastSMSSync preference is reset to 0 together with the wipe.
			App.setPrefLong(getContext(), "lastSMSSync", 0);			
			Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Opens the category picker in multi-select mode with a no-category entry, preselecting the
	 * current choices.
	 */
	protected void onCollectSMSCategories()
	{
		Intent intent=new Intent(this.getContext(), CategoryListActivity.class);
		ArrayList<Long> arrayCategoriesOriginal=this.m_arrayCollectSMSCategories;
		
    	long lTemp=0;		

		intent.putExtra("extraMultiPicker", true);
		intent.putExtra("extraShowNoCategory", true);
		
		final int iCount=arrayCategoriesOriginal.size();
		
		// The selected-IDs extra is sent only when something is chosen; with an empty list the
		// picker gets no preselection.
		if (iCount>0)
		{
			long[] arrayIds=new long[iCount];
			
			for (int i=0;i<iCount;i++)
			{
				lTemp=arrayCategoriesOriginal.get(i).longValue();
				arrayIds[i]=lTemp;
			}
			
			intent.putExtra("extraInputSelectedCategories", arrayIds);
		}
		
		startActivityForResult(intent, ACTIVITY_COLLET_SMS_CATEGORIES);
	}
	
   protected void onActivityResult(int requestCode, int resultCode, Intent data) 
   {
        // See which child activity is calling us back.
		super.onActivityResult(requestCode, resultCode, data);
		
        switch (requestCode) 
        {
            case ACTIVITY_COLLET_SMS_CATEGORIES:
            	// A null result intent leaves the current choice unchanged.
            	if (data!=null)
            		onCollectSMSCategoriesComplete(data);
                break;
                
        }
    }	
   
   protected void onCollectSMSCategoriesComplete(Intent data)
   {
	   boolean bAllCategories=false;
	   long[] arrayCategoryIDs=null;
	   
	   bAllCategories=data.getBooleanExtra("extraAllCategories", false);
	   arrayCategoryIDs=data.getLongArrayExtra("extraCategoryIds");
	   
	   // Choosing all categories, or getting no ID array, empties the list, which elsewhere stands
	   // for all categories.
	   if (arrayCategoryIDs==null || bAllCategories==true)
	   {
		   m_arrayCollectSMSCategories.clear();
		   return;
	   }
		
	   m_arrayCollectSMSCategories.clear();
	   
	   for (long lID : arrayCategoryIDs)
	   {
		   m_arrayCollectSMSCategories.add(Long.valueOf(lID));
	   }
   }
   
   protected void onCollectSMSChanged(long lValue)
   {
   }
   
   protected String getCollectSMSCategoriesUIString()
   {
	   String sList="";
	   
	   if (m_hashIDToCategory!=null)
	   {
		   for (Long longValue : this.m_arrayCollectSMSCategories)
		   {
			   ClSqlDatabase.CategoryInfo category=null;
			   
			   category=this.m_hashIDToCategory.get(longValue);
			   
			   // Names are joined with ", "; for two IDs mapped to Work and Home the result is
			   // "Work, Home".
			   if (sList.length()>0) sList+=", ";
			   
			   sList+=category.m_sName;
		   }
	   }
	   
	   // An empty result, from an empty list or a missing map, shows the localised "all" text.
	   if (sList.length()==0)
		   sList=getString(R.string.all);
	   
	   return sList;
   }
   
   /**
    * Builds the string saved under collectSMSCategories: names joined with ";", with the
    * no-category entry written as "-". For Work, no category and Home the raw string is
    * "Work;-;Home" before CL_Tables.normalizeList runs on it. It returns an empty string when the
    * list is empty or the map is null.
    */
   protected String collectSMSCategoriesToPreference()
   {
	   String sList="";
	   
	   if (m_hashIDToCategory!=null)
	   {
		   for (Long longValue : this.m_arrayCollectSMSCategories)
		   {
			   ClSqlDatabase.CategoryInfo category=null;
			   
			   category=this.m_hashIDToCategory.get(longValue);

			   if (sList.length()>0) sList+=";";
			   
			   // Special code 100 marks the "no category" entry
			   if (category.m_iSpecialCode==100)
			   {
				   sList+="-";
			   }
			   else
			   {
				   sList+=category.m_sName;
			   }
		   }
	   }

	   if (sList.length()>0)
	   {
		   sList=CL_Tables.normalizeList(sList);
	   }
	   
	   return sList;
   }
   
   /**
    * Reverse of collectSMSCategoriesToPreference: splits on ";", looks up "-" as the category with
    * an empty name and other entries by name, and keeps only entries that resolve, so names that
    * no longer match a category drop out.
    */
   protected void setCollectSMSCategoriesFromPreference(String sList)
   {
	   String[] asList=CL_Tables.listToArray(sList, ";");
	   
	   m_arrayCollectSMSCategories.clear();
	   
	   // The list is cleared first, so a null split result leaves no categories, meaning all.
	   if (asList==null) return;
	   
	   for (String sCategory : asList)
	   {
		   ClSqlDatabase.CategoryInfo categoryInfo=null;
		   
		   if (sCategory.equalsIgnoreCase("-")==true)
		   {
			   categoryInfo=getCategoryInfo("");
		   }
		   else
		   {
			   categoryInfo=getCategoryInfo(sCategory);
		   }
		   
		   if (categoryInfo!=null)
		   {
			   m_arrayCollectSMSCategories.add(Long.valueOf(categoryInfo.m_lID));
		   }
	   }
   }
   
	private void onAddJournalAfterCallItemSelected(long lChecked)
	{
	}
	
	/**
	 * Asks before deleting; only Yes calls SmsMmsHelper.deleteAllSMSMMS, and No has an empty
	 * handler.
	 */
	protected void onPromptForSMSMMSRemoval()
	{
		AlertDialog.Builder alert=new AlertDialog.Builder(getDialogContext());
		
		alert.setTitle(R.string.app_name);
		alert.setMessage(R.string.prompt_sms_mms_removal);
		alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SmsMmsHelper smsMmsHelper=new SmsMmsHelper(getContext());
				smsMmsHelper.deleteAllSMSMMS();
			}
		});
		
		alert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		
		alert.show();
	}
	
	protected boolean onBack()
	{
		return super.onBack();
	}
	
	protected void onSmsMmsSyncEnd()
	{
		super.onSmsMmsSyncEnd();
	}
	
	protected int getRecordType()
	{
		return 2;
	}
}
