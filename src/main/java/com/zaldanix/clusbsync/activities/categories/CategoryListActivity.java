/*
 * Shows the category list from a database cursor, either as a category manager (add, edit, delete,
 * recolor) or as a picker that returns the chosen names and IDs to its caller. onCreate reads the
 * launch extras and builds an adapter with no cursor. initializeView sets the layout and the view
 * binder. Each onResume calls loadCategories, which fetches or requeries the cursor and then posts
 * a task that applies the starting selection from the intent. Selection is held per cursor
 * position in m_ararySelectedIndexes; the binder reads it, clicks and the Select All/None buttons
 * change it, and onOK turns it into the result intent.
 */
package com.zaldanix.clusbsync.activities.categories;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.settings.CategoryOptionsActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.dialogs.ColorPickerDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs in manager mode unless EXTRA_PICKER_MODE or EXTRA_MULTI_PICKER is set; picker mode changes
 * what a row click, the OK button and the context menu do.
 */
public class CategoryListActivity extends BaseListActivity
{
    private static final String TAG = "CategoryListActivity";
    /**
     * Dialog id passed to showDialog by showChangeCategoryColorDialog and matched in
     * onCreateDialog and onPrepareDialog.
     */
    public static final int DIALOG_COLORPICKER = 10;
    public static final String EXTRA_PICKER_MODE = "extraPickerMode";
    /**
     * Setting this also forces picker mode in onCreate.
     */
    public static final String EXTRA_MULTI_PICKER = "extraMultiPicker";
    /**
     * Passed with EXTRA_SHOW_NO_CATEGORY to getCategoryCursor; both are forced to true outside
     * picker mode.
     */
    public static final String EXTRA_SHOW_ALL_CATEGORIES = "extraShowAllCategories";
    public static final String EXTRA_SHOW_NO_CATEGORY = "extraShowNoCategory";
    /**
     * Read as a launch input (a category string parsed by Categories.categoriesToArray) and also
     * written by onOK, as a String[] in the single-pick branch but as one joined String in the
     * multi-select branch.
     */
    public static final String EXTRA_CATEGORY_NAMES = "extraCategoryNames";
    /**
     * Output only: long[] of the selected row IDs, parallel to the names array written in the same
     * branch of onOK.
     */
    public static final String EXTRA_CATEGORY_IDS = "extraCategoryIds";
    public static final String EXTRA_CATEGORY_NAME = "extraCategoryName";
    /**
     * Output flag written instead of names and IDs when every tracked row is selected.
     */
    public static final String EXTRA_ALL_CATEGORIES = "extraAllCategories";
    /**
     * Input long[] of category IDs to pre-select; EXTRA_INPUT_ALL_SELECTED pre-selects every row
     * instead.
     */
    public static final String EXTRA_INPUT_SELECTED_CATEGORIES = "extraInputSelectedCategories";
    public static final String EXTRA_INPUT_ALL_SELECTED = "extraInputAllSelected";

    private ListView m_cListView = null;
    private SimpleCursorAdapter m_cAdapter = null;
    /**
     * Null until the first loadCategories call; after that it is kept and requeried rather than
     * replaced.
     */
    private Cursor m_cCursor = null;
    private String[] m_sFrom = null;
    private int[] m_iTo = null;
    private CategoryViewBinder m_cViewBinder = null;
    protected boolean m_bPickerMode = false;
    protected boolean m_bMultiPicker = false;
    protected boolean m_bShowAllCategories = false;
    protected boolean m_bShowNoCategory = false;
    protected String m_sSelectedCategories = null;
    protected int m_iRecordTypeFilter = 0;
    /**
     * One Boolean per cursor position, grown lazily by setSelected; positions beyond its size read
     * as unselected in isSelected.
     */
    protected ArrayList<Boolean> m_ararySelectedIndexes = new ArrayList<Boolean>();
    /**
     * Cursor position of the row whose color box was tapped, kept from opening the color dialog
     * until its dismiss listener runs.
     */
    protected int m_iChangeCategoryColorIndex = 0;
    /**
     * Makes the name-based pre-selection in loadCategories happen once, so later resumes do not
     * overwrite the user's choices with the launch names.
     */
    private boolean m_bLaunchNamesApplied = false;

    private class CategoryViewBinder implements SimpleCursorAdapter.ViewBinder
    {
        private int m_iStyle = 0;
        
        public CategoryViewBinder(int iStyle)
        {
            setStyle(iStyle);
        }
        
        /**
         * Returns true for views it filled so SimpleCursorAdapter skips its own binding; the color
         * box and the checkbox get special handling, and any other TextView just receives the
         * column text.
         */
        public boolean setViewValue(View viewTarget, Cursor cursor, int columnIndex)
        {
            boolean bHandled = false;
            int viewID = viewTarget.getId();

            if(viewID == R.id.CategoryLineViewCategory)
            {
                ClSqlDatabase.CategoryInfo categoryInfo = null;
                int iPosition = -1;
                int iColor = 0;
                int iRecordType = 0;
                String sText="";
                
                // Column 1 holds the category name; it is trimmed before the lookup, and a color
                // from the category info map wins over the cursor's color column.
                sText = cursor.getString(1);
                categoryInfo = m_hashCategoryInfo.get(sText.trim());
                iRecordType = cursor.getInt(5);
                
                CategoryLineView categoryLineView = (CategoryLineView)viewTarget;
                View viewClickable = ((View)viewTarget.getParent()).findViewById(R.id.ViewCategoryClickable);
                iPosition = cursor.getPosition();
                // Tags the clickable strip with the row position so m_cCategoryViewClick can tell
                // which row to recolor.
                viewClickable.setTag(Integer.valueOf(iPosition));
                if(categoryInfo != null)
                {
                    iColor = categoryInfo.m_iColor;
                }
                else
                    iColor = Categories.ColorToAndroid(cursor.getString(columnIndex));

                // Row views are recycled, so old colors must be cleared or a reused view would
                // show the previous row's color too.
                categoryLineView.clearColors();
                // Rows whose column 5 equals 90 get no color box and no color picking.
                if(iRecordType == 90)
                { // No color box and no color picking for this special category
                    categoryLineView.setVisibility(View.INVISIBLE);
                    // The listener is cleared explicitly because a recycled view may still carry
                    // the one set for another row.
                    viewClickable.setOnClickListener(null);
                }
                else
                {
                    categoryLineView.setVisibility(View.VISIBLE);
                    categoryLineView.addColor(iColor);
                    viewClickable.setOnClickListener(m_cCategoryViewClick);
                }
                bHandled = true;
            }
            else if(viewTarget.getId() == R.id.checkBoxSelected)
            {
                // In multi picker mode the checkbox shows this activity's own selection list;
                // otherwise it shows the base class's multi-select state and is hidden outside
                // that mode.
                if(m_bMultiPicker)
                {
                    viewTarget.setVisibility(View.VISIBLE);
                    if(isSelected(cursor.getPosition()))
                        ((CheckBox)viewTarget).setChecked(true);
                    else
                        ((CheckBox)viewTarget).setChecked(false);
                }
                else
                {
                    CheckBox checkBoxSelected = (CheckBox)viewTarget;
                    if(isMultiSelectMode() == true)
                    {
                        checkBoxSelected.setVisibility(View.VISIBLE);
                        checkBoxSelected.setChecked(isListItemSelected(cursor.getPosition()));
                    }
                    else
                        checkBoxSelected.setVisibility(View.GONE);
                }
                bHandled = true;
            }

            // Handles the remaining mapped TextView, the category name column, by setting its text
            // directly.
            if((viewTarget instanceof TextView) && bHandled == false)
            {
                ((TextView)viewTarget).setText(cursor.getString(columnIndex));
                return(true);
            }
            
            return bHandled;
        }
        
        public void setStyle(int iStyle)
        {
            m_iStyle = iStyle;
        }

        protected View.OnClickListener m_cCategoryViewClick = new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                Integer iPosition = null;
                
                // The tag is always set in setViewValue before this listener is attached, so it
                // holds the row position.
                iPosition = (Integer)v.getTag();
                showChangeCategoryColorDialog(iPosition.intValue());
            }
        };
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which initializeView calls below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        m_bPickerMode = getIntent().getBooleanExtra(EXTRA_PICKER_MODE, false);
        m_iRecordTypeFilter = getIntent().getIntExtra("extraRecordType", 0);
        m_bMultiPicker = getIntent().getBooleanExtra(EXTRA_MULTI_PICKER, false);
        m_bShowAllCategories = getIntent().getBooleanExtra(EXTRA_SHOW_ALL_CATEGORIES, false);
        m_bShowNoCategory = getIntent().getBooleanExtra(EXTRA_SHOW_NO_CATEGORY, false);
        m_sSelectedCategories = getIntent().getStringExtra(EXTRA_CATEGORY_NAMES);
        
        // Multi picking is a kind of picking, so the picker flag is forced on.
        if(m_bMultiPicker == true)
            m_bPickerMode = true;
        
        // The manager screen always lists every category, including the no-category entry,
        // whatever the extras say.
        if(m_bPickerMode == false)
        {
            m_bShowAllCategories = true;
            m_bShowNoCategory = true;
        }

        // Parallel arrays: color to the color box, name to the text view, _id to the checkbox,
        // whose binding setViewValue takes over entirely.
        m_sFrom = new String []{"color","clxcategory","_id"};
        m_iTo = new int[]{R.id.CategoryLineViewCategory,
                          R.id.TextViewCategoryName,
                          R.id.checkBoxSelected};
        
        // Starts with a null cursor; loadCategories attaches the real one with changeCursor.
        m_cAdapter = new CategoryCursorAdapter(this, R.layout.category_item, m_cCursor, m_sFrom, m_iTo);
        m_iContextMenuID = R.menu.category_list_context;
        
        initializeView();
    }
    
    /**
     * Makes sure default categories exist, loads the category info map once, gets or requeries the
     * cursor, then posts the selection pass so it runs after the current call returns. Called from
     * every onResume.
     */
    protected void loadCategories()
    {
        if(App.DB == null)
            return;
        
        Log.d(TAG, "loadCategories() START");
        App.DB.createDefaultCategories();

        if(m_hashCategoryInfo == null)
        {
            Log.d(TAG, "loadCategories() loading category array START");
            initializeCategoryInfoArray();
            Log.d(TAG, "loadCategories() loading category array END");
        }
        
        if(m_cCursor == null)
        {
            Log.d(TAG, "Retrieving category cursor");
            // Special rows sort first by specialCode descending, then names case-insensitively.
            m_cCursor = App.DB.getCategoryCursor(m_iRecordTypeFilter, null, null, "specialCode DESC, clxcategory COLLATE NOCASE", m_bShowAllCategories, m_bShowNoCategory);
            m_cAdapter.changeCursor(m_cCursor);
            Log.d(TAG, "Retrieved category cursor");
        }
        else
        {
            m_cCursor.requery();
            Log.d(TAG, "Requeried category cursor");
        }

        // The posted task reads the launch intent and marks rows by cursor position; it returns
        // early if the cursor is still null.
        m_handler.post(new Runnable()
        {
            public void run()
            {
                if(m_cCursor == null)
                {
                    Log.d(TAG, "WARNING!! loadCategories() thread, invalid cursor");
                    return;
                }
                
                HashMap<Long, Boolean> hashCategories = new HashMap<Long, Boolean>();
                long[] laryCategories = null;
                boolean bAllSelected = false;
                long lSelectedCategoryID = 0;
                
                //Read in the array of currently selected categories
                laryCategories = getIntent().getLongArrayExtra(EXTRA_INPUT_SELECTED_CATEGORIES);
                bAllSelected = getIntent().getBooleanExtra(EXTRA_INPUT_ALL_SELECTED, false);

                // Runs on every load and only ever sets rows to true. Example: input IDs {4, 9}
                // with cursor rows having IDs 2, 4, 7, 9 marks positions 1 and 3 and leaves 0 and
                // 2 as they were.
                if(laryCategories != null || bAllSelected == true)
                {
                    Log.d(TAG, "Setting selection for categories");
                    if(laryCategories != null)
                    {
                        for(int x = 0; x < laryCategories.length; x ++)
                            hashCategories.put(Long.valueOf(laryCategories[x]), true);
                    }
                    
                    int iPosition = 0;
                    boolean bSuccess = m_cCursor.moveToFirst();
                    while(bSuccess == true)
                    {
                        lSelectedCategoryID = m_cCursor.getLong(0);
                        if(bAllSelected == true || hashCategories.containsKey(lSelectedCategoryID) == true)
                        {
                            setSelected(iPosition, true); 
                        }
                        
                        iPosition ++;
                        bSuccess = m_cCursor.moveToNext();
                    }
                    ((SimpleCursorAdapter)getListAdapter()).notifyDataSetChanged();
                    Log.d(TAG, "Done setting selection for categories");
                }

                // On the first load only, runs after the id-based pass and sets every row to true or
                // false, so a non-empty name list overrides any selection made from
                // EXTRA_INPUT_SELECTED_CATEGORIES.
                if(m_bLaunchNamesApplied == false && m_sSelectedCategories != null && m_sSelectedCategories.length() > 0)
                {
                    // Set before the call so the names are applied at most once even if this task
                    // is posted again.
                    m_bLaunchNamesApplied = true;
                    setSelectedCategories(m_sSelectedCategories);
                }
            }
        });
        
        Log.d(TAG, "loadCategories() END");
    }
    
    /**
     * Called from onCreate and again from onChangeDisplaySize; it replaces the content view, so
     * every listener and the binder are set up again each time.
     */
    @Override protected void initializeView()
    {
        super.initializeView();

        setContentView(R.layout.category_list);

        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 11);
        m_cListView = (ListView)findViewById(android.R.id.list);
        setListAdapter(m_cAdapter);

        // A new binder is created so it picks up the current style.
        m_cViewBinder = new CategoryViewBinder(getStyle());
        m_cAdapter.setViewBinder(m_cViewBinder);

        setupListItemContextMenu();
        registerForContextMenu(findViewById(R.id.LinearLayoutMain));
        
        m_cListView.setFastScrollEnabled(true);

        findViewById(R.id.ButtonOK).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                onOK();
            }
        });

        findViewById(R.id.ButtonSelectAll).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                onSelectAll();
            }
        });

        findViewById(R.id.ButtonSelectNone).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                onSelectNone();
            }
        });
        
        // The select and OK button rows are shown here only for a multi picker; in picker mode
        // enableMultiSelectMode toggles the bottom row separately.
        if(m_bMultiPicker == true)
        {
            findViewById(R.id.LinearLayoutTopButtons).setVisibility(View.VISIBLE);
            findViewById(R.id.LinearLayoutBottomButtons).setVisibility(View.VISIBLE);
        }
        
        // Below SDK level 14 the two select buttons get the platform's small default button
        // background.
        if(App.GetSdkVersion() < 14)
        { // ICE CREAM SANDWICH
            findViewById(R.id.ButtonSelectAll).setBackgroundResource(android.R.drawable.btn_default_small);
            findViewById(R.id.ButtonSelectNone).setBackgroundResource(android.R.drawable.btn_default_small);
        }
        initContextMenu();
    }

    @Override protected void onPause()
    {
        super.onPause();
    }

    /**
     * loadCategories already requeries an existing cursor, so on later resumes the cursor is
     * requeried a second time here before the adapter is told to redraw.
     */
    @Override protected void onResume()
    {
        super.onResume();

        loadCategories();

        if(m_cCursor != null)
        {
            m_cCursor.requery();
            m_cAdapter.notifyDataSetChanged();
        }

        // Save our current screen
        App.setPrefStr("lastScreen", CategoryListActivity.class.getName());
        Log.d(TAG, "onResume() completed");
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.category_list, menu);
        
        return true;
    }

    /**
     * Always reports the item as handled, whatever the base class returned.
     */
    @Override public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        super.onMenuItemSelected(featureId, item);
        return true;
    }

    /**
     * Opens the category editor with ACTION_INSERT; no result is requested, so the list picks up
     * the new row when onResume requeries.
     */
    @Override public void onAdd()
    {
        super.onAdd();

        Intent i = new Intent(this, CategoryEditActivity.class);
        i.setAction(Intent.ACTION_INSERT);
        startActivity(i);
    }

    /**
     * Viewing a category is the same as editing it.
     */
    @Override protected boolean onView(int position, long id)
    {
        return onEdit(position, id);
    }

    /**
     * Builds the edit URI from ClxContacts.CONTENT_URI plus the row id; the ACTIVITY_EDITRECORD
     * request code routes the result to onEditComplete. Failures are logged and the method still
     * returns true.
     */
    @Override protected boolean onEdit(int position, long id)
    {
        super.onEdit(position, id);
        
        try
        {
            Intent i = new Intent(this, CategoryEditActivity.class);
            Uri uri = Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(id));
            i.setData(uri);
            i.setAction(Intent.ACTION_EDIT);
            startActivityForResult(i, ACTIVITY_EDITRECORD);
        }
        catch(Exception ex)
        {
            Log.e(TAG,"onEdit()", ex);
        }
        
        return true;
    }
    
    /**
     * Requeries and redraws so edits made in the editor show up; each step is skipped when its
     * object is null.
     */
    protected void onEditComplete()
    {
        if(m_cCursor != null)
        {
            m_cCursor.requery();
        }
        
        if(m_cAdapter != null)
        {
            m_cAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up the name from column 1 for the confirmation; it stays null if the row is missing.
     * The callback runs for any dialog result: only a positive answer resets m_lViewRecordId in
     * tablet mode, but the refresh and onUserDeletedRecord run in every case.
     */
    @Override protected void onDelete(final long contactID)
    {
        super.onDelete(contactID);

        String sCategory = null;
        Cursor cursorCategory = App.DB.getCategory(contactID);
        if(cursorCategory != null)
        {
            if(cursorCategory.moveToFirst() == true)
                sCategory = cursorCategory.getString(1);
            cursorCategory.close();
            cursorCategory = null;
        }

        App.deleteCategoryConfirm(getContext(), contactID, sCategory, new DejaLink.GenericCallback()
        {
            public void onComplete(int iResult)
            {
                if(iResult == DialogInterface.BUTTON_POSITIVE)
                {
                    if(isTabletMode() == true)
                        m_lViewRecordId = 0; // Change the record id shown in the fragment
                }
                
                if(isMultiSelectMode() == true)
                    enableMultiSelectMode(false);
                
                refreshList();

                if(isTabletMode() == true)
                    showTabletViewRecord(m_lViewRecordId);
                
                onUserDeletedRecord(8, contactID);
            }
        });
    }

    /**
     * Hides Delete for rows whose column 5 is 90 or 100, hides it when there is no row info, and
     * hides the select-multiple item in multi picker mode, where rows are already checkable.
     */
    @Override protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);
        
        int iRecordType = 0;
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        if(adapterInfo != null && m_cCursor.moveToPosition(adapterInfo.position) == true)
        {
            iRecordType = m_cCursor.getInt(5);
            if(iRecordType == 90 ||
               iRecordType == 100)
            { // Cannot delete these categories
                menu.findItem(R.id.item_menu_delete).setVisible(false);
            }
        }
        else if(adapterInfo == null)
        { // This is invoked from the Options menu so there is no record selected
            menu.findItem(R.id.item_menu_delete).setVisible(false);            
        }
        
        if(m_bMultiPicker == true && menu.findItem(R.id.item_menu_select_multiple) != null)
            menu.findItem(R.id.item_menu_select_multiple).setVisible(false);            
    }

    /**
     * Only edit results are handled here; onEditComplete ignores the result code.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode)
        {
        case ACTIVITY_EDITRECORD: onEditComplete(); break;
        }
    }
    
    /**
     * The old size id is read before super runs so a real change can be detected; only then are
     * the binder style, the adapter and the whole view rebuilt.
     */
    @Override protected void onChangeDisplaySize(int iDisplaySizeID){
        int iPreviousDisplaySizeID = m_iDisplaySizeID;
        
        super.onChangeDisplaySize(iDisplaySizeID);
        if(iPreviousDisplaySizeID != iDisplaySizeID)
        { // The default text size should change
            m_cViewBinder.setStyle(getStyle());
            m_cAdapter.notifyDataSetChanged();
            initializeView();
        }
    }
    
    /**
     * Opens the category options screen when alternate context items exist; otherwise it shows the
     * context menu on the main layout, which adjustContextMenu sees with null info and so hides
     * Delete.
     */
    @Override public void onOptions()
    {
        super.onOptions();

        if(m_arrayAlternateContextItems != null)
        {
            Intent i = new Intent(this, CategoryOptionsActivity.class);
            startActivity(i);
        }
        else
        {
            openContextMenu(findViewById(R.id.LinearLayoutMain));
        }
    }
    
    /**
     * Applies the current text style and fonts to each new row view, sizes the color box to the
     * text height, and tags bound rows with their cursor position.
     */
    protected class CategoryCursorAdapter extends SimpleCursorAdapter
    {
        protected int m_iStyle = 0;
        protected int m_iStyleSmall = 0;
        protected GestureDetector m_gestureDetector = null;

        public CategoryCursorAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to)
        {
            super(context, layout, c, from, to);

            m_iPosition = -1;
        }

        protected int m_iPosition = -1;
        
        /**
         * Measuring the lines layout with UNSPECIFIED specs gives its natural height; the color
         * box and its clickable strip are stretched to match, unless the measurement returns 0.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            final View view = super.newView(context, cursor, parent);
            
            TextView textView = (TextView)view.findViewById(R.id.TextViewCategoryName);
            textView.setTextAppearance(getContext(), getStyle());
            
            // Make sure all the buttons have fonts set properly
            BaseActivity.updateAllFonts((ViewGroup)view);
            
            // Adjust the category box height to match the line height
            View viewLines = view.findViewById(R.id.LinearLayoutLines);
            int iHeight = 0;
            viewLines.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                              View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
            iHeight = viewLines.getMeasuredHeight();
            if(iHeight > 0)
            {
                view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iHeight;
                view.findViewById(R.id.ViewCategoryClickable).getLayoutParams().height = iHeight;
            }
            
            // Sets the starting checkbox visibility; the binder sets it again on every bind.
            view.findViewById(R.id.checkBoxSelected).setVisibility(m_bMultiPicker ? View.VISIBLE : View.GONE);

            return view;
        }

        /**
         * Tags the whole row view with its position after the default binding runs.
         */
        public void bindView(View view, Context context, Cursor cursor)
        {
            super.bindView(view, context, cursor);
            
            view.setTag(Integer.valueOf(cursor.getPosition()));
        }
    } 

    /**
     * Multi picker mode toggles the checkbox and the stored selection together. Single picker mode
     * returns the tapped row's name and finishes: with no database it returns RESULT_OK without
     * data, and if the row is not found it finishes without calling setResult. Manager mode defers
     * to the base class.
     */
    protected void onListItemClick(ListView l, View v, int position, long id)
    {        
        if(m_bMultiPicker == true)
        {
            if(isSelected(position) == false)
            {
                ((CheckBox)v.findViewById(R.id.checkBoxSelected)).setChecked(true);
                setSelected(position, true);
            }
            else
            {
                ((CheckBox)v.findViewById(R.id.checkBoxSelected)).setChecked(false);
                setSelected(position, false);
            }
        }
        else if(m_bPickerMode == true && isMultiSelectMode() == false)
        {
            Intent intent = null;
            Cursor cursorCategory = null;
            
            if(App.DB != null)
            {
                cursorCategory = App.DB.getCategory(id);

                if(cursorCategory != null)
                {
                    if(cursorCategory.moveToFirst() == true)
                    {
                        intent = new Intent();
                        intent.putExtra(EXTRA_CATEGORY_NAME, cursorCategory.getString(1));
                        setResult(RESULT_OK, intent);
                    }
                    cursorCategory.close();
                }
            }
            else
                setResult(RESULT_OK);
            finish();
        }
        else
        {
            super.onListItemClick(l, v, position, id);
        }
    }

    /**
     * Positions past the end of the list, including any position when it is empty, count as
     * unselected.
     */
    protected boolean isSelected(int iPosition)
    {
        if(m_ararySelectedIndexes.size() > iPosition)
            return m_ararySelectedIndexes.get(iPosition).booleanValue();
        return false;
    }

    /**
     * Grows the list to at least the larger of iPosition + 1 and the cursor row count, padding
     * with false. Example: empty list, 5 cursor rows, setSelected(2, true) gives [F, F, T, F, F].
     */
    protected void setSelected(int iPosition, boolean bSelected)
    {
        int iNewSize = iPosition + 1;

        if(m_cCursor != null && iNewSize < m_cCursor.getCount())
            iNewSize = m_cCursor.getCount();
        
        // Adjust the array of selected indexes
        m_ararySelectedIndexes.ensureCapacity(iNewSize);
        for(int x=m_ararySelectedIndexes.size(); x<iNewSize; x++)
            m_ararySelectedIndexes.add(x, Boolean.valueOf(false));

        m_ararySelectedIndexes.set(iPosition, Boolean.valueOf(bSelected));
    }

    /**
     * Matches names without regard to case and sets every cursor row to true or false, so earlier
     * selections are replaced. Matched rows are also passed to onListItemSelect so the base
     * class's multi-select state agrees.
     */
    protected void setSelectedCategories(String sCategoryNames)
    {
        if(m_ararySelectedIndexes == null)
        {
            Log.d(TAG, "setSelectedCategories() failed, invalid selected indexes");
            return;
        }

        if(m_cAdapter == null)
        {
            Log.d(TAG, "setSelectedCategories() failed, invalid adapter");
            return;
        }
        
        Cursor cursor = getCursor();
        
        int iPosition = 0;
        long lCategoryId = 0;
        String sCategoryName = null;
        HashMap<String, Boolean> hashSelectedCategories = new HashMap<String, Boolean>();
        String[] saryCategories = Categories.categoriesToArray(sCategoryNames);
        for(String sCategory:saryCategories)
        {
            // Upper-cased keys match the upper-cased cursor names in the loop below, so "Work" and
            // "WORK" are treated as the same category.
            hashSelectedCategories.put(sCategory.toUpperCase(), true);
        }
        
        if(cursor != null)
        {
            boolean bSuccess = cursor.moveToFirst();
            while(bSuccess == true)
            {
                sCategoryName = cursor.getString(1);
                if(hashSelectedCategories.containsKey(sCategoryName.toUpperCase()) == true)
                {
                    setSelected(iPosition, true); 
                    lCategoryId = cursor.getLong(0);
                    onListItemSelect(iPosition, lCategoryId, false);
                }
                else
                {
                    setSelected(iPosition, false); 
                }
                
                iPosition ++;
                bSuccess = cursor.moveToNext();
            }
            m_cAdapter.notifyDataSetChanged();
        }
        else
        {
            Log.d(TAG, "setSelectedCategories() failed, invalid cursor");
        }
    }

    /**
     * Builds the result intent and finishes. Unless this is picker mode with multi-select active,
     * it returns either EXTRA_ALL_CATEGORIES or parallel name and ID arrays built from
     * m_ararySelectedIndexes. Otherwise it joins the base class's selected rows into one category
     * string and also returns the first one.
     */
    protected void onOK()
    {
        ListView listview = getListView();
        String sCategoryName = null;
        ArrayList<String> arrayCategoryNames = new ArrayList<String>();
        ArrayList<Long> arrayCategoryIds = new ArrayList<Long>();
        long lCategoryId = 0;
        long[] laryCategoryIds = null;
        Intent intent = null;
        Cursor cursorCategory = null;
        String[] saryCategoryNames = null;
        
        intent = new Intent();
        if(m_bPickerMode == false || isMultiSelectMode() == false)
        {
            sCategoryName = null;
            intent.putExtra(EXTRA_CATEGORY_NAME, sCategoryName);
            
            // If all the items in the list are Selected then don't save any specific categories
            boolean bAllSelected = m_ararySelectedIndexes.size() > 0;
            for(int x = 0, iListSize = m_ararySelectedIndexes.size(); x < iListSize; x ++)
            {
                if(m_ararySelectedIndexes.get(x).booleanValue() == false)
                {
                    bAllSelected = false;
                    break;
                }
            }
            
            if(bAllSelected == false)
            {
                for(int x = 0, iListSize = m_ararySelectedIndexes.size(); x < iListSize; x ++)
                {
                    if(m_ararySelectedIndexes.get(x).booleanValue() == true)
                    {
                        // IDs come from the list view by position, and names are read again from
                        // the database; a row whose lookup fails is skipped in both lists, so they
                        // stay the same length.
                        lCategoryId = listview.getItemIdAtPosition(x);
                        cursorCategory = App.DB.getCategory(lCategoryId);
                        if(cursorCategory != null)
                        {
                            if(cursorCategory.moveToFirst() == true)
                            {
                                arrayCategoryNames.add(cursorCategory.getString(1));
                                arrayCategoryIds.add(Long.valueOf(lCategoryId));
                            }
                            cursorCategory.close();
                        }
                    }
                }
                
                // Setup the array of selected category names to store in the result Intent
                if(arrayCategoryNames.size() > 0)
                {
                    saryCategoryNames = arrayCategoryNames.toArray(new String[arrayCategoryNames.size()]);
                    intent.putExtra(EXTRA_CATEGORY_NAMES, saryCategoryNames);
                }

                // Setup the array of selected category IDs to store in the result Intent
                if(arrayCategoryIds.size() > 0)
                {
                    laryCategoryIds = new long[arrayCategoryIds.size()];
                    for(int x=0; x<laryCategoryIds.length; x++)
                        laryCategoryIds[x] = arrayCategoryIds.get(x).longValue();
                    intent.putExtra(EXTRA_CATEGORY_IDS, laryCategoryIds);
                }
            }
            else
            { // All is selected
                intent.putExtra(EXTRA_ALL_CATEGORIES, true);
            }
        }
        else
        { // Multiple Selection
            // Walks the cursor in step with positions because isListItemSelected is indexed by
            // list position.
            Cursor cursor = getCursor();
            ArrayList<String> arrayCategories = new ArrayList<String>();
            boolean bSuccess = cursor.moveToFirst();
            for(int iPosition = 0; bSuccess == true; iPosition ++)
            {
                if(isListItemSelected(iPosition) == true)
                {
                    arrayCategories.add(cursor.getString(1));
                }
                bSuccess = cursor.moveToNext();
            }
            sCategoryName = Categories.arrayToCategories(arrayCategories);

            String sCategoryFirst = Categories.getFirstCategory(sCategoryName);
            intent.putExtra(EXTRA_CATEGORY_NAMES, sCategoryName);
            intent.putExtra(EXTRA_CATEGORY_NAME, sCategoryFirst);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Uses the list view's row count, and then notifies the adapter so the bound checkboxes are
     * redrawn with the new state.
     */
    protected void onSelectAll()
    {
        final ListView listview = getListView(); 
        final int iCount = listview.getCount();
        for(int x=0; x<iCount; x++)
            setSelected(x, true);
        ((SimpleCursorAdapter)listview.getAdapter()).notifyDataSetChanged();
    }

    protected void onSelectNone()
    {
        final ListView listview = getListView(); 
        final int iCount = listview.getCount();
        for(int x=0; x<iCount; x++)
            setSelected(x, false);
        ((SimpleCursorAdapter)listview.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The position must be stored before showDialog, because the dismiss listener reads it to know
     * which row to update.
     */
    protected void showChangeCategoryColorDialog(int iPosition)
    {
        m_iChangeCategoryColorIndex = iPosition;

        showDialog(DIALOG_COLORPICKER);
    }

    /**
     * Finds the row at the stored position and saves the color, converted with
     * Categories.AndroidToColor, together with its palette index. If the cursor cannot move to
     * that position, nothing is written.
     */
    protected void updateColor(int iColor, int iColorIndex, int iPosition)
    {
        Cursor cursor = getCursor();
        long lCategoryId = 0;
        ContentValues values = new ContentValues();

        if(cursor.moveToPosition(iPosition) == true)
        {
            lCategoryId = cursor.getLong(0);
            
            values.put("color", Categories.AndroidToColor(iColor));
            values.put("colorIndex", iColorIndex);
            App.DB.updateCategory(lCategoryId, values);
            m_cCursor.requery();
            m_cAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * The base class gets first chance at the id. The color dialog updates the row only when it
     * reports m_bColorSet, so closing it without choosing a color changes nothing.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        dialog = super.onCreateDialog(id);
        if(dialog == null)
        {
            switch(id)
            {
            case DIALOG_COLORPICKER:
                dialog = new ColorPickerDialog(getContext());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override public void onDismiss(DialogInterface dialog)
                    {
                        ColorPickerDialog dialogColor = (ColorPickerDialog)dialog;

                        if(dialogColor != null)
                        {
                            if(dialogColor.m_bColorSet == true)
                            {
                                updateColor(dialogColor.m_iColor, dialogColor.m_iColorIndex, m_iChangeCategoryColorIndex);
                            }
                        }
                    }
                });
            break;
            }
        }
        return dialog;
    }
    
    /**
     * showDialog reuses the created dialog, so the flag is reset each time; otherwise dismissing
     * it later without a choice would apply the previous color again.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
        case DIALOG_COLORPICKER:
            ((ColorPickerDialog)dialog).m_bColorSet = false;
            break;
        }
    }

    /**
     * Options and context items both go through onMenuItem; the context path always reports
     * success.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        return(onMenuItem(item.getItemId()));
    }

    @Override public boolean onContextItemSelected(MenuItem item)
    {
        super.onContextItemSelected(item);
        onMenuItem(item.getItemId());
        
        return true;
    }
    
    /**
     * Ignores bRefreshFromDb and only requeries the existing cursor.
     */
    @Override protected void refreshList(boolean bRefreshFromDb)
    {
        if(m_cCursor != null)
            m_cCursor.requery();
    }
    
    /**
     * Returns the name in column 1 at the context menu's position, or an empty string when the
     * position is negative or cannot be reached.
     */
    @Override protected String getContextMenuSelectionName()
    {
        String sName = "";
        if(m_iContextRecordPosition >= 0 && m_cCursor != null && m_cCursor.moveToPosition(m_iContextRecordPosition) == true)
        {
            sName = m_cCursor.getString(1);
        }
        return sName;
    }

    /**
     * View and edit both use the category edit layout.
     */
    @Override protected int getViewLayoutId()
    {
        return R.layout.category_edit;
    }      

    @Override protected int getEditLayoutId()
    {
        return R.layout.category_edit;
    }
    
    @Override protected int getMenuId()
    {
        return R.menu.mainmenu;
    }
    
    /**
     * Carries no extras, so the activity opens in manager mode.
     */
    public static Intent getLaunchIntent(Context context)
    {
        return new Intent(context, CategoryListActivity.class);
    }
    
    /**
     * Offers only Delete, with option id 1, for rows chosen in multi-select mode.
     */
    @Override protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
    {
        ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
        
        arrayOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.Delete), R.drawable.menu_delete));
        
        if(arrayOptions.size() > 0)
            return arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]);
        else
            return null;
    }
    
    /**
     * Deletes each chosen category without asking per item, then leaves multi-select mode and
     * refreshes; it does nothing when there is no database.
     */
    @Override protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arrayContactIdsToDelete)
    {
        if(App.DB == null)
            return;
        Log.d(TAG, "onMultiSelectDeleteConfirmed()");
        
        for(long lContactId:arrayObjectToLong(arrayContactIdsToDelete))
        {
            App.deleteCategory(getContext(), lContactId);
        }
        enableMultiSelectMode(false);
        refreshList();
    }
    
    /**
     * In picker mode, entering multi-select pre-checks the launch names and shows the OK row, and
     * leaving hides it; outside picker mode only the base class acts.
     */
    @Override public void enableMultiSelectMode(boolean bEnable)
    {
        super.enableMultiSelectMode(bEnable);
        
        if(m_bPickerMode == true)
        {
            if(bEnable == true)
            {
                if(m_sSelectedCategories != null && m_sSelectedCategories.length() > 0)
                {
                    setSelectedCategories(m_sSelectedCategories);
                }
            }

            findViewById(R.id.LinearLayoutBottomButtons).setVisibility(bEnable == true?View.VISIBLE:View.GONE);
        }
    }
}
