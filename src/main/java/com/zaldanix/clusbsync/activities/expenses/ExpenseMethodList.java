/*
 * Shows the stored expense methods as a list of names and lets the user add, rename or delete one
 * through a text input dialog. onCreate hides the window title, then initializeView inflates the
 * layout and binds a cursor from Expenses.getMethods() to single-name rows. New entries start in
 * onAdd; tapping a row reaches onView, which forwards to onEdit. Each dialog result is written to
 * the database and followed by refreshList(false) so the list shows the change. Tablet mode is
 * fixed off, so the right pane is hidden and no record view is shown.
 */
package com.zaldanix.clusbsync.activities.expenses;

import android.app.Activity;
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
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public class ExpenseMethodList extends BaseListActivity
{
    /**
     * Tag passed to Log.e when list setup throws.
     */
    public static final String      TAG = "ExpenseMethodList";

    @Override protected int getViewLayoutId()
    {
        return 0;
    }
    @Override protected int getEditLayoutId()
    {
        return 0;
    }
    /**
     * Returning false makes initializeView hide the right pane and stops refreshList from calling
     * showTabletViewRecord.
     */
    @Override protected boolean isTabletMode()
    {
        return false;
    }
    
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before any content view is set, which is why
        // initializeView, and its setContentView call, runs after this line.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        initializeView();
    }
    
    @Override protected void initializeView()
    {
        super.initializeView();

        setContentView(R.layout.expense_method_list);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 29);
        setupCursorAndListView();
        
        if(!isTabletMode())
        {   // Hide the right pane when not in tablet mode
            View viewRight = findViewById(R.id.LinearLayoutRight);
            viewRight.setVisibility( View.GONE );
        }//if..then
    }//initializeView()
    
    /**
     * With bRerun true, or with no current cursor, the old cursor is closed and a freshly built
     * one is handed to the adapter; otherwise the existing cursor is requeried in place. Every
     * add, edit and delete handler here passes false.
     */
    @Override protected void refreshList(boolean bRerun)
    {
        // If we are not re-running then just requery and update the UI's list
        Cursor cursor = getCursor();
        if( bRerun || cursor == null)
        {
            if( cursor != null )
                cursor.close();
            cursor = buildCursor();
        
            if( cursor != null )
            {   // Store the new cursor in the list adapter
                SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
                adapter.changeCursor(cursor);
            }//if
        }
        else
        {   // We are not re-running so just requery the same cursor
            cursor.requery();
        }//if..else
        
        if(isTabletMode()) showTabletViewRecord( m_lViewRecordId );
    }//refreshList()

    protected Cursor buildCursor()
    {
        return Expenses.getMethods();
    }//buildCursor()
    
    protected void setupCursorAndListView()
    {
        try
        { 
            Cursor cursor = null;
            // Without an open database the adapter starts with a null cursor; refreshList treats a
            // null cursor like a rerun and builds one then.
            if(App.DB != null)
            {   
                cursor = buildCursor();
            }//if

            String[]   columnsToDisplay = new String[] { "name" };
            int[]      viewsToFillIn = new int[] { R.id.textViewName };
    
            // Now create a cursor adapter and set it to display using our row
            SimpleCursorAdapter adapter = 
                    new SimpleCursorAdapter(this, R.layout.expense_method_list_row, cursor, columnsToDisplay, viewsToFillIn);
            
            setListAdapter(adapter);

            // Set the style of the text
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() 
            {
                // Returning false keeps the adapter's default binding, so the text still comes
                // from the "name" column while this callback only applies the appearance from
                // getStyle().
                public boolean setViewValue(View view, Cursor cursor, int columnIndex)
                {
                    if( view instanceof TextView )
                    {
                        TextView textView = (TextView)view;                    
                        textView.setTextAppearance(getContext(), getStyle());
                    }//if
                    return false;
                }//setViewValue()
            });            

            // Keyboard input in this list starts a local search.
            setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "setupCursorAndListView()", ex);
        }//try..catch

    }//setupCursorAndListView()
    
    @Override public void onAdd()
    {
        super.onAdd();
        showTextInputDialog(getString(R.string.expense_methods), getString(R.string.expense_method_name), null, null, new TextInputDialog.OnTextInputListener()
        {
            public void onResult(String result, boolean bNeutral, GenericOptionList.GenericOption option)
            {
                // The dialog text is inserted as given, with no check here for empty or duplicate
                // names.
                onAddExpenseMethod(result);
            }//onResult()
        });
        
    }//onAdd()
    
    @Override protected boolean onView(int position, long id)
    {
        super.onView(position, id);
        // Viewing a row opens the same dialog as editing it.
        return onEdit(position, id);        
    }//onView()
    
    @Override protected boolean onEdit(int position, final long id)
    {
        boolean bResult = super.onEdit(position, id);

        Cursor cursor = getCursor();
        if( cursor != null )
        {
            if( cursor.moveToPosition(position) )
            {
                // Column index 1 of the selected row supplies the current name passed to the
                // dialog.
                String strDisplayName = cursor.getString(1);
                
                showTextInputDialog(getString(R.string.expense_methods), getString(R.string.expense_method_name), strDisplayName, getString(R.string.Delete), new TextInputDialog.OnTextInputListener()
                {
                    public void onResult(String result, boolean bNeutral, GenericOptionList.GenericOption option)
                    {
                        // bNeutral marks the Delete choice, so the row is deleted; otherwise it is
                        // renamed to the returned text.
                        if(bNeutral)
                        {
                            onDeleteExpenseMethod(id);
                        }//if..then
                        else
                        {
                            onEditExpenseMethod(id, result);
                        }//if..else
                    }//onResult()
                });
            }//if..then
        }//if..then
        
        // The base onEdit decides the result, whether or not the cursor could move to the
        // position.
        return bResult;
    }//onEdit()

    protected void onAddExpenseMethod(String strName)
    {
        ContentValues values = new ContentValues();
        values.put("name", strName);
        // New methods go through Expenses.insertMethod, while edits and deletes below use App.DB
        // directly.
        Expenses.insertMethod(values);
        // Passing false requeries the current cursor, so the new row appears without rebuilding
        // the adapter's cursor.
        refreshList(false);
    }//onAddExpenseMethod()

    protected void onEditExpenseMethod(long lItemId, String strName)
    {
        ContentValues values = new ContentValues();
        values.put("name", strName);
        App.DB.updateExpenseMethod(lItemId, values);
        refreshList(false);
    }//onEditExpenseMethod()

    protected void onDeleteExpenseMethod(long lItemId)
    {
        // The row id from onEdit selects the method to delete, and the same requery follows.
        App.DB.deleteExpenseMethod(lItemId);
        refreshList(false);
    }//onDeleteExpenseMethod()

}//ExpenseMethodList class
