/*
 * Lists all expense currencies and opens ExpenseCurrencyEdit to add or edit one. Each row shows
 * the currency name and a formatted sample, which a custom ViewBinder computes from the row's name
 * and digit columns using the same rules as the editor's example. onAdd and onEdit launch the
 * editor with an insert or edit intent. onActivityResult refreshes the list for either request
 * code, whatever the outcome.
 */
package com.zaldanix.clusbsync.activities.expenses;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.database.ExpenseCurrency;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public class ExpenseCurrencyList extends BaseListActivity {
	public static final String TAG = "ExpenseCurrencyList";

	public static final int ACTIVITYRESULT_EDIT = 0;
	public static final int ACTIVITYRESULT_ADD = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before initializeView, because window features cannot be requested after
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		initializeView();
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.base_list);

        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 30);
        
		setupCursorAndListView();
		
		// isTabletMode here always returns false, so the right-hand pane is always hidden.
		if ( isTabletMode() == false )
			findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
	}
	
    @Override
    protected void refreshList(boolean bRequery) {
        Cursor cursorOld = getCursor();
        
        // Passing false re-runs the existing cursor's query in place. Passing true, or having no
        // cursor yet, closes the old cursor and swaps in a new one from buildCursor.
        if ( bRequery == false && cursorOld != null ) {
            cursorOld.requery();
        }else{
            if ( cursorOld != null )
                cursorOld.close();
            
            Cursor cursor = buildCursor();
            if ( cursor != null )
                ((SimpleCursorAdapter)getListAdapter()).changeCursor(cursor);
        }
        
        if ( isTabletMode() )
			showTabletViewRecord(m_lViewRecordId);
    }
	
	/** This method wraps a call to get the cursor from the database so it can also be called from refreshList() **/
	protected Cursor buildCursor() {
		// Returns every currency App.DB provides, with no filter or ordering applied here.
		Cursor cursor = App.DB.getExpenseCurrencies();
		
		return cursor;
	}
	
	@Override
	protected int getViewLayoutId() {
		return 0;
	}
	
	@Override
	protected int getEditLayoutId() {
		return 0;
	}
	
	@Override
	protected boolean isTabletMode() {
		return false;
	}

	protected void setupCursorAndListView() {
		try {
        	// Get all of the currencies from the database and create the item list
        	Cursor cursor = null; 
        	// Without a database the adapter gets a null cursor, so the list starts empty.
        	if ( App.DB != null )
        		cursor = buildCursor();
        	
            // _id is mapped to the example view only so that view receives a binding call. The
            // binder below replaces its text.
            String[] from = new String[] { "name", "_id" };
            int[] to = new int[] { R.id.textViewName , R.id.textViewExample};
            SimpleCursorAdapter notes = new SimpleCursorAdapter(this, R.layout.expense_currency_list_row, cursor, from, to);
            setListAdapter(notes);
            
            // This will allow us to alter the style (size) of the font for each row.
        	notes.setViewBinder(new  SimpleCursorAdapter.ViewBinder() {
        	    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        	    	// Default styles
               		if ( view instanceof TextView )
               			((TextView)view).setTextAppearance(getContext(), getStyle());
               		
               		// The example view is filled here and true is returned, so the adapter never
               		// writes the _id into it. Every other view returns false and gets the default
               		// binding.
               		if ( view.getId() == R.id.textViewExample ) {
               			String szName = cursor.getString(1);
               			int iDecimals = cursor.getInt(2);
               			// Same factor as the editor: ten to the power (digits plus one), at least
               			// 100. For example, 3 decimals gives 10000.
               			long lDecimalIncrement = (long)Math.pow(10.0, iDecimals + 1);
               			if ( lDecimalIncrement < 100 )
               				lDecimalIncrement = 100;
               			// A name equal to the localized "Other" string is shown unformatted.
               			if ( szName.equalsIgnoreCase(getString(R.string.Other)) )
               				((TextView)view).setText(szName);
               			else
               				((TextView)view).setText(Expenses.getFormattedCurrency(szName, iDecimals, lDecimalIncrement));

               			return true;
               		}

               		return false;
        	    }
        	});

        	setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        } catch (Exception e) {
        	// Any setup failure is logged and swallowed, which can leave the list without an
        	// adapter.
        	Log.e(TAG, "setupCursorAndListView()", e);
        }
	}
	
	@Override
	public void onAdd() {
		super.onAdd();
		
		Intent intent = new Intent(getContext(), ExpenseCurrencyEdit.class);
        intent.setData(ExpenseCurrency.CONTENT_URI);
        intent.setAction(Intent.ACTION_INSERT);
        startActivityForResult(intent, ACTIVITYRESULT_ADD);	
    }
    
    @Override
    protected boolean onView(int iPos, long lID) {
    	super.onView(iPos, lID);
    	return onEdit(iPos, lID);
    }
    
    @Override
    protected boolean onEdit(int iPos, long lID) {
    	boolean bResult = super.onEdit(iPos, lID);
    	
    	Intent intent = new Intent(getContext(), ExpenseCurrencyEdit.class);
        // The row ID becomes the URI's last path segment, which the editor parses back into its
        // record ID.
        intent.setData(Uri.withAppendedPath(ExpenseCurrency.CONTENT_URI, Long.toString(lID)));
        intent.setAction(Intent.ACTION_EDIT);
        startActivityForResult(intent, ACTIVITYRESULT_EDIT);
        
        return bResult;
    }
	
    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
    	super.onActivityResult(iRequestCode, iResultCode, data);
    	
    	switch ( iRequestCode ) {
    	case ACTIVITYRESULT_EDIT:
    	case ACTIVITYRESULT_ADD:
    		// Passing false requeries the current cursor in place instead of rebuilding the
    		// adapter's cursor.
    		refreshList(false);
    		break;
    	}
    }
}
