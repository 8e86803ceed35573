/*
 * Settings screen for expense records. It builds the options layout, fills the controls from
 * stored preferences and writes them back. It shows short summaries of expense types, methods and
 * currencies, and each summary opens a list editor; the summary is refreshed when that editor
 * returns. It also runs a duplicate merge and a full wipe of expense records. The duplicate merge
 * scans on a background thread, asks the user to confirm, backs up the database, then merges on a
 * second thread. Both threads report progress through m_handler and stop when the shared
 * m_bCancelDedupe flag is set from the progress dialog's cancel callback.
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
import com.zaldanix.clusbsync.activities.expenses.ExpenseActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseCurrencyList;
import com.zaldanix.clusbsync.activities.expenses.ExpenseMethodList;
import com.zaldanix.clusbsync.activities.expenses.ExpenseTypeList;
import com.zaldanix.clusbsync.activities.expenses.ExpenseViewActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpensesListActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.options.DisplaySize;

import java.io.File;
import java.util.ArrayList;

/**
 * Options activity for expense records, built on the shared options base class, which calls the
 * load and save hooks overridden here.
 */
public class ExpenseOptionsActivity extends BaseOptionsActivity {
	public static final String TAG = "ExpenseOptionsActivity";
	
	/**
	 * These three display-size spinners are hidden in initializeView. loadSettings still sets
	 * their values, but saveSettings here does not write them.
	 */
	protected SettingsSpinner m_spinnerViewSize       = null;
	protected SettingsSpinner m_spinnerListSize       = null;
	protected SettingsSpinner m_spinnerEditSize       = null;
	protected SettingsClickable m_clickableExpenseTypes = null;
	protected SettingsClickable m_clickableExpenseMethods = null;
	protected SettingsClickable m_clickableExpenseCurrencies = null;

    private SettingsCheckBox m_checkLaunchInSearch = null;
    private SettingsCheckBox m_checkUseDejaExpense = null;
	private SettingsSpinner m_spinnerDefaultCategory = null;

    private SettingsClickable m_clickableDeduplicate = null;
    private SettingsClickable m_clickableWipeDejaOfficeRecords = null;
    /**
     * Set on the UI thread by the progress dialog's cancel callback and read by the worker's
     * progress callbacks. It is reset to false before each scan and before each merge.
     */
    protected boolean m_bCancelDedupe = false;

    /**
     * Request codes passed to startActivityForResult, so onActivityResult knows which summary to
     * rebuild.
     */
    protected static final int ACTIVITYRESULT_EXPENSETYPES = 1;
    protected static final int ACTIVITYRESULT_EXPENSEMETHODS = 2;
    protected static final int ACTIVITYRESULT_EXPENSECURRENCIES = 3;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();
			
        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.expense_options);
        
        LinearLayout layoutTitle = (LinearLayout) findViewById(R.id.LinearLayoutTitle);
        TitleBarHelper.addTitleBar(this,layoutTitle,this,34);
        
		m_spinnerListSize        = (SettingsSpinner)findViewById(R.id.SpinnerListSize);
		m_spinnerListSize.addDisplayOptions(this);
		
		m_spinnerViewSize        = (SettingsSpinner)findViewById(R.id.SpinnerViewSize);
		m_spinnerViewSize.addDisplayOptions(this);
		
		m_spinnerEditSize = (SettingsSpinner)findViewById(R.id.SpinnerEditSize);
		// Unlike the list and view spinners, the edit-size spinner offers only sizes 2 and 3
		// rather than the full set of display options.
		m_spinnerEditSize.addOption(DisplaySize.getDisplaySizeName(getContext(),2), 2L);
		m_spinnerEditSize.addOption(DisplaySize.getDisplaySizeName(getContext(),3), 3L);
		
		m_spinnerListSize.setVisibility(View.GONE);
		m_spinnerViewSize.setVisibility(View.GONE);
		m_spinnerEditSize.setVisibility(View.GONE);
		
		//Each of these opens a separate list activity for editing
		m_clickableExpenseTypes = (SettingsClickable)findViewById(R.id.ClickableExpenseTypes);
		m_clickableExpenseTypes.setEllipsizeDescription(true);
		// Each summary row opens its list editor for result. The matching update method then
		// rebuilds that row's text in onActivityResult.
		m_clickableExpenseTypes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExpenseTypes();
			}
		});

		m_clickableExpenseMethods = (SettingsClickable)findViewById(R.id.ClickableExpenseMethods);
		m_clickableExpenseMethods.setEllipsizeDescription(true);
		m_clickableExpenseMethods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExpenseMethods();
			}
		});
		
		m_clickableExpenseCurrencies = (SettingsClickable)findViewById(R.id.ClickableExpenseCurrency);
		m_clickableExpenseCurrencies.setEllipsizeDescription(true);
		m_clickableExpenseCurrencies.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExpenseCurrencies();
			}
		});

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

        m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);
		m_checkUseDejaExpense = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxUseExpense);
		
		m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
		// The options must be filled here, before loadSettings calls setOptionByObject with the
		// stored category string.
		fillDefaultCategorySpinner(m_spinnerDefaultCategory);
	}
	
	@Override
	protected int getRecordType() {
		return 6;
	}

	@Override
	protected void loadSettings() {
		super.loadSettings();
		
		// With no database open, the controls keep the defaults set up in initializeView. The base
		// class load has already run.
		if(App.DB == null)
			return;
		
		//Get the saved settings from the database
		//Load saved values
		m_spinnerListSize.setOption(DejaLink.loadDisplaySize(ExpensesListActivity.class, 0));
		m_spinnerViewSize.setOption(DejaLink.loadDisplaySize(ExpenseViewActivity.class, 0));
		m_spinnerEditSize.setOption(DejaLink.loadDisplaySize(ExpenseActivity.class, 0));
		// Selects the option whose object equals the stored string. An empty string is used when
		// no default category was ever saved.
		m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryExpense", ""));

		updateExpenseTypes();
		updateExpenseMethods();
		updateExpenseCurrencies();
		
		// Flags are stored as longs, 1 or 0, so any stored value other than 1 shows as unchecked.
		long iLaunchInSearch = App.getPrefLong("launchInSearchExpense", 0L);
		m_checkLaunchInSearch.setChecked(iLaunchInSearch == 1);

		long iUseDejaExpense = App.getPrefLong("useDejaExpense");
		m_checkUseDejaExpense.setChecked(iUseDejaExpense == 1);
	}

    @Override
    protected void saveSettings() {
        super.saveSettings();

        if(App.DB == null)
            return;

        // All three preferences are written inside one database transaction. A failure is logged
        // and swallowed, and endTransaction still runs so the transaction is never left open.
        App.DB.beginTransaction(TAG + ".saveSettings()");

        try {
            App.setPrefLong("launchInSearchExpense", m_checkLaunchInSearch.isChecked() ? 1L : 0L);
            App.setPrefLong("useDejaExpense", m_checkUseDejaExpense.isChecked() ? 1L : 0L);
			// The selected item object is cast to String, so the spinner's option objects must be
			// strings, as filled by fillDefaultCategorySpinner.
			App.setPrefStr("defaultCategoryExpense", (String)m_spinnerDefaultCategory.getSelectedItemObject());
        }catch(Exception ex) {
            Log.e(TAG, "saveOptions failed", ex);
        }

        App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The summary is rebuilt whatever resultCode the editor returned, and unknown request
		// codes are ignored.
		switch(requestCode) {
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
	
	protected void onExpenseTypes() {
		Intent intentSubCategories = new Intent(getContext(), ExpenseTypeList.class);
		startActivityForResult(intentSubCategories, ACTIVITYRESULT_EXPENSETYPES);
	}
	
	//Get expense types and create a comma delimited string of names. If we have more than 7 types, then we
	//end the string with the first 7 with , ... at the end
	protected void updateExpenseTypes() {
		Cursor cursor = App.DB.getExpenseTypes();

		//Build the list of names
		String strNames = "";
		if(cursor != null) {
            int iCount = 0;
			boolean bFound = cursor.moveToFirst();
			while (bFound) {
				// Column 1 of the cursor holds the display name. It is read before the count
				// check, so the eighth row is fetched but not shown.
				String strName = cursor.getString(1);

                iCount++;

                // Example: with nine types A to I, names A through G are appended. On the eighth
                // pass iCount becomes 8, so ", ..." is added and the loop stops, giving "A, B, C,
                // D, E, F, G, ...". With exactly seven rows, no ellipsis is added.
                if (iCount > 7) {
                    strNames += ", ...";
                    break;
                }

                if (strNames.length() > 0)
                    strNames += ", ";

                strNames += strName;

				bFound = cursor.moveToNext();
			}

			// A null cursor skips the loop, and the description is set to an empty string.
			cursor.close();
		}
		
		//Set the summary
		m_clickableExpenseTypes.setDescription(strNames);
	}
	
	protected void onExpenseMethods() {
		Intent intentSubCategories = new Intent(getContext(), ExpenseMethodList.class);
		startActivityForResult(intentSubCategories, ACTIVITYRESULT_EXPENSEMETHODS);
	}
	
	//Get expense methods and create a comma delimited string of names. If we have more than 7 methods, then we
	//end the string with the first 7 with , ... at the end
	protected void updateExpenseMethods() {
		// Methods come from the Expenses helper rather than from App.DB. The string is built the
		// same way, with a seven-name cap and column 1 as the name.
		Cursor cursor = Expenses.getMethods();

		//Build the list of names
		String strNames = "";
		if(cursor != null) {
            int iCount = 0;
			boolean bFound = cursor.moveToFirst();
			while (bFound) {
				String strName = cursor.getString(1);

                iCount++;

                if (iCount > 7) {
                    strNames += ", ...";
                    break;
                }

                if (strNames.length() > 0)
                    strNames += ", ";

                strNames += strName;

				bFound = cursor.moveToNext();
			}

			cursor.close();
		}
		
		//Set the summary
		m_clickableExpenseMethods.setDescription(strNames);
	}
	
	protected void onExpenseCurrencies() {
		Intent intentSubCategories = new Intent(getContext(), ExpenseCurrencyList.class);
		startActivityForResult(intentSubCategories, ACTIVITYRESULT_EXPENSECURRENCIES);
	}
	
	//Get expense currencies and create a comma delimited string of names. If we have more than 7 currencies, then we
	//end the string with the first 7 with , ... at the end
	protected void updateExpenseCurrencies() {
		// Same summary rule as the other two lists: up to seven names, then ", ..." if more rows
		// exist.
		Cursor cursor = App.DB.getExpenseCurrencies();
		
		//Build the list of names
		String strNames = "";
		if(cursor != null) {
			int iCount = 0;
			boolean bFound = cursor.moveToFirst();
			while(bFound) {
				String strName = cursor.getString(1);
				
				iCount++;

				if(iCount > 7) {
					strNames += ", ...";
					break;
				}
		    	
		    	if(strNames.length() > 0)
		    		strNames += ", ";
			    	
		    	strNames += strName;
		    			    	
				bFound = cursor.moveToNext();
			}

			cursor.close();
		}
		
		//Set the summary
		m_clickableExpenseCurrencies.setDescription(strNames);
	}

	/**
	 * First stage of the merge: confirm, then scan for duplicates in the background. The No button
	 * just closes the dialog.
	 */
	protected void onDeduplicate() {
		if(App.DB == null)
			return;

		//Merge duplicate records
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());	
		builder.setTitle(R.string.app_name);							
		builder.setMessage(R.string.merge_duplicates_confirmation);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cleared so that a cancel from an earlier run cannot stop this scan at once.
				m_bCancelDedupe = false;

				//Show progress while looking for duplicates
				DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
					@Override
					public boolean onProgress(String strMessage, int iPercent, int iRecord, int iTotal) {
						// Called on the scan thread, so the dialog update is posted to the UI
						// thread. Returning false once cancel has been requested tells the scan to
						// stop.
						m_handler.post(new Runnable() {
											public void run() {
												updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_expenses), Integer.toString(iPercent)), iPercent);
											}
										});
						return(!m_bCancelDedupe);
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

				//Show the progress meter to indicate how far along we are finding duplicates
				showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_expenses), "0"), 0, new BaseActivity.ProgressCancelCallback() {
					@Override
					public void onCancel() {
						m_bCancelDedupe = true;
					}								
				});

				//Now that we have the progress shown, now go into another thread to
				//find duplicate records while we are showing progress
				Thread thread = new Thread() {
					@Override
					public void run() {
						// The scan result is handed back to the UI thread, because
						// onDeduplicateConfirmMerge builds and shows dialogs.
						ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateExpenses(callback);

						m_handler.post(new Runnable() {
											public void run() {
												onDeduplicateConfirmMerge(arrayDuplicateRecords);
											}																		
										});
					}
				};
				thread.start();
			}
		});
		builder.setNegativeButton(R.string.No,null);				
		builder.show();
	}
	
	protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());	
		
		//See if we found any duplicates
		if(arrayDuplicateRecords == null || arrayDuplicateRecords.size() <= 0) {
			// An empty result after a cancel ends silently. Only an uncancelled scan that finds
			// nothing gets a message.
			if(!m_bCancelDedupe) {
				builder.setTitle(R.string.app_name);							
				builder.setMessage(getString(R.string.no_duplicates_found));
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
			return;
		}
		
		// Used only for the confirmation message, together with the number of records that would
		// be removed.
		int iTotalRecords = (int)App.DB.getRecordCount("expenses");
		
		//Go through the duplicates and find total in the list
		int iTotalDeletes = 0;
		for(ClSqlDatabase.DuplicateRecord record: arrayDuplicateRecords) {
			//There should always be one duplicate left so take the total and remove one
			iTotalDeletes += record.DuplicateIds.size() - 1;
		}
		
		builder.setTitle(R.string.app_name);							
		builder.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(iTotalRecords), Integer.toString(iTotalDeletes)));
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				onDeduplicateMerge(arrayDuplicateRecords);
			}
		});
		builder.setNegativeButton(R.string.No,null);				
		builder.show();		
	}
	
	protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		//Create the name for the backup database based on the name and the date
		ClxSimpleDateFormat sdf = new ClxSimpleDateFormat("yyyy-MM-dd");
		if(App.DB == null)
			return;
		// Name pattern is the base database name plus "-dedupe-" and the date in yyyy-MM-dd form.
		// "_enc" is added for an encrypted database, then ".db".
		String strFile = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + sdf.format(System.currentTimeMillis());
		if(App.DB.isEncrypted())
			strFile += "_enc";			
		strFile += ".db";		
		
		//If we don't have a backup then make one		
		if(!new File(App.getStorageLocationBackups(getContext()) + strFile).exists())
			BackupHelper.backupDatabase(getContext(), strFile);
				
		// Reset again because the scan's cancel may have left it true.
		m_bCancelDedupe = false;
		//Show progress while merging them
		DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
			@Override
			public boolean onProgress(String strMessage, int iPercent, int iRecord, int iTotal) {
				// Progress arrives from the merge thread, so the update is posted to the UI
				// thread. Returning false after a cancel asks the merge to stop.
				m_handler.post(new Runnable() {
									public void run() {
										updateGenericProgress(getString(R.string.merging_records), iPercent);
									}
								});
				return(!m_bCancelDedupe);
			}
			
			@Override
			public void onComplete() {
				// The dialog is closed only through onComplete, so it stays open unless the merge
				// calls this callback.
				m_handler.post(new Runnable() {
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
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				// The merge runs on its own thread so the UI stays responsive while the progress
				// dialog is updated.
				App.DB.mergeDuplicateExpenses(arrayDuplicateRecords, callback);
			}
		};
		thread.start();				
	}

    protected void onWipeDejaOfficeRecords() {
        showTextInputDialog(getContext().getString(R.string.app_name), Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt),
                        getContext().getString(R.string.app_name_Expense)),
                null,
                null,
                new TextInputDialog.OnTextInputListener() {
                    @Override
                    public void onResult(String strInput, boolean bDefault, GenericOptionList.GenericOption optionSelected) {
                        // The wipe goes ahead only when the user types "wipe", in any letter case.
                        // Null or any other input does nothing.
                        if (strInput == null || !strInput.equalsIgnoreCase("wipe"))
                            return;

                        //Wipe the records from the database
                        onWipeDejaOfficeRecordsConfirmed();
                    }
                });
    }

    protected void onWipeDejaOfficeRecordsConfirmed() {
        if(App.DB != null) {
            // Null selection and arguments delete every row at the expense content URI. No backup
            // is made first, unlike the merge.
            App.DB.delete(Expenses.CONTENT_URI, null, null);
            Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
        }
    }
}
