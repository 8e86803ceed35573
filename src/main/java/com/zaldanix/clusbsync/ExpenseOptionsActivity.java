/*
 * Builds the expense settings screen and moves its values between the preference store and the
 * on-screen controls. loadSettings fills the controls and saveSettings writes them back inside one
 * database transaction. Three clickable rows open list editors for expense types, methods and
 * currencies with startActivityForResult, and onActivityResult refreshes the summary of whichever
 * editor returned. Deduplication is a chain of steps: a confirm dialog, a duplicate search on a
 * worker thread, a merge-confirm dialog on the UI thread, then a backup and a merge on a second
 * worker thread. Worker progress is posted to m_handler, and m_bCancelDedupe is shared between the
 * UI cancel callback and the workers.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Expenses;

import java.io.File;
import java.util.ArrayList;

public class ExpenseOptionsActivity extends BaseOptionsActivity
{
	public static final String		TAG								= "ExpenseOptionsActivity";
	/**
	 * Request codes passed to startActivityForResult; each value must stay distinct so
	 * onActivityResult can tell which list editor has returned.
	 */
	protected static final int		ACTIVITYRESULT_EXPENSETYPES		= 1;
	protected static final int		ACTIVITYRESULT_EXPENSEMETHODS	= 2;
	protected static final int		ACTIVITYRESULT_EXPENSECURRENCIES= 3;
	
	protected SettingsSpinner		m_spinnerViewSize				= null;
	protected SettingsSpinner		m_spinnerListSize				= null;
	protected SettingsSpinner		m_spinnerEditSize				= null;
	protected SettingsClickable		m_clickableExpenseTypes			= null;
	protected SettingsClickable		m_clickableExpenseMethods		= null;
	protected SettingsClickable     m_clickableExpenseCurrencies    = null;
	private SettingsCheckBox m_checkLaunchInSearch = null;
	private SettingsCheckBox m_checkUseDejaExpense = null;
	private SettingsSpinner m_spinnerDefaultCategory = null;
	private SettingsClickable m_clickableDeduplicate = null;
	private SettingsClickable m_clickableWipeDejaOfficeRecords = null;
	/**
	 * Set to true by the progress dialog's cancel callback and read by the worker progress
	 * callbacks, which report false once it is set. It is reset before each search and each merge,
	 * and it also hides the "no duplicates" message after a cancelled search.
	 */
	protected boolean m_bCancelDedupe = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initializeView()
	{
		super.initializeView();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.expense_options);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 34);

		m_spinnerListSize = (SettingsSpinner)findViewById(R.id.SpinnerListSize);
		m_spinnerListSize.addDisplayOptions(this);
		m_spinnerViewSize = (SettingsSpinner)findViewById(R.id.SpinnerViewSize);
		m_spinnerViewSize.addDisplayOptions(this);
		m_spinnerEditSize = (SettingsSpinner)findViewById(R.id.SpinnerEditSize);
		// Unlike the list and view spinners, which get the shared display options, the edit
		// spinner offers only sizes 2 and 3.
		m_spinnerEditSize.addOption(DisplaySize.getDisplaySizeName(getContext(), 2), 2L);
		m_spinnerEditSize.addOption(DisplaySize.getDisplaySizeName(getContext(), 3), 3L);
		
		// All three size spinners are filled but hidden; loadSettings still sets their options.
		m_spinnerListSize.setVisibility(View.GONE);
		m_spinnerViewSize.setVisibility(View.GONE);
		m_spinnerEditSize.setVisibility(View.GONE);
		
		m_clickableExpenseTypes = (SettingsClickable)findViewById(R.id.ClickableExpenseTypes);
		m_clickableExpenseTypes.setEllipsizeDescription(true);
		m_clickableExpenseTypes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
		    {
				onExpenseTypes();
		    }
		});
		
		m_clickableExpenseMethods = (SettingsClickable)findViewById(R.id.ClickableExpenseMethods);
		m_clickableExpenseMethods.setEllipsizeDescription(true);
		m_clickableExpenseMethods.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
		    {
				onExpenseMethods();
		    }
		});
		
		m_clickableExpenseCurrencies = (SettingsClickable)findViewById(R.id.ClickableExpenseCurrency);
		m_clickableExpenseCurrencies.setEllipsizeDescription(true);
		m_clickableExpenseCurrencies.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onExpenseCurrencies();
            }
        });

        m_clickableDeduplicate = (SettingsClickable) findViewById(R.id.SettingsClickableDeduplicate);
        m_clickableDeduplicate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                onDeduplicate();
            }
        });

        m_clickableWipeDejaOfficeRecords =
                (SettingsClickable) findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
        m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onWipeDejaOfficeRecords();
            }
        });

		m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);
		m_checkUseDejaExpense = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxUseExpense);
		m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
		fillDefaultCategorySpinner(m_spinnerDefaultCategory);
	}

	@Override
	protected void loadSettings()
	{
		super.loadSettings();
		// Without an open database nothing further is loaded, because the summary builders below
		// call App.DB directly.
		if ( App.DB == null )
			return;

		m_spinnerListSize.setOption(DejaLink.loadDisplaySize(ExpensesListActivity.class, 0));
		m_spinnerViewSize.setOption(DejaLink.loadDisplaySize(ExpenseViewActivity.class, 0));
		m_spinnerEditSize.setOption(DejaLink.loadDisplaySize(ExpenseActivity.class, 0));
		// The default category is kept as a string preference and selected by matching the stored
		// object, with "" when it is unset.
		m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryExpense", ""));
		
		updateExpenseTypes();
		updateExpenseMethods();
		updateExpenseCurrencies();
		
		// Check boxes are stored as longs 1 or 0, and any value other than 1 shows as unchecked.
		m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchExpense", 0) == 1);
		m_checkUseDejaExpense.setChecked(App.getPrefLong("useDejaExpense") == 1);
	}

	@Override
	protected void saveSettings()
	{
		super.saveSettings();
		if ( App.DB == null )
			return;
		
		// All three preferences are written in one transaction. A failure is only logged, so
		// endTransaction and checkCommitPrefs still run afterwards.
		App.DB.beginTransaction("ExpenseOptionsActivity.saveSettings()");
		try
		{
			App.setPrefLong("launchInSearchExpense", m_checkLaunchInSearch.isChecked()?1:0);
			App.setPrefLong("useDejaExpense", m_checkUseDejaExpense.isChecked()?1:0);
			App.setPrefStr("defaultCategoryExpense", (String)m_spinnerDefaultCategory.getSelectedItemObject());
		}
		catch (Exception ex)
		{
			Log.e(TAG, "saveOptions failed", ex);
		}
		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// resultCode is not checked, so a summary is rebuilt even when the editor was backed out
    	// of. Unknown request codes fall through with no action.
    	switch ( requestCode )
    	{
    	case ACTIVITYRESULT_EXPENSETYPES:
    		updateExpenseTypes();
    		break;
    			
    	case ACTIVITYRESULT_EXPENSEMETHODS:
    		updateExpenseMethods();
    		break;
            
        case ACTIVITYRESULT_EXPENSECURRENCIES:
            updateExpenseCurrencies();
            break;
    	}
    }
	
	protected void onExpenseTypes()
	{
		startActivityForResult(new Intent(getContext(), ExpenseTypeList.class), ACTIVITYRESULT_EXPENSETYPES);
	}
	
	protected void updateExpenseTypes()
	{
		String szDescription = "";
		Cursor c = App.DB.getExpenseTypes();
		if ( c != null )
		{
			int nCount = 0;
			if ( c.moveToFirst() )
			{
				do
				{
					String szExpenseType = c.getString(1);
					
					nCount++;
					if ( nCount > 7 )
					{
						szDescription += ", ...";
						break;
					}
						
					// The separator is added only before the second and later names, so there is
					// no leading comma.
					if ( szDescription.length() > 0 )
						szDescription += ", ";
					
					szDescription += szExpenseType;
				} while ( c.moveToNext() );
			}
			c.close();
		}
		
		m_clickableExpenseTypes.setDescription(szDescription);
	}
	
	protected void onExpenseMethods()
	{
		startActivityForResult(new Intent(getContext(), ExpenseMethodList.class), ACTIVITYRESULT_EXPENSEMETHODS);
	}
	
	/**
	 * Uses the same seven-name cap and ", ..." suffix as updateExpenseTypes, but reads rows from
	 * Expenses.getMethods.
	 */
	protected void updateExpenseMethods()
	{
		String szDescription = "";
		Cursor c = Expenses.getMethods();
		if ( c != null )
		{
			int nCount = 0;
			if ( c.moveToFirst() )
			{
				do
				{
					String szExpenseMethod = c.getString(1);
					
					nCount++;
					if ( nCount > 7 )
					{
						szDescription += ", ...";
						break;
					}
						
					if ( szDescription.length() > 0 )
						szDescription += ", ";
					
					szDescription += szExpenseMethod;
				} while ( c.moveToNext() );
			}
			c.close();
		}
		
		m_clickableExpenseMethods.setDescription(szDescription);
	}
	
    protected void onExpenseCurrencies()
    {
        startActivityForResult(new Intent(getContext(), ExpenseCurrencyList.class), ACTIVITYRESULT_EXPENSECURRENCIES);
    }
    
    /**
     * Uses the same seven-name summary pattern as the other two builders, fed by
     * App.DB.getExpenseCurrencies.
     */
    protected void updateExpenseCurrencies()
    {
        String szDescription = "";
        Cursor c = App.DB.getExpenseCurrencies();
        if ( c != null )
        {
            int nCount = 0;
            if ( c.moveToFirst() )
            {
                do
                {
                    String szExpenseCurrency = c.getString(1);
                    
                    nCount++;
                    if ( nCount > 7 )
                    {
                        szDescription += ", ...";
                        break;
                    }
                        
                    if ( szDescription.length() > 0 )
                        szDescription += ", ";
                    
                    szDescription += szExpenseCurrency;
                } while ( c.moveToNext() );
            }
            c.close();
        }
        
        m_clickableExpenseCurrencies.setDescription(szDescription);
    }

	/**
	 * The Yes button starts the search. The result reaches onDeduplicateConfirmMerge on the UI
	 * thread, and only that dialog can start a merge.
	 */
	protected void onDeduplicate()
	{
		if ( App.DB == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.merge_duplicates_confirmation);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Clearing the flag keeps a cancel from an earlier run from stopping this search
				// at once.
				m_bCancelDedupe = false;

				final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
				{
					public boolean onProgress(String szProgress, final int nPos, int nStart, int nEnd)
					{
						// onProgress runs on the search thread, so the dialog update is posted to
						// m_handler. The return value becomes false once the user has cancelled.
						m_handler.post(new Runnable()
						{
							public void run()
							{
								updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_expenses), Integer.toString(nPos)), nPos);
							}
						});

						return !m_bCancelDedupe;
					}

					@Override
					public void onComplete()
					{
						m_handler.post(new Runnable()
						{
							public void run()
							{
								dismissGenericProgress();
							}
						});
					}
				};

				showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_expenses), "0"),
						0, new BaseActivity.ProgressCancelCallback()
						{
							@Override
							public void onCancel()
							{
								m_bCancelDedupe = true;
							}
						});
				// The search runs off the UI thread. Its list, which may be null or empty, is
				// posted back to open the merge confirmation.
				new Thread()
				{
					public void run()
					{
						final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords =
								App.DB.findDuplicateExpenses(callback);

						m_handler.post(new Runnable()
						{
							public void run()
							{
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

	protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if ( arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0 )
		{
			// The extra records are counted as size minus one per duplicate group. For example,
			// groups of 3 and 2 ids give 2 + 1 = 3 alongside the total expense count.
			int lTotalExpenses = (int)App.DB.getRecordCount("expenses");
			int lTotalDuplicates = 0;
			for ( ClSqlDatabase.DuplicateRecord record : arrayDuplicateRecords )
				lTotalDuplicates += record.DuplicateIds.size() - 1;
			builder.setTitle(R.string.app_name);
			builder.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(lTotalExpenses), Integer.toString(lTotalDuplicates)));
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					onDeduplicateMerge(arrayDuplicateRecords);
				}
			});
			builder.setNegativeButton(R.string.No, null);
			builder.show();
		}
		else // No duplicates found
		{
			// After a cancelled search the empty or null result shows nothing instead of the "no
			// duplicates" message.
			if ( !m_bCancelDedupe )
			{
				builder.setTitle(R.string.app_name);
				builder.setMessage(getString(R.string.no_duplicates_found));
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		}
	}

	protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
	{
		ClxSimpleDateFormat sdf = new ClxSimpleDateFormat("yyyy-MM-dd");

		if ( App.DB == null )
			return;

		// The backup name is the base database name plus "-dedupe-", the current date as
		// yyyy-MM-dd, "_enc" when the database is encrypted, and ".db". An example is
		// base-dedupe-yyyy-MM-dd_enc.db.
		String szBackupName = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + sdf.format(System.currentTimeMillis());
		if ( App.DB.isEncrypted() )
			szBackupName += "_enc";
		szBackupName += ".db";
		String szFolderBackups = App.getStorageLocationBackups(getContext());

		// The backup is made only if a file with that name is not already in the backups folder,
		// so a second merge on the same day keeps the first backup.
		if ( !new File(szFolderBackups + szBackupName).exists() )
			App.backupDatabase(getContext(), szBackupName);

		// The merge gets its own cancel state, separate from any cancel during the search.
		m_bCancelDedupe = false;

		final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
		{
			public boolean onProgress(String szProgress, final int nPos, int nStart, int nEnd)
			{
				m_handler.post(new Runnable()
				{
					public void run()
					{
						updateGenericProgress(getString(R.string.merging_records), nPos);
					}
				});

				return !m_bCancelDedupe;
			}

			@Override
			public void onComplete()
			{
				m_handler.post(new Runnable()
				{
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

		// The merge runs on a worker thread and posts no result back; the progress dialog closes
		// through the callback's onComplete.
		new Thread()
		{
			public void run()
			{
				App.DB.mergeDuplicateExpenses(arrayDuplicateRecords, callback);
			}
		}.start();
	}

	protected void onWipeDejaOfficeRecords()
	{
		// The prompt is the confirmation text formatted with the expense app name, and the
		// listener below checks what the user types.
		showTextInputDialog(  getContext().getString(R.string.app_name),
				Utility.getString(
						getContext().getString(R.string.wipe_records_confirmation_prompt),
						getContext().getString(R.string.app_name_Expense)),
				null, null, new TextInputDialog.OnTextInputListener()
		{
			@Override
			public void onResult(String szInput, boolean bButton3)
			{
				// The user must type "wipe" to confirm
				if ( szInput != null && szInput.equalsIgnoreCase("wipe") )
					onWipeDejaOfficeRecordsConfirmed();
			}
		});
	}

	protected void onWipeDejaOfficeRecordsConfirmed()
	{
		if ( App.DB != null )
		{
			// The null selection and arguments delete every row under Expenses.CONTENT_URI. The
			// toast is shown afterwards without checking how many rows were removed.
			App.DB.delete( Expenses.CONTENT_URI, null, null);
			Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected int getRecordType()
	{
		return 6;
	}
}
