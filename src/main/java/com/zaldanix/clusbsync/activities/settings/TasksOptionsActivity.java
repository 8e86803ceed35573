/*
 * Shows and edits the task settings. initializeView finds the controls and fills the spinner
 * choices. loadSettings copies stored preferences into the controls, and saveSettings writes them
 * back inside one database transaction, then reschedules the new-day alarm and refreshes widgets.
 * The screen also runs maintenance actions: merging duplicate tasks, deleting completed tasks, and
 * wiping every task record. Duplicate merging runs in two background stages that share the
 * m_bCancelDedupe flag with the progress dialog's cancel button, and each stage posts its UI work
 * back through m_handler. The static show-completed helpers build an option list that other
 * screens also use.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.options.DisplaySize;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class TasksOptionsActivity extends BaseOptionsActivity
{
	/**
	 * Stored under "taskSearchFields" as the selected option's value (0, 1 or 3), not as its
	 * position in the list.
	 */
	private SettingsSpinner    m_spinnerSearch 			  = null;
	private SettingsCheckBox   m_checkRollover 				  = null;
	private SettingsSpinner    m_spinnerPriorityStyle 		  = null;
	private SettingsSpinner    m_spinnerDefaultCategory 	  = null;
	private SettingsCheckBox   m_checkLaunchInSearch 		  = null;
	private SettingsCheckBox   m_checkSearchCompleted         = null;
	private SettingsCheckBox   m_checkCombineTapZoneCategoryCompletion = null;
	private SettingsCheckBox   m_checkSortOnComplete 		  = null;
	private SettingsCheckBox   m_checkRolloverClearAlarms     = null;
	private SettingsCheckBox   m_checkAlwaysShowMore          = null;
	private SettingsCheckBox   m_checkShowNotStartedDisplayOnList = null;
	
	/**
	 * Both date spinners store 0 for none and 1 for today.
	 */
	private SettingsSpinner    m_spinnerDefaultStartDate      = null;
	private SettingsSpinner    m_spinnerDefaultDueDate        = null;
	
	private SettingsSpinner    m_spinnerRolloverTime          = null;
	private SettingsSpinner    m_spinnerViewSize              = null;
	private SettingsSpinner    m_spinnerListSize              = null;
	private SettingsSpinner    m_spinnerEditSize              = null;
	/**
	 * Each clickable only triggers an action or dialog. None of them holds a value that
	 * saveSettings reads directly.
	 */
	private SettingsClickable  m_clickableDeduplicate		  = null;
	private SettingsClickable  m_clickableWipeDejaOfficeRecords = null;
	private SettingsClickable  m_clickableWidgetCategory = null;
	
	/**
	 * Set true by the progress dialog's cancel callback and read by the worker's onProgress, which
	 * then returns false. onDeduplicateConfirmMerge also reads it to skip the "no duplicates"
	 * message after a cancel. Each run resets it to false first, so an earlier cancel does not
	 * stop a new run.
	 */
	protected boolean 		   m_bCancelDedupe 				  = false;
	
	/**
	 * Pending widget category selection, kept from the category dialog until saveSettings persists
	 * it under "widgetCategoryTask".
	 */
	private String             m_sWidgetCategories            = null;
	
	@Override
	protected void initializeView()
	{
		// Android only accepts window features requested before content is set, so the no-title
		// request must stay ahead of setContentView.
		super.initializeView();
		
        // Make the dialog display with no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tasks_options);
		
		// Add the title bar
		LinearLayout layoutTitleBar = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
		TitleBarHelper.addTitleBar(this, layoutTitleBar, this, 8);

		m_checkRollover = (SettingsCheckBox)findViewById(R.id.CheckBoxRollover);
		
		m_spinnerSearch = (SettingsSpinner)findViewById(R.id.SpinnerSearch);
		// The value 2 is never offered, so any other stored value has no matching option in this
		// spinner.
		m_spinnerSearch.addOption(getString(R.string.Subject), 0L);
		m_spinnerSearch.addOption(getString(R.string.SearchSubjectAndNotes), 1L);
		m_spinnerSearch.addOption(getString(R.string.field_project), 3L);

		m_spinnerPriorityStyle      = (SettingsSpinner)findViewById(R.id.SpinnerPriorityStyle);
		m_spinnerPriorityStyle.addOption(getString(R.string.priority_style_basic),   0L);
		m_spinnerPriorityStyle.addOption(getString(R.string.priority_style_numeric), 1L);
		m_spinnerPriorityStyle.addOption(getString(R.string.priority_style_alpha),   2L);

		m_spinnerListSize = (SettingsSpinner)findViewById(R.id.SpinnerListSize);
		m_spinnerListSize.addDisplayOptions(this);
		
		m_spinnerViewSize = (SettingsSpinner)findViewById(R.id.SpinnerViewSize);
		m_spinnerViewSize.addDisplayOptions(this);
		
		m_spinnerEditSize = (SettingsSpinner)findViewById(R.id.SpinnerEditSize);
		// The edit screen offers only sizes 2 and 3, unlike the list and view spinners, which take
		// the shared display options.
		m_spinnerEditSize.addOption(DisplaySize.getDisplaySizeName(getContext(), 2), 2L);
		m_spinnerEditSize.addOption(DisplaySize.getDisplaySizeName(getContext(), 3), 3L);

		// The display size options are hidden
		m_spinnerListSize.setVisibility(View.GONE);
		m_spinnerViewSize.setVisibility(View.GONE);
		m_spinnerEditSize.setVisibility(View.GONE);
		
		// Handle the click on the button to deduplicate
		m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
		m_clickableDeduplicate.setOnClickListener(new View.OnClickListener() { 

			@Override
			public void onClick(View v) 
			{
				onDeduplicate();
			}
		});

        // Handle the click on the button to wipe all dejaoffice records
		m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
		m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener() { 

			@Override
			public void onClick(View v) 
			{
				onWipeDejaOfficeRecords();
			}
		});
		
		m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);
		
		// Handle the click on the button to delete all completed tasks
		View clickableDeleteCompletedTasks = findViewById(R.id.SettingsClickableDeleteCompletedTasks);
		clickableDeleteCompletedTasks.setOnClickListener(new View.OnClickListener() { 

			@Override
			public void onClick(View v) 
			{
				onDeleteCompletedTasks();
			}
		});
		
		m_checkSearchCompleted = (SettingsCheckBox)findViewById(R.id.CheckBoxSearchCompleted);

		m_spinnerDefaultStartDate = (SettingsSpinner)findViewById(R.id.SpinnerDefaultStartDate);
		m_spinnerDefaultStartDate.addOption(getString(R.string.None),  0L);
		m_spinnerDefaultStartDate.addOption(getString(R.string.today), 1L);
		
		m_spinnerDefaultDueDate = (SettingsSpinner)findViewById(R.id.SpinnerDefaultDueDate);
		m_spinnerDefaultDueDate.addOption(getString(R.string.None),  0L);
		m_spinnerDefaultDueDate.addOption(getString(R.string.today), 1L);
		
		m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
		// Options are matched by their attached object (the category string) in loadSettings and
		// saveSettings, not by a numeric value.
		fillDefaultCategorySpinner(m_spinnerDefaultCategory);
		
		m_checkCombineTapZoneCategoryCompletion = (SettingsCheckBox)findViewById(R.id.CheckBoxCombineTapZoneCategoryCompletion);

        // Rollover time options from 6am to 9am, stored as minutes after midnight
        ClxSimpleDateFormat format = ClxSimpleDateFormat.getTimeFormat(getContext(), true);
		// Only the hour changes between options below. The formatted text is just the label, while
		// the stored value is minutes after midnight: for example 7 × 60 = 420.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MINUTE, 0);
		m_spinnerRolloverTime = (SettingsSpinner)findViewById(R.id.SpinnerRolloverTime);
		
		cal.set(Calendar.HOUR_OF_DAY, 6);
		m_spinnerRolloverTime.addOption(format.format(cal), 360L);
		
		cal.set(Calendar.HOUR_OF_DAY, 7);
		m_spinnerRolloverTime.addOption(format.format(cal), 420L);
		
		cal.set(Calendar.HOUR_OF_DAY, 8);
		m_spinnerRolloverTime.addOption(format.format(cal), 480L);

		cal.set(Calendar.HOUR_OF_DAY, 9);
		m_spinnerRolloverTime.addOption(format.format(cal), 540L);
		
		m_clickableWidgetCategory = (SettingsClickable)findViewById(R.id.SettingsClickableTaskWidgetCategory);
		m_clickableWidgetCategory.setOnClickListener(new View.OnClickListener() { 

			@Override
			public void onClick(View v) 
			{
				onWidgetCategory();
			}
		});
		
		m_checkSortOnComplete = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxSortOnComplete);
		m_checkRolloverClearAlarms = (SettingsCheckBox)findViewById(R.id.CheckBoxRolloverClearAlarms);
		m_checkAlwaysShowMore = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxAlwaysShowMore);
		m_checkShowNotStartedDisplayOnList = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxShowNotStartedDisplayOnList);
	}
	
	@Override
	protected void loadSettings()
	{
		// The base class loads first. When there is no database, the controls keep their built-in
		// defaults.
		super.loadSettings();
		
		if ( App.DB == null )
			return;
		
        long lPriorityStyle = Tasks.getPriorityStyle();
        m_spinnerPriorityStyle.setOption(lPriorityStyle);

		m_spinnerListSize.setOption(DejaLink.loadDisplaySize(TasksListActivity.class, 0));
		m_spinnerViewSize.setOption(DejaLink.loadDisplaySize(TaskViewActivity.class, 0));
		m_spinnerEditSize.setOption(DejaLink.loadDisplaySize(TaskActivity.class, 0));
		 
		// No default is passed here, unlike most of the other keys.
		long lSeachFields = App.getPrefLong("taskSearchFields");
		m_spinnerSearch.setOption(lSeachFields);

		long   lRolloverAutomatic = App.getPrefLong("taskRolloverAuto", 0L);
		m_checkRollover.setChecked(lRolloverAutomatic == 1);
		
		long lLaunchInSearch = App.getPrefLong("launchInSearchTasks", 0L);
		m_checkLaunchInSearch.setChecked(lLaunchInSearch == 1);
		
		// Defaults to 1, so searching completed tasks is on until the user turns it off.
		long nSearchCompleted = App.getPrefLong("searchCompletedTasks", 1L);
		m_checkSearchCompleted.setChecked(nSearchCompleted == 1);		
		
		long nCombineTapZoneCategoryCompletion = App.getPrefLong("taskCombineTapZoneCategoryCompletion");
		m_checkCombineTapZoneCategoryCompletion.setChecked(nCombineTapZoneCategoryCompletion == 1);
		
		m_spinnerDefaultStartDate.setOption(App.getPrefLong("taskDefaultStartDate", 0L));
		m_spinnerDefaultDueDate.setOption(App.getPrefLong("taskDefaultDueDate", 0L));
		
		// An empty string is the default when no default category has been stored.
		String sDefaultCategory  = App.getPrefStr("defaultCategoryTask", "");
		m_spinnerDefaultCategory.setOptionByObject(sDefaultCategory);
		m_spinnerRolloverTime.setOption(App.getPrefLong("newDayTime"));
		
		// Set the Widget Category
		if ( m_clickableWidgetCategory != null )
		{
			m_sWidgetCategories = App.getPrefStr("widgetCategoryTask");
			m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
		}
		
		m_checkSortOnComplete.setChecked(App.getPrefLong("taskSortOnComplete") == 1);
		// Stored as a boolean, while most other flags on this screen are stored as 1/0 longs.
		m_checkRolloverClearAlarms.setChecked(App.getPrefBool("taskRolloverClearAlarm"));
		if ( m_checkAlwaysShowMore != null )
			m_checkAlwaysShowMore.setChecked(App.getPrefBool(getContext(), "taskShowMoreByDefault"));
		if ( m_checkShowNotStartedDisplayOnList != null )
			m_checkShowNotStartedDisplayOnList.setChecked(App.getPrefBool(getContext(), "taskShowNotStartedDisplayOnList"));
	}
	
	@Override
	protected void saveSettings()
	{
		super.saveSettings();

		if ( App.DB == null )
			return;

		// All preference writes go into one transaction. The transaction is ended, and the prefs
		// commit is checked, before any alarm or widget work runs.
		App.DB.beginTransaction("TasksOptionsActivity.saveSettings()");
		
		long lSearchFields = m_spinnerSearch.getSelectedItemLong();
		App.setPrefLong("taskSearchFields", lSearchFields);

        long lPriorityStyle = m_spinnerPriorityStyle.getSelectedItemLong();
        App.setPrefLong("priorityStyle", lPriorityStyle);

		// Checkboxes are saved as 1L or 0L because loadSettings tests for == 1.
		long lRolloverAutomatic = m_checkRollover.isChecked() ? 1L : 0L;
		App.setPrefLong("taskRolloverAuto", lRolloverAutomatic);

		long lLaunchInSearch = m_checkLaunchInSearch.isChecked() ? 1L : 0L;
		App.setPrefLong("launchInSearchTasks", lLaunchInSearch);
		
		long nSearchCompleted = m_checkSearchCompleted.isChecked() ? 1L : 0L;
		App.setPrefLong("searchCompletedTasks", nSearchCompleted);
		
		long nCombineTapZoneCategoryCompletion = m_checkCombineTapZoneCategoryCompletion.isChecked() ? 1L : 0L;
		App.setPrefLong("taskCombineTapZoneCategoryCompletion", nCombineTapZoneCategoryCompletion);
		
		long lDefaultStartDate = m_spinnerDefaultStartDate.getSelectedItemLong();
		App.setPrefLong("taskDefaultStartDate", lDefaultStartDate);

		long lDefaultDueDate = m_spinnerDefaultDueDate.getSelectedItemLong();
		App.setPrefLong("taskDefaultDueDate", lDefaultDueDate);
		
		// The cast relies on the category spinner's options carrying String objects.
		String sDefaultCategory = (String)m_spinnerDefaultCategory.getSelectedItemObject();
		App.setPrefStr("defaultCategoryTask", sDefaultCategory);

		long lRolloverTime = m_spinnerRolloverTime.getSelectedItemLong();
		App.setPrefLong("newDayTime", lRolloverTime);
		
		// Uses the same guard as loadSettings, so the initial null field is never written when the
		// control is absent.
		if ( m_clickableWidgetCategory != null )
			App.setPrefStr("widgetCategoryTask", m_sWidgetCategories);
		
		App.setPrefLong("taskSortOnComplete", m_checkSortOnComplete.isChecked() ? 1L : 0L);
		App.setPrefBool("taskRolloverClearAlarm", m_checkRolloverClearAlarms.isChecked());
		if ( m_checkAlwaysShowMore != null )
			App.setPrefBool("taskShowMoreByDefault", m_checkAlwaysShowMore.isChecked());
		if ( m_checkShowNotStartedDisplayOnList != null )
			App.setPrefBool("taskShowNotStartedDisplayOnList", m_checkShowNotStartedDisplayOnList.isChecked());

		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);
		
		// New day requires the alarm to be reset and widgets to be updated.
		DejaLink.scheduleNewDayAlarm(getContext());
		// Runs after every save, even when the rollover time did not change.
		WidgetHelper.updateWidgets(getContext(), false);
	}
	
	/**
	 * Handle click for deduplicate button
	 */
	protected void onDeduplicate()
	{
		// Stage one: after the user confirms, start the progress dialog and search for duplicates
		// on a background thread. The result is then handed to onDeduplicateConfirmMerge.
		if ( App.DB == null )
			return;

		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		alert.setTitle(R.string.app_name);
		alert.setMessage(R.string.merge_duplicates_confirmation);
		
		alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Cleared before starting so a cancel from an earlier run does not abort this one.
				m_bCancelDedupe = false;
				
				final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
				{
					@Override
					public boolean onProgress(String sText, final int percent, int nAmount, int nTotal) 
					{
						// Progress UI updates are posted through m_handler, because onProgress may
						// be called from the search thread.
						m_handler.post(new Runnable()
						{
							@Override
							public void run() 
							{
								updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_tasks), Integer.toString(percent)), percent);
							}
						});
						
						// Returning false tells the caller that the user cancelled.
						if ( m_bCancelDedupe )
							return false;
						return true;
					}

					@Override
					public void onComplete() 
					{
						// Dismiss the progress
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
				
				// The dialog opens at 0 percent before the thread starts. Its cancel button only
				// sets the flag, so the search stops only when it next reports progress.
				showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_tasks), "0"), 0, new BaseActivity.ProgressCancelCallback()
				{
					@Override
					public void onCancel() 
					{
						m_bCancelDedupe = true;
					}
				});
				
				Thread threadFind = new Thread()
				{
                    @Override
					public void run()
					{
                        // Runs off the UI thread. The list, null or not, is always handed on, even
                        // after a cancel.
                        final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicates = App.DB.findDuplicateTasks(callback);
                        
						m_handler.post(new Runnable()
						{
							@Override
							public void run() 
							{
								onDeduplicateConfirmMerge(arrayDuplicates);
							}
						});
					}
				};
				
				threadFind.start();
			}
		});

		alert.setNegativeButton(R.string.No, null);
		alert.show();
	}

	/**
	 * Handle asking for confirmation for doing the merge, when this is triggered this method
	 * will be called back on the UI thread so we can throw up messages without having to wrap
	 * in a handler. 
	 * 
	 * @param arrayDuplicates List of duplicates found, NULL indicates nothing duplicated
	 */
	protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicates)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		
		// A partial list found before a cancel still leads to a merge prompt if it holds any
		// groups.
		if ( ( arrayDuplicates != null ) && ( arrayDuplicates.size() > 0 ) )
		{
			// The count of the whole tasks table, cast to int, shown beside the duplicate count.
			int nTotalRecords     = (int)App.DB.getRecordCount("tasks");
			int nDuplicatesFound = 0;
			
			for ( ClSqlDatabase.DuplicateRecord record : arrayDuplicates )
			{
				// Each group lists every copy, so one copy is kept and the rest count as
				// duplicates. For example, groups of 3 and 2 ids give 2 + 1 = 3.
				nDuplicatesFound += record.DuplicateIds.size() - 1;
			}
			
			alert.setTitle(R.string.app_name);
			
			String sMessage = getString(R.string.merge_confirm);
			sMessage = Utility.getString(sMessage, Integer.toString(nTotalRecords), Integer.toString(nDuplicatesFound));
			alert.setMessage(sMessage);
			
			alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					onDeduplicateMerge(arrayDuplicates);
				}
			});
	
			alert.setNegativeButton(R.string.No, null);
			alert.show();
		}
		else if ( !m_bCancelDedupe )
		{
			alert.setTitle(R.string.app_name);
			alert.setMessage(getString(R.string.no_duplicates_found));
			
			alert.setPositiveButton(R.string.ok, null);
			alert.show();
		}
	}

	/**
	 * The user has confirmed that we should merge all duplicate records in a thread
	 */
	protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicates) 
	{
		// Stage two: back up the database, then merge on a background thread with its own progress
		// dialog.
		ClxSimpleDateFormat format     = new ClxSimpleDateFormat("yyyy-MM-dd");
		String              sFileName  = null;
		
		if ( App.DB == null )
			return;

		// The backup name is the base database name plus "-dedupe-", the yyyy-MM-dd date, "_enc"
		// when encrypted, and ".db". The date makes it at most one backup per day.
		sFileName = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-";
		sFileName += format.format(System.currentTimeMillis());
		
		if ( App.DB.isEncrypted() )
			sFileName += "_enc";
		
		sFileName += ".db";
		
		// When that day's backup already exists, it is not rewritten, so later merges on the same
		// day rely on the first backup.
		if ( !(new File(App.getStorageLocationBackups(getContext()) + sFileName)).exists() )
			BackupHelper.backupDatabase(getContext(), sFileName);

		// Reset for the same reason as in onDeduplicate: a cancel from the search stage must not
		// stop the merge.
		m_bCancelDedupe = false;
		
		final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
		{
			@Override
			public boolean onProgress(String sText, final int percent, int nAmount, int nTotal) 
			{
				m_handler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						updateGenericProgress(getString(R.string.merging_records), percent);
					}
				});
				
				if ( m_bCancelDedupe )
					return false;
				return true;
			}

			@Override
			public void onComplete() 
			{
				// Dismiss the progress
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
		
		showGenericProgress(getString(R.string.merging_records), 0, new BaseActivity.ProgressCancelCallback()
		{
			@Override
			public void onCancel() 
			{
				m_bCancelDedupe = true;
			}
		});
			
		// Nothing is posted back when the merge ends. Only onComplete closes the progress dialog.
		Thread thread = new Thread()
		{
            @Override
			public void run()
			{
				App.DB.mergeDuplicateTasks(arrayDuplicates, callback);
			}
		};
		
		thread.start();
	}
	
	/**
	 * This will check if there are any completed tasks and if so then ask to delete
	 * them.
	 */
	protected void onDeleteCompletedTasks() 
	{
		if ( App.DB == null )
			return;
		
		int         nCount     = 0;
		
		Cursor cursor = null;
		
		// Only the row count is used here. A null cursor counts as zero, which leads to the "no
		// completed tasks" message.
		cursor = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, "completed=?", new String[]{"1"}, null);

		if ( cursor != null )
		{
			nCount = cursor.getCount();
			cursor.close();
		}
		
		if ( nCount > 0 )
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
	
			alert.setTitle(R.string.app_name);
			alert.setMessage(Utility.getString(getContext().getString(R.string.delete_x_completed_tasks), Integer.toString(nCount)));
			
			alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// The deletion runs on the UI thread, one row at a time.
					deleteCompletedTasks();
				}
			});
	
			alert.setNegativeButton(R.string.No, null);
			alert.show();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

			alert.setTitle(R.string.app_name);
			alert.setMessage(R.string.no_completed_tasks);
			alert.setPositiveButton(R.string.ok, null);
			alert.show();
		}
		
	}

	/**
	 * Helper to delete all completed tasks
	 */
	protected void deleteCompletedTasks()
	{
		String[] asWhere;
		
		asWhere = new String[1];
		asWhere[0] = "1";			// Completed
		
		try
		{
			// Only _id is read. Each matching task is deleted through deleteTask by id rather than
			// by one bulk delete.
			Cursor cursor = App.DB.getTasks(new String[]{"_id", "completed"}, "completed=?", asWhere, null);
			
			if ( cursor != null )
			{
				for ( boolean bMore = cursor.moveToFirst(); bMore; bMore = cursor.moveToNext() )
				{
					long      lID   = cursor.getLong(0);
					
					App.DB.deleteTask(lID);
				}
				
				// Close the cursor to avoid any leaks
				cursor.close();
			}
		}
		catch ( Exception e )
		{
			// Any exception stops the loop. Tasks deleted before it stay deleted, and the error is
			// only logged.
			Log.e(TAG, "deleteCompletedTasks()", e);
		}
	}

	/**
	 * Handle click for the wipe records button, the user must type "wipe" to confirm
	 */
	protected void onWipeDejaOfficeRecords()
	{
		// The prompt names the Tasks record type. The dialog passes its text to onResult.
		showTextInputDialog(getContext().getString(R.string.app_name), Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt), getContext().getString(R.string.Tasks)), null, null, new TextInputDialog.OnTextInputListener() {
			
			@Override
			public void onResult(String sData, boolean bControlSelected, GenericOptionList.GenericOption option) 
			{
				// Matching ignores case, so "WIPE" also confirms. Any other text, or null, closes
				// the prompt without doing anything.
				if ( ( sData != null ) && ( sData.equalsIgnoreCase("wipe") ) )
					onWipeDejaOfficeRecordsConfirmed();
			}
		});
	}

	protected void onWipeDejaOfficeRecordsConfirmed()
	{
		if ( App.DB != null )
		{
			// A null selection removes every row under the tasks content URI. The toast then shows
			// without any check of how many rows were removed.
			App.DB.delete(Tasks.CONTENT_URI, null, null);
			
			Toast toast = Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG);
			toast.show();

		}
	}
	
	/**
	 * Provide a list of standard options Note this is shared between other activities
	 * that could be considered not a perfect fit like ViewTaskActivity.
	 */
	public static ArrayList<GenericOptionList.GenericOption> getShowCompletedOptions(Context context)
	{
		// Same as the two-argument form without the past-due entry.
		return getShowCompletedOptions(context, false);
	}

	/**
	 * Provide a list of standard options Note this is shared between other activities
	 * that could be considered not a perfect fit like ViewTaskActivity.
	 * 
	 * @param bIncludePastDue provide an additional option to the returned list
	 */
	public static ArrayList<GenericOptionList.GenericOption> getShowCompletedOptions(Context context, boolean bIncludePastDue)
	{
		// IDs do not follow display order: "today" is 7 while "all" is 1. Callers must match
		// options by m_lID, never by position.
		ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();

		arrayOptions.add(new GenericOptionList.GenericOption(0L, context.getString(R.string.None)));
		arrayOptions.add(new GenericOptionList.GenericOption(7L, context.getString(R.string.today)));
		arrayOptions.add(new GenericOptionList.GenericOption(2L, context.getString(R.string.time_day_1)));
		arrayOptions.add(new GenericOptionList.GenericOption(3L, context.getString(R.string.time_day_2)));
		arrayOptions.add(new GenericOptionList.GenericOption(4L, context.getString(R.string.time_day_5)));
		arrayOptions.add(new GenericOptionList.GenericOption(5L, context.getString(R.string.time_day_10)));
		arrayOptions.add(new GenericOptionList.GenericOption(6L, context.getString(R.string.time_day_30)));
		arrayOptions.add(new GenericOptionList.GenericOption(1L, context.getString(R.string.all)));
		
		if (bIncludePastDue)
		{
			// When requested, the extra entry (ID 8) is marked multi-selectable, so it can be
			// picked alongside one of the entries above.
			GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(8L, context.getString(R.string.show_past_due), 0, true);
			option.m_bIsMultiSelectable = true;
			arrayOptions.add(option);
		}
		
		return (arrayOptions);
	}
	
	/**
	 * Provide a helper method to lookup the label text for a given id
	 * 
	 * @return The label text for uses in displays
	 */
	public static String getShowCompletedDescription(Context context, long id)
	{
		// Builds the list without the past-due entry, so ID 8 and any unknown ID return null.
		ArrayList<GenericOptionList.GenericOption> arrayOptions = getShowCompletedOptions(context);
		
		for ( GenericOptionList.GenericOption option : arrayOptions )
			if ( option.m_lID == id )
				return option.m_sLabel;
		
		return null;
	}
	
	
	/**
	 * The category dialog should handle everthing we just need to save the list
	 * of categories then
	 */
	protected void onWidgetCategory()
	{
		// The dialog result only updates the field and the description text. Nothing is stored
		// until saveSettings runs.
		showCategorySelectDialog(m_sWidgetCategories, new BaseActivity.CategorySelectDialogCallback()
		{
			@Override
			public void onResult(String sCategories)
			{
				m_sWidgetCategories = sCategories;
				
				m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
			}
		});
	}
	
	@Override
	protected int getRecordType()
	{
		return 3;
	}
}
