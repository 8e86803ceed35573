/*
 * Shows the priority name strings stored through PriorityStrings as a list sorted by name, and
 * lets the user add, rename or delete them. Tapping a row goes through onView to onEdit, which
 * opens a text dialog filled with that row's name. The dialog result either deletes the record or
 * updates it by id. Every change is written through PriorityStrings.Instance and then calls
 * refreshList(false), which reloads the existing cursor in place.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.database.PriorityStrings;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public class PriorityStringList extends BaseListActivity {
	public static final String TAG="PriorityStringList";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, which happens inside
        // initializeView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initializeView();
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();

		setContentView(R.layout.prioritystring_list);

		TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 59);
		
		setupCursorAndListView();
		
		// isTabletMode always returns false here, so the right pane is always hidden.
		if (!isTabletMode()) {
			findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
		}
	}

	@Override
	protected int getEditLayoutId() {
		return 0;
	}
	
	@Override
	protected int getViewLayoutId() {
		return 0;
	}
	
	@Override
	protected boolean isTabletMode() {
		return false;
	}
	
	@Override
	protected void refreshList(boolean rebuildCursor) {
		Cursor cursor = getCursor();
		
		// A new cursor is built on request, or when none exists yet, as when App.DB was null
		// during setup.
		if (rebuildCursor || cursor == null) {
			if (cursor != null) cursor.close();
			cursor = buildCursor();
			
			if (cursor != null) {
				SimpleCursorAdapter adapter = ((SimpleCursorAdapter) getListAdapter());
				adapter.changeCursor(cursor);
			}
		}
		else cursor.requery();
		
		if (isTabletMode()) showTabletViewRecord(m_lViewRecordId);		
	}
	
	protected Cursor buildCursor() {
		// Fetches all fields with no selection, ordered by the name column.
		return PriorityStrings.Instance.getRecords(PriorityStrings.Fields.FIELDS_ALL, 
				null, null, "name");
	}

	protected void setupCursorAndListView() {
		try {
			Cursor cursor = null;
			
			// With no database the adapter starts with a null cursor, and a later refreshList
			// builds it.
			if (App.DB != null) cursor = buildCursor();
	
			String [] from = { "name" };
			int [] to = { R.id.textViewName };
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.prioritystring_list_row, cursor, from, to);
			setListAdapter(adapter);
	
			SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					// Applies the text style, then returns false so the adapter still binds the
					// column value itself.
					if (view instanceof TextView) {
						((TextView) view).setTextAppearance(getContext(), getStyle());
						return false;
					}
					return false;
				}
			};
			adapter.setViewBinder(viewBinder);
			
			setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);			
		}	
		catch(Exception ex) { Log.e(TAG, "setupCursorAndListView()", ex); }
	}

	@Override
	public void onAdd() {
		super.onAdd();

		// Unlike onEdit, this passes null for both the initial text and the delete label.
		showTextInputDialog(getString(R.string.priority_list), getString(R.string.priority_name), null, null, 
				new TextInputDialog.OnTextInputListener() {				
				@Override
				public void onResult(String sName, boolean bDelete, GenericOptionList.GenericOption option) {
					onAddPriorityString(sName);
				}
			});
	}

	@Override
	protected boolean onView(int position, final long id) {
		super.onView(position, id);
		
		// Viewing a row is treated as editing it, so a tap opens the rename or delete dialog.
		return onEdit(position, id);
	}
	
	@Override
	protected boolean onEdit(int position, final long id) {
		boolean bChangeActivity = super.onEdit(position, id);
		Cursor cursor = getCursor();
		
		if(cursor != null && cursor.moveToPosition(position)) {
			// Column index 1 is read as the name, so this depends on the column order of
			// FIELDS_ALL.
			String sExisting = cursor.getString(1);
			
			showTextInputDialog(getString(R.string.priority_list), getString(R.string.priority_name), sExisting, getString(R.string.Delete), 
				new TextInputDialog.OnTextInputListener() {				
				@Override
				public void onResult(String sName, boolean bDelete, GenericOptionList.GenericOption option) {
					// The row id is captured when the dialog opens, so the result acts on that
					// record.
					if (bDelete) onDeletePriorityString(id);
					else onEditPriorityString(id, sName);
				}
			});
		}

		// Returns the base class result whether or not a dialog was shown.
		return bChangeActivity;
	}
	
	protected void onAddPriorityString(String sName) {
		ContentValues values = new ContentValues();
		values.put("name", sName);
		
		PriorityStrings.Instance.addRecord(values);
		refreshList(false);
	}

	protected void onEditPriorityString(long id, String sName) {
		ContentValues values = new ContentValues();
		values.put("name", sName);
		
		PriorityStrings.Instance.updateRecord(id, values);
		refreshList(false);		
	}

	protected void onDeletePriorityString(long id) {
		PriorityStrings.Instance.deleteRecord(id);
		refreshList(false);				
	}
}
