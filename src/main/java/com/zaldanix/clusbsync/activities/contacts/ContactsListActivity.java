package com.zaldanix.clusbsync.activities.contacts;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetContactsLarge;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.settings.ContactsOptionsActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.dialogs.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The contacts list: filtered by category and by the search bar, sorted by the name order of
 * prefs:contactSortOrder, grouped by category, city, company or country, with multi-select.
 * Started with "extraPickerMode" it picks a contact (several with prefs:contactPickerMultiSelect)
 * and returns it as "extraContactID", "extraContactName" and "extraContactEmail".
 */
public class ContactsListActivity extends BaseListActivity implements FilterQueryProvider
{
	/**
	 * Log tag, also used to name the database transactions opened in onChangeRecordCategories and
	 * onMultiSelectAddCategory.
	 */
	private static final String 			TAG = "ContactsListActivity";
	
	/**
	 * Boolean intent extra read once in onCreate; when true the activity hides the detail pane,
	 * skips the tablet view and edit panes on tap, add and edit, skips saving lastScreen, and
	 * turns taps and the multi-select pick option into results for the caller.
	 */
	public static final String EXTRA_PICKER_MODE = "extraPickerMode";
	
	/**
	 * Overwritten by every buildCursor call, even when the query returns no cursor, so it holds
	 * the query of whichever instance built a cursor last.
	 */
	public static ClSqlDatabase.QueryInfo 	m_cLastQueryInfo = null;	// Most recent query information
    
    /**
     * Static, so it outlives the activity; onCreate and onDestroy reset it to -1, and onView sets
     * it only on phones, just before starting the separate view screen.
     */
    public static int                       m_iCursorPosition   = -1;   // Position of the last viewed record in the list
    
    /**
     * The FIELD_* constants below are positions in this array.
     */
    protected static final String[] CONTACT_FIELDS = new String[] {
        "_id", "fullName", "firstName", "lastName", "companyName", "nickname", "displayText", "private", "clxcategory", "multiCategory", "addrCity1", "addrCountry1" };
    /**
     * These indexes are read as cursor column positions by getDisplayName, the binder and the row
     * lookups, which relies on the cursor returning its columns in the CONTACT_FIELDS order that
     * buildCursor requests; reordering the array means renumbering these.
     */
    protected static final int FIELD_ID           = 0;
    protected static final int FIELD_FULLNAME     = 1;
    protected static final int FIELD_FIRSTNAME    = 2;
    protected static final int FIELD_LASTNAME     = 3;
    protected static final int FIELD_COMPANY      = 4;
    protected static final int FIELD_NICKNAME     = 5;
    protected static final int FIELD_DISPLAYTEXT  = 6;
    protected static final int FIELD_PRIVATE      = 7;
    protected static final int FIELD_CATEGORY     = 8;
    protected static final int FIELD_MULTICATEGORY = 9;
    protected static final int FIELD_CITY         = 10;
    protected static final int FIELD_COUNTRY      = 11;
    
    /**
     * Group-by option ids, as getContactsGroups() numbers them.
     */
    protected static final long GROUPBY_NONE      = 0L;
    /**
     * The ids 1, 2, 4 and 6 are matched literally by getGroupByColumnName and by name in
     * updateGroupByColumn, so both must change with them; any other id gets no group column and
     * acts as no grouping.
     */
    protected static final long GROUPBY_CATEGORY  = 1L;
    protected static final long GROUPBY_CITY      = 2L;
    protected static final long GROUPBY_COMPANY   = 4L;
    protected static final long GROUPBY_COUNTRY   = 6L;
    
    /**
     * Multi-select option that hands the selected contacts back in picker mode.
     */
    protected static final long MULTISELECT_PICK  = 4L;

    /**
     * A new binder comes with each adapter built in setupCursorAndListView; until then it is null,
     * which buildCursor and refreshList check for.
     */
    protected ContactsViewBinder        m_cContactsViewBinder = null;
    /**
     * Snapshot taken in onResume; onPause compares it with the current widget settings and updates
     * the widget only when they differ.
     */
    protected ContentValues             m_valuesWidgetSettingsContactsLarge  = null;
    /**
     * Set once in onCreate from EXTRA_PICKER_MODE.
     */
    protected boolean                   m_bPickerMode = false;
        
    /**
     * Called through the adapter's filter with the search text; the text is stored in m_sFilter
     * before buildCursor runs, and the new cursor is handed to the activity to manage.
     */
    @Override public Cursor runQuery(CharSequence constraint)
    {
    	m_sFilter = constraint.toString();
    	
        Cursor c = buildCursor();
        if (c != null)
            startManagingCursor(c);
        return c;
    }
    
    /**
     * Contacts are record type 1, the same number this class passes to onUserDeletedRecord and
     * onUserChangedRecord.
     */
    @Override
    protected int getRecordType()       { return 1; }
    
    @Override
    protected int getMenuId()           { return R.menu.mainmenu; }
    
    @Override
    protected int getVoiceCommandAppID(){ return 2; }

    /**
     * prefs:contactMiniEdit chooses the compact edit layout over the full one.
     */
    @Override
    protected int getEditLayoutId()
    {
        if( App.getPrefBool("contactMiniEdit") == true )
            return R.layout.contact_edit_mini;
        else
            return R.layout.contact_edit;
    }
    
    @Override
    protected int getViewLayoutId()
    {
        return R.layout.contact_view;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Clears any list position left in the static field by an earlier instance.
        m_iCursorPosition = -1;
        
        // Read before the tablet check below and before initializeView, since both depend on
        // picker mode.
        m_bPickerMode = getIntent().getBooleanExtra(EXTRA_PICKER_MODE, false);
        
        // A picker returns to its caller, so it never shows the record beside the list
        if( isTabletMode() == true && m_bPickerMode == false )
            createTabletModeActivities();
        
        // Window features have to be requested before setContentView, which initializeView calls
        // further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Intent intent = getIntent();        

        // An intent started without data gets the contacts content URI.
        if (intent.getData() == null)
            intent.setData(ClxContacts.CONTENT_URI);

        // On failure the method returns early, so the context menu id, the saved group-by settings
        // and the multi-select setup below are skipped.
        ClSqlDatabase.OpenDatabaseResult initializeStatus = App.initialize(this);
        if( initializeStatus != ClSqlDatabase.OpenDatabaseResult.Success )
        {
            if( ClSqlDatabase.useEncryption(getContext()) == true )
            {
                // The screen is built before the password prompt; if App.DB is still null at this
                // point, buildCursor returns null and the list starts without a cursor.
                initializeView();
                verifyEncryptionPassword();
            }
            else
            {
                // Without encryption a failed open is treated as the storage card being
                // unavailable: the activity closes and a toast says so.
                finish();
                Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
                DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
            }
            
            return;
        }

	    // Set the context menu layout for list view clicks
	    m_iContextMenuID = R.menu.contact_list_context;
        // Loaded before initializeView so the first query, and the binder's header column that the
        // binder takes from m_lGroupBy when it is built, use the saved grouping.
        m_lGroupBy = App.getPrefLong("groupByContacts", 0L);
        m_lGroupBySortOrder = App.getPrefLong("groupByContactsSortOrder");
	    
        initializeView();
        
        // Several contacts are picked through multi-select
        if( m_bPickerMode == true && App.getPrefBool("contactPickerMultiSelect") == true )
            enableMultiSelectMode(true);
    }

    /**
     * Called from onCreate and again from onChangeDisplaySizeRefresh; each call sets the content
     * view anew and so rebuilds the title bar, spinner, filter button, cursor, adapter and binder.
     */
    @Override
    protected void initializeView()
    {
    	super.initializeView();

    	setContentView(R.layout.base_list);
       
        // Setup the title bar
        TitleBarHelper.addTitleBar( this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 1 );
        
        // On phones and in picker mode the right-hand detail pane is hidden, leaving only the
        // list.
        if( isTabletMode() == false || m_bPickerMode == true )
        {
            View layoutDetails = findViewById(R.id.LinearLayoutRight);
            layoutDetails.setVisibility(View.GONE);
        }
    
        setupListItemContextMenu();
        
        ListView listview = getListView();
        listview.setFastScrollEnabled(true);
        
        m_spScheme = (Spinner)findViewById( R.id.SpinnerScheme );
        
        // The direction index is reset before setSortOrderOption loads the saved direction ("ASC"
        // by default); if the base reports a change it saves and refreshes, and refreshList does
        // nothing while no adapter is set yet.
        m_iSelectedSortOrderOptionsIndex = 0;
        setSortOrderOption( App.getPrefStr("contactSortOrderDirection", "ASC") );
        // Rebuilds the sort options and picks the saved name order's index if none is selected
        // yet.
        getSortByOptions(true);
        
        initContextMenu();
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        
        initializeCategoryInfoArray();
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        
        // The cursor is built only after the sort direction, category filter and group settings
        // are in place, so the first query uses them.
        setupCursorAndListView();
        
        initializeFilterEditText(false);
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// With no open database nothing is recorded, so lastScreen and the widget snapshot keep
		// their old values.
		if( App.DB == null )
			return;

		// A picker is a step inside another screen, not a screen to come back to
		if( m_bPickerMode == false )
			App.setPrefStr("lastScreen", ContactsListActivity.class.getName());
        
        // Taken on every resume, so onPause only reacts to widget setting changes made while this
        // screen was showing.
        m_valuesWidgetSettingsContactsLarge = WidgetContactsLarge.getWidgetSettings(getContext());
	}
	
    /**
     * Menu item in the option menu was selected.  Return true
     * if processed.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	return onMenuItem(item.getItemId());
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Show the search bar when the search key is pressed
        if( keyCode == KeyEvent.KEYCODE_SEARCH )
        {
            onShowSearch();
        }
        
        // The key is not consumed here; the base handler still receives it after the search bar is
        // shown.
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * In picker mode a tap returns the contact to the caller; otherwise it opens the contact.
     * 
     * @return True if the item was viewed
     */
    @Override
    protected boolean onView(int position, final long lContactId)
    {
        // The base call decides whether the contact may be opened; when it returns false nothing
        // is shown or picked.
        boolean viewed = super.onView(position, lContactId);
        
        // A locked private contact is picked once the privacy prompt unlocks it
        if( m_bPickerMode == true )
        {
            if( viewed == true )
                onPick(lContactId);
            return viewed;
        }

        if( viewed == true )
        {
            if( isTabletMode() == true )
            {
                showTabletViewRecord(lContactId);
            }
            else
            {
                // Remembered only on phones, where the contact opens in a separate activity.
                m_iCursorPosition = position;
                Uri uri = ContentUris.withAppendedId(ClxContacts.CONTENT_URI, lContactId);
                
                Intent intent = new Intent(this, ContactViewActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_VIEW);
                // Started for a result so onActivityResult rebuilds the list when the view screen
                // closes.
                startActivityForResult(intent, ACTIVITY_VIEWRECORD);
            }
        }
        
        return viewed;
    }
    
    /**
     * Returns one picked contact to the caller: its id, the name shown for it and its e-mail.
     */
    protected void onPick(long lContactId)
    {
        // Ends the activity with RESULT_OK; the name is looked up with the saved contactSortOrder
        // (default 1). Unlike onMultiSelectPick, the id goes out as a long and a null name or
        // e-mail is put unchanged.
        Intent intent = new Intent();
        
        intent.putExtra("extraContactID", lContactId);
        intent.putExtra("extraContactName", getContactLinkNameFromDB(lContactId, (int)App.getPrefLong("contactSortOrder", 1)));
        intent.putExtra("extraContactEmail", getContactEmailFromDB(lContactId));
        setResult(RESULT_OK, intent);
        finish();
    }
    
    /**
     * Returns the selected contacts to the caller: ids, names and e-mails each joined by ";".
     */
    protected void onMultiSelectPick(ArrayList<Object> arrayRecordIds)
    {
        // Each value is followed by ";", the last one too, and a missing name or e-mail leaves an
        // empty slot, so the three strings line up by position. Example: ids 5 and 9 where 9 has
        // no e-mail give "5;9;", "name5;name9;" and "mail5;;". An empty selection returns three
        // empty strings, and the ids go out as one String rather than a long.
        ArrayList<Long> arrayLongRecordIds = arrayObjectToLong(arrayRecordIds);
        int iSortOrder = (int)App.getPrefLong("contactSortOrder", 1);
        String sIDs = "";
        String sNames = "";
        String sEmails = "";
        
        for( Long lRecordId : arrayLongRecordIds )
        {
            String sName = getContactLinkNameFromDB(lRecordId, iSortOrder);
            String sEmail = getContactEmailFromDB(lRecordId);
            
            sIDs    += lRecordId + ";";
            sNames  += ((sName != null) ? sName : "") + ";";
            sEmails += ((sEmail != null) ? sEmail : "") + ";";
        }
        
        Intent intent = new Intent();
        intent.putExtra("extraContactID", sIDs);
        intent.putExtra("extraContactName", sNames);
        intent.putExtra("extraContactEmail", sEmails);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
    protected void onChangeDisplaySize(int iDisplaySizeID)
    {
        // Read before the base call, which may change m_iDisplaySizeID; the refresh below runs
        // only when the size really changed.
        final int iOldDisplaySizeID = m_iDisplaySizeID;
        super.onChangeDisplaySize(iDisplaySizeID);
        
        if( iOldDisplaySizeID != iDisplaySizeID )
        {
            // Interface V4 and later refresh at once; older interfaces show a Yes/No question, and
            // either answer refreshes the list.
            if( App.useInterfaceV4OrHigher(getContext()) == true )
            {
                onChangeDisplaySizeRefresh();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.change_display_size_question);
    
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        onChangeDisplaySizeRefresh();
                        
                        // Yes applies the new size to the view and edit screens as well
                        DejaLink.saveDisplaySize(ContactViewActivity.class, m_iDisplaySizeID, 0);
                        DejaLink.saveDisplaySize(ContactEditActivity.class, m_iDisplaySizeID, 0);
                    }
                });
                
                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        onChangeDisplaySizeRefresh();
                    }
                });
                
                builder.show();
            }
        } 
    }
    
    protected void onChangeDisplaySizeRefresh()
    {
        // initializeView sets a new layout and a new adapter, so rows are inflated again through
        // ContactCursorAdapter.newView with the current styles and fonts.
        initializeView();
        
        SimpleCursorAdapter ca = (SimpleCursorAdapter)getListAdapter();
        ca.notifyDataSetChanged();
    }

    /**
     * Add a contact. 
     */
    @Override
    public void onAdd()
    {
        super.onAdd();
        
        if( isTabletMode() == true && m_bPickerMode == false )
        {
            showTabletEditRecord(0);
        }
        else
        {
            final String sCategoryFilter = getFirstCategoryFilter();
            Intent intent = new Intent( this, ContactEditActivity.class );
            intent.setAction(Intent.ACTION_INSERT);
            
            // Only add the selected category if the filter name is valid and a default is not set
            if( (sCategoryFilter != null && sCategoryFilter.equalsIgnoreCase("*") == false && sCategoryFilter.equalsIgnoreCase("-") == false) )
            {
                // A non-empty defaultCategoryContact means no extraCategory is sent at all, even
                // for a real filter category.
                String sDefaultCategory = App.getPrefStr("defaultCategoryContact", "");
                if( sDefaultCategory == null || sDefaultCategory.length() == 0 )
                    intent.putExtra("extraCategory", sCategoryFilter); 
            }
            // Started for a result so the list is rebuilt when the edit screen closes.
            startActivityForResult(intent, ACTIVITY_ADDRECORD);
        }
    }
    
    @Override
    protected void onDelete(long id)
    {
        super.onDelete(id);
        
        // The confirmation and the delete run in App.deleteContactConfirm; the callback below
        // refreshes the list for any return code it gets.
        App.deleteContactConfirm( getContext(), id, new DejaLink.GenericCallback()
        {
            @Override
            public void onComplete(int returnCode)
            {
                // Clearing the viewed id lets buildCursor pick the first non-private contact again
                // the next time it builds a cursor in tablet mode.
                if( returnCode == -1 && isTabletMode() == true )
                    m_lViewRecordId = 0;     // Clear the currently viewed record ID
                
                // Any completed delete leaves multi-select mode before the refresh.
                if( isMultiSelectMode() == true )
                    enableMultiSelectMode(false);
                
                refreshList();

                if( isTabletMode() == true )
                    showTabletViewRecord(m_lViewRecordId);
                
                // Reported after the list refresh, with record type 1 for contacts.
                onUserDeletedRecord(1, id);
            }
        });
    }
    
    @Override
    protected boolean onEdit(int position, long id, Bundle bundleAddValues)
    {
        boolean edited = super.onEdit(position, id, bundleAddValues);        

        if( edited == true )
        {
            if( isTabletMode() == true && m_bPickerMode == false )
            {
                // An id of 0 keeps the contact already shown in the pane; if no contact is shown
                // either, no edit pane opens even though true is returned.
                if( id != 0 )
                    m_lViewRecordId = id;
                
                if( m_lViewRecordId != 0 )
                    showTabletEditRecord(m_lViewRecordId, bundleAddValues);
            }
            else
            {
                // Phones and pickers open the separate edit screen; bundleAddValues, if given,
                // travel as extras, and the result triggers a list rebuild in onActivityResult.
                Uri uri = ContentUris.withAppendedId(ClxContacts.CONTENT_URI, id);
                Intent intent = new Intent( this, ContactEditActivity.class );
                
                intent.setData(uri);
                intent.setAction(Intent.ACTION_EDIT);
                if( bundleAddValues != null )
                    intent.putExtras(bundleAddValues);
                startActivityForResult(intent, ACTIVITY_EDITRECORD);
            }
        }
        
        return edited; 
    }

    /**
     * Put up the options activity
     */
    public void onOptions()
    {
        super.onOptions();
        
        // With alternate context items the options screen opens directly; otherwise the options
        // are offered through the context menu registered on LinearLayoutLeft in initializeView.
        if( m_arrayAlternateContextItems != null )
        {
            Intent intent = new Intent( this, ContactsOptionsActivity.class);
            startActivity(intent);
        }
        else
        {
            openContextMenu( findViewById(R.id.LinearLayoutLeft) ); 
        }
    }
    
    /**
     * false requeries the existing cursor; true, or no current cursor, builds a new query, which
     * picks up changed sort, group or filter settings.
     */
    protected void refreshList(boolean bRequery)
    {
        // Does nothing while no adapter is set, as during the first initializeView.
        SimpleCursorAdapter ca = (SimpleCursorAdapter)getListAdapter();
        if (ca != null)
        {
            try
            {
                Cursor c = getCursor();
                
                // Header positions are cached by row index, so they are dropped before the rows
                // can change.
                if( m_cContactsViewBinder != null )
                    m_cContactsViewBinder.resetHeaders();
                
                if( bRequery == false && c != null )
                {
                    c.requery();
                }
                else
                {
                    if (c != null)
                        c.close();
                    
                    c = buildCursor();
                    if (c != null)
                        ca.changeCursor(c);
                }
            }
            catch( Exception e )
            {
                // Any exception while requerying or rebuilding is logged and answered with one
                // more attempt: close the current cursor and build a fresh one.
                Log.e(TAG, "refreshList()", e);
                
	            Cursor c = getCursor();
	            if( c != null )
	                c.close();

                c = buildCursor();
                if( c != null )
                    ca.changeCursor(c);
            }
        }
    }
    
    protected void onChangeCategoryFilter(String sCategoryName)
    {
        super.onChangeCategoryFilter(sCategoryName);
        // Saved so loadCategoryFilter restores this filter the next time.
        App.setPrefStr("contactCategoryFilter", sCategoryName);

        // The new cursor is built first; if it comes back null, the old cursor stays in the
        // adapter and stays open.
        Cursor c = buildCursor();
        if( c != null )
        {
            Cursor oldCursor = getCursor();
            if( oldCursor != null )
                oldCursor.close();
            
            SimpleCursorAdapter ca = (SimpleCursorAdapter)getListAdapter();
            ca.changeCursor(c);
        }
    }
    
    protected Cursor buildCursor()
    {
        if( App.DB == null )
            return null;
        
	    // Private records are left out when hidden, and while masking is on also from search results
	    boolean bIncludePrivate = !m_bHidePrivate;
	    // Example: with masking on and search text "ann", private contacts are dropped even though
	    // m_bHidePrivate is false; with no search text they stay and the binder shows them as
	    // "*****".
	    if( m_bMaskPrivate == true && getFilter() != null && getFilter().length() > 0 )
	        bIncludePrivate = false;
	    ClSqlDatabase.QueryInfo queryInfo = buildQueryInfo(CONTACT_FIELDS, getCategoryFilter(), m_lGroupBy, bIncludePrivate, getFilter(), m_lGroupBySortOrder );
        // The query info is recorded in the static field even when getContacts returns null.
        Cursor c = App.DB.getContacts(queryInfo);
        m_cLastQueryInfo = queryInfo;
        
        // In tablet mode with nothing shown yet, the pane defaults to the first non-private row;
        // this moves the cursor, which the adapter repositions before reading each row.
        if( isTabletMode() == true && m_bPickerMode == false && m_lViewRecordId == 0 && c != null )
            m_lViewRecordId = getFirstNonPrivateRecordId(c);
        
        // Rows change with a new cursor, so the cached header positions are dropped.
        if( m_cContactsViewBinder != null )
            m_cContactsViewBinder.resetHeaders();

        return c;
    }
    
    /**
     * The list query for a widget: all contacts of sCategoryName, no grouping and no search.
     * Private contacts are left out when they are hidden or masked.
     */
    public static ClSqlDatabase.QueryInfo buildQueryInfo(Context context, String sCategoryName)
    {
        // Private contacts are left out if either maskPrivate or hidePrivate is non-zero; unlike
        // buildCursor, masking alone excludes them even without search text.
        boolean bIncludePrivate = App.getPrefLong(context, "maskPrivate") == 0 && App.getPrefLong(context, "hidePrivate") == 0;
        
        // A null name and the localized all-categories name both become "*", which buildQueryInfo
        // treats as no category condition.
        if( sCategoryName == null )
            sCategoryName = "*";
        if( sCategoryName.equalsIgnoreCase(context.getString(R.string.all_categories)) == true )
            sCategoryName = "*";
        
        return buildQueryInfo(ClxContacts.Fields.FIELDS_ALL, sCategoryName, GROUPBY_NONE, bIncludePrivate, null, 0L);
    }
    
    /**
     * Returns the ORDER BY terms for the name order of prefs:contactSortOrder: 1 last, first; 3
     * company, last; 4 first last; 5 nickname (or first) last; 7 the display text. A contact
     * without the sorted name sorts by its company.
     */
    protected static String getNameSortOrder(long lSortOrder, String sDirection)
    {
        // nullif turns empty strings into NULL so COALESCE skips them: with order 1, last name ""
        // and first name "Ann" sort as "Ann". The second term orders ties on the first; order 7
        // has none. Any other order value falls to case 1, and sDirection is inserted as text
        // after every term.
        switch( (int)lSortOrder )
        {
            case 3:
                return "COALESCE(nullif(companyName, ''), nullif(lastName, '')) COLLATE LOCALIZED " + sDirection + ", lastName COLLATE LOCALIZED " + sDirection;
            case 4:
                return "COALESCE(nullif(firstName, ''), nullif(lastName, ''), nullif(companyName, '')) COLLATE LOCALIZED " + sDirection + ", lastName COLLATE LOCALIZED " + sDirection;
            case 5:
                return "COALESCE(nullif(nickname, ''), nullif(firstName, ''), nullif(lastName, ''), nullif(companyName, '')) COLLATE LOCALIZED " + sDirection + ", lastName COLLATE LOCALIZED " + sDirection;
            case 7:
                return "COALESCE(nullif(displayText, ''), nullif(fullName, ''), nullif(companyName, '')) COLLATE LOCALIZED " + sDirection;
            case 1:
            default:
                return "COALESCE(nullif(lastName, ''), nullif(firstName, ''), nullif(companyName, '')) COLLATE LOCALIZED " + sDirection + ", firstName COLLATE LOCALIZED " + sDirection;
        }
    }
    
    /**
     * Returns the column a group-by option groups on, or null for none.
     */
    protected static String getGroupByColumnName(long lGroupBy)
    {
        // These must be the columns updateGroupByColumn points the binder at through
        // FIELD_CATEGORY, FIELD_CITY, FIELD_COMPANY and FIELD_COUNTRY, because the header scan in
        // setViewValue needs each group's rows next to each other in this sort.
        switch( (int)lGroupBy )
        {
            case 1:  return "clxcategory";
            case 2:  return "addrCity1";
            case 4:  return "companyName";
            case 6:  return "addrCountry1";
        }
        
        return null;
    }
    
    /**
     * Builds the query for the contacts list. Values are bound as parameters.
     * @param sFields Fields to request in the query
     * @param sCategoryName Category filter: "*" for all, "-" for no category, else ";"-separated names
     * @param lGroupBy Group-by option (GROUPBY_*)
     * @param bIncludePrivate True to include private contacts
     * @param sFilter Text to find in the name, company or display text; null or empty for none
     * @param lGroupByToSortOrder Sort order of the groups, 0 for ascending
     * @return Query information for the list
     */
    public static ClSqlDatabase.QueryInfo buildQueryInfo(String[] sFields, String sCategoryName, long lGroupBy, boolean bIncludePrivate, String sFilter, long lGroupByToSortOrder)
    {
        ArrayList<String> arrayArgs = new ArrayList<String>();
        // Every "?" gets its value in arrayArgs in the order it appears, so each condition appends
        // its SQL and its arguments together. Deleted rows are always left out.
        String sSelection = "clxdeleted=?";
        arrayArgs.add("0");
        
        if( bIncludePrivate == false )
        {
            sSelection += " AND private=?";
            arrayArgs.add("0");
        }
        
        // Example: filter "ann" adds three copies of "%ann%", one for each LIKE.
        if( sFilter != null && sFilter.length() > 0 )
        {
            sSelection += " AND (fullName LIKE ? OR companyName LIKE ? OR displayText LIKE ?)";
            arrayArgs.add("%" + sFilter + "%");
            arrayArgs.add("%" + sFilter + "%");
            arrayArgs.add("%" + sFilter + "%");
        }
        
        // "-" selects contacts without a category; other names must be the clxcategory or stand
        // in multiCategory between ';', e.g. "%;Work;%" matches ";Home;Work;"
        if( sCategoryName != null && sCategoryName.length() > 0 && sCategoryName.equalsIgnoreCase("*") == false )
        {
            // When the name list yields no entries, no category condition is added and all
            // categories match.
            String[] sCategories = Categories.categoriesToArray(sCategoryName);
            
            if( sCategories != null && sCategories.length > 0 )
            {
                String sCategorySelection = "";
                for( String sCategory : sCategories )
                {
                    // For the names Work and "-" the condition becomes "clxcategory=? OR
                    // multiCategory LIKE ? OR (clxcategory='' OR clxcategory IS NULL)" with the
                    // arguments "Work" and "%;Work;%"; the "-" term adds no arguments.
                    if( sCategorySelection.length() > 0 )
                        sCategorySelection += " OR ";
                    
                    if( sCategory.equalsIgnoreCase("-") )
                    {
                        sCategorySelection += "(clxcategory='' OR clxcategory IS NULL)";
                    }
                    else
                    {
                        sCategorySelection += "clxcategory=? OR multiCategory LIKE ?";
                        arrayArgs.add(sCategory);
                        arrayArgs.add("%;" + sCategory + ";%");
                    }
                }
                // The ORed terms are wrapped in parentheses so they combine with the other
                // conditions by AND as one group.
                sSelection += " AND (" + sCategorySelection + ")";
            }
        }
        
        // Read from preferences rather than passed in, so callers of either buildQueryInfo get the
        // saved name order and direction.
        String sDirection = App.getPrefStr("contactSortOrderDirection", "ASC");
        String sSortOrder = getNameSortOrder(App.getPrefLong("contactSortOrder", 1L), sDirection);
        
        // Grouping sorts by the group column first, its empty values last
        String sGroupColumn = getGroupByColumnName(lGroupBy);
        if( sGroupColumn != null )
        {
            // Example: city grouping, descending groups, name order 1 ascending gives
            // "(COALESCE(addrCity1, '')='') ASC, addrCity1 COLLATE LOCALIZED DESC, " followed by
            // the name terms; the first term is 1 for a missing or empty city, so those rows come
            // last in either direction.
            String sGroupOrder = (lGroupByToSortOrder == 0) ? "ASC" : "DESC";
            sSortOrder = "(COALESCE(" + sGroupColumn + ", '')='') ASC, " + sGroupColumn + " COLLATE LOCALIZED " + sGroupOrder + ", " + sSortOrder;
        }
        
        // The arguments go over as an array in "?" order.
        return new ClSqlDatabase.QueryInfo(ClxContacts.TABLE_NAME, sFields, sSelection, arrayArgs.toArray(new String[arrayArgs.size()]), sSortOrder);
    }
    
    /**
     * Returns the name shown for a contact row in the name order of prefs:contactSortOrder. A
     * contact without that name shows its company, then its display text.
     */
    public static String getDisplayName(Cursor cursor, long lSortOrder)
    {
        String sFirstName = cursor.getString(FIELD_FIRSTNAME);
        String sLastName  = cursor.getString(FIELD_LASTNAME);
        String sNickname  = cursor.getString(FIELD_NICKNAME);
        String sCompany   = cursor.getString(FIELD_COMPANY);
        String sName      = "";
        
        // Nulls become "" and spaces are trimmed, so the joins below never see null and add a
        // separator only between two non-empty parts.
        sFirstName = (sFirstName == null) ? "" : sFirstName.trim();
        sLastName  = (sLastName == null) ? "" : sLastName.trim();
        sNickname  = (sNickname == null) ? "" : sNickname.trim();
        sCompany   = (sCompany == null) ? "" : sCompany.trim();
        
        switch( (int)lSortOrder )
        {
            // Example: company "Acme", last "Smith" gives "Acme, Smith"; without a company it is
            // just "Smith".
            case 3:
                sName = sCompany;
                if( sLastName.length() > 0 )
                    sName += (sName.length() > 0 ? ", " : "") + sLastName;
                break;
            // Example: nickname "Bob", first "Robert", last "Jones" gives "Bob Jones"; with no
            // nickname it is "Robert Jones".
            case 5:
                if( sNickname.length() > 0 )
                    sFirstName = sNickname;
                // Falls through to "First Last"
            case 4:
                sName = sFirstName;
                if( sLastName.length() > 0 )
                    sName += (sName.length() > 0 ? " " : "") + sLastName;
                break;
            // The display text is taken untrimmed and may be null; the checks below handle both.
            case 7:
                sName = cursor.getString(FIELD_DISPLAYTEXT);
                break;
            // Example: last "Smith", first "Ann" gives "Smith, Ann"; only a first name gives
            // "Ann".
            case 1:
            default:
                sName = sLastName;
                if( sFirstName.length() > 0 )
                    sName += (sName.length() > 0 ? ", " : "") + sFirstName;
                break;
        }
        
        // After company and display text, the full name is the last fallback; the result is
        // trimmed and is "" rather than null when all of them are empty.
        if( sName == null || sName.trim().length() == 0 )
            sName = sCompany;
        if( sName == null || sName.trim().length() == 0 )
            sName = cursor.getString(FIELD_DISPLAYTEXT);
        if( sName == null || sName.trim().length() == 0 )
            sName = cursor.getString(FIELD_FULLNAME);
        
        return (sName == null) ? "" : sName.trim();
    }
    
    @Override
    protected boolean isPrivate(int position)
    {
        // Moves the adapter's shared cursor; a missing cursor or a position out of range counts as
        // not private.
        SimpleCursorAdapter ca = (SimpleCursorAdapter)getListAdapter();
        Cursor c = ca.getCursor();
        return ( c != null && c.moveToPosition(position) == true && c.getLong(FIELD_PRIVATE) == 1 );
    }

    /**
     * @param c Cursor to search for first non-private record ID
     * @return Return the record ID of the first non-private record, 0 if there is none
     */
    protected long getFirstNonPrivateRecordId(Cursor c)
    {
        if( c.moveToFirst() == true )
        {
            // Skips private rows; running off the end leaves the cursor after the last row, which
            // isAfterLast catches. Example: rows private, private give 0; rows private, public
            // give the second row's id. The cursor is left moved.
            while( c.getInt(FIELD_PRIVATE) == 1 )
            {
                if( c.moveToNext() == false )
                    break;
            }
            
            if( c.isAfterLast() == false )
                return c.getLong(FIELD_ID);
        }
        
        return 0;
    }
     
    @Override
    protected void onGroupBy()
    { 
        super.onGroupBy();
        
        // Saved so onCreate restores the grouping next time.
        App.setPrefLong("groupByContacts", m_lGroupBy);
        App.setPrefLong("groupByContactsSortOrder", m_lGroupBySortOrder);
        
        // The binder's column must switch before the new cursor's rows, now sorted by the new
        // group column, are bound.
        m_cContactsViewBinder.resetHeaders();
        m_cContactsViewBinder.updateGroupByColumn();
        refreshList(true);
        
        getSortByOptions(true);
    }
    
    @Override
    protected GenericOption[] getGroupByOptions()
    {
        // Built once per activity and cached; the ids are the GROUPBY_* values.
        if( m_cGroupBy == null )
        {
	        ArrayList<GenericOption> options = new ArrayList<GenericOption>();
	        options.add( new GenericOption(GROUPBY_NONE, getString(R.string.None)) );
	        options.add( new GenericOption(GROUPBY_CATEGORY, getString(R.string.Category)) );
	        options.add( new GenericOption(GROUPBY_CITY, getString(R.string.City)) );
	        options.add( new GenericOption(GROUPBY_COMPANY, getString(R.string.Company)) );
	        options.add( new GenericOption(GROUPBY_COUNTRY, getString(R.string.Country)) );
	        m_cGroupBy = options.toArray(new GenericOption[options.size()]);
        }
        
        return m_cGroupBy;
    }
    
    /**
     * Build the cursor and the list adapter for the list view.
     */
    protected void setupCursorAndListView()
    {
        try
        {
            Cursor c = null;
            
            if( App.DB != null )
            {
                c = buildCursor();
                
                // Right after buildCursor, which may have chosen m_lViewRecordId, the pane shows
                // that contact if no tablet activity is up yet.
                if( isTabletMode() == true && m_bPickerMode == false && m_cTabletActivity == null )
                    showTabletViewRecord(m_lViewRecordId);
            }

            // from and to pair by position: the name, company and checkbox views are filled
            // entirely by the binder; the three header views take clxcategory; the category line
            // reads multiCategory through its columnIndex; the header count takes _id but reads
            // the group column instead. Every from-column must exist in the cursor.
            SimpleCursorAdapter records = new ContactCursorAdapter(this, R.layout.contact_row, 
                         c, new String[] { "fullName", "companyName", "clxcategory", "clxcategory", "clxcategory", "multiCategory", "_id", "_id" },
                         new int[] { R.id.contact_row_name, R.id.contact_row_company, R.id.contact_row_section_header, R.id.LinearLayoutCategory, R.id.LinearLayoutHeaderMain, R.id.CategoryLineViewCategory, R.id.checkBoxSelected, R.id.contact_row_section_header_count }
            );
            // A fresh binder reads the sort order, group column and show-count setting at
            // construction.
            m_cContactsViewBinder = new ContactsViewBinder();
            records.setViewBinder(m_cContactsViewBinder);
            // The adapter's filter calls runQuery above with the search text.
            records.setFilterQueryProvider(this);
            setListAdapter(records);
            
            setupRightLeftSwipeListener();
            
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
            
            if( App.DB != null )
                m_hashCategoryInfo = App.DB.getCategoryListMap();
        }
        catch( Exception e )
        {
            // Any failure is only logged, leaving the list with whatever adapter was set before
            // it.
            Log.e(TAG, "setupCursorAndListView()", e);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data); 

        switch( requestCode )
        {
            // The list is refreshed after a contact was viewed, added or edited
            case ACTIVITY_ADDRECORD:
            case ACTIVITY_EDITRECORD:
            case ACTIVITY_VIEWRECORD:
            {
                // The result code is not checked, so a cancelled screen also triggers a rebuild.
                m_cContactsViewBinder.resetHeaders();
                refreshList(true);    
                break;
            }
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Static, so it is cleared here to keep a stale position from reaching the next instance.
        m_iCursorPosition = -1;
    }
    
    @Override
    protected String[] getCategories(int position)
    {
        Cursor cursor = getCursor();

        // Categories come from the multiCategory column, not clxcategory.
        if( cursor != null && cursor.moveToPosition(position) == true )
            return Categories.categoriesToArray(cursor.getString(FIELD_MULTICATEGORY));
        
        return null;
    }
    
    @Override
    protected void onChangeRecordCategories(int iCategoryClickedPosition, String[] sArrayNewCategories)
    {
        try
        {
            Cursor c = getCursor();
            
            if( c != null && c.moveToPosition(iCategoryClickedPosition) == true )
            {
                long lContactId = c.getLong(FIELD_ID);
                
                // Set replaces the contact's categories with the first one, then adds the others
                String sNewCategories = Categories.arrayToCategories(sArrayNewCategories);
                // The array is joined and split again through Categories before use.
                String[] sCategories = Categories.categoriesToArray(sNewCategories);
                // All category writes for this contact sit between beginTransaction and
                // endTransaction.
                App.DB.beginTransaction(TAG + ".onChangeRecordCategories()");
                // No categories clears both category columns and stamps modifiedHH with the
                // current time in milliseconds.
                if( sCategories == null || sCategories.length == 0 )
                {
                    ContentValues values = new ContentValues();
                    values.put("multiCategory", "");
                    values.put("clxcategory", "");
                    values.put("modifiedHH", System.currentTimeMillis());
                    App.DB.updateContact(lContactId, values);
                }
                else
                {
                    // i == 0 marks only the first name; the rest are added after it.
                    for( int i = 0; i < sCategories.length; i++ )
                        App.DB.addCategoryToContact(sCategories[i], lContactId, i == 0);
                }
                App.DB.endTransaction();
	            // The query is unchanged, so a requery is enough.
	            refreshList(false);
	            
	            onUserChangedRecord(1, lContactId);
            }
        }
        catch( Exception e )
        {
            Log.e(TAG, "onChangeRecordCategories()", e);
        }
    }
    
    @Override
    protected void onCategoryAdd(String sCategory)
    {
        // In multi-select the category goes to every selected contact, with the option held in
        // m_iMultiSelectOptionAddCategory.
        if( isMultiSelectMode() == true )
        {
            ArrayList<Object>arrayRecordIds = getMultiSelectRecordIds();
            onMultiSelectAddCategory(sCategory, arrayRecordIds, m_iMultiSelectOptionAddCategory);
        }
        else
        {
            Cursor cursor = getCursor();
            
            if( cursor != null )
            {
                // The cursor is requeried before the clicked position is read, so the row taken is
                // the one at that position in current data.
                cursor.requery();
                
                if( cursor.moveToPosition(m_iCategoryClickedPosition) == true )
                {
                    long lContactId = cursor.getLong(FIELD_ID);
                    
                    // false adds the category without replacing the others; its private flag comes
                    // from isCategoryPrivate.
                    App.DB.addCategoryToContact(sCategory, lContactId, false, isCategoryPrivate(sCategory));
    	            refreshList(false);
    	            
    	            onUserChangedRecord(1, lContactId);
                }
            }
        }
    }
    
    @Override
    protected long getContactID(int position)
    {
        Cursor cursor = getCursor();
        
        // 0 for no cursor or a position outside it.
        if( cursor != null && cursor.moveToPosition(position) == true )
            return cursor.getLong(FIELD_ID);
        
        return 0;
    }
    
    @Override
    protected String getContextMenuSelectionName()
    { 
        Cursor cursor = getCursor();
        if( m_iContextRecordPosition >= 0 && cursor != null && cursor.moveToPosition(m_iContextRecordPosition) == true )
        {
            // Private rows masked in the list show "*****" in the context menu too.
            if( m_bMaskPrivate == true && cursor.getInt(FIELD_PRIVATE) == 1 )
                return "*****";
                
            return getDisplayName(cursor, App.getPrefLong("contactSortOrder", 1L));
        }
        return "";
    }
    
    @Override
    protected boolean showSearchOnLaunch()
    {
        // Base activity checks for launch in search bar preference
        boolean showSearch = super.showSearchOnLaunch();
        
        // This preference can only turn search on; it never turns off the base's answer.
        if( showSearch == false && App.getPrefLong("launchInSearchContacts", 0) == 1 )
            showSearch = true;
        
        return showSearch;
    }
    
    @Override
    protected ArrayList<String> getTTSForList(int position, int count)
    {
        if( App.DB == null )
            return null;
        
        ArrayList<String> arrayUtterance = new ArrayList<String>();
        long lSortOrder = App.getPrefLong("contactSortOrder", 1L);
        // Builds its own cursor with the current query and closes it afterwards, leaving the
        // adapter's cursor untouched.
        Cursor c = buildCursor();
        
        if( c != null )
        {
            // Reads up to count names from position; e.g. position 3 and count 5 over 6 rows gives
            // rows 3 to 5. The list is empty if position is outside the cursor or no cursor comes
            // back, and null without a database.
            boolean goodMove = c.moveToPosition(position);            
            for( int i = 0; goodMove == true && i < count; i++, goodMove = c.moveToNext() )
                arrayUtterance.add( getDisplayName(c, lSortOrder) );
            
            c.close();
        }
        
        return arrayUtterance;
    }
    
    @Override
    protected void loadCategoryFilter()
    {
        m_sCategoryFilter = App.getPrefStr("contactCategoryFilter", "*");
        
        // Anything naming all categories is stored as "*", which buildQueryInfo reads as no
        // filter.
        if( m_sCategoryFilter == null || isCategoryNameAllCategories(m_sCategoryFilter) == true )
            m_sCategoryFilter = "*";
    }
    
    @Override
    protected void createTabletModeActivities()
    {
        // Called from onCreate only on tablets outside picker mode.
        m_cViewActivity = new ContactViewActivity();
        m_cEditActivity = new ContactEditActivity();
        
        updateTabletModeActivities();
    }

    /**
     * Carries no EXTRA_PICKER_MODE, so it opens the plain list.
     */
    public static Intent getLaunchIntent(Context context)
    {
        return new Intent( context, ContactsListActivity.class );
    }
    
    @Override
    protected GenericOption[] getMultiSelectMenuOptions()
    {
        // Ids 1 to 3 are list actions; 3 is the value onMultiSelectAddCategory checks to replace
        // categories. The pick id 4 is offered only to pickers.
        ArrayList<GenericOption> options = new ArrayList<GenericOption>();
        
        // A picker hands the selection back; the list deletes or categorizes it
        if( m_bPickerMode == true )
        {
            options.add(new GenericOption(MULTISELECT_PICK, getString(R.string.select_contacts)));
        }
        else
        {
            options.add(new GenericOption(1L, getString(R.string.Delete), R.drawable.menu_delete));
            options.add(new GenericOption(2L, getString(R.string.AddCategory), R.drawable.menu_category));
            options.add(new GenericOption(3L, getString(R.string.set_category), R.drawable.menu_category));
        }
        
        return options.toArray(new GenericOption[options.size()]);
    }
    
    @Override
    protected void onMultiSelectMenuOption(long lOption, ArrayList<Object> arrayRecordIds)
    {
        super.onMultiSelectMenuOption(lOption, arrayRecordIds);
        
        // After the base call, only the pick id gets extra handling here.
        if( lOption == MULTISELECT_PICK )
            onMultiSelectPick(arrayRecordIds);
    }
    
    @Override
    protected void onMultiSelectAddCategory(String sCategoryName, ArrayList<Object>arrayRecordIds, int iOption)
    {
        if( App.DB == null )
            return;

        Log.d(TAG, "onMultiSelectAddCategory(" + sCategoryName + ")");
        ArrayList<Long>arrayLongRecordIds = arrayObjectToLong(arrayRecordIds);
        
        // Changes are committed every 20 records
        int iCountBeforeCursor = 0;
        App.DB.beginTransaction(TAG + ".onMultiSelectAddCategory()");
        for( Long lRecordId : arrayLongRecordIds )
        {
            // Example: 45 selected contacts run in transactions of 20, 20 and 5.
            if( iCountBeforeCursor >= 20 )
            {
                App.DB.endTransaction();
                App.DB.beginTransaction(TAG + ".onMultiSelectAddCategory()");
                iCountBeforeCursor = 0;
            }
            
            iCountBeforeCursor++;
            // Option 3 is "set category", which replaces the categories; the others add to them
            App.DB.addCategoryToContact(sCategoryName, lRecordId, iOption == 3, isCategoryPrivate(sCategoryName));
        }
        App.DB.endTransaction();
        
        // Leaves multi-select before the refresh.
        enableMultiSelectMode(false);
        refreshList();
    }
    
    @Override
    protected void onMultiSelectDeleteConfirmed(ArrayList<Object>arrayRecordIds)
    {
        if( App.DB == null )
            return;

        Log.d(TAG, "onMultiSelectDeleteConfirmed()");
        ArrayList<Long>arrayLongRecordIds = arrayObjectToLong(arrayRecordIds);
        
        for( Long lRecordId : arrayLongRecordIds )
        {
            App.deleteContact(getContext(), lRecordId);
        }
        
        enableMultiSelectMode(false);
        refreshList();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Compares with the snapshot from onResume and updates the widget only on a difference.
        if( WidgetContactsLarge.isWidgetSettingsChanged(getContext(), m_valuesWidgetSettingsContactsLarge) == true )
            WidgetContactsLarge.updateWidget(getContext());
    }
    
    @Override
    protected boolean setSortOrderOption(String sSortOrder)
    {
        boolean changed = super.setSortOrderOption(sSortOrder);
        
        // The preference is saved before refreshList(true), because buildQueryInfo reads the
        // direction from it when building the new query.
        if( changed == true )
        {
            App.setPrefStr("contactSortOrderDirection", sSortOrder);
            refreshList(true);
        }
        
        return changed;
    }
    
    @Override
    protected void onSortBy(String sSortBy, long lSortOrder)
    {
        // Only a new order is saved and applied; it is saved first because buildQueryInfo and
        // resetHeaders, which refreshList calls, both read it.
        if( lSortOrder != App.getPrefLong("contactSortOrder", 1L) )
        {
            App.setPrefLong("contactSortOrder", lSortOrder);
            refreshList(true);
        }
    }
    
    @Override
    protected GenericOption[] getSortByOptions(boolean bRefresh)
    {
        // The option ids match the getNameSortOrder and getDisplayName cases 1, 4, 5, 3 and 7; the
        // menu order differs from the id order, so the saved order is mapped to an index with
        // findSortByIndex.
        if( m_cSortByOpts == null || bRefresh == true )
        {
            ArrayList<GenericOption> options = new ArrayList<GenericOption>();
            options.add( new GenericOption(1L, getString(R.string.sort_by_last_first)) );
            options.add( new GenericOption(4L, getString(R.string.sort_by_first_last)) );
            options.add( new GenericOption(5L, getString(R.string.sort_by_nickname_last)) );
            options.add( new GenericOption(3L, getString(R.string.sort_by_company_last)) );
            options.add( new GenericOption(7L, getString(R.string.sort_by_file_as)) );
            m_cSortByOpts = options.toArray(new GenericOption[options.size()]);
            
            // A selected index already set is kept across rebuilds; only a negative one is looked
            // up, falling back to the first option.
            if( m_iSelectedSortByOptionsIndex < 0 )
                m_iSelectedSortByOptionsIndex = findSortByIndex(App.getPrefLong("contactSortOrder", 1L));
            
            if( m_iSelectedSortByOptionsIndex < 0 )
                m_iSelectedSortByOptionsIndex = 0;
        }
        
        return m_cSortByOpts;
    }
    
    @Override
    protected BaseActivity.SearchBarOptions getSearchBarOptions()
    {
        return new BaseActivity.SearchBarOptions(1L, getString(R.string.search_contacts));
    }
    
    /**
     * Binds each row view that SimpleCursorAdapter maps; it reads the cursor at the row being
     * bound and must leave it there, since the later views of the same row read the same position.
     */
    protected class ContactsViewBinder implements SimpleCursorAdapter.ViewBinder
    {
        /**
         * -1 means no grouping, so all header views are hidden.
         */
        private     int     m_iGroupByColumn = -1;
        /**
         * Name order used for the row text; refreshed from prefs:contactSortOrder by resetHeaders.
         */
        private     long    m_lSortOrder = 1L;

        protected   View.OnClickListener            m_cCategoryViewClick = null;
        /**
         * Maps a header text, uppercased, to the row index of its group's first row; cleared by
         * resetHeaders whenever rows may change.
         */
        public  Hashtable<String, Integer>          m_hashHeaders = new Hashtable<String, Integer>();
        /**
         * Written together with m_hashHeaders and never cleared, so a count is replaced whenever
         * its header is scanned again.
         */
        public  Hashtable<String, Integer>          m_hashHeaderCounts = new Hashtable<String, Integer>();     // Number of times the key appears
        protected boolean                           m_bShowCount = true;                                        // True to show the count

        ContactsViewBinder()
        {
            super(); 
            resetHeaders();
            updateGroupByColumn();
            
            m_cCategoryViewClick = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The tag is the row position stored below when the category line is bound.
                    int iIndex = (Integer)v.getTag();
                    showCategoryAddEditDeleteDialog(iIndex);
                }
            };
            
            // Fixed for the binder's life; a new binder picks up a changed setting.
            m_bShowCount = App.getPrefBool("showGroupRecordCount");
        }
        
        /**
         * Returning true tells SimpleCursorAdapter the view is handled; false leaves it to the
         * adapter's own binding. Exceptions are logged and return whatever bSet held.
         */
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            // Header background: the resource color, replaced by the theme color on interface V4
            // or later.
            int             iRowColor       = getContext().getResources().getColor(R.color.groupby_header);
            boolean         bSet            = false;
            
            try
            {
                if( App.useInterfaceV4OrHigher(getContext()) == true )
                    iRowColor = App.Colors.ColorGroupByBackground;
                
	            TextView text = null;
	            // Read for every view of the row so masking applies to both name and company.
	            final boolean bIsPrivate = (cursor.getLong(FIELD_PRIVATE) == 1);

	            if( view instanceof TextView )
	                text = (TextView)view;
	            
                if( view.getId() == R.id.contact_row_name )
                {
                    String sName = getDisplayName(cursor, m_lSortOrder);
                    // Masked private rows show "*****" in place of the name.
                    if( bIsPrivate == true && m_bMaskPrivate == true )
                        sName = "*****";
                    text.setText(sName);
                    return true;
                }
                
                if( view.getId() == R.id.contact_row_company )
                {
                    // The company shows on its own line unless it already is the shown name
                    String sCompany = cursor.getString(FIELD_COMPANY);
                    // Example: in company order a contact with only company "Acme" shows "Acme" as
                    // its name, so the company line is hidden; masked private rows hide it as
                    // well.
                    if( sCompany == null || (bIsPrivate == true && m_bMaskPrivate == true) || sCompany.trim().equals(getDisplayName(cursor, m_lSortOrder)) )
                        sCompany = "";
                    text.setText(sCompany.trim());
                    text.setVisibility(sCompany.trim().length() > 0 ? View.VISIBLE : View.GONE);
                    return true;
                }
                
                if( view.getId() == R.id.checkBoxSelected )
                {
                    CheckBox checkBoxSelected = (CheckBox)view;
                            
                    if( isMultiSelectMode() == true )
                    {
                        checkBoxSelected.setVisibility(View.VISIBLE);
                        // Selection is looked up by cursor position.
                        checkBoxSelected.setChecked(isListItemSelected(cursor.getPosition()));
                    }
                    else
                    {
                        checkBoxSelected.setVisibility(View.GONE);
                    }
                    
                    return true;
                }
                
                // The header of a group shows above its first row, with the number of rows in it
                if( m_iGroupByColumn >= 0 &&
                    (view.getId() == R.id.contact_row_section_header || view.getId() == R.id.LinearLayoutHeaderMain || view.getId() == R.id.contact_row_section_header_count) )
                {
                    // Headers compare without case: keys are uppercased and the scans use
                    // equalsIgnoreCase.
                    String sHeaderText = getGroupBy(cursor);
                    
                    Integer iHeaderPosition = m_hashHeaders.get(sHeaderText.toUpperCase());
                    Integer iHeaderCount = m_hashHeaderCounts.get(sHeaderText.toUpperCase());
                    int position = cursor.getPosition();
                    
                    // First time this header is seen: scan up to find where its group starts, then
                    // down to count its rows. Example: rows 0 to 1 "Boston" and 2 to 4 "Paris",
                    // first bound at row 3: going up, row 2 matches (count 2) and row 1 differs,
                    // so the group starts at 2; going down, row 4 matches (count 3). The cache
                    // then holds PARIS at 2 with 3 rows.
                    if( iHeaderPosition == null )
                    {
                        iHeaderCount = 1;
                        
                        // Search upwards to see how many of these are used
                        while( cursor.moveToPrevious() == true )
                        {
                            String sLastHeaderText = getGroupBy(cursor);
                            if( sLastHeaderText.equalsIgnoreCase(sHeaderText) == false )
                            {
                                iHeaderPosition = cursor.getPosition() + 1;
                                break;
                            }
                            else
                                iHeaderCount++;
                        }
                        
                        // Reaching the top without a different header means the group starts at
                        // row 0.
                        if( iHeaderPosition == null )
                            iHeaderPosition = 0;
                        
                        // Move back to where we were and search forwards
                        cursor.moveToPosition(position);
                        while( cursor.moveToNext() == true )
                        {
                            String sLastHeaderText = getGroupBy(cursor);
                            if( sLastHeaderText.equalsIgnoreCase(sHeaderText) == false )
                                break;
                            iHeaderCount++;
                        }                        

                        // Put back at the row being bound, which the rest of this call and the
                        // adapter's later views rely on.
                        cursor.moveToPosition(position);
                        
                        m_hashHeaders.put(sHeaderText.toUpperCase(), iHeaderPosition);
                        m_hashHeaderCounts.put(sHeaderText.toUpperCase(), iHeaderCount);
                    }

                    // Only the group's first row shows the header views; every other row hides
                    // them.
                    if( iHeaderPosition != null && position == iHeaderPosition )
                    {
                        int iBorderColor = iRowColor;
                        view.setVisibility(View.VISIBLE);
                        
                        // Category headers take that category's color and a border color derived
                        // from it.
                        if( m_lGroupBy == GROUPBY_CATEGORY )
                        {
                            String sCategory = cursor.getString(m_iGroupByColumn);
                            iRowColor = getCategoryColor((sCategory == null) ? "" : sCategory);
                            iBorderColor = Categories.borderColor(iRowColor);
                        }
                        
                        if( text != null )
                        {
                            // White or black text, depending on how dark the background is.
                            if( Categories.isColorDark(iRowColor) == true )
                                text.setTextColor(Color.WHITE);
                            else
                                text.setTextColor(Color.BLACK);
                            
                            if( view.getId() == R.id.contact_row_section_header_count )
                            {
                                if( m_bShowCount == true )
                                {
                                    // Example: with 3 rows the count text is the
                                    // groupby_record_count string with "%1" replaced by "3"; one
                                    // row uses its own string.
                                    if( iHeaderCount == 1 )
                                        text.setText( getContext().getString(R.string.groupby_record_count_1) );
                                    else
                                        text.setText( getContext().getString(R.string.groupby_record_count).replace("%1", iHeaderCount.toString()) );
                                }
                                else
                                {
                                    text.setText("");
                                }
                            }
                            else
                            {
                                text.setText(sHeaderText);
                            }

                            // Text views get the text and header color; any other header view gets
                            // the border color instead.
                            text.setBackgroundColor(iRowColor);
                        }
                        else
                            view.setBackgroundColor(iBorderColor);
                    }
                    else
                    {
                        view.setVisibility(View.GONE);
                    }
                    
                    bSet = true;
                }
                else
                {
                    // Without grouping the three header views are always hidden.
                    if( view.getId() == R.id.contact_row_section_header ||
                        view.getId() == R.id.LinearLayoutHeaderMain ||
                        view.getId() == R.id.contact_row_section_header_count )
                    {
                        view.setVisibility(View.GONE);
                        bSet = true;
                    }
                }
                
                if( view.getId()==R.id.CategoryLineViewCategory )
                {
                    CategoryLineView cView = (CategoryLineView)view;
                    // Colors come from multiCategory, the column this view is mapped to; a contact
                    // without categories shows the single color for "".
                    final String[] categories = Categories.categoriesToArray( cursor.getString(columnIndex) );
                    
                    cView.clearColors();
                    if( categories != null && categories.length > 0 )
                    {
                        for( int i = 0, length = categories.length; i < length; i++ )
                            cView.addColor(getCategoryColor(categories[i]));
                    }
                    else
                    {
                        cView.addColor(getCategoryColor(""));
                    }
                    
                    // If they click the category they can add/remove
                    View clickableView = ((View)view.getParent()).findViewById(R.id.ViewCategoryClickable);
                    // The clickable strip is found through the row's parent layout; its tag holds
                    // the row position that the click listener reads.
                    clickableView.setOnClickListener(m_cCategoryViewClick);
                    clickableView.setTag(cursor.getPosition());
                    
                    bSet = true;
                }
                
                // Claimed as handled so the adapter does not try to bind the category layout
                // itself.
                if( view.getId() == R.id.LinearLayoutCategory )
                    bSet = true;
            }
            catch( Exception e )
            {
                Log.e(TAG, "ContactsViewBinder.setViewValue()", e);
            }
            
            return bSet;
        }
        
        /**
         * Return the header based on the current column to group by.
         */
        protected String getGroupBy(Cursor cursor)
        {
            // Null or blank values fall into one header, "no category" when grouping by category
            // and "None" otherwise; this matches the query, which sorts those rows together at the
            // end.
            String sGroupBy = cursor.getString(m_iGroupByColumn);
            if( sGroupBy == null || sGroupBy.trim().length() == 0 )
            {
                if( m_iGroupByColumn == FIELD_CATEGORY )
                    sGroupBy = getString(R.string.no_category);
                else
                    sGroupBy = getString(R.string.None);
            }
            
            return sGroupBy.trim();
        }
        
        /**
         * Reset the currently displayed header info so on the next refresh we will reload all the headers onto the page
         */
        public void resetHeaders()
        {
            if( m_hashHeaders != null )
                m_hashHeaders.clear();
            // Also reloads the name order so rows drawn after a sort change use it.
            m_lSortOrder = App.getPrefLong("contactSortOrder", 1L);
        }
        
        /**
         * Maps the group-by option to the cursor column its headers read.
         */
        public void updateGroupByColumn()
        {
            // Any other group-by id leaves -1, which hides all headers.
            m_iGroupByColumn = -1;
            if( m_lGroupBy == GROUPBY_CATEGORY )
                m_iGroupByColumn = FIELD_CATEGORY;
            else if( m_lGroupBy == GROUPBY_CITY )
                m_iGroupByColumn = FIELD_CITY;
            else if( m_lGroupBy == GROUPBY_COMPANY )
                m_iGroupByColumn = FIELD_COMPANY;
            else if( m_lGroupBy == GROUPBY_COUNTRY )
                m_iGroupByColumn = FIELD_COUNTRY;
        }
        
        protected int getCategoryColor(String sCategoryName)
        {
            // Delegates to the activity's own category color lookup.
            return ContactsListActivity.this.getCategoryColor(sCategoryName);
        }
    }
    
    /**
     * Applies the list text styles when a row view is created and tags each bound row with its
     * position.
     */
    protected class ContactCursorAdapter extends SimpleCursorAdapter
    {
        public ContactCursorAdapter(Context context, int layout, Cursor c, 
                String[] from, int[] to ) 
        {
            super(context, layout, c, from, to);
        }
        
        @Override 
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // newView runs only when no row view can be reused, so the styles and fonts set here
            // stay with a view across later binds.
            View v = super.newView(context, cursor, parent);

            TextView text = (TextView)v.findViewById(R.id.contact_row_section_header);
            text.setTextAppearance(getContext(), getStyle());
            
            text = (TextView)v.findViewById(R.id.contact_row_section_header_count);
            text.setTextAppearance(getContext(), getStyle());
            
            text = (TextView)v.findViewById(R.id.contact_row_name);
            text.setTextAppearance(getContext(), getStyle());
            
            text = (TextView)v.findViewById(R.id.contact_row_company);
            text.setTextAppearance(getContext(), getStyleSmall());

            updateAllFonts((ViewGroup)v);
            
            return v;
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            try
            {
                super.bindView(view, context, cursor);
                // The row view is tagged with its cursor position after binding; a failure is
                // logged and the row is left as far as it got.
                view.setTag(cursor.getPosition());
            }
            catch( Exception e )
            {
                Log.e(TAG, "bindView()", e);
            }
        }
    }
}
