/*
 * Lists expense types from App.DB.getExpenseTypes through a SimpleCursorAdapter bound to the
 * "name" column and lets the user add, rename or delete them. Adding opens an empty text dialog;
 * viewing or editing a row opens one prefilled with the name and an extra Delete button. Each
 * change is written to the database and followed by refreshList(false), which requeries the
 * current cursor. isTabletMode returns false here, so the right pane is hidden and the tablet
 * branch of refreshList is skipped unless a subclass overrides it.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ExpenseTypeList extends BaseListActivity
{
	public static final String TAG = "ExpenseTypeList";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeView();
	}

	@Override
	protected void initializeView()
	{
		super.initializeView();
		setContentView(R.layout.expense_type_list);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 28);
		setupCursorAndListView();
		
		if ( !isTabletMode() )
			findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
	}
	
	@Override
	protected void refreshList(boolean bRebuild)
	{
		// Without a rebuild an existing cursor is requeried in place. Otherwise the old cursor is
		// closed and a new one from buildCursor is handed to the adapter with changeCursor.
		Cursor cur = (Cursor)getCursor();
		if( !bRebuild && cur != null )
			cur.requery();
		else
		{
			if(cur != null)
				cur.close();
			
			cur = buildCursor();
			if ( cur != null )
				((SimpleCursorAdapter)getListAdapter()).changeCursor(cur);
		}
		
		if ( isTabletMode() )
		{
			showTabletViewRecord(m_lViewRecordId);
		}
	}
	
	@Override
	protected int getEditLayoutId() { return 0; }

	@Override
	protected int getViewLayoutId() { return 0; }

	@Override
	protected boolean isTabletMode() { return false; }
	
	protected Cursor buildCursor()
	{
		return App.DB.getExpenseTypes();
	}
	
	protected void setupCursorAndListView()
	{
		try
		{
			// The cursor stays null when no database is open, so the adapter starts with an empty
			// list.
			Cursor cur = null;
			if ( App.DB != null )
				cur = buildCursor();
			
			String[] mFrom = new String[] { "name" };
			int[] mTo = new int[] { R.id.textViewName };
			
	        SimpleCursorAdapter notes =
	            new SimpleCursorAdapter(this, R.layout.expense_type_list_row, cur, mFrom, mTo);
	        
	        setListAdapter(notes);
	        // The binder only applies the text style, and returning false lets SimpleCursorAdapter
	        // still bind the name text itself.
	        notes.setViewBinder(new SimpleCursorAdapter.ViewBinder()
	        {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex)
				{
					if ( view instanceof TextView )
						((TextView)view).setTextAppearance(getContext(), getStyle());

					return false;
				}
	        });
	        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		}
		catch ( Exception ex )
		{
			Log.e(TAG, "setupCursorAndListView()", ex);
		}
	}
	
	@Override
	protected void onAdd()
	{
		super.onAdd();
		showTextInputDialog(  getString(R.string.expense_types),
				getString(R.string.expense_type_name),
				null, null, new TextInputDialog.OnTextInputListener()
		{
			@Override
			public void onResult(String szInput, boolean bButton3)
			{
				onAddExpenseType(szInput);
			}
		});
	}

	@Override
	protected boolean onView(int position, long id)
	{
		super.onView(position, id);
		// Viewing a row goes straight to the same edit dialog.
		return onEdit(position, id);
	}

	@Override
	protected boolean onEdit(int position, final long id)
	{
		boolean bRet = super.onEdit(position, id);
		
		Cursor c = (Cursor)getCursor();
		// When there is no cursor or the position is out of range, no dialog opens and the base
		// result is returned.
		if ( c == null || !c.moveToPosition(position) )
			return bRet;

		// Column index 1 is read as the current name to prefill the dialog.
		String szName = c.getString(1);
		
		showTextInputDialog(  getString(R.string.expense_types),
				getString(R.string.expense_type_name),
				szName, getString(R.string.Delete), new TextInputDialog.OnTextInputListener()
		{
			@Override
			public void onResult(String szInput, boolean bButton3)
			{
				// bButton3 is true when the third button, labelled Delete, was pressed; any other
				// result renames the row with the entered text.
				if ( bButton3 )
					onDeleteExpenseType(id);
				else
					onEditExpenseType(id, szInput);
			}
		});
		
		return bRet;
	}

	protected void onAddExpenseType(String szName)
	{
		ContentValues values = new ContentValues();
		values.put("name", szName);

        App.DB.insertExpenseType(values);

		refreshList(false);
	}

	protected void onEditExpenseType(long lId, String szName)
	{
		ContentValues values = new ContentValues();
		values.put("name", szName);

        App.DB.updateExpenseType(lId, values);

		refreshList(false);
	}

	protected void onDeleteExpenseType(long lId)
	{
        App.DB.deleteExpenseType(lId);
		refreshList(false);
	}
}
