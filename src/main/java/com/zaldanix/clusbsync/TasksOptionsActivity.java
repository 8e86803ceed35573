/*
 * An Android settings screen for tasks, built on BaseOptionsActivity. initializeView inflates the
 * layout, fills each spinner with its options and wires the buttons, so it must run before
 * loadSettings and saveSettings, which use the fields it assigns. loadSettings copies stored
 * preferences into the controls, and saveSettings writes them back in one database transaction,
 * forces a commit, reschedules the new-day alarm and refreshes widgets. The buttons run
 * maintenance jobs: merging duplicate tasks in two background passes with a cancelable progress
 * dialog, deleting completed tasks, and wiping every task. The cancel flag is shared between the
 * UI cancel callback and the worker progress callbacks, and the widget category string is kept
 * between its dialog and the next save.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class TasksOptionsActivity extends BaseOptionsActivity
{
    private SettingsSpinner                    m_spinnerSearch                                = null;
    private SettingsCheckBox                    m_checkRollover                                = null;
    private SettingsSpinner                    m_spinnerPriorityStyle                         = null;
    private SettingsSpinner                    m_spinnerDefaultCategory                       = null;
    private SettingsCheckBox                    m_checkLaunchInSearch                          = null;
    private SettingsCheckBox                    m_checkSearchCompleted                         = null;
    private SettingsCheckBox                    m_checkCombineTapZoneCategoryCompletion        = null;
    private SettingsCheckBox                    m_checkSortOnComplete                          = null;
    private SettingsCheckBox                    m_checkRolloverClearAlarms                = null;
    private SettingsSpinner                    m_spinnerDefaultStartDate                      = null;
    private SettingsSpinner                    m_spinnerDefaultDueDate                        = null;
    private SettingsSpinner                    m_spinnerRolloverTime                          = null;
    private SettingsSpinner                    m_spinnerViewSize                              = null;
    private SettingsSpinner                    m_spinnerListSize                              = null;
    private SettingsSpinner                    m_spinnerEditSize                              = null;
    private SettingsClickable                m_clickableDeduplicate                         = null;
    private SettingsClickable                m_clickableWipeDejaOfficeRecords               = null;
    private SettingsClickable                m_clickableWidgetCategory                      = null;
    
    /**
     * Set to true by the progress dialog's cancel callback and read by the progress callbacks on
     * the worker threads, which return its negation to stop the running find or merge; both jobs
     * reset it to false before they start.
     */
    protected boolean                        m_bCancelDedupe                                = false;
    
    /**
     * The category dialog updates this value, but it is only written to preferences when
     * saveSettings runs.
     */
    private String                            m_sWidgetCategories                            = null;    // Categories shown on the task widget
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        // The window feature is requested before setContentView, because Android rejects
        // requestWindowFeature once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tasks_options);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 8);
        
        m_checkRollover = (SettingsCheckBox)findViewById(R.id.CheckBoxRollover);
        
        // Set up the search spinner
        m_spinnerSearch = (SettingsSpinner)findViewById(R.id.SpinnerSearch);
        // The option IDs 0 and 1 are what saveSettings stores under "taskSearchFields", and
        // loadSettings reselects by the same IDs, so changing an ID changes the meaning of values
        // already saved.
        m_spinnerSearch.addOption(this.getString(R.string.Subject), 0L);
        m_spinnerSearch.addOption(this.getString(R.string.SearchSubjectAndNotes), 1L);
        
        // Set up the priority style spinner
        m_spinnerPriorityStyle = (SettingsSpinner)findViewById(R.id.SpinnerPriorityStyle);
        // IDs 0 to 2 are saved under "priorityStyle", while loadSettings reads the current style
        // back through Tasks.getPriorityStyle().
        m_spinnerPriorityStyle.addOption(this.getString(R.string.priority_style_basic), 0L);
        m_spinnerPriorityStyle.addOption(this.getString(R.string.priority_style_numeric), 1L);
        m_spinnerPriorityStyle.addOption(this.getString(R.string.priority_style_alpha), 2L);

        // Configure the display size spinners
        m_spinnerListSize = (SettingsSpinner)findViewById(R.id.SpinnerListSize);
        m_spinnerListSize.addDisplayOptions(this);
        
        m_spinnerViewSize = (SettingsSpinner)findViewById(R.id.SpinnerViewSize);
        m_spinnerViewSize.addDisplayOptions(this);
        
        m_spinnerEditSize = (SettingsSpinner)findViewById(R.id.SpinnerEditSize);
        // The edit size spinner only offers display sizes 2 and 3, unlike the list and view
        // spinners, which take the shared set from addDisplayOptions.
        m_spinnerEditSize.addOption(DisplaySize.getDisplaySizeName(getContext(), 2), 2L);
        m_spinnerEditSize.addOption(DisplaySize.getDisplaySizeName(getContext(), 3), 3L);
        
        // The display size options are hidden
        m_spinnerListSize.setVisibility(View.GONE);
        m_spinnerViewSize.setVisibility(View.GONE);
        m_spinnerEditSize.setVisibility(View.GONE);
        
        m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
        // Each clickable row only forwards to a protected handler, so subclasses can override the
        // action without rewiring the view.
        m_clickableDeduplicate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDeduplicate();
            }
        });
        
        m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
        m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onWipeDejaOfficeRecords();
            }
        });
        
        m_checkLaunchInSearch = (SettingsCheckBox) findViewById(R.id.SettingsCheckBoxLaunchInSearch);
        
        findViewById(R.id.SettingsClickableDeleteCompletedTasks).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDeleteCompletedTasks();
            }
        });
        
        // Set up the search completed tasks option
        m_checkSearchCompleted = (SettingsCheckBox)findViewById(R.id.CheckBoxSearchCompleted);
        
        // Set up the default start date spinner
        m_spinnerDefaultStartDate = (SettingsSpinner)findViewById(R.id.SpinnerDefaultStartDate);
        // ID 0 means no default start date and 1 means today; the selected ID is saved unchanged
        // as "taskDefaultStartDate".
        m_spinnerDefaultStartDate.addOption       (this.getString(R.string.None),  0L);
        m_spinnerDefaultStartDate.addOption       (this.getString(R.string.today), 1L);
        
        // Set up the default due date spinner
        m_spinnerDefaultDueDate = (SettingsSpinner)findViewById(R.id.SpinnerDefaultDueDate);
        // Uses the same 0 = none, 1 = today encoding as the start date, stored under
        // "taskDefaultDueDate".
        m_spinnerDefaultDueDate.addOption         (this.getString(R.string.None),  0L);
        m_spinnerDefaultDueDate.addOption         (this.getString(R.string.today), 1L);
        
        // Set up the default category spinner
        m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
        // The spinner's option objects are category strings, which is why loadSettings selects by
        // object and saveSettings casts the selected object to String.
        fillDefaultCategorySpinner(m_spinnerDefaultCategory);
        
        m_checkCombineTapZoneCategoryCompletion = (SettingsCheckBox)findViewById(R.id.CheckBoxCombineTapZoneCategoryCompletion);
        
        ClxSimpleDateFormat formatTime = ClxSimpleDateFormat.getTimeFormat(getContext(), true);
        Calendar calendar = Calendar.getInstance();
        // Minutes are set to zero once, so each label below shows a whole hour; only the hour
        // changes between options.
        calendar.set(Calendar.MINUTE, 0);
        
        // Rollover time values are minutes past midnight
        m_spinnerRolloverTime = (SettingsSpinner)findViewById(R.id.SpinnerRolloverTime);
        // Each label is made from the calendar at that hour, and its ID is the hour times 60, e.g.
        // 6 gives 360 and 9 gives 540, matching the minutes-past-midnight values stored as
        // "newDayTime".
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        m_spinnerRolloverTime.addOption(formatTime.format(calendar), 360L);
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        m_spinnerRolloverTime.addOption(formatTime.format(calendar), 420L);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        m_spinnerRolloverTime.addOption(formatTime.format(calendar), 480L);
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        m_spinnerRolloverTime.addOption(formatTime.format(calendar), 540L);
        
        m_clickableWidgetCategory = (SettingsClickable)findViewById(R.id.SettingsClickableTaskWidgetCategory);
        m_clickableWidgetCategory.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onWidgetCategory();
            }
        });
        
        m_checkSortOnComplete = (SettingsCheckBox) findViewById(R.id.SettingsCheckBoxSortOnComplete);
        
        m_checkRolloverClearAlarms = (SettingsCheckBox) findViewById(R.id.CheckBoxRolloverClearAlarms);
    }
    
    @Override
    protected void loadSettings()
    {
        super.loadSettings();
        
        // Without a database no preference is read, so the controls keep the defaults that
        // initializeView gave them.
        if(App.DB == null)
            return;
        
        long lPriorityStyle = Tasks.getPriorityStyle();
        m_spinnerPriorityStyle.setOption(lPriorityStyle);
        
        // Each size is loaded per activity class with a fallback of 0, which is not among the
        // options added to the edit size spinner.
        m_spinnerListSize.setOption(DejaLink.loadDisplaySize(TasksListActivity.class, 0));
        m_spinnerViewSize.setOption(DejaLink.loadDisplaySize(TaskViewActivity.class, 0));
        m_spinnerEditSize.setOption(DejaLink.loadDisplaySize(TaskActivity.class, 0));
        
        long lSearchFields = App.getPrefLong("taskSearchFields");
        m_spinnerSearch.setOption(lSearchFields);
        
        long lRolloverAuto = App.getPrefLong("taskRolloverAuto", 0L);
        // Flags are stored as longs; only exactly 1 checks the box, so any other stored value
        // shows as unchecked.
        m_checkRollover.setChecked(lRolloverAuto == 1);
        
        long lLaunchInSearch = App.getPrefLong("launchInSearchTasks", 0L);
        m_checkLaunchInSearch.setChecked(lLaunchInSearch == 1);
        
        // The default here is 1, so searching completed tasks is on when the preference has never
        // been saved, unlike the other flags, which default to off.
        long lSearchCompleted = App.getPrefLong("searchCompletedTasks", 1L);
        m_checkSearchCompleted.setChecked(lSearchCompleted == 1);
        
        m_checkCombineTapZoneCategoryCompletion.setChecked(App.getPrefLong("taskCombineTapZoneCategoryCompletion") == 1);
        
        // Update the default start date spinner
        long lDefaultStartDate = App.getPrefLong("taskDefaultStartDate", 0L);
        m_spinnerDefaultStartDate.setOption(lDefaultStartDate);
        
        // Update the default due date spinner
        long lDefaultDueDate = App.getPrefLong("taskDefaultDueDate", 0L);
        m_spinnerDefaultDueDate.setOption(lDefaultDueDate);
        
        // Update the default task category
        String sDefaultCategory = App.getPrefStr("defaultCategoryTask", "");
        // Selection matches on the category string itself; the empty default is passed as it
        // stands when no category is stored.
        m_spinnerDefaultCategory.setOptionByObject(sDefaultCategory);
        
        // Update the rollover time
        m_spinnerRolloverTime.setOption(App.getPrefLong("newDayTime"));
        
        // findViewById returns null when the layout lacks the view, so both load and save skip the
        // widget category in that case and leave the stored value untouched.
        if(m_clickableWidgetCategory != null)
        {
            m_sWidgetCategories = App.getPrefStr("widgetCategoryTask");
            m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
        }
        
        long lSortOnComplete = App.getPrefLong("taskSortOnComplete");
        m_checkSortOnComplete.setChecked(lSortOnComplete == 1);
        
        // This flag is stored as a boolean preference, unlike the other flags, which are stored as
        // 1/0 longs, so it must be read and written with the boolean accessors.
        m_checkRolloverClearAlarms.setChecked(App.getPrefBool("taskRolloverClearAlarm"));
    }
    
    @Override
    protected void saveSettings()
    {
        super.saveSettings();
        
        // With no database nothing is saved, and the alarm and widget updates below are also
        // skipped.
        if(App.DB == null)
            return;
        
        // The transaction groups all the preference writes below; endTransaction closes it before
        // the forced commit.
        App.DB.beginTransaction("TasksOptionsActivity.saveSettings()");
        App.setPrefLong("taskSearchFields", m_spinnerSearch.getSelectedItemLong());
        App.setPrefLong("priorityStyle", m_spinnerPriorityStyle.getSelectedItemLong());
        App.setPrefLong("taskRolloverAuto", m_checkRollover.isChecked() ? 1L : 0L);
        App.setPrefLong("launchInSearchTasks", m_checkLaunchInSearch.isChecked() ? 1L : 0L);
        App.setPrefLong("searchCompletedTasks", m_checkSearchCompleted.isChecked() ? 1L : 0L);
        App.setPrefLong("taskCombineTapZoneCategoryCompletion", m_checkCombineTapZoneCategoryCompletion.isChecked() ? 1L : 0L);
        
        App.setPrefLong("taskDefaultStartDate", m_spinnerDefaultStartDate.getSelectedItemLong());
        App.setPrefLong("taskDefaultDueDate",   m_spinnerDefaultDueDate.getSelectedItemLong());
        // The cast holds because fillDefaultCategorySpinner supplies String option objects.
        App.setPrefStr("defaultCategoryTask",    (String)m_spinnerDefaultCategory.getSelectedItemObject());
        
        App.setPrefLong("newDayTime", m_spinnerRolloverTime.getSelectedItemLong());
        
        if(m_clickableWidgetCategory != null)
            App.setPrefStr("widgetCategoryTask", m_sWidgetCategories);
        
        App.setPrefLong("taskSortOnComplete", m_checkSortOnComplete.isChecked() ? 1L : 0L);
        
        App.setPrefBool("taskRolloverClearAlarm", m_checkRolloverClearAlarms.isChecked());
        
        App.DB.endTransaction();
        App.DB.checkCommitPrefs(true); // Force the commit
        
        // Schedule the new day time alarm
        DejaLink.scheduleNewDayAlarm(getContext());
        
        // Let all of the widgets know that something has changed
        WidgetHelper.updateWidgets(getContext(), false);
    }
    
    @Override
    protected int getRecordType()
    {
        return 3;
    }
    
    /**
     * First step of the merge: a Yes/No prompt, then a background search for duplicates whose
     * result goes to onDeduplicateConfirmMerge on the UI thread.
     */
    protected void onDeduplicate()
    {
        if(App.DB == null)
            return;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.merge_duplicates_confirmation);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    // Cleared on each run so that a cancel from an earlier run does not stop this
                    // one at once.
                    m_bCancelDedupe = false;
                    final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
                    {
                        @Override
                        public boolean onProgress(final String sDescription, final int iPercent, final int iProcessed, final int iTotal)
                        {
                            // onProgress is called on the worker thread, so the dialog update is
                            // posted to m_handler to run on the UI thread.
                            m_handler.post(new Runnable()
                            {
                                @Override
                                public void run() 
                                {
                                    updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_tasks), Integer.toString(iPercent)), iPercent);
                                }
                            });

                            return !m_bCancelDedupe; // Returning false will stop the operation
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
                    
                    // The progress dialog is shown before the thread starts, so the first progress
                    // posts always have a dialog to update, and its cancel button only sets the
                    // flag that onProgress checks.
                    showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_tasks), "0"), 0, new BaseActivity.ProgressCancelCallback()
                    {
                        @Override
                        public void onCancel()
                        {
                            m_bCancelDedupe = true;
                        }
                    });
                    
                    // The search runs off the UI thread; its result, which may be empty or null
                    // after a cancel, is always posted back, and onDeduplicateConfirmMerge handles
                    // each case.
                    Thread threadFindNonMatchedTasks = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateTasks(callback);
                            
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
                    threadFindNonMatchedTasks.start();
                }
            }
        );
        builder.setNegativeButton(R.string.No, null);    //Do nothing
        builder.show();
    }
    
    /**
     * Runs on the UI thread with the search result and asks again before merging, showing how many
     * records would be removed.
     */
    protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        
        if(arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0)
        {
            // The total is the whole task table, shown next to the duplicate count so the user can
            // compare the two.
            int iTotalTasks = (int)App.DB.getRecordCount("tasks");
            int iDuplicateTasks = 0;
            // Each DuplicateRecord is one group, and all but one ID in a group count as
            // duplicates; e.g. groups of 3 and 2 IDs give 2 + 1 = 3.
            for(ClSqlDatabase.DuplicateRecord record : arrayDuplicateRecords)
                iDuplicateTasks += record.DuplicateIds.size() - 1;
            
            builder.setTitle(R.string.app_name);
            builder.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(iTotalTasks), Integer.toString(iDuplicateTasks)));
            
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        onDeduplicateMerge(arrayDuplicateRecords);
                    }
                }
            );
            builder.setNegativeButton(R.string.No, null);    //Do nothing
            
            builder.show();
        }
        else
        {
            // An empty or null result after a cancel shows nothing; only a search that finished
            // without cancel reports that none were found.
            if(m_bCancelDedupe)
            {
                // The operation was cancelled, don't show any message
            }
            else
            {
                // Let the user know that no duplicates were found
                builder.setTitle(R.string.app_name);
                builder.setMessage(getString(R.string.no_duplicates_found));
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
        }        
    }

    /**
     * Backs up the database, then merges the confirmed groups on a background thread with its own
     * cancelable progress dialog.
     */
    protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
    {
        ClxSimpleDateFormat formatBackup = new ClxSimpleDateFormat("yyyy-MM-dd");
        if(App.DB == null)
            return;
        
        // Do backup of database after getting confirmation
        String sBackupFileName = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + formatBackup.format(System.currentTimeMillis());
        
        if(App.DB.isEncrypted())
            sBackupFileName += "_enc";
                
        sBackupFileName += ".db";

        File file = new File(App.getStorageLocationBackups(getContext()) + sBackupFileName);
        // If a file with that name already exists it is kept and no new backup is made, so a
        // second merge under the same name reuses the earlier backup.
        boolean bBackupExists = file.exists();
        if(bBackupExists == false)
        {
            // The backup runs on the UI thread and finishes before the merge thread starts.
            App.backupDatabase(getContext(), sBackupFileName);
        }
        
        // Actually do the merge
        final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
        {
            @Override
            public boolean onProgress(final String sDescription, final int iPercent, final int iProcessed, final int iTotal)
            {
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        updateGenericProgress(getString(R.string.merging_records), iPercent);
                    }
                });

                return !m_bCancelDedupe; // Returning false will stop the operation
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

        // Reset before the dialog opens so a cancel during the search step does not stop this
        // merge.
        m_bCancelDedupe = false;
        showGenericProgress(getString(R.string.merging_records), 0, new BaseActivity.ProgressCancelCallback()
        {
            @Override
            public void onCancel()
            {
                m_bCancelDedupe = true;
            }
        });

        // Unlike the search, nothing is posted back when this thread ends; the dialog is closed
        // only through the callback's onComplete.
        Thread threadMergeTaskRecords = new Thread()
        {
            @Override
            public void run()
            {
                App.DB.mergeDuplicateTasks(arrayDuplicateRecords, callback);
            }
        };
        threadMergeTaskRecords.start();
    }
    
    /**
     * Counts completed tasks first, so the confirmation can state the number or report that there
     * are none.
     */
    protected void onDeleteCompletedTasks()
    {
        if(App.DB == null)
            return;
        
        // Find the number of completed tasks
        int iCompletedTasks = 0;
        // The query is only used for its row count and is closed straight away; a null cursor
        // counts as zero.
        Cursor cursorCompleted = App.DB.getTasks(Tasks.TASKS_FIELDS_ALL, "completed=?", new String[] { "1" }, null);
        if(cursorCompleted != null)
        {
            iCompletedTasks = cursorCompleted.getCount();
            cursorCompleted.close();
        }
        
        if(iCompletedTasks > 0)
        {
            // Let the user know that they are going to delete some tasks
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(Utility.getString(getContext().getString(R.string.delete_x_completed_tasks), Integer.toString(iCompletedTasks)));
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        deleteCompletedTasks();
                    }
                }
            );
            builder.setNegativeButton(R.string.No, null);    //Do nothing
            builder.show();
        }
        else
        {
            // Let the user know that there are no completed tasks
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.no_completed_tasks);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }
    
    /**
     * Queries again instead of using the earlier count, so it deletes whatever is marked completed
     * when the user confirms; it runs on the UI thread and does not check App.DB itself, relying
     * on onDeleteCompletedTasks, which checked it before showing the dialog.
     */
    protected void deleteCompletedTasks()
    {
        // Delete all the completed tasks
        Cursor cursorCompleted = App.DB.getTasks(Tasks.TASKS_FIELDS_ALL, "completed=?", new String[] { "1" }, null);
        if(cursorCompleted != null)
        {
            // moveToFirst returns false for an empty cursor, so nothing is deleted in that case;
            // each row is deleted one at a time through deleteTask.
            for(boolean bHasCursor = cursorCompleted.moveToFirst(); bHasCursor; bHasCursor = cursorCompleted.moveToNext())
            {
                // Column 0 of each row is passed to deleteTask as the record ID.
                long lRecordID = cursorCompleted.getLong(0);
                App.DB.deleteTask(lRecordID);
            }
            
            cursorCompleted.close();
        }        
    }
    
    protected void onWipeDejaOfficeRecords()
    {
        // The prompt names the Tasks record type and asks the user to type a confirmation word.
        showTextInputDialog(
        		getContext().getString(R.string.app_name), 
        		Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt), getContext().getString(R.string.Tasks)),
        		null,
        		null, 
        		new TextInputDialog.OnTextInputListener()
				{
					@Override
					public void onResult(String sValue, boolean bFromSpeech)
					{
						// Only the word "wipe", in any letter case, goes on; a null result or any
						// other text does nothing.
						if(sValue != null && sValue.equalsIgnoreCase("wipe"))
			            	onWipeDejaOfficeRecordsConfirmed();
					}
				});
    }
    
    protected void onWipeDejaOfficeRecordsConfirmed()
    {
    	if(App.DB != null)
    	{
    		// A null selection and no arguments mean the delete is not limited by any condition on
    		// the tasks URI.
    		App.DB.delete(Tasks.CONTENT_URI, null, null);
    		
			// The toast is only shown when a database was there to delete from.
			Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * IDs are not in display order: "today" is 7 and "all" is 1, and getShowCompletedDescription
     * matches on ID, so the order can change but each ID must keep its meaning.
     */
    public static ArrayList<GenericOptionList.GenericOption> getShowCompletedOptions(Context context)
    {
        ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
        
        arrayOptions.add(new GenericOptionList.GenericOption(0L, context.getString(R.string.None)));
        arrayOptions.add(new GenericOptionList.GenericOption(7L, context.getString(R.string.today)));
        arrayOptions.add(new GenericOptionList.GenericOption(2L, context.getString(R.string.time_day_1)));
        arrayOptions.add(new GenericOptionList.GenericOption(3L,  context.getString(R.string.time_day_2)));
        arrayOptions.add(new GenericOptionList.GenericOption(4L,  context.getString(R.string.time_day_5)));
        arrayOptions.add(new GenericOptionList.GenericOption(5L,  context.getString(R.string.time_day_10)));
        arrayOptions.add(new GenericOptionList.GenericOption(6L,  context.getString(R.string.time_day_30)));
        arrayOptions.add(new GenericOptionList.GenericOption(1L, context.getString(R.string.all)));
        
        return(arrayOptions);
    }
    
    /**
     * Builds the option list again and returns the label of the first entry whose ID equals
     * lValue, e.g. 4 gives the time_day_5 label; an unknown value returns null.
     */
    public static String getShowCompletedDescription(Context context, long lValue)
    {
        ArrayList<GenericOptionList.GenericOption> arrayOptions = TasksOptionsActivity.getShowCompletedOptions(context);
        
        for(GenericOptionList.GenericOption option : arrayOptions)
        {
            if(option.m_lID == lValue)
                return(option.m_sLabel);
        }
        
        return(null);
    }

    /**
     * Opens the category dialog with the current selection; the result only updates the field and
     * the row's description until saveSettings stores it.
     */
    protected void onWidgetCategory()
    {
        showCategorySelectDialog(m_sWidgetCategories, new BaseActivity.CategorySelectDialogCallback()
        {
            @Override
            public void onResult(String sSelectedCategories)
            {
                m_sWidgetCategories = sSelectedCategories;
                
                m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
            }
        });
    }
}
