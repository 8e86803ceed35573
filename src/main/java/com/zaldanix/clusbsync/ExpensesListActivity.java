/*
 * Shows expense records from App.DB as a list that can be sorted, grouped and filtered by
 * category, and lets the user view, add, edit, delete, recategorize, export, purge and hear
 * records read aloud. onCreate opens the database and calls initializeView, which sets up the
 * title bar, sort and category controls, then calls setupCursorAndListView; that method builds the
 * cursor with buildCursor and binds rows through ExpenseCursorAdapter and ExpenseViewBinder.
 * buildCursor reads the sort and grouping preferences each time it runs, so a change to them takes
 * effect only when refreshList(true) builds a new cursor; refreshList(false) just requeries. The
 * binder caches where each group starts, so that cache is cleared whenever the cursor is rebuilt
 * or its rows may have moved. In tablet mode records open in a side pane instead of separate
 * activities.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Expenses;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Also serves as the adapter's FilterQueryProvider, so typed filter text reaches runQuery, which
 * rebuilds the cursor with that filter.
 */
public class ExpensesListActivity extends BaseListActivity implements FilterQueryProvider
{
	private static final String TAG = "ExpensesListActivity";
	
	/**
	 * Static, so every instance shares it; onView stores the tapped row position here before it
	 * launches the view screen, and onCreate and onDestroy reset it to -1.
	 */
	public static int m_iCursorPosition = -1;
	/**
	 * Static copy of App.DB.m_cLastQueryInfo, taken right after each expense query in buildCursor.
	 */
	public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
	
	/**
	 * Last ORDER BY text built by buildCursor; it is rebuilt from scratch on every call.
	 */
	private String mSortStr;
	/**
	 * showDialog id for the purge-by-date picker that onCreateDialog builds.
	 */
	private static final int DIALOG_DELETEOLD = 1;
	
	/**
	 * Replaced by a new binder each time setupCursorAndListView runs; onActivityResult, onGroupBy
	 * and onChangeDisplaySizeRefresh call it, so they rely on that setup having run.
	 */
	private ExpenseViewBinder m_cExpenseViewBinder = null;
	
	/**
	 * Currency info keyed by currency id. It is loaded once in onCreate and used to format amounts
	 * in rows and in text-to-speech, and it stays null if the database failed to open.
	 */
	protected HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> m_hashCurrencyInfo = null;
	
	@Override
	protected int getVoiceCommandAppID() { return 6; }	
	
	@Override protected int getMenuId()     { return R.menu.mainmenu; }
	@Override protected int getRecordType() { return 6; }
	@Override protected int getViewLayoutId() { return R.layout.expense_view; }
	/**
	 * The layout is chosen with App.useInterfaceV4OrHigher, the same test that picks header colors
	 * and row margins elsewhere in this class.
	 */
	@Override protected int getEditLayoutId() { if (App.useInterfaceV4OrHigher(getContext())) return R.layout.expense_edit_newinterface; else return R.layout.expense; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Reset because the field is static and may still hold a position from an earlier
		// instance.
		m_iCursorPosition = -1;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if (isTabletMode())
        	createTabletModeActivities();
		
        // If opening fails and encryption is on, the view is built before the password is asked
        // for; otherwise the activity finishes and shows the sdcard message.
        if (App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success)
        {   // Verify the encryption password if the database failed to open
            if (ClSqlDatabase.useEncryption(getContext()))
            {
            	initializeView();
                verifyEncryptionPassword();
            }
            else
            {
                finish();
                Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
                DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
            }
        }
        else
        {
	        // Must run before initializeView: the binder formats amounts with the currency map,
	        // and getSortByOptions and buildCursor read m_lGroupBy and m_lGroupBySortOrder.
	        m_hashCurrencyInfo = App.DB.getExpenseCurrencyInfoMap();
	        
	        m_iContextMenuID = R.menu.expense_list_context;
	        m_lGroupBy = App.getPrefLong("groupByExpenses", 0);
			m_lGroupBySortOrder = App.getPrefLong("groupByExpensesSortOrder");
	        
	        initializeView();
        }
	}
	
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
						
		setContentView(R.layout.base_list);
		
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 23);
        if (!isTabletMode())
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);

        getListView().setFastScrollEnabled(true);
        
        m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
        
		// setSortOrderOption also calls refreshList(true). On the first call from onCreate that
		// returns at once, because the list adapter is only set later by setupCursorAndListView.
		m_iSelectedSortOrderOptionsIndex = 0;
		setSortOrderOption(App.getPrefStr("expensePrimarySortDirection", "ASC"));
        
        initContextMenu();
        getSortByOptions(true);  // This may also call findSortByIndex() to set m_iSelectedSortByOptionsIndex
        setupListItemContextMenu();
        
        initializeCategoryInfoArray();
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
		
        // Builds the cursor and adapter. It comes after the sort and group setup above because
        // buildCursor reads that state.
        setupCursorAndListView();
        initializeFilterEditText(false);
	}


	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Cleared again because the static position would otherwise outlive this instance.
		m_iCursorPosition = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Dialogs from the base class come first; only ids it does not create reach the switch
		// below.
		Dialog dialog = super.onCreateDialog(id);
		
		if (dialog != null)
			return dialog;

		switch(id)
		{
			case DIALOG_DELETEOLD:
				ClxDatePickerDialog dpd = new ClxDatePickerDialog(getContext(), getDialogTheme());
				dialog = dpd;
				
				// Set up the dialog
				dpd.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() 
				{
					// Carries the chosen cutoff in milliseconds from the date callback to the Yes
					// handler below, which reads it when the user confirms.
					long m_calDate;
					
					public void onDateSelected(int year, int monthOfYear, int dayOfMonth) 
					{
						// Figure out the formatted date
						ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getLongDateFormat(ExpensesListActivity.this.getContext());
						Calendar cal = Calendar.getInstance();
						// Calendar.getInstance starts at the current time, and set changes only
						// year, month and day, so the cutoff is the chosen date at the current
						// time of day.
						cal.set(year, monthOfYear, dayOfMonth);
						this.m_calDate = cal.getTimeInMillis();
						
						String strDate = dateFormat.format(cal.getTime());
						
						AlertDialog.Builder builder = new AlertDialog.Builder(ExpensesListActivity.this.getContext());
						builder.setTitle(R.string.purge_expenses);
						builder.setMessage(ExpensesListActivity.this.getContext().getString(R.string.purge_expenses_confirm).replace("%1", strDate));
						builder.setNegativeButton(R.string.No, null);
						builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
						{
									public void onClick(DialogInterface dialog, int id) 
									{
										// Calculate the search string
										ArrayList<String> listSQL = new ArrayList<String>();
										// Deletes rows whose datetime is before the cutoff and
										// greater than 0, so rows with a zero datetime survive the
										// purge. With a cutoff of 1700000000000, a row at
										// 1600000000000 is removed and a row at 0 is kept.
										String strSQL = "datetime < ? AND datetime > ?";
										listSQL.add(Long.toString(m_calDate));
										listSQL.add(Long.toString(0));
										String[] astrParams = listSQL.toArray(new String[listSQL.size()]);
										
										// Afterwards refreshList(false) only requeries, since
										// sort, group and filter have not changed.
										if (App.DB != null)
											App.DB.delete(Expenses.CONTENT_URI, strSQL, astrParams);		
										
										// Update the list
										ExpensesListActivity.this.refreshList(false);
									}
								});
						builder.show();
					}
				});
				break;
					
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_DELETEOLD:
				// Runs each time the dialog is shown, so the picker reopens on today's date rather
				// than on the last choice.
				Calendar cal = Calendar.getInstance();
				((ClxDatePickerDialog)dialog).initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				break;
					
		}
	}
	
	@Override
	public Cursor runQuery(CharSequence constraint) 
	{
		// Stored before buildCursor runs so that the new query uses the typed constraint.
		m_sFilter = constraint.toString();
		
        Cursor cursor = null;
        if (App.DB != null)
        	cursor = buildCursor();   
		
        // The returned cursor goes to the adapter, so startManagingCursor ties it to the activity
        // lifecycle.
        if (cursor != null)
			startManagingCursor(cursor);

		return cursor;
	}	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		if (App.DB == null)
			return;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return onMenuItem(item.getItemId());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{   // The search key has been pressed, open the search field
			onShowSearch();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The request codes come from this class: 588205 from onAdd, 588200 from onView and 588201
	 * from onEdit. Any exception while refreshing is logged and swallowed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		try
		{
			switch(requestCode)
			{
				// After an add the header cache is cleared and the cursor requeried, because a new
				// row can shift where groups start.
				case 588205:
					m_cExpenseViewBinder.resetHeaders();
					getCursor().requery();
					notifyDataSetChanged();
					break;
				
				case 588201:   // User may have edited the current expense so update the list
				case 588200:   // User may have edited the current expense so update the list
					m_cExpenseViewBinder.resetHeaders();
					notifyDataSetChanged();
					break;
			}
		}
		catch (Exception e)
		{
		    Log.e(TAG, "onActivityResult()", e);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
        super.onContextItemSelected(item);

        onMenuItem(item.getItemId());
        return true;
	}	
	
	/**
	 * Reads column 13 of the record for the confirmation text, then hands the prompt and deletion
	 * to App.deleteExpenseConfirm, whose callback gets the button pressed.
	 */
	@Override
	protected void onDelete(long lRecordID)
	{
		super.onDelete(lRecordID);
		
		// Grab what we need for the confirmation dialog
		String sCompanyName = "";
		Cursor cursor = App.DB.getExpense(lRecordID);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				sCompanyName = cursor.getString(13);
			cursor.close();
		}
		
		// Confirm the deletion
		App.deleteExpenseConfirm(getContext(), lRecordID, sCompanyName, new DejaLink.GenericCallback()
		{
			public void onComplete(int status)
			{
				// Clears the shown id in tablet mode after a confirmed delete; buildCursor
				// replaces an id of 0 or less with the first non-private record whenever it runs.
				if (status == DialogInterface.BUTTON_POSITIVE)
				{
					if (isTabletMode())
						m_lViewRecordId = 0;
				}
				
				if (isMultiSelectMode())
					enableMultiSelectMode(false);
				refreshList();

				if (isTabletMode())
					showTabletViewRecord(m_lViewRecordId);

				// Reports record type 6, the same value getRecordType returns.
				onUserDeletedRecord(6, lRecordID);
			}
		});
	}	

	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.adjustContextMenu(menu, menuInfo);
		
		// menuInfo is null when the menu opens from the LinearLayoutLeft area rather than from a
		// list row, and in that case edit and delete are hidden.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		ListAdapter list = getListAdapter();
		Cursor cursor = ((SimpleCursorAdapter)list).getCursor();
		if (info == null || !cursor.moveToPosition(info.position))
		{   // We are not on an actual expense record
			menu.findItem(R.id.item_menu_edit).setVisible(false);
			menu.findItem(R.id.item_menu_delete).setVisible(false);
		}
		
		// Shortcut and read-aloud items are shown only in tablet mode while the pane is viewing a
		// record.
		boolean bVisible = (isTabletMode() && isTabletModeOnViewRecord());
		menu.findItem(R.id.item_menu_createshortcut).setVisible(bVisible);
		menu.findItem(R.id.item_menu_tts_record).setVisible(bVisible);
	}	
	
	protected boolean onMenuItem(int iMenuItemId)
	{
		boolean bHandled = false;
		
		// The base handler runs first. The switch then adds export and purge, and the base result
		// is kept unless one of those ids matched.
		bHandled = super.onMenuItem(iMenuItemId);

		switch (iMenuItemId)
    	{
    		case R.id.item_menu_export:
    			// The export uses the category filter currently shown.
    			Expenses.emailExport(this, getCategoryFilter());
    			bHandled = true;
    			break;

    		case R.id.item_menu_purge:
    			showDialog(DIALOG_DELETEOLD);
    			bHandled = true;
    			break;
    	}			
		
		return bHandled;
	}
	
	/**
	 * Returns true whatever the base returned, but it shows or launches a record only when the
	 * base returns true.
	 */
	@Override
	protected boolean onView(int iPosition, long lID)
	{
		boolean bReturn = super.onView(iPosition, lID);

		if (bReturn)
		{
			if (isTabletMode())
				showTabletViewRecord(lID);
			else
			{
				Uri rowUri = ContentUris.withAppendedId(Expenses.CONTENT_URI, lID);
				// The static position is saved before the view activity starts; that activity's
				// result comes back as 588200.
				m_iCursorPosition = iPosition;
				
				Intent intent = new Intent(this, ExpenseViewActivity.class);
				intent.setData(rowUri);
				intent.setAction(Intent.ACTION_VIEW);
				startActivityForResult(intent, 588200);
			}
		}
		
		return true;
	}
	
	@Override
	protected boolean onEdit(int iPosition, long lID, Bundle cExtras)
	{
		boolean bReturn = super.onEdit(iPosition, lID, cExtras);
		
		if (bReturn)
  		{
			if(isTabletMode())
			{
  				// In tablet mode an id of 0 keeps the record already in the pane, so the edit
  				// applies to m_lViewRecordId; if that is also 0, nothing opens.
  				if (lID != 0)
  					m_lViewRecordId = lID;
  				if(m_lViewRecordId != 0)
  				{
  					showTabletEditRecord(m_lViewRecordId, cExtras);
  				}
			}
			else
			{
				Uri rowUri = ContentUris.withAppendedId(Expenses.CONTENT_URI, lID);
										
				Intent intent = new Intent(this, ExpenseActivity.class);
				intent.setData(rowUri);
				intent.setAction(Intent.ACTION_EDIT);
				if (cExtras != null)
					intent.putExtras(cExtras);
				startActivityForResult(intent, 588201);
			}
  		}
		
		return bReturn;
	}
	
	protected void onChangeDisplaySize(int iID)
	{   // Update the record view as needed
		// Captured before super updates m_iDisplaySizeID, so the refresh below happens only when
		// the size really changes.
		int iOriginalID = m_iDisplaySizeID;
		
        super.onChangeDisplaySize(iID);
        
        if (iOriginalID != iID)
		{
    		if (App.useInterfaceV4OrHigher(getContext()))
    		{
    			onChangeDisplaySizeRefresh();
    		}
    		else
    		{
    			// The older interface asks whether to save the new size for the view and edit
    			// screens too. Both answers refresh the list; only Yes saves the size.
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(R.string.app_name);
    			builder.setMessage(R.string.change_display_size_question);
    			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					onChangeDisplaySizeRefresh();
    					DejaLink.saveDisplaySize(ExpenseViewActivity.class, m_iDisplaySizeID, 0);
    					DejaLink.saveDisplaySize(ExpenseActivity.class, m_iDisplaySizeID, 0);
    				}
    			});
    			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					onChangeDisplaySizeRefresh();
    				}
    			});
    			builder.show();
			}
		}
	}
	
	/**
	 * initializeView sets the content view again and, through setupCursorAndListView, creates a
	 * new adapter and binder.
	 */
	protected void onChangeDisplaySizeRefresh()
	{
		m_cExpenseViewBinder.setStyle(getStyle());
		initializeView();
		((SimpleCursorAdapter)getListAdapter()).notifyDataSetChanged();
	}	

	protected void onOptions() 
	{
		super.onOptions();

		// With alternate context items present, the options activity opens; otherwise the context
		// menu registered on LinearLayoutLeft is shown.
		if (m_arrayAlternateContextItems != null)
		{
	        Intent intent = new Intent(this, ExpenseOptionsActivity.class);
	        startActivity(intent);
		}
		else
		{
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
		}
	}
	
	protected void onAdd() 
	{
		super.onAdd();

		if (isTabletMode())
  		{
			showTabletEditRecord(0);
  		}
  		else
  		{
  			String sCategory = getFirstCategoryFilter();
  			
  			Intent intent = new Intent(this, ExpenseActivity.class);
  			intent.setAction(Intent.ACTION_INSERT);
  			// The filter is passed as the new record's category only when it names one category
  			// (not "*" or "-") and no default expense category is set. For example, filter Travel
  			// with an empty default sends extraCategory Travel.
  			if (sCategory != null && !sCategory.equalsIgnoreCase("*") && !sCategory.equalsIgnoreCase("-"))
  			{
  				String sDefCategory = App.getPrefStr("defaultCategoryExpense", "");
  				if (sDefCategory == null || sDefCategory.length() == 0)
  					intent.putExtra("extraCategory", sCategory);
  			}
  			
  			startActivityForResult(intent, 588205);
  		}
	}
	
	/**
	 * The preference saved here is the one loadCategoryFilter reads back. refreshList(true) is
	 * needed because the category is part of the query, not just the sort.
	 */
	protected void onChangeCategoryFilter(String sCategory)
	{
		super.onChangeCategoryFilter(sCategory);
		
		App.setPrefStr("expenseCategory", sCategory);
		refreshList(true);
	}
	
	/**
	 * Build the expense cursor
	 * @return the cursor, or null if the database is not open
	 */
	protected Cursor buildCursor()
    {
		// Everything in the query comes from preferences and member state: category filter,
		// primary and secondary sort with direction, group-by option and order, text filter and
		// private flags. Callers change those first and then call this.
		String sCategory = getCategoryFilter();
		String sPrimarySort = App.getPrefStr("expensePrimarySort", "typeString");
		String sSecondarySort = App.getPrefStr("expenseSecondarySort", "autoid");
		String sPrimarySortDir = App.getPrefStr("expensePrimarySortDirection", "ASC");
		
		// The below sql combines the two sort orders so the user sees the more important sort order
		// first, but to keep the records together we'll also sort by the less important sort order.
		mSortStr = "";
		// Group order 0 sorts groups ascending. The postfix is the opposite direction and is used
		// only for specialCode under category grouping.
		String sGroupByPrefix = (m_lGroupBySortOrder == 0)?"ASC":"DESC";
		String sGroupByPostfix = (m_lGroupBySortOrder == 0)?"DESC":"ASC";
		boolean bGroupBySpecialCode = false;
		boolean bGroupByContactSort = false;
		if (sPrimarySort != null && sPrimarySort.length() > 0)
		{
			if (mSortStr.length() > 0)
				mSortStr = mSortStr + ", ";
			// Zero dates sort as if they were the largest long value. nullif turns 0 into NULL,
			// ifnull swaps in 9223372036854775807, and max keeps that value; a real time d gives
			// max(d, d) = d. So with ASC, undated rows come last.
			if (sPrimarySort.equals("datetime"))
				mSortStr = mSortStr + " max(datetime,ifnull(nullif(datetime,0),9223372036854775807)) " + sPrimarySortDir;
			else
			{   
				mSortStr = mSortStr + sPrimarySort;
				// Type and category text compare with COLLATE LOCALIZED; other primary columns
				// compare as stored.
				if (sPrimarySort.equals("typeString") || sPrimarySort.equals("clxcategory"))
					mSortStr = mSortStr + " COLLATE LOCALIZED " + sPrimarySortDir;
				else
					mSortStr = mSortStr + " " + sPrimarySortDir;
			}
		}
		// The secondary sort follows the primary one. With primary datetime, secondary typeString,
		// direction ASC and no grouping, the result is the max(...) expression with ASC, then ",
		// typeString COLLATE LOCALIZED".
		if (sSecondarySort != null && sSecondarySort.length() > 0)
		{
			if (mSortStr.length() > 0)
				mSortStr = mSortStr + ", ";
			mSortStr = mSortStr + sSecondarySort;
			if (sSecondarySort.equals("typeString"))
				mSortStr = mSortStr + " COLLATE LOCALIZED";
			
			// If the primary sort option is amount and
			// we are sorting by amount make the sort
			// direction the same for the amount order
			if (sPrimarySort.equals("currency") && sSecondarySort.equals("amount"))
				mSortStr = mSortStr + " " + sPrimarySortDir;
		}

		// Grouping puts its key in front of the sort text, so rows of one group stay together and
		// the chosen sort orders rows inside each group.
		if (m_lGroupBy != 0)
		{
			switch ((int)m_lGroupBy)
			{
			// With all categories shown, rows are split by specialCode first, in the direction
			// opposite to the group order, then by category. For order 0 the prefix is
			// "specialCode DESC, clxcategory COLLATE LOCALIZED ASC, ", and getExpenses is told
			// through bGroupBySpecialCode.
			case 2:
				 if (sCategory == null || sCategory.equalsIgnoreCase("*")) 
				{
					String sGroupBy = "specialCode " + sGroupByPostfix + ", clxcategory COLLATE LOCALIZED " + sGroupByPrefix;
					bGroupBySpecialCode = true;
					mSortStr = sGroupBy + ", " + mSortStr;
				}
				else
				{
					String sGroupBy = "clxcategory COLLATE LOCALIZED " + sGroupByPrefix;
					mSortStr = sGroupBy + ", " + mSortStr;
				}
				break;

			case 3:
			{
				String sGroupBy = "typeString COLLATE LOCALIZED " + sGroupByPrefix;
				mSortStr = sGroupBy + ", " + mSortStr;
				break;
			}
			case 4:
			{
				String sGroupBy = "currency COLLATE LOCALIZED " + sGroupByPrefix;
				mSortStr = sGroupBy + ", " + mSortStr;
				break;
			}
			// Contact grouping replaces the sort text entirely instead of prefixing it, and tells
			// getExpenses through bGroupByContactSort.
			case 5:
			{
				String sGroupBy = "contacts.fullName COLLATE LOCALIZED " + sGroupByPrefix;
				mSortStr = sGroupBy;
				bGroupByContactSort = true;
				break;
			}
			case 6:
			{
				String sGroupBy = "max(datetime,ifnull(nullif(datetime,0),9223372036854775807)) " + sGroupByPrefix;
				mSortStr = sGroupBy + ", " + mSortStr;
				break;
			}
			case 1:
			{
				String sGroupBy = "location COLLATE LOCALIZED " + sGroupByPrefix;
				mSortStr = sGroupBy + ", " + mSortStr;
				break;
			}
			}
		}
		
		Cursor cursor = null;
		// A null category filter means all categories and is passed to the query as "*".
		if (sCategory == null)
			sCategory = "*";
		
		// The flag passed to getExpenses is the negation of m_bHidePrivate. It is forced to false
		// while private rows are masked and search text is present.
		boolean bHidePrivate = !m_bHidePrivate;
		String sFilter = getFilter();
		if (m_bMaskPrivate && sFilter != null && sFilter.length() > 0)
			bHidePrivate = false;

		if (App.DB != null)
		{
			cursor = App.DB.getExpenses(sFilter, sCategory, mSortStr, bHidePrivate, bGroupBySpecialCode, bGroupByContactSort);   
			m_cLastQueryInfo = App.DB.m_cLastQueryInfo;
		}
		
		// The rows may now differ, so the cached group start positions are cleared.
		if (m_cExpenseViewBinder != null)
			m_cExpenseViewBinder.resetHeaders();
		
		// Make sure we're still viewing the correct record if we're in tablet mode
		if (isTabletMode() && m_lViewRecordId <= 0)
			m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
		
		return cursor;
    }
	
	/**
	 * With bChangeLoop true, or with no cursor yet, the current cursor is closed and a new one is
	 * built from the current settings. Otherwise the same query is rerun, so new sort, group or
	 * category settings are not picked up. It returns at once before the adapter exists.
	 */
	protected void refreshList(boolean bChangeLoop)
	{
		if (getListAdapter() == null)
			return;

	    Cursor cursor = getCursor();
	    
		if (bChangeLoop || cursor == null)
		{
	    	if (cursor != null)
	    		cursor.close();
	    	cursor = buildCursor();
	    	if (cursor != null)
				((SimpleCursorAdapter)getListAdapter()).changeCursor(cursor);
		}
		else
			cursor.requery();
	    
	    // The pane shows m_lViewRecordId, which buildCursor may just have replaced.
	    if (isTabletMode())
	    	showTabletViewRecord(m_lViewRecordId);
	}	
	
	/**
	 * Return whether or not a record is private.
	 * @param iPosition
	 * @return True if the current row is private.
	 */
	protected boolean isPrivate(int iPosition)
	{
		// A row is private when column 5 is 1; a missing cursor or an invalid position counts as
		// not private.
		super.isPrivate(iPosition);

		ListAdapter list = getListAdapter();
		Cursor cursor = ((SimpleCursorAdapter)list).getCursor();
		Long nPrivate = 0L;
		
		if (cursor != null && cursor.moveToPosition(iPosition))
			nPrivate = cursor.getLong(5);
		
		return (nPrivate == 1);
	}	
	
	/**
	 * The sort setters store preferences and then refresh. With bRefresh false the old query is
	 * reused, so the new order appears only after a later refreshList(true). onSortType leaves the
	 * secondary sort unchanged.
	 */
	protected void onSortType(boolean bRefresh)
	{
		App.setPrefStr("expensePrimarySort", "typeString");
		refreshList(bRefresh);
	}
	
	/**
	 * Orders rows by currency, then by amount; buildCursor gives amount the primary direction only
	 * for this currency/amount pair.
	 */
	protected void onSortAmount(boolean bRefresh)
	{
		App.setPrefStr("expensePrimarySort", "currency");
		App.setPrefStr("expenseSecondarySort", "amount");
		refreshList(bRefresh);
	}	
	
	protected void onSortDate(boolean bRefresh)
	{
		App.setPrefStr("expensePrimarySort", "datetime");
		App.setPrefStr("expenseSecondarySort", "typeString");
		refreshList(bRefresh);
	}	
	
	protected void onSortCategory(boolean bRefresh)
	{
		App.setPrefStr("expensePrimarySort", "clxcategory");
		App.setPrefStr("expenseSecondarySort", "typeString");
		refreshList(bRefresh);
	}
	
	/**
	 * Styles each new row once and tags each bound row with its cursor position.
	 */
	class ExpenseCursorAdapter extends SimpleCursorAdapter
	{
		/**
		 * Screen density, used in newView to turn a 2 dp margin into pixels.
		 */
		protected DisplayMetrics m_dm = null;
		
		public ExpenseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			
			m_dm = App.getDisplayMetrics(context);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View row_view = super.newView(context, cursor, parent);

			((TextView)row_view.findViewById(R.id.expense_section_header)).setTextAppearance(ExpensesListActivity.this.getContext(), ExpensesListActivity.this.getStyle());
			((TextView)row_view.findViewById(R.id.expense_type)).setTextAppearance(ExpensesListActivity.this.getContext(), ExpensesListActivity.this.getStyle());
			((TextView)row_view.findViewById(R.id.expense_amount)).setTextAppearance(ExpensesListActivity.this.getContext(), ExpensesListActivity.this.getStyle());
			((TextView)row_view.findViewById(R.id.expense_date)).setTextAppearance(ExpensesListActivity.this.getContext(), ExpensesListActivity.this.getStyleSmall());
			((TextView)row_view.findViewById(R.id.expense_vendor)).setTextAppearance(ExpensesListActivity.this.getContext(), ExpensesListActivity.this.getStyleSmall());
			
			BaseActivity.updateAllFonts((ViewGroup)row_view);
			
            // adjust the left over areas
			View LinearLayoutLines = row_view.findViewById(R.id.LinearLayoutLines);
			// Measures the lines block without limits to get its natural height. That height then
			// sizes the clickable category area and, on the older interface, the category color
			// line; a measured 60 px sets both to 60.
			int iSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED , View.MeasureSpec.UNSPECIFIED);
			LinearLayoutLines.measure(iSpec, iSpec);
			
            int iExtraSpace = LinearLayoutLines.getMeasuredHeight();
            if (iExtraSpace > 0)
            {
            	row_view.findViewById(R.id.ViewCategoryClickable).getLayoutParams().height = iExtraSpace;
            	
            	if (App.useInterfaceV4OrHigher(getContext()))
            	{
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)row_view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
                    // density * 2 converts 2 dp to pixels, for example 6 px at density 3.
                    params.leftMargin = (int)(m_dm.density * 2);
            	}
            	else
            	{
                    row_view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iExtraSpace;
            	}
            }
            
            // Set the second line text color
            int color;
        	// The vendor and date line color follows the theme: the white theme uses one resource
        	// color and any other theme uses the other.
        	if (m_iThemeID == R.style.CLTheme_White)
        		color = getResources().getColor(R.color.list_second_line_themewhite);
        	else
        		color = getResources().getColor(R.color.list_second_line_themeblack);
            
            ((TextView)row_view.findViewById(R.id.expense_vendor)).setTextColor(color);
            ((TextView)row_view.findViewById(R.id.expense_date)).setTextColor(color);
            
			return row_view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			
			// The tag stores the row's current cursor position.
			view.setTag(Integer.valueOf(cursor.getPosition()));
		}		
	}

	/**
	 * Fills the mapped views of each row: selection checkbox, group headers, date, amount,
	 * category color line and plain text. Private rows are masked with asterisks when
	 * m_bMaskPrivate is set.
	 */
	class ExpenseViewBinder implements SimpleCursorAdapter.ViewBinder
	{
		private ClxSimpleDateFormat mDueDateFormat = null;
		
		private int mSectionsCol = 0;
		protected int m_iStyle = 0;
		protected int m_iStyleSmall = 0;
		/**
		 * Cursor column that holds the group key, or -1 when there is no grouping.
		 * updateGroupByColumn sets it from m_lGroupBy.
		 */
		private int m_iGroupByColumn = -1;
		protected View.OnClickListener m_cCategoryViewClick = null;
		/**
		 * Maps an upper-cased group key to the cursor position of its group's first row.
		 * setViewValue fills it lazily and resetHeaders empties it; it must be emptied whenever
		 * row order or content changes. Upper-casing matches the case-insensitive comparison used
		 * when scanning.
		 */
		public Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();
		
		ExpenseViewBinder(int iStyle)
		{
			mDueDateFormat = ClxSimpleDateFormat.getDateFormat(ExpensesListActivity.this);
			
			// Headers are cleared and the group column is set before any row is bound.
			resetHeaders();
			setStyle(iStyle);
			updateGroupByColumn();
			
			m_cCategoryViewClick = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ExpensesListActivity.this.showCategoryAddEditDeleteDialog((Integer)v.getTag());
				}
			};
		}
		
		public void setStyle(int iStyle)
		{
			m_iStyle = iStyle;
			
			m_iStyleSmall = R.style.BusinessTheme_Small;
			// Display size ids 3 and 2 pick other small styles; any other id keeps the default
			// small style.
			switch(m_iDisplaySizeID)
			{
				case 3: m_iStyleSmall = R.style.TypeATheme_Small;    break;
				case 2: m_iStyleSmall = R.style.DelightfulTheme_Small; break;
			}
		}

		public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
		{
			boolean bHandled = false;
			int iColor = getContext().getResources().getColor(R.color.groupby_header);
			
			// Read for every view so that date and text can be masked on private rows.
			long nPrivate = cursor.getLong(5);
			boolean bPrivate = (nPrivate == 1);
			
			if (App.useInterfaceV4OrHigher(getContext()))
				iColor = App.Colors.ColorGroupByBackground;
			
			TextView textView;
			if (view instanceof TextView)
				textView = (TextView) view;
			else
				textView = null;
			
			// The checkbox is bound from the _id mapping, but its state comes from the
			// multi-select selection at this position.
			if (view.getId() == R.id.checkBoxSelected)
			{
				CheckBox check = (CheckBox)view;
				if (isMultiSelectMode())
				{
					check.setVisibility(View.VISIBLE);
					check.setChecked(isListItemSelected(cursor.getPosition()));
				}
				else
				{
					check.setVisibility(View.GONE);
				}
				bHandled = true;
			}
			else if (view.getId() == R.id.expense_section_header || view.getId() == R.id.LinearLayoutHeaderMain)
			{
				if (m_iGroupByColumn >= 0)
				{
					Integer colHeader;
					String sCurrentHeader = getGroupBy(cursor);
					// Both the text header and the layout header of a row look up the same cached
					// key.
					colHeader = (Integer) m_hashHeaders.get(sCurrentHeader.toUpperCase());
					
					// Find the first row of this group and remember it
					int iCurrentPosition = cursor.getPosition();
					// On a cache miss it walks back from this row until the group key changes; the
					// group starts one row after that, or at 0 if the top is reached. For keys A,
					// A, B, B, B, binding row 4 stops at row 1 and caches B at 2. The cursor is
					// moved back because the adapter is still binding this row.
					if (colHeader == null)
					{
						while(cursor.moveToPrevious())
						{
							if (!getGroupBy(cursor).equalsIgnoreCase(sCurrentHeader))
							{
								colHeader = cursor.getPosition() + 1;
								break;
							}
						}
						if (colHeader == null)
							colHeader = 0;
						cursor.moveToPosition(iCurrentPosition);
						
						m_hashHeaders.put(sCurrentHeader.toUpperCase(), colHeader);
					}

					// Only the first row of a group shows its header; every other row hides it.
					if (colHeader != null && iCurrentPosition == colHeader)
					{
						int iBorderColor = iColor;
						// Category grouping takes the raw category and its color. The no-category
						// name becomes empty so it gets the empty-category color and the fallback
						// label below.
						if (m_lGroupBy == 2)
						{
							sCurrentHeader = cursor.getString(m_iGroupByColumn);
							if (sCurrentHeader != null && sCurrentHeader.equalsIgnoreCase(m_sNoCategoryName))
								sCurrentHeader = "";
							iColor = getCategoryColor(sCurrentHeader);
							iBorderColor = Categories.borderColor(iColor);
						}
						
						// An empty key falls back to a label chosen by group column, matching
						// getGroupBy.
						if (sCurrentHeader == null || sCurrentHeader.length() == 0)
						{
							if (m_iGroupByColumn == 1)
								sCurrentHeader = ExpensesListActivity.this.getString(R.string.no_category);
							else if (m_iGroupByColumn == 12)
								sCurrentHeader = ExpensesListActivity.this.getString(R.string.no_location);
							else if (m_iGroupByColumn == Expenses.COL_JOINED_FULLNAME)
								sCurrentHeader = ExpensesListActivity.this.getString(R.string.no_contacts);
							else
								sCurrentHeader = ExpensesListActivity.this.getString(R.string.None);
						}
						
						view.setVisibility(View.VISIBLE);
						
						// Text is white on dark backgrounds and black on light ones, as judged by
						// Categories.isColorDark.
						if (textView != null)
						{
							if (Categories.isColorDark(iColor))
								((TextView)view).setTextColor(Color.WHITE);
							else
								((TextView)view).setTextColor(Color.BLACK);
							
							((TextView)view).setText(sCurrentHeader);
							((TextView)view).setBackgroundColor(iColor);
						}
						else
						{   // Non-text header views only show the border color
							view.setBackgroundColor(iBorderColor);
						}
					}
					else
					{
						view.setVisibility(View.GONE);
					}
				}
				else
				{
					view.setVisibility(View.GONE);
				}
				
				bHandled = true;
			}
			else
			{
				if (mSectionsCol == 17)
				{   
					if (columnIndex == 17)
						columnIndex = 13;
					else if (columnIndex == 13)
						columnIndex = 12;
				}
				
				// A time of 0 or less shows empty text. A formatting error is logged and shows
				// "err" rather than failing the bind.
				if (columnIndex == 8)
				{   // expense date
					try
					{
						long nTime = cursor.getLong(8);
						if (nTime > 0)
						{
							String sTime = mDueDateFormat.format(new Date(nTime));
							// Masking applies only to private rows with a non-empty formatted
							// date.
							if (bPrivate && m_bMaskPrivate && sTime != null && sTime.length() > 0)
								sTime = "*****";
							((TextView)view).setText(sTime);
						}
						else
							((TextView)view).setText("");
					}
					catch (Exception e)
					{
						Log.e(TAG, "Expense Date failed", e);
						if (textView != null)
							((TextView)view).setText("err");
					}
					bHandled = true;
				}
				else if (columnIndex == 6)
				{   // amount
					// The amount is formatted with the symbol and digit count of the currency id
					// in column 11. If the id is unknown or formatting returns null, the raw long
					// is shown, for example 1250.
					long nCurrencyID = cursor.getLong(11);
					long nAmount = cursor.getLong(6);
					
					String sFormatedCurrency = null;
					ClSqlDatabase.ExpenseCurrencyInfo currency = m_hashCurrencyInfo.get(Long.valueOf(nCurrencyID));
					if (currency != null)
						sFormatedCurrency = Expenses.getFormattedCurrency(currency.Symbol, currency.Digits, nAmount);
					if (sFormatedCurrency == null)
						sFormatedCurrency = Long.toString(nAmount);
					((TextView)view).setText(sFormatedCurrency);
					
					bHandled = true;
				}
				else if (view.getId() == R.id.CategoryLineViewCategory)
				{
					CategoryLineView categoryLine = (CategoryLineView)view;
					String[] asCategories = Categories.categoriesToArray(cursor.getString(columnIndex));
					int iColor2;

					categoryLine.clearColors();
					// A row with no categories still gets one color: the color of the empty
					// category name.
					if (asCategories == null || asCategories.length <= 0)
					{
						iColor2 = getCategoryColor("");
						categoryLine.addColor(iColor2);
					}
					else
					{
						for(String sItem:asCategories)
							categoryLine.addColor(getCategoryColor(sItem));
					}

					// The clickable area is the sibling view ViewCategoryClickable. Its tag
					// carries the cursor position that m_cCategoryViewClick passes to
					// showCategoryAddEditDeleteDialog.
					View viewClickable = ((View)view.getParent()).findViewById(R.id.ViewCategoryClickable);
					viewClickable.setOnClickListener(m_cCategoryViewClick);
					viewClickable.setTag(Integer.valueOf(cursor.getPosition()));
					
					bHandled = true;
				}					
			}
			
			// Every view not handled above is marked handled here; only TextViews get the column
			// text, masked on private rows.
			if (!bHandled)
			{
				if (textView != null)
				{
					String sText = cursor.getString(columnIndex);
					if (bPrivate && m_bMaskPrivate)
						sText = "*****";
					((TextView)view).setText(sText);
				}
				
				bHandled = true;
			}
			
			return bHandled;
		}

		public void resetHeaders()
		{
			if (m_hashHeaders != null)
				m_hashHeaders.clear();
		}
		
		/**
		 * Maps the group option to a cursor column: 2 to 1, 1 to 12, 3 to 17, 4 to 11, 5 to
		 * Expenses.COL_JOINED_FULLNAME, 6 to 8. Option 0 or any other value gives -1, which turns
		 * headers off.
		 */
		public void updateGroupByColumn()
		{
			if (m_lGroupBy == 2)
			{
				m_iGroupByColumn = 1;
			}
			else if (m_lGroupBy == 1)
			{
				m_iGroupByColumn = 12;
			}
			else if (m_lGroupBy == 3)
			{
				m_iGroupByColumn = 17;
			}
			else if (m_lGroupBy == 4)
			{
				m_iGroupByColumn = 11;
			}
			else if (m_lGroupBy == 5)
			{
				m_iGroupByColumn = Expenses.COL_JOINED_FULLNAME;
			}
			else if (m_lGroupBy == 6)
			{
				m_iGroupByColumn = 8;
			}
			else
				m_iGroupByColumn = -1;
		}
		
		/**
		 * Returns the text that decides group membership; setViewValue compares these keys between
		 * neighboring rows.
		 */
		protected String getGroupBy(Cursor cursor)
	    {
	    	String sGroupBy;
	    	ClxSimpleDateFormat dateFormatter = ClxSimpleDateFormat.getDateFormat(getContext());
			
			// Currency groups use the currency symbol. An unknown id gives null, which falls to
			// the None label below.
			if (m_lGroupBy == 4)
			{
				int iCurrencyID = cursor.getInt(m_iGroupByColumn);
				ClSqlDatabase.ExpenseCurrencyInfo currency = m_hashCurrencyInfo.get((long) iCurrencyID);
				if (currency != null)
					sGroupBy = currency.Symbol;
				else
					sGroupBy = null;
			}
			else if (m_lGroupBy == 6)
			{
	    		// A zero date groups under the no-date label; any other date uses its formatted
	    		// text.
	    		long lDate = cursor.getLong(m_iGroupByColumn);
	    		if (lDate != 0)
	    			sGroupBy = dateFormatter.format(lDate);
	    		else
	    			sGroupBy = ExpensesListActivity.this.getString(R.string.no_date);
			}
			else
				sGroupBy = cursor.getString(m_iGroupByColumn);
			
			if (sGroupBy == null || sGroupBy.length() == 0)
			{
				if (m_iGroupByColumn == 1)
					sGroupBy = ExpensesListActivity.this.getString(R.string.no_category);
				else if (m_iGroupByColumn == 12)
					sGroupBy = ExpensesListActivity.this.getString(R.string.no_location);
				else if (m_iGroupByColumn == Expenses.COL_JOINED_FULLNAME)
					sGroupBy = ExpensesListActivity.this.getString(R.string.no_contacts);
				else
					sGroupBy = ExpensesListActivity.this.getString(R.string.None);
			}
	    	
	    	return sGroupBy;
	    }
	    
	    protected int getCategoryColor(String sCategory)
	    {
	    	return ExpensesListActivity.this.getCategoryColor(sCategory);
	    }		
	}

	protected long getFirstNonPrivateRecordId()
	{
		return getFirstNonPrivateRecordId(((SimpleCursorAdapter)getListAdapter()).getCursor());
	}	

	/**
	 * Returns the id in column 0 of the first row whose column 5 is not 1, or 0 if the cursor is
	 * empty or every row is private. With flags 1, 1, 0 it returns the third row's id.
	 */
	protected long getFirstNonPrivateRecordId(Cursor cursor)
	{
		long lReturnRecordId = 0;
		if (cursor.moveToFirst())
		{   // Grab the position of the first non-private record
			// The empty loop body advances while the row is private and more rows remain. If every
			// row is private, the cursor ends after the last row.
			while(cursor.getInt(5) == 1 && cursor.moveToNext())
				;
			if (!cursor.isAfterLast())
				lReturnRecordId = cursor.getLong(0);
		}			
		
		return lReturnRecordId;
	}

	/**
	 * Saves the new grouping, clears the header cache and sets the group column before any rows
	 * are rebuilt.
	 */
	protected void onGroupBy() 
	{
		super.onGroupBy();
		
		App.setPrefLong("groupByExpenses", m_lGroupBy);
		App.setPrefLong("groupByExpensesSortOrder", m_lGroupBySortOrder);
		
		String sPrefSort = App.getPrefStr("expensePrimarySort", "startTimestamp");
	    m_cExpenseViewBinder.resetHeaders();
	    m_cExpenseViewBinder.updateGroupByColumn();
	    
		// For the combinations listed, the stored primary sort is switched to another sort. Each
		// setter passes false, so nothing is requeried until refreshList(true) below.
		if (sPrefSort.equalsIgnoreCase("clxcategory") && m_lGroupBy == 2)
			onSortType(false);
		else if (sPrefSort.equalsIgnoreCase("typeString") || (sPrefSort.equalsIgnoreCase("type") && m_lGroupBy == 3))
			onSortDate(false);
		else if (sPrefSort.equalsIgnoreCase("currency") && m_lGroupBy == 4)
			onSortType(false);
    	else if (sPrefSort.equalsIgnoreCase("datetime") && m_lGroupBy == 6)
			onSortType(false);
	    
	    // Choose the sort options for the new group
	    getSortByOptions(true);
	    
	    // Builds the new cursor with both the new grouping and the adjusted sort.
	    refreshList(true);
	}

	/**
	 * Built once and cached in m_cGroupBy. Ids 0 to 6 must match the cases in buildCursor and
	 * updateGroupByColumn.
	 */
	protected GenericOptionList.GenericOption[] getGroupByOptions()
	{
		if (m_cGroupBy == null)
		{   // Create the group by options
			ArrayList<GenericOptionList.GenericOption> listGroupBy = new ArrayList<GenericOptionList.GenericOption>();
			
			listGroupBy.add(new GenericOptionList.GenericOption(0L, getString(R.string.None)));
			listGroupBy.add(new GenericOptionList.GenericOption(1L, getString(R.string.Location)));
			listGroupBy.add(new GenericOptionList.GenericOption(2L, getString(R.string.Category)));
			listGroupBy.add(new GenericOptionList.GenericOption(3L, getString(R.string.ExpenseType)));
			listGroupBy.add(new GenericOptionList.GenericOption(4L, getString(R.string.Amount)));
			listGroupBy.add(new GenericOptionList.GenericOption(5L, getString(R.string.contacts)));
			listGroupBy.add(new GenericOptionList.GenericOption(6L, getString(R.string.Date)));

			m_cGroupBy = listGroupBy.toArray(new GenericOptionList.GenericOption[listGroupBy.size()]);
		}
		
		return m_cGroupBy;
	}
	
	protected GenericOptionList.GenericOption[] getSortByOptions(boolean bForceUpdate)
	{
		if (m_cSortByOpts == null || bForceUpdate)
		{   // Create the sort options
			ArrayList<GenericOptionList.GenericOption> listSortBy = new ArrayList<GenericOptionList.GenericOption>();
							
			// Leaves out the sort that matches the current grouping. With grouping 4 (Amount),
			// only type and date are offered.
			if (m_lGroupBy != 3)
				listSortBy.add(new GenericOptionList.GenericOption("typeString", getString(R.string.sort_by_type)));
			if (m_lGroupBy != 4)
				listSortBy.add(new GenericOptionList.GenericOption("currency", getString(R.string.sort_by_amount)));
			if (m_lGroupBy != 6)
				listSortBy.add(new GenericOptionList.GenericOption("datetime", getString(R.string.sort_by_date)));

			m_cSortByOpts = listSortBy.toArray(new GenericOptionList.GenericOption[listSortBy.size()]);

			// The selected index is looked up from the primary sort preference only while it is
			// negative. An unknown name leaves it negative, and it then defaults to 0.
			if (m_iSelectedSortByOptionsIndex < 0)
				m_iSelectedSortByOptionsIndex = findSortByIndex(App.getPrefStr(getContext(), "expensePrimarySort"));
			if (m_iSelectedSortByOptionsIndex < 0)
				m_iSelectedSortByOptionsIndex = 0;
		}
		
		return m_cSortByOpts;
	}	
	
	protected void setupCursorAndListView()
	{	
		try
		{
	        Cursor cursor = null;
	        if (App.DB != null)
	        {
	        	cursor = buildCursor();   
	        	if (isTabletMode() && m_cTabletActivity == null)
	        		showTabletViewRecord(m_lViewRecordId);
	        }
			
			int iStyle = getStyle();
			
	        // Each from column fills the view at the same index. clxcategory feeds both the text
	        // header and the layout header, and _id feeds the checkbox, whose state the binder
	        // takes from the selection instead.
	        SimpleCursorAdapter adapter = new ExpenseCursorAdapter(this, 
					            								   R.layout.expense_row,
					            								   cursor, 
					            								   new String[] { 
					            									   "clxcategory", 
					            									   "multiCategory", 
					            									   "typeString",
					            									   "datetime",
					            									   "vendor", 
					            									   "amount",
					            									   "clxcategory",
					            									   "_id", },
					            									   new int[] { 
					            									   R.id.expense_section_header, 
					            									   R.id.CategoryLineViewCategory,
					            									   R.id.expense_type, 
					            									   R.id.expense_date,
					            									   R.id.expense_vendor,
					            									   R.id.expense_amount,
					            									   R.id.LinearLayoutHeaderMain,
					            									   R.id.checkBoxSelected,
					            									   });
	        
	        // The binder reads m_lGroupBy now, so the group settings must already be loaded.
	        m_cExpenseViewBinder = new ExpenseViewBinder(iStyle);
	        adapter.setViewBinder(m_cExpenseViewBinder);
	        adapter.setFilterQueryProvider(this);

	        setListAdapter(adapter);
	        
	        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
	            
	        setupRightLeftSwipeListener();
	        	        
	        // Any exception in this setup is logged and swallowed, which can leave the list
	        // without an adapter.
	        if (App.DB != null)
	        	m_hashCategoryInfo = App.DB.getCategoryListMap();
		}
		catch(Exception e)
		{
			Log.e(TAG, "setupCursorAndListView", e);
		}
	}	
	
	/**
	 * Parses the category list stored in column 2 of the row at that position, or returns null if
	 * the position cannot be reached.
	 */
	protected String[] getCategories(int iPosition)
	{
		Cursor cursor = getCursor();
	    
	    if (cursor != null && cursor.moveToPosition(iPosition))
	    	return Categories.categoriesToArray(cursor.getString(2));
	    return null;
	}

	protected void onChangeRecordCategories(int iRecordPosition, String[] asCategories)
	{
		Cursor cursor = getCursor();
		ContentValues values = new ContentValues();
		long lRecordID;
		String sNewFirstCategory;
		String sCategories;
		
		// The category array is joined once; its normalized form goes to multiCategory and its
		// first entry to clxcategory, and modifiedHH records the change time.
		sCategories = Categories.arrayToCategories(asCategories);
		
		if (cursor != null && cursor.moveToPosition(iRecordPosition))
		{
			lRecordID = cursor.getLong(0);
	    	values.put("multiCategory", Categories.getNormalizedCategoryList(sCategories));
	    	sNewFirstCategory = Categories.getFirstCategory(sCategories);
	    	values.put("clxcategory", sNewFirstCategory);
	    	values.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
	    	
	    	App.DB.updateExpense(lRecordID, values);
			refreshList(false);
			
			onUserChangedRecord(6, lRecordID);
		}
	}
	
	protected void onCategoryAdd(String sCategory)
	{
		// In multi-select mode the category goes to every selected record instead of the clicked
		// row.
		if (isMultiSelectMode())
		{
			onMultiSelectAddCategory(sCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
			return;
		}
		
		Cursor cursor = getCursor();
		ContentValues values = new ContentValues();
		long lRecordID;
		String sNewFirstCategory;
		String sCategories;
		
		if (cursor != null)
		{
		    // Requeried so that the clicked position refers to current data.
		    cursor.requery();
		    
		    if (cursor.moveToPosition(m_iCategoryClickedPosition))
		    {
		    	lRecordID = cursor.getLong(0);
		    	sCategories = Categories.getNormalizedCategoryList(cursor.getString(2));
		    	// The new category is appended, then the whole list is normalized again to give
		    	// the stored multiCategory value.
		    	sCategories = sCategories + sCategory;
		    	sCategories = Categories.getNormalizedCategoryList(sCategories);
		    	values.put("multiCategory", sCategories);
		    	sNewFirstCategory = Categories.getFirstCategory(sCategories);
		    	values.put("clxcategory", sNewFirstCategory);
		    	values.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
		    	
		    	App.DB.updateExpense(lRecordID, values);
				refreshList(false);
				
				onUserChangedRecord(6, lRecordID);
		    }
		}
	}	
	
	/**
	 * Returns the first ';'-separated entry of column 14 parsed as a long, or 0 when it is empty;
	 * for "42;57" the result is 42.
	 */
	protected long getContactID(int iListPosition)
	{
		Cursor cursor = getCursor();
		String sEntry = null;
		
    	if (cursor.moveToPosition(iListPosition))
    		sEntry = CL_Tables.getFirstEntryInList(cursor.getString(14), ";");
    	if (sEntry != null && sEntry.length() > 0)
    		return Long.parseLong(sEntry);
		
		return 0;
	}
	
	/**
	 * Opens a map only when column 12 of the row holds a non-empty string.
	 */
	protected void onSwipeMap(int iPosition)
	{
		Cursor cursor = getCursor();
		String sAddress = null;
		
		if (cursor != null && cursor.moveToPosition(iPosition))
			sAddress = cursor.getString(12);
		if (sAddress != null && sAddress.length() > 0)
			launchMap(sAddress);
	}
	
	protected String getContextMenuSelectionName()
	{
		String sName = "";
		Cursor cursor = getCursor();
		// Returns column 13 of the context-menu row, masked when the row is private and masking is
		// on, or an empty string when there is no row.
		if (m_iContextRecordPosition >= 0 && cursor != null)
		{
			if (cursor.moveToPosition(m_iContextRecordPosition))
			{
				sName = cursor.getString(13);
				if (m_bMaskPrivate && cursor.getInt(5) == 1)
					sName = "*****";
			}
			return sName;
		}
		return "";
	}
	
	/**
	 * Launch-in-search is turned on when the base asks for it or when the expense preference
	 * equals 1.
	 */
	protected boolean showSearchOnLaunch()
	{
		boolean bSearch =  super.showSearchOnLaunch();
		if (!bSearch)
			bSearch = App.getPrefLong("launchInSearchExpense", 0) == 1;
		return bSearch;
	}
	
	/**
	 * Builds its own cursor and closes it afterwards, so the adapter's cursor position is
	 * untouched. buildCursor also clears the header cache and, in tablet mode, may set
	 * m_lViewRecordId.
	 */
	protected ArrayList<String> getTTSForList(int iPosition, int iVisibleRows)
	{
		if (App.DB == null)
			return null;
		
		ArrayList<String> listItems = new ArrayList<String>();
		HashMap<Long, String> hashTypes = App.DB.getExpenseTypeNameMap();
		Cursor cursor = buildCursor();
		
		if (cursor != null)
		{
			boolean bMoreItems = cursor.moveToPosition(iPosition);
			// Reads at most iVisibleRows rows starting at iPosition and stops early at the end of
			// the cursor.
			for (int i = 0; bMoreItems && i < iVisibleRows; i++, bMoreItems = cursor.moveToNext())
			{
				String sVendor = cursor.getString(13);
				long nCurrencyId = cursor.getLong(11);
				long nAmount = cursor.getLong(6);
				long nExpenseType = cursor.getLong(9);
				
				String sTextToSpeech = getTTSForEntry(getContext(), sVendor, nAmount, nCurrencyId, nExpenseType, m_hashCurrencyInfo, hashTypes);
				listItems.add(sTextToSpeech);
			}
			cursor.close();
		}
		
		return listItems;
	}

	/**
	 * Joins the vendor, or the type name when the vendor is empty, with the formatted amount.
	 * Vendor "" of type Taxi with amount 1250 and an unknown currency gives "Taxi, 1250". An
	 * amount of 0 is left out.
	 */
	public final static String getTTSForEntry(Context context, 
											  String sVendor, 
										      long   nAmount, 
										      long   nCurrencyID, 
										      long   nExpenseType, 
										      HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> currencies,
										      HashMap<Long, String> hashTypes)
	{
		String sTextToSpeech = "";
		
		if (sVendor == null)
			sVendor = "";
		// The type name is used only when a type map is given; without one an empty vendor stays
		// empty.
		if (hashTypes != null)
		{
			String sTypeName = hashTypes.get(Long.valueOf(nExpenseType));
			if (sTypeName == null)
				sTypeName = "";
			if (sVendor.length() == 0)
				sVendor = sTypeName;
		}
		
		sTextToSpeech = sVendor;
		if (nAmount != 0)
		{
			if (sTextToSpeech.length() > 0)
				sTextToSpeech += ", ";
			String sFormatedCurrency = null;
			ClSqlDatabase.ExpenseCurrencyInfo currency = null;
			
			if (currencies != null)
				currency = currencies.get(Long.valueOf(nCurrencyID));
			if (currency != null)
				sFormatedCurrency = Expenses.getFormattedCurrency(currency.Symbol, currency.Digits, nAmount);
			else
				sFormatedCurrency = Long.toString(nAmount);
			sTextToSpeech += sFormatedCurrency;
		}
		
		return sTextToSpeech;
	}	
	
	/**
	 * Loads the saved filter, and any name that means all categories becomes "*".
	 */
	protected void loadCategoryFilter()
	{
		m_sCategoryFilter = App.getPrefStr("expenseCategory", "*");
		if (isCategoryNameAllCategories(m_sCategoryFilter))
			m_sCategoryFilter = "*";		
	}
	
	/**
	 * Returns column 7 of the record, or null when the database is closed or the record is
	 * missing.
	 */
	protected String getNote(long lRecordID)
	{
		String sNote = null;
		
		if (App.DB != null)
		{
			Cursor cur = App.DB.getExpense(lRecordID);
			if (cur != null)
			{
				if (cur.moveToFirst())
					sNote = cur.getString(7);
				cur.close();
			}
		}
		
		return sNote;
	}

	/**
	 * Creates the activities that run inside the tablet panes.
	 */
	@Override
	protected void createTabletModeActivities() 
	{
		m_cViewActivity = new ExpenseViewActivity();
		m_cEditActivity = new ExpenseActivity();
		
		updateTabletModeActivities();
	}

	public static Intent getLaunchIntent(Context context) 
	{
		return new Intent(context, ExpensesListActivity.class);
	}

	/**
	 * Option ids 1 to 3 are delete, add category and set category; id 3 is the one
	 * onMultiSelectAddCategory checks.
	 */
	protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
	{
		ArrayList<GenericOptionList.GenericOption> list = new ArrayList<GenericOptionList.GenericOption>();

		list.add(new GenericOptionList.GenericOption(1L, getString(R.string.Delete), R.drawable.menu_delete));
		list.add(new GenericOptionList.GenericOption(2L, getString(R.string.AddCategory), R.drawable.menu_category));
		list.add(new GenericOptionList.GenericOption(3L, getString(R.string.set_category), R.drawable.menu_category));
		
		if (list.size() > 0)
			return list.toArray(new GenericOptionList.GenericOption[list.size()]);
		else
			return null;
	}

	/**
	 * The flag passed to addCategoryToExpense is true when iAddIndex is 3, the set-category option
	 * id.
	 */
	protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> listIDs, int iAddIndex)
	{
		if (App.DB == null)
			return;
		
		Log.d(TAG, "onMultiSelectAddCategory(" + sCategory + ")");

		ArrayList<Long> listIDsLong = arrayObjectToLong(listIDs);
		
		// All updates run in one database transaction that is opened and closed around the loop.
		App.DB.beginTransaction(TAG + ".onMultiSelectAddCategory()");
		for(Long nContactID:listIDsLong)
			App.DB.addCategoryToExpense(sCategory, nContactID, iAddIndex == 3);
		App.DB.endTransaction();
		
		enableMultiSelectMode(false);
	}	

	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> listIDs)
	{
		if (App.DB == null)
			return;
		
		Log.d(TAG, "onMultiSelectDeleteConfirmed()");

		ArrayList<Long> listIDsLong = arrayObjectToLong(listIDs);
		
		// Each record is deleted separately through App.deleteExpense, with no shared transaction.
		for(Long nContactID:listIDsLong)
			App.deleteExpense(getContext(), nContactID);
		
		enableMultiSelectMode(false);
		refreshList();
	}
	
	protected boolean setSortOrderOption(String sValue)
	{
		boolean bHandled = super.setSortOrderOption(sValue);
		// The direction is part of the ORDER BY text, so it is saved and the cursor rebuilt only
		// when the base accepted the value.
		if (bHandled)
		{
			App.setPrefStr("expensePrimarySortDirection", sValue);
			refreshList(true);
		}
		return bHandled;
	}
	
	protected void onSortBy(String sName, long lID)
	{   // Do nothing if they are choosing the same option
		// Picking the sort already stored does nothing; any other name stores its sort and
		// rebuilds the cursor.
		if (sName.equals(App.getPrefStr("expensePrimarySort", "typeString")))
			return;
		else if (sName.equals("typeString"))
			onSortType(true);
		else if (sName.equals("datetime"))
			onSortDate(true);
		else if (sName.equals("clxcategory"))
			onSortCategory(true);
		else if (sName.equals("currency"))
			onSortAmount(true);
	}	
}
