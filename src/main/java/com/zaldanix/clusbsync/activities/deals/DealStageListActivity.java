/*
 * Lists the deal stages not marked deleted, ordered by sort order, and opens DealStageEditActivity
 * to add or edit one. setupCursorAndListView binds each row's name and sortorder columns through a
 * SimpleCursorAdapter. onAdd and onEdit launch the editor with an insert or edit intent. When the
 * editor returns, onActivityResult refreshes the list whatever the result code, so saves and
 * deletes both appear.
 */
package com.zaldanix.clusbsync.activities.deals;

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
import com.zaldanix.clusbsync.database.DealStages;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public class DealStageListActivity extends BaseListActivity {
	public static final String TAG = "DealStageListActivity";

	/**
	 * Request codes passed to startActivityForResult. onActivityResult handles both the same way.
	 */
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

        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 75);
        
		setupCursorAndListView();
		
		// isTabletMode in this class always returns false, so the right-hand pane is always hidden
		// and showTabletViewRecord is never reached.
		if ( isTabletMode() == false )
			findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
	}
	
    @Override
    protected void refreshList(boolean bRequery) {
        Cursor cursorOld = getCursor();
        
        // Passing false re-runs the existing cursor's query in place. Passing true, or having no
        // cursor yet, closes the old cursor and swaps in a freshly built one.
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
		// The "0" is bound to the placeholder, keeping only rows whose clxdeleted value is 0.
		Cursor cursor = DealStages.Instance.getRecords("clxdeleted=?", new String[] { "0" }, "sortorder");
		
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
        	// Get all of the deal stages from the database and create the item list
        	Cursor cursor = null; 
        	// Without a database the adapter is still created, with a null cursor, so the list
        	// starts empty.
        	if ( App.DB != null )
        		cursor = buildCursor();
        	
            String[] from = new String[] { "name", "sortorder", };
            int[] to = new int[] { R.id.textViewName , R.id.textViewSequence};
            SimpleCursorAdapter notes = new SimpleCursorAdapter(this, R.layout.deal_stage_list_row, cursor, from, to);
            setListAdapter(notes);
            
            // This will allow us to alter the style (size) of the font for each row.
        	notes.setViewBinder(new  SimpleCursorAdapter.ViewBinder() {
        	    // Applies the current text style to each row view, then returns false so the
        	    // adapter still fills in the column value itself.
        	    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        	    	// Default styles
               		if ( view instanceof TextView )
               			((TextView)view).setTextAppearance(getContext(), getStyle());

               		return false;
        	    }
        	});

        	setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        } catch (Exception e) {
        	Log.e(TAG, "setupCursorAndListView()", e);
        }
	}
	
	@Override
	public void onAdd() {
		super.onAdd();
		
		Intent intent = new Intent(getContext(), DealStageEditActivity.class);
        // The bare content URI with ACTION_INSERT makes the editor treat this as a new record with
        // ID -1.
        intent.setData(DealStages.CONTENT_URI);
        intent.setAction(Intent.ACTION_INSERT);
        startActivityForResult(intent, ACTIVITYRESULT_ADD);	
    }
    
    @Override
    protected boolean onView(int iPos, long lID) {
    	super.onView(iPos, lID);
    	// Viewing a row opens the editor, exactly as editing it does.
    	return onEdit(iPos, lID);
    }
    
    @Override
    protected boolean onEdit(int iPos, long lID) {
    	boolean bResult = super.onEdit(iPos, lID);
    	
    	Intent intent = new Intent(getContext(), DealStageEditActivity.class);
        // The row ID becomes the URI's last path segment, which the editor parses back into its
        // record ID.
        intent.setData(Uri.withAppendedPath(DealStages.CONTENT_URI, Long.toString(lID)));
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
    		refreshList(false);
    		break;
    	}
    }
}
