/*
 * Lists the expense types held in App.DB by name and lets the user add, rename or delete them
 * through a text input dialog. After onCreate drops the title feature, initializeView inflates the
 * layout, attaches a cursor adapter over App.DB.getExpenseTypes() and hides the right pane because
 * tablet mode is always off. onAdd and onEdit (the latter also reached from onView) each open a
 * dialog whose listener writes to the database and then calls refreshList(false) to requery the
 * shown cursor.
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
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public class ExpenseTypeList extends BaseListActivity
{
    /**
     * Tag for the error logged when list setup fails.
     */
    public static final String      TAG = "ExpenseTypeList";

    @Override protected int getViewLayoutId()
    {
        return 0;
    }
    @Override protected int getEditLayoutId()
    {
        return 0;
    }
    /**
     * Being fixed to false, this keeps the right pane hidden and skips the tablet record view in
     * refreshList.
     */
    @Override protected boolean isTabletMode()
    {
        return false;
    }
    
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which initializeView calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        initializeView();
    }
    
    @Override protected void initializeView()
    {
        super.initializeView();

        setContentView(R.layout.expense_type_list);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 28);
        setupCursorAndListView();
        
        if(!isTabletMode())
        {   // Hide the right pane when not in tablet mode
            View viewRight = findViewById(R.id.LinearLayoutRight);
            viewRight.setVisibility( View.GONE );
        }//if..then
    }//initializeView()
    
    /**
     * A rerun, or a missing cursor, closes the old cursor and installs a new one from buildCursor
     * in the adapter; otherwise the same cursor is requeried. The handlers in this class all call
     * it with false.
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
        
            // A null result from buildCursor leaves the adapter's cursor unchanged.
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
        // Unlike setupCursorAndListView, this does not check App.DB for null.
        return App.DB.getExpenseTypes();
    }//buildCursor()
    
    protected void setupCursorAndListView()
    {
        try
        { 
            Cursor cursor = null;
            // With no database open the adapter is created with a null cursor, and a later
            // refreshList builds one.
            if(App.DB != null)
            {   
                cursor = buildCursor();
            }//if

            String[]   columnsToDisplay = new String[] { "name" };
            int[]      viewsToFillIn = new int[] { R.id.textViewName };
    
            // Now create a cursor adapter and set it to display using our row
            SimpleCursorAdapter adapter = 
                    new SimpleCursorAdapter(this, R.layout.expense_type_list_row, cursor, columnsToDisplay, viewsToFillIn);
            
            setListAdapter(adapter);

            // Set the style of the text
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() 
            {
                // By returning false the callback only sets the text appearance and leaves the
                // adapter to fill the "name" text as usual.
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
        showTextInputDialog(getString(R.string.expense_types), getString(R.string.expense_type_name), null, null, new TextInputDialog.OnTextInputListener()
        {
            public void onResult(String result, boolean bNeutral, GenericOptionList.GenericOption option)
            {
                // The entered text becomes the new type name unchanged.
                onAddExpenseType(result);
            }//onResult()
        });
        
    }//onAdd()
    
    @Override protected boolean onView(int position, final long id)
    {
        super.onView(position, id);
        // A plain view of a row is handled as an edit.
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
                // The second column of the row at the tapped position gives the existing name for
                // the dialog.
                String strDisplayName = cursor.getString(1);
                
                showTextInputDialog(getString(R.string.expense_types), getString(R.string.expense_type_name), strDisplayName, getString(R.string.Delete), new TextInputDialog.OnTextInputListener()
                {
                    public void onResult(String result, boolean bNeutral, GenericOptionList.GenericOption option)
                    {
                        // The neutral button carries the Delete label, so a neutral result deletes
                        // the type; any other result saves the entered name.
                        if(bNeutral)
                        {
                            onDeleteExpenseType(id);
                        }//if..then
                        else
                        {
                            onEditExpenseType(id, result);
                        }//if..else
                    }//onResult()
                });
            }//if..then
        }//if..then
        
        return bResult;
    }//onEdit()

    protected void onAddExpenseType(String strName)
    {
        ContentValues values = new ContentValues();
        values.put("name", strName);
        App.DB.insertExpenseType(values);
        // false means the existing cursor is requeried so the added type shows in the list.
        refreshList(false);
    }//onAddExpenseType()

    protected void onEditExpenseType(long lItemId, String strName)
    {
        ContentValues values = new ContentValues();
        values.put("name", strName);
        App.DB.updateExpenseType(lItemId, values);
        refreshList(false);
    }//onEditExpenseType()

    protected void onDeleteExpenseType(long lItemId)
    {
        // Deletes the type by the row id captured in onEdit, then requeries the list.
        App.DB.deleteExpenseType(lItemId);
        refreshList(false);
    }//onDeleteExpenseType()

}//ExpenseTypeList class
