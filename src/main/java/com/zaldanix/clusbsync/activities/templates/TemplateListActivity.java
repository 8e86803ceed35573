/*
 * Shows saved templates in an expandable list grouped by record type, and opens the matching
 * editor to add, edit or delete them. buildGroupCursor turns the distinct record types in the
 * templates table into a two-column MatrixCursor. For each group,
 * TemplateTreeAdapter.getChildrenCursor calls buildCursor, which parses each template's JSON
 * through one reused TemplateInfo into five columns: id, name, record type, categories and a
 * one-line summary. TemplateViewBinder tells group rows from child rows by their column count and
 * fills in headers, category colors, the multi-select check box and the summary line's visibility.
 * Viewing, editing and adding launch the per-type editor activity with the extra extraIsTemplate
 * set to true, and returning from an add or edit rebuilds the list through refreshList.
 */
package com.zaldanix.clusbsync.activities.templates;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.ColorSettings;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.Icons;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseActivity;
import com.zaldanix.clusbsync.activities.history.HistoryEditActivity;
import com.zaldanix.clusbsync.activities.memos.MemoActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.database.Template;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Registers itself as the adapter's filter query provider in setupCursorAndListView. It overrides
 * the BaseListActivity hooks for viewing, editing, deleting and multi-selection so that each one
 * acts on template rows.
 */
public class TemplateListActivity extends BaseListActivity implements FilterQueryProvider
{
    public final static String TAG = "TemplateListActivity";

    /**
     * Column names of the child MatrixCursor built by buildCursor. The adapter binds FIELD_NAME,
     * FIELD_INFO, FIELD_CATEGORIES and FIELD_ID to views by these names, so they must stay equal
     * to the entries of m_sMatrixFields.
     */
    static protected String FIELD_ID = "_id";
    static protected String FIELD_NAME = "NAME";
    static protected String FIELD_RECORD_TYPE = "RECORDTYPE";
    static protected String FIELD_CATEGORIES = "CATEGORIES";
    static protected String FIELD_INFO = "INFO";

    /**
     * Index of recordType in the two-column group cursor from buildGroupCursor, whose column 0 is
     * _id. The COL_ constants below index the five-column child cursor in m_sMatrixFields order,
     * so reordering that array breaks reads such as getInt(COL_RECORD_TYPE).
     */
    static public final int COL_GROUP_RECORD_TYPE = 1;
    static protected final int COL_ID = 0;
    static protected final int COL_NAME = 1;
    static protected final int COL_RECORD_TYPE = 2;
    static protected final int COL_CATEGORIES = 3;
    static protected final int COL_INFO = 4;

    /**
     * One binder serves both group and child rows. Returning true means the view was filled here;
     * returning false leaves the default SimpleCursorTreeAdapter binding, which sets the column
     * text on a TextView.
     */
    protected class TemplateViewBinder implements SimpleCursorTreeAdapter.ViewBinder
    {
        protected ClxSimpleDateFormat m_dtDateFormat = ClxSimpleDateFormat.getMediumDateFormat(getContext());
        protected ClxSimpleDateFormat m_dtTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());

        public TemplateViewBinder()
        {
            super();
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            boolean bHandled = false;
            int iRecordType;
            CheckBox checkBoxSelected;
            CategoryLineView categoryLineViewCategory;

            // Only group cursors have exactly two columns (_id, recordType); child cursors have
            // five. Column count is therefore the test for a header row.
            if (cursor.getColumnCount() == 2)
            {
                switch(columnIndex)
                {
                case COL_GROUP_RECORD_TYPE:
                    iRecordType = cursor.getInt(columnIndex);
                    String sRecordType = null;
                    // Maps the numeric record type to its localized section title, using the same
                    // numbering as buildCursor, onView and onAdd (1 contact, 2 event, 3 task, 4
                    // memo, 6 expense, 7 history).
                    switch(iRecordType)
                    {
                    case 1: // Contact
                        sRecordType = getString(R.string.app_name_contacts2);
                        break;
                    case 6: // Expense
                        sRecordType = getString(R.string.app_name_expense2);
                        break;
                    case 2: // Event
                        sRecordType = getString(R.string.app_name_calendar2);
                        break;
                    case 4: // Memo
                        sRecordType = getString(R.string.app_name_memos2);
                        break;
                    case 3: // Task
                        sRecordType = getString(R.string.app_name_tasks2);
                        break;
                    case 7: // History
                        sRecordType = getString(R.string.app_name_journal2);
                        break;
                    }
                    ((TextView)view).setText(sRecordType);
                    bHandled = true;
                    break;
                default:
                    bHandled = false;
                    break;
                }
                return bHandled;
            }

            // The check box is bound to FIELD_ID only so that this binder runs for it. The id
            // value itself is never shown, and bHandled stays true so the default binding does not
            // try to set text on it.
            if (view.getId() == R.id.checkBoxSelected)
            {
                bHandled = true;

                checkBoxSelected = (CheckBox)view;
                if (isMultiSelectMode() == true)
                {
                    checkBoxSelected.setVisibility(View.VISIBLE);
                    // Selection state comes from the base class by looking at the current cursor
                    // row, so each recycled row view shows the right state.
                    checkBoxSelected.setChecked(isListItemSelected(cursor));
                }
                else
                    checkBoxSelected.setVisibility(View.GONE);
            }
            // Tested by column index, not view id. In a child cursor, index 3 is FIELD_CATEGORIES,
            // which is bound to the CategoryLineView.
            if (columnIndex == COL_CATEGORIES)
            {
                bHandled = true;

                categoryLineViewCategory = (CategoryLineView)view;
                String arrayCategories[] = Categories.categoriesToArray(cursor.getString(columnIndex));

                categoryLineViewCategory.clearColors();
                // categoriesToArray splits the stored multi-category string. For each category one
                // color bar is added, in order; an empty or null result still adds the color for
                // "", so the line never has zero colors.
                if (arrayCategories != null && arrayCategories.length > 0)
                {
                    for(String sCategory : arrayCategories)
                        categoryLineViewCategory.addColor(getCategoryColor(sCategory));
                }
                else
                    categoryLineViewCategory.addColor(getCategoryColor(""));

                // Set the click and tag members for the "clickable" category view (no category) so that they can add one.
                View viewClickableCategory = ((View)view.getParent()).findViewById(R.id.ViewCategoryClickable);
                // The row's cursor position is stored as an Integer tag so that the shared
                // m_cCategoryViewClick listener can tell which row was tapped without a listener
                // per row.
                viewClickableCategory.setOnClickListener(m_cCategoryViewClick);
                viewClickableCategory.setTag(Integer.valueOf(cursor.getPosition()));
            }
            // bHandled is left false here, so the default binding still writes the info text. This
            // step only hides the view when the summary is null or empty, so the row collapses to
            // the name line.
            if (view.getId() == R.id.textViewInfo)
            {
                String sInfo = cursor.getString(columnIndex);
                if (sInfo == null || sInfo.length() == 0)
                    view.setVisibility(View.GONE);
                else
                    view.setVisibility(View.VISIBLE);
            }
            // For the name column, and any column not matched above, this stays false and the
            // adapter's default text binding applies.
            return bHandled;
        }
        protected View.OnClickListener m_cCategoryViewClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The tag set while binding is an Integer position. It is unboxed here and passed
                // to the category dialog, which acts on that row.
                int iCursorPosition = (Integer)view.getTag();
                showCategoryAddEditDeleteDialog(iCursorPosition);
            }
        };
    }

    /**
     * Expandable adapter in which each group row holds one record type and its children are built
     * on demand from the templates table.
     */
    protected class TemplateTreeAdapter extends SimpleCursorTreeAdapter
    {
        public TemplateTreeAdapter(Context context, Cursor cursor, int collapsedGroupLayout, int expandedGroupLayout, String[] groupFrom, int[] groupTo, int childLayout, int lastChildLayout, String[] childFrom, int[] childTo)
        {
            super(context, cursor, collapsedGroupLayout, expandedGroupLayout, groupFrom, groupTo, childLayout, lastChildLayout, childFrom, childTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor cursor)
        {
            // The group row's recordType becomes the filter for buildCursor. The adapter then owns
            // the returned child cursor for that group.
            int iGroupIndex = cursor.getInt(COL_GROUP_RECORD_TYPE);
            return buildCursor(iGroupIndex);
        }

        @Override
        public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
        {
            View v = super.newChildView(context, cursor, isLastChild, parent);

            int iColor;
            // Second-line color depends on the active theme: the white theme uses its own color
            // resource and any other theme uses the black-theme one.
            if (m_iThemeID == R.style.CLTheme_White)
                iColor = getResources().getColor(R.color.list_second_line_themewhite);
            else
                iColor = getResources().getColor(R.color.list_second_line_themeblack);

            TextView textViewBottom1 = (TextView)v.findViewById(R.id.textViewName);
            // Styles are applied before updateAllFonts, and the info color is set last, so the
            // color from setTextAppearance cannot replace the second-line color.
            textViewBottom1.setTextAppearance(getContext(), getStyle());

            TextView textViewBottom2 = (TextView)v.findViewById(R.id.textViewInfo);
            textViewBottom2.setTextAppearance(getContext(), getStyleSmall());

            updateAllFonts((ViewGroup)v);

            textViewBottom2.setTextColor(iColor);

            View viewLinesLayout = v.findViewById(R.id.LinearLayoutLines);
            // Measuring with UNSPECIFIED for both dimensions gives the natural height of the text
            // lines before the row is laid out.
            viewLinesLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int iHeight = viewLinesLayout.getMeasuredHeight();
            // When the text lines have a height, the category color strip and the clickable
            // category area are sized to it, so both span the full row. A zero height leaves their
            // layout heights as inflated.
            if (iHeight > 0)
            {
                View viewCategoryLineView = v.findViewById(R.id.CategoryLineViewCategory);

                ViewGroup.LayoutParams layoutParams = viewCategoryLineView.getLayoutParams();
                layoutParams.height = iHeight;

                viewCategoryLineView = v.findViewById(R.id.ViewCategoryClickable);

                layoutParams = viewCategoryLineView.getLayoutParams();
                layoutParams.height = iHeight;
            }

            return v;
        }

        @Override
        public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent)
        {
            View v = super.newGroupView(context, cursor, isExpanded, parent);

            // Newer interface versions draw group headers with the configured group-by background.
            // Text turns black on a light background and white on a dark one to keep contrast.
            if (App.useInterfaceV4OrHigher(getContext()))
            {
                v.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(App.Colors.ColorGroupByBackground);

                if (ColorSettings.isColorLight(App.Colors.ColorGroupByBackground) == true)
                    ((TextView)v.findViewById(R.id.textViewHeader)).setTextColor(Color.BLACK);
                else
                    ((TextView)v.findViewById(R.id.textViewHeader)).setTextColor(Color.WHITE);

                ((TextView)v.findViewById(R.id.textViewHeader)).setTextAppearance(getContext(), getStyle());
            }

            return v;
        }
    }

    // The list columns that are exported from the database
    static protected final String m_sMatrixFields[] =
    {
        FIELD_ID,
        FIELD_NAME,
        FIELD_RECORD_TYPE,
        FIELD_CATEGORIES,
        FIELD_INFO
    };
    /**
     * Not read by any method in this class.
     */
    protected String m_sUserConstraint = null;

    protected TemplateViewBinder m_cViewBinder = null;

    public TemplateListActivity()
    {
        super();
    }

    /** Called when the activity is created, when restarted after it is destroyed, or when it switches to/from landscape mode so it can load resources for the different mode */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Need to request this before we start loading views and such
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // App.initialize opens the database. Any result other than Success takes one of the two
        // early-exit paths below, and m_iContextMenuID is then left unset.
        if (App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success)
        {
            // With encryption on, failure may just mean the password is not yet known. The view is
            // built first so that the password prompt has a window to show over.
            if (ClSqlDatabase.useEncryption(getContext()) == true)
            {
                initializeView();
                verifyEncryptionPassword();
            }
            else
            {
                // Without encryption, a failed open is reported as the storage card being
                // unavailable and the activity closes.
                finish();
                Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
                DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
            }
            return;
        }

        // The base list's context menu resource; adjustContextMenu later hides or shows entries in
        // it for templates.
        m_iContextMenuID = R.menu.base_list;

        initializeView();
    }

    /** Called when we first create the list view so we can setup anything else that is needed */
    @Override
    protected void initializeView()
    {
        super.initializeView();

        setContentView(R.layout.base_expandable_list);
        TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 52);

        // we need a context menu
        if (isTabletMode() == false)
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        // The context menu is registered on the left pane layout, which is the same view that
        // onOptions opens the menu for.
        setupListItemContextMenu();
        getListView().setFastScrollEnabled(true);

        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));

        setupCursorAndListView();
    }

    /** Called when something has changed in the list so we can get an updated version of the cursor */
    @Override
    protected void refreshList(boolean bRebuildCursor)
    {
        SimpleCursorTreeAdapter cursorAdapter = ((SimpleCursorTreeAdapter)getExpandableListAdapter());
        if (cursorAdapter != null)
        {
            try
            {
                // The current cursor is closed before a new group cursor is built, so each refresh
                // does not leave the previous query's cursor open.
                Cursor cursorGroup = getCursor();
                if (cursorGroup != null)
                    cursorGroup.close();

                // Only the group cursor is rebuilt. The adapter asks getChildrenCursor for fresh
                // child cursors, so edits within a type show up as well.
                cursorGroup = buildGroupCursor();
                if (cursorGroup != null)
                    cursorAdapter.changeCursor(cursorGroup);
            }
            catch (Exception e)
            {
                // On failure the old cursor is taken out of the activity's cursor management and a
                // new group cursor is tried once more. An exception on this second attempt is not
                // caught here.
                Log.e(TAG, "refreshList()", e);

                Cursor cursorGroup = getCursor();
                if (cursorGroup != null)
                    stopManagingCursor(cursorGroup);

                cursorGroup = buildGroupCursor();
                if (cursorGroup != null)
                    cursorAdapter.changeCursor(cursorGroup);
            }
        }
    }

    /** Called from initializeView() to setup and create the controls that make up the view */
    protected void setupCursorAndListView()
    {
        try
        {
            Cursor cursorGroup = null;
            // Without an open database the adapter is still built, with a null group cursor, so
            // the list view exists and can be refreshed later.
            if (App.DB != null)
            {
                cursorGroup = buildGroupCursor();
                if (isTabletMode() == true && m_cTabletActivity == null)
                    showTabletViewRecord(m_lViewRecordId);
            }
            // Each group row binds its recordType column to the header text. Each child row binds
            // name, info, categories and id, in that order, to the name text, info text, category
            // strip and check box; TemplateViewBinder intercepts the last three.
            TemplateTreeAdapter treeAdapter = new TemplateTreeAdapter(
                    // Things common to both adapters
                    getContext(),
                    // Cursor and layouts for group and child
                    cursorGroup,
                    // Group layout
                    R.layout.groupby_header, R.layout.groupby_header,
                    // Group field to bind to a control
                    new String [] {"recordType"},
                    // Controls to bind to each field in the group
                    new int[] {R.id.textViewHeader},
                    // Child layouts and text columns to bind layouts to
                    R.layout.template_row, R.layout.template_row,
                    new String [] {FIELD_NAME, FIELD_INFO, FIELD_CATEGORIES, FIELD_ID},
                    new int[] {R.id.textViewName, R.id.textViewInfo, R.id.CategoryLineViewCategory,  R.id.checkBoxSelected});
            m_cViewBinder = new TemplateViewBinder();
            treeAdapter.setViewBinder(m_cViewBinder);
            treeAdapter.setFilterQueryProvider(this);

            setListAdapter(treeAdapter);

            // The expand and collapse arrow is removed, and all groups are opened at once so every
            // template is visible without tapping headers.
            getExpandableListView().setGroupIndicator(null);
            expandAllGroups();

            setupRightLeftSwipeListener();
            setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        }
        catch (Exception e)
        {
            Log.e(TAG, "setupCursorAndListView()", e);
        }
    }

    protected Cursor buildGroupCursor()
    {
        Cursor cursor = null;
        // One row per distinct record type, ordered by recordType. The groups therefore appear as
        // contact, event, task, memo, expense and history, matching the numeric types.
        cursor = App.DB.getTemplates(
                new String[] {"DISTINCT recordType"},
                null,
                null,
                "recordType");

        MatrixCursor matrixCursor;
        // The group cursor is copied into a MatrixCursor because the adapter needs an _id column.
        // The query returns only recordType, so ids are numbered 1, 2, 3 and so on in row order;
        // for example, types {2, 4} give rows (1, 2) and (2, 4).
        matrixCursor = new MatrixCursor(new String[] { "_id", "recordType"}, cursor.getCount());

        long lID = 1;
        boolean moreData = cursor.moveToFirst();
        while(moreData == true)
        {
            matrixCursor.addRow(new Object[] {Long.valueOf(lID++), Integer.valueOf(cursor.getInt(0))});
            moreData = cursor.moveToNext();
        }
        // The database cursor is closed once copied; the MatrixCursor holds its own rows.
        cursor.close();

        // Log the row data
        Log.logCursor("buildGroupCursor()", matrixCursor);
        return matrixCursor;
    }

    protected Cursor buildCursor(int iRecordType)
    {
        // One TemplateInfo is reused for every row; each iteration overwrites its fields and its
        // parsed JSON object before reading from it.
        TemplateInfo info = new TemplateInfo();

        Cursor cursor = null;
        String sWhere = "recordType=?";
        String arrayWhereValues[] = null;

        arrayWhereValues = new String[1];
        arrayWhereValues[0] = Integer.toString(iRecordType);
        // Fetches every template of one type, sorted by name. The code relies on FIELDS_ALL
        // putting id, name, recordType and the JSON text at indices 0 to 3.
        cursor = App.DB.getTemplates(Template.Fields.FIELDS_ALL, sWhere, arrayWhereValues, "name");

        MatrixCursor matrixCursor = null;
        if (cursor != null)
        {
            matrixCursor = new MatrixCursor(m_sMatrixFields, cursor.getColumnCount());

            boolean moreData = cursor.moveToFirst();
            while(moreData == true)
            {
                // Fill the template info from the current row
                info.parseJSON(cursor.getString(3));
                // The columns added below must follow m_sMatrixFields: id, name, record type, then
                // categories and info, which come from the parsed JSON.
                info.ID = cursor.getLong(0);
                info.Name = cursor.getString(1);
                info.RecordType = cursor.getInt(2);

                // Fill in the matrix row with the item
                ArrayList<Object> listRow = new ArrayList<Object>();
                listRow.add(info.ID);
                listRow.add(info.Name);
                listRow.add(info.RecordType);
                // Each known type takes its categories from the JSON key multiCategory (empty
                // string when absent) and builds its summary with getDisplayLine2, which picks
                // fields per type.
                switch(info.RecordType)
                {
                case 1: // Contact
                    listRow.add(info.getString("multiCategory", ""));
                    listRow.add(info.getDisplayLine2());
                    break;
                case 2: // Event
                    listRow.add(info.getString("multiCategory", ""));
                    listRow.add(info.getDisplayLine2());
                    break;
                case 3: // Task
                    listRow.add(info.getString("multiCategory", ""));
                    listRow.add(info.getDisplayLine2());
                    break;
                case 4: // Memo
                    listRow.add(info.getString("multiCategory", ""));
                    listRow.add(info.getDisplayLine2());
                    break;
                case 6: // Expense
                    listRow.add(info.getString("multiCategory", ""));
                    listRow.add(info.getDisplayLine2());
                    break;
                case 7: // History
                    listRow.add(info.getString("multiCategory", ""));
                    listRow.add(info.getDisplayLine2());
                    break;
                }
                // Each five-value row fills the columns in m_sMatrixFields, so the binder and the
                // COL_ indices read them by position.
                matrixCursor.addRow(listRow.toArray());

                moreData = cursor.moveToNext();
            }
            cursor.close();
        }
        return matrixCursor;
    }

    /**
     * Joins the non-empty strings with ", " into one line. Each line break, whether CRLF, LF or
     * CR, becomes a single space. A result longer than 100 characters keeps its first 100 and
     * gains "...", so a 130-character join becomes 103 characters. For example, {"Acme", "",
     * "Line1\r\nLine2"} gives "Acme, Line1 Line2".
     */
    static public String combineFieldsForDisplay(ArrayList<String> arrayLinesForDisplay)
    {
        String sLine = "";
        for(String sLineCurrent : arrayLinesForDisplay)
        {
            // Null and empty entries are skipped before the separator is added, so missing fields
            // never cause a doubled ", ".
            if (sLineCurrent == null || sLineCurrent.length() <= 0)
                continue;

            if (sLine.length() > 0)
                sLine = sLine + ", ";
            // The replacement order matters: CRLF is collapsed to CR first, then LF to CR, and
            // then each CR to a space. A Windows line break therefore yields one space rather than
            // two.
            sLineCurrent = sLineCurrent.replace("\r\n","\r");
            sLineCurrent = sLineCurrent.replace("\n","\r");
            sLineCurrent = sLineCurrent.replace("\r"," ");
            sLine = sLine + sLineCurrent;
        }

        // Truncate long lines
        if (sLine.length() > 100)
            sLine = sLine.substring(0, 100) + "...";

        return sLine;
    }

    /**
     * Holds one template row: the id, name and type from table columns, and the other values read
     * on demand from the parsed JSON through the typed getters, which fall back to a default.
     */
    public static class TemplateInfo
    {
        public long ID = 0;
        public String Name = null;
        public int RecordType = 0;
        protected String JSON = null;
        protected JSONObject jsonObject = null;

        /**
         * A parse failure is logged and swallowed, and jsonObject keeps whatever it held before.
         */
        public void parseJSON(String ptrJSON)
        {
            try
            {
                jsonObject = new JSONObject(ptrJSON);
            }
            catch(Exception e)
            {
                Log.e(TAG, "TemplateInfo.parseJSON()", e);
            }
        }

        public String getString(String sField, String sDefault)
        {
            try
            {
                // A missing key returns the default. A null jsonObject or a conversion error
                // throws inside the try, is logged, and also falls through to the default.
                if (jsonObject.has(sField) == true)
                    return jsonObject.getString(sField);
            }
            catch(Exception e)
            {
                Log.e(TAG, "TemplateInfo.getString()", e);
            }

            return sDefault;
        }

        public int getInt(String sField, int iDefault)
        {
            try
            {
                if (jsonObject.has(sField) == true)
                    return jsonObject.getInt(sField);
            }
            catch(Exception e)
            {
                Log.e(TAG, "TemplateInfo.getInt()", e);
            }
            return iDefault;
        }

        public long getLong(String sField, long lDefault)
        {
            try
            {
                if (jsonObject.has(sField) == true)
                    return jsonObject.getLong(sField);
            }
            catch(Exception e)
            {
                Log.e(TAG, "TemplateInfo.getLong()", e);
            }
            return lDefault;
        }

        /**
         * Builds the child row's second line from the fields that suit each record type. For
         * example, a contact uses company, first web address, first free-form address and notes,
         * and an event uses subject, location and note, all joined by combineFieldsForDisplay.
         */
        public String getDisplayLine2()
        {
            ArrayList<String> arrayLinesForDisplay = new ArrayList<String>();

            switch(RecordType)
            {
            case 1: // Contact
                arrayLinesForDisplay.clear();
                arrayLinesForDisplay.add(getString("companyName", ""));
                arrayLinesForDisplay.add(getString("urlURL1", ""));
                arrayLinesForDisplay.add(getString("addrFreeformAddress1", ""));
                arrayLinesForDisplay.add(getString("notes", ""));
                return TemplateListActivity.combineFieldsForDisplay(arrayLinesForDisplay);

            case 2: // Event
                arrayLinesForDisplay.clear();
                arrayLinesForDisplay.add(getString("subject", ""));
                arrayLinesForDisplay.add(getString("location", ""));
                arrayLinesForDisplay.add(getString("note", ""));
                return TemplateListActivity.combineFieldsForDisplay(arrayLinesForDisplay);

            case 3: // Task
                arrayLinesForDisplay.clear();
                arrayLinesForDisplay.add(getString("subject", ""));
                arrayLinesForDisplay.add(getString("location", ""));
                arrayLinesForDisplay.add(getString("note", ""));
                return TemplateListActivity.combineFieldsForDisplay(arrayLinesForDisplay);

            case 4: // Memo
                arrayLinesForDisplay.clear();
                arrayLinesForDisplay.add(getString("subject", ""));
                arrayLinesForDisplay.add(getString("note", ""));
                return TemplateListActivity.combineFieldsForDisplay(arrayLinesForDisplay);

            case 6: // Expense
                arrayLinesForDisplay.clear();
                arrayLinesForDisplay.add(getString("vendor", ""));
                arrayLinesForDisplay.add(getString("location", ""));
                arrayLinesForDisplay.add(getString("note", ""));
                return TemplateListActivity.combineFieldsForDisplay(arrayLinesForDisplay);

            case 7: // History
                arrayLinesForDisplay.clear();
                arrayLinesForDisplay.add(getString("subject", ""));
                arrayLinesForDisplay.add(getString("note", ""));
                return TemplateListActivity.combineFieldsForDisplay(arrayLinesForDisplay);
            }

            // A record type without a case yields null, which the binder treats as empty and
            // hides.
            return null;
        }
    }

    /**
     * Identity of a selected row: the pair of record type and ID. Two instances are equal only
     * when both values match, so it can serve as a map or set key.
     */
    public static class MultiSelectInfo
    {
        int RecordType = 0;
        long ID = 0;

        @Override
        public boolean equals(Object o)
        {
            // Check for a cheap comparison first
            if (o == this)
                return true;

            if (!(o instanceof MultiSelectInfo))
                return false;

            MultiSelectInfo info = (MultiSelectInfo)o;

            // Compare the significant Identification field
            if (info.RecordType == RecordType && info.ID == ID)
                return true;

            return false;
        }

        /** Override to make sure HashMaps with this object work right */
        @Override
        public int hashCode()
        {
            // Integer.hashCode is the value itself and Long.hashCode folds the high and low 32
            // bits. Type 2 with ID 5 hashes to 2 + 5 = 7. Equal objects always hash alike, as the
            // equals contract requires.
            return Integer.valueOf(RecordType).hashCode() + Long.valueOf(ID).hashCode();
        }
    }

    @Override
    protected boolean onView(int iPosition, long id)
    {
        // The base class may veto the view. In that case nothing is launched and its false result
        // is passed on.
        boolean bResult = super.onView(iPosition, id);

        if (bResult == false)
            return bResult;

        try
        {
            if (isTabletMode() == true)
            {
                showTabletViewRecord(id);
                return bResult;
            }

            // Figure out what kind of record they are viewing so we can use the appropriate activity
            int iRecordType = 2; // Event
            Cursor cursor = getCursor();
            // In the expandable list the row comes from the child cursor of the group in
            // m_iGroupPos. The child position then picks the row whose record type chooses the
            // editor; if no row is found, the event default is kept.
            if (isExpandableListView() == true)
                cursor = ((SimpleCursorTreeAdapter)getExpandableListAdapter()).getChild(m_iGroupPos, iPosition);
            if (cursor != null && cursor.moveToPosition(iPosition) == true)
                iRecordType = cursor.getInt(COL_RECORD_TYPE);

            Uri uri = null;
            Intent intent = null;
            // Each case builds a content URI from that type's table URI plus the template id, so
            // the editor loads the template record. A record type without a case launches nothing.
            switch(iRecordType)
            {
            case 1: // Contact
                // Build a request to show the record in the pager activity
                uri = ContentUris.withAppendedId(ClxContacts.CONTENT_URI, id);

                intent = new Intent(getContext(), ContactEditActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_EDIT);
                // extraIsTemplate tells the editor it is editing a template. ACTIVITY_EDITRECORD
                // makes onActivityResult refresh the list on return.
                intent.putExtra("extraIsTemplate", true);
                startActivityForResult(intent, ACTIVITY_EDITRECORD);
                break;
            case 2: // Event
                // Build a request to show the record in the pager activity
                uri = ContentUris.withAppendedId(Events.CONTENT_URI, id);

                intent = new Intent(getContext(), EventActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_EDIT);
                intent.putExtra("extraIsTemplate", true);
                startActivityForResult(intent, ACTIVITY_EDITRECORD);
                break;
            case 3: // Task
                // Build a request to show the record in the pager activity
                uri = ContentUris.withAppendedId(Tasks.CONTENT_URI, id);

                intent = new Intent(getContext(), TaskActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_EDIT);
                intent.putExtra("extraIsTemplate", true);
                startActivityForResult(intent, ACTIVITY_EDITRECORD);
                break;
            case 4: // Memo
                // Build a request to show the record in the pager activity
                uri = ContentUris.withAppendedId(Memos.CONTENT_URI, id);

                intent = new Intent(getContext(), MemoActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_EDIT);
                intent.putExtra("extraIsTemplate", true);
                startActivityForResult(intent, ACTIVITY_EDITRECORD);
                break;
            case 6: // Expense
                // Build a request to show the record in the pager activity
                uri = ContentUris.withAppendedId(Expenses.CONTENT_URI, id);

                intent = new Intent(getContext(), ExpenseActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_EDIT);
                intent.putExtra("extraIsTemplate", true);
                startActivityForResult(intent, ACTIVITY_EDITRECORD);
                break;
            case 7: // History
                // Build a request to show the record in the pager activity
                uri = ContentUris.withAppendedId(History.CONTENT_URI, id);

                intent = new Intent(getContext(), HistoryEditActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_EDIT);
                intent.putExtra("extraIsTemplate", true);
                startActivityForResult(intent, ACTIVITY_EDITRECORD);
                break;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "onView()", e);
        }

        // Exceptions while launching are logged, and the base class result is returned regardless.
        return bResult;
    }

    /** Called when we are resuming the activity */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Groups are expanded again on each resume so the list stays fully open after returning
        // from an editor.
        expandAllGroups();
    }

    /** Returns an name to describe the selected item that will be added to the context menu title */
    @Override
    protected String getContextMenuSelectionName()
    {
        String sName = "";
        Cursor cursor = getCursor(true);

        // The name is read only when a context row has been chosen (position zero or above) and a
        // cursor exists; otherwise the menu title gets an empty string.
        if (m_iContextRecordPosition >= 0 && cursor != null)
            sName = cursor.getString(COL_NAME);

        return sName;
    }

    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);

        // Add, search, options and theme change do not apply to a single template row, so they are
        // hidden. Edit, delete and select-multiple are forced visible below.
        MenuItem itemMenuAdd = menu.findItem(R.id.add);
        if (itemMenuAdd != null)
            itemMenuAdd.setVisible(false);

        MenuItem itemSearch = menu.findItem(R.id.search);
        if (itemSearch != null)
            itemSearch.setVisible(false);

        MenuItem itemMenuOptions = menu.findItem(R.id.options);
        if (itemMenuOptions != null)
            itemMenuOptions.setVisible(false);

        MenuItem itemChangeTheme = menu.findItem(R.id.item_menu_changetheme);
        if (itemChangeTheme != null)
            itemChangeTheme.setVisible(false);

        MenuItem item = menu.findItem(R.id.item_menu_edit);
        if (item != null)
            item.setVisible(true);

        item = menu.findItem(R.id.item_menu_delete);
        if (item != null)
            item.setVisible(true);

        item = menu.findItem(R.id.item_menu_select_multiple);
        if (item != null)
            item.setVisible(true);
    }

    /** Opens the context menu for now */
    @Override
    public void onOptions()
    {
        super.onOptions();

        // While alternate context items are set, the base class handles options itself and no
        // context menu is opened here.
        if (m_arrayAlternateContextItems != null)
            return;

        openContextMenu(findViewById(R.id.LinearLayoutLeft));
    }

    @Override
    protected void onShowPrivate()
    {
        super.onShowPrivate();

        // Both steps are needed: refreshList rebuilds the group cursor, and expandAllGroups
        // reopens the groups afterwards.
        refreshList(true);
        expandAllGroups();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Add, Delete and Edit of Models
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAdd()
    {
        ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();

        App.useInterfaceV4OrHigher(getContext());

        // Each option's ID is the record type number, so the chosen option's ID can be passed
        // straight to onAddTemplate. Type 5 is never offered.
        arrayOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.app_name_contacts2), Icons.getContactIcon(getContext(), Icons.IconType.Main)));
        arrayOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.app_name_calendar2), Icons.getCalendarIcon(getContext(), Icons.IconType.Main)));
        arrayOptions.add(new GenericOptionList.GenericOption(3L, getString(R.string.app_name_tasks2), Icons.getTaskIcon(getContext(), Icons.IconType.Main)));
        arrayOptions.add(new GenericOptionList.GenericOption(4L, getString(R.string.app_name_memos2), Icons.getMemoIcon(getContext(), Icons.IconType.Main)));
        arrayOptions.add(new GenericOptionList.GenericOption(6L, getString(R.string.app_name_expense2), Icons.getExpenseIcon(getContext(), Icons.IconType.Main)));
        arrayOptions.add(new GenericOptionList.GenericOption(7L, getString(R.string.app_name_journal2), Icons.getHistoryIcon(getContext(), Icons.IconType.Main)));

        showGenericSelection(arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]), null, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> arraySelectedOptions, boolean[] arrayChecked, int iWhich)
            {
                if (arraySelectedOptions.size() > 0)
                {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelectedOptions.get(0);
                    // Only the first selected option is used. Its long ID is narrowed to the int
                    // record type.
                    onAddTemplate((int)option.m_lID);
                }
            }

            @Override
            public void onCancel()
            {
            }
        });
    }

    /** Called when adding a template of a selected type */
    protected void onAddTemplate(int iRecordType)
    {
        Intent intent = null;

        // Chooses the editor activity by record type. The intent then carries ACTION_INSERT and
        // extraIsTemplate, so the editor creates a new template instead of a normal record.
        switch(iRecordType)
        {
        case 1: // Contact
            intent = new Intent(getContext(), ContactEditActivity.class);
            break;
        case 2: // Event
            intent = new Intent(getContext(), EventActivity.class);
            break;
        case 3: // Task
            intent = new Intent(getContext(), TaskActivity.class);
            break;
        case 4: // Memo
            intent = new Intent(getContext(), MemoActivity.class);
            break;
        case 6: // Expense
            intent = new Intent(getContext(), ExpenseActivity.class);
            break;
        case 7: // History
            intent = new Intent(getContext(), HistoryEditActivity.class);
            break;
        }

        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("extraIsTemplate", true);
        startActivityForResult(intent, ACTIVITY_ADDRECORD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // ACTIVITY_EDITRECORD falls through into ACTIVITY_ADDRECORD, so both reach the refresh
        // below. Any other request code returns before it.
        switch(requestCode)
        {
        case ACTIVITY_EDITRECORD:
            // They probably added/edited/removed a record here, lets refresh
        case ACTIVITY_ADDRECORD:
            // Normal behaviour, just fall through
            break;

        default:
            return;
        }

        // Returning from an editor may have added, changed or removed templates, so the group
        // cursor is rebuilt.
        refreshList(false);
    }

    @Override
    protected int getEditLayoutId()
    {
        return 0;
    }

    @Override
    protected int getViewLayoutId()
    {
        return 0;
    }

    @Override
    public Cursor runQuery(CharSequence constraint)
    {
        Cursor cursor = null;

        return cursor;
    }

    @Override
    protected void onDelete(final long id)
    {
        if (App.DB == null)
        {
            return;
        }

        // The template name, column 1 of the stored row, is looked up only so the confirmation can
        // show it. The name stays null if the row is not found.
        Cursor cursor = App.DB.getTemplate(id);
        String sTemplateName = null;
        if (cursor != null)
        {
            if (cursor.moveToFirst() == true)
                sTemplateName = cursor.getString(1);
            cursor.close();
        }

        App.deleteTemplateConfirm(getContext(), id, sTemplateName, new DejaLink.GenericCallback()
        {
            @Override
            public void onComplete(int iResult)
            {
                // A result of -1 clears the remembered tablet record before the list is redrawn.
                if (iResult == -1)
                {
                    if (isTabletMode() == true)
                        m_lViewRecordId = 0;
                }

                // Once the confirmation finishes, multi-select is left, the list is rebuilt and
                // all groups are reopened, whatever the result.
                if (isMultiSelectMode() == true)
                    enableMultiSelectMode(false);

                refreshList();

                if (isTabletMode() == true)
                    showTabletViewRecord(m_lViewRecordId);

                expandAllGroups();
            }
        });
    }

    @Override
    protected boolean onEdit(int iPosition, long id, Bundle extras)
    {
        // Editing and viewing are the same action here: both open the per-type editor with
        // ACTION_EDIT.
        return onView(iPosition, id);
    }

    @Override
    protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
    {
        ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
        final int ID_DELETE = 1;

        // Delete is the only option shown in multi-select mode; the base class handles option ID
        // 1.
        arrayOptions.add(new GenericOptionList.GenericOption(ID_DELETE, getString(R.string.Delete), R.drawable.menu_delete));

        if (arrayOptions.size() > 0)
            return arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]);

        return null;
    }

    @Override
    protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arrayObjects)
    {
        if (App.DB == null)
            return;

        Log.d(TAG, "onMultiSelectDeleteConfirmed()");
        // Each selected object is converted to a template ID and deleted one by one, without a
        // per-item confirmation. Multi-select is then ended, and the list is rebuilt and expanded
        // once for the whole batch.
        for(Long lID : arrayObjectToLong(arrayObjects))
        {
            App.deleteTemplate(getContext(), lID);
        }

        enableMultiSelectMode(false);
        refreshList();
        expandAllGroups();
    }

    @Override
    protected Object getMultiSelectId(Cursor cursor)
    {
        // Column 0 of the child cursor is the template _id, so the IDs collected here are the ones
        // passed to App.deleteTemplate.
        return Long.valueOf(cursor.getLong(0));
    }

    @Override
    protected Object getMultiSelectPosition(Cursor cursor)
    {
        int iRecordType = 0;
        long lID = 0;

        if (cursor != null)
        {
            iRecordType = cursor.getInt(COL_RECORD_TYPE);
            lID = cursor.getLong(COL_ID);
        }

        // The position key joins type and ID with a dash, for example type 3 and ID 42 give
        // "3-42". The same ID under two types gives two keys, such as "2-5" and "3-5". A null
        // cursor gives "0-0".
        return Integer.toString(iRecordType) + "-" + Long.toString(lID);
    }

    @Override
    protected boolean isTabletMode()
    {
        // Returning false keeps this list in single-pane mode: initializeView hides the right
        // pane, and onView opens a separate editor activity.
        return false;
    }
}
