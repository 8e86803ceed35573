package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseViewActivity;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.activities.history.HistoryEditActivity;
import com.zaldanix.clusbsync.activities.history.HistoryViewActivity;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.activities.memos.MemoViewActivity;
import com.zaldanix.clusbsync.activities.other.SearchableActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;

/**
 * Lists the records linked to one record within a date window. The window grows at either end as
 * the user scrolls to it.
 */
public class LinkedRecordListActivity extends BaseListActivity {
    private static final String TAG = "LinkedRecordListActivity";
    
    /**
     * Group-by modes saved under PREF_KEY_GROUPBY_LINKEDRECORD. Date grouping is the default.
     */
    static public final long GROUPBY_NONE       = 0;
    static public final long GROUPBY_TYPE       = 1;
    static public final long GROUPBY_DATE       = 2;
    static public final long GROUPBY_DEFAULT    = GROUPBY_DATE;
    
    static public final String PREF_KEY_GROUPBY_LINKEDRECORD = "groupByLinkedRecord";
    
    // Use this for creating intervals going forward and back in time
    protected static final long INTERVAL_MILLISECONDS = 31L * 24 * 60 * 60 * 1000; 
    
    // Use this for creating intervals going forward and back in time
    protected static final long INTERVAL_MILLISECONDS_LARGER = INTERVAL_MILLISECONDS * 6; 
    
    /**
     * Extra rows required each time the list is extended forward.
     */
    protected static final int MINIMUM_RECORD_INCREMENT = 10; 
    
    protected long      m_lEndIntervalDate      = 0;                // This controls how much data we extract from the database. It will change as we scroll forward
    protected long      m_lStartIntervalDate    = 0;                // This controls how much data we extract from the database and will change as we scroll back
    protected boolean   m_bInitializingInternalTable    = false;    // True if we're in the process of initializing the internal table 
    protected boolean   m_bScrollingBack            = false;        // True while we're retrieving records before the current start of the list
    protected int       m_iLastScrollIndex          = 0;            // We can get two scroll events on the same index, so we'll track the last index so we'll know if we're scrolling backwards or not
    protected long      m_lLastScrollDate           = 0;            // Timestamp of the first visible record at the last scroll
    protected long      m_lOnBuildScrollToDate      = 0;            // We need to scroll to a specific date after we're through building the list and refreshing
    private int         m_iLastRecordCount          = 0;            // We track the number of records we display so we know if we need to extend the ranges or not
    private long        m_lRecordId;
    private String      m_sName;
    protected boolean   m_bSkipScrollRetrieval      = false;        // This gets set when we're unable to find more events. It keeps us from retrieving the same data over and over again
    protected int       m_iCategoryIndex            = 0;            // Index of the saved history category in the category array
    protected Spinner   m_spFontSize                = null;

    @Override
    protected int getViewLayoutId() { return R.layout.history_view; }  
    @Override
    protected int getEditLayoutId() { return R.layout.history_edit; }
    // Use a custom menu for context menus
    @Override
    protected int getMenuId() { return R.menu.contact_view; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class can load the theme of this class.
        super.m_cThemeClass = ContactsListActivity.class; // Include this so it loads the proper theme if necessary
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // If the database fails to open and encryption is on, the view is built so the password
        // prompt has a screen. Otherwise the activity closes.
        if (App.initialize(this) != ClSqlDatabase.OpenDatabaseResult.Success) {
            if (ClSqlDatabase.useEncryption(getContext())) {
                initializeView();
                verifyEncryptionPassword();
            } else {
                finish();
            }
        } else {
            // If we're on a Tablet device then we're going to use the other view and edit activities because we're in multi-pane mode
            if (isTabletMode()) {
                // Tablet mode shows records in the right pane using these activities.
                m_cViewActivity = new HistoryViewActivity();
                m_cEditActivity = new HistoryEditActivity();
            }
    
            m_iContextMenuID = R.menu.contact_view_context;
            
            // Load the group by preference setting
            m_lGroupBy = App.getPrefLong(PREF_KEY_GROUPBY_LINKEDRECORD, GROUPBY_DEFAULT);
    
            // Get the record id from the URI
            m_lRecordId     = Long.parseLong(getIntent().getData().getLastPathSegment());
            
            initializeView();
        
            m_iCategoryIndex = findCategoryIndexByName(App.getPrefStr("historyCategory", "*"));
            // A saved category name that no longer exists falls back to "*" and is saved back.
            if (m_iCategoryIndex < 0) {
                App.setPrefStr("historyCategory", "*");
                m_iCategoryIndex = findCategoryIndexByName("*");
            }
            
            setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        
            this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        } 
    }

    protected void initializeView() {
        super.initializeView();

        setContentView(R.layout.linked_record_list);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 12);
        
        // Hide the Right Pane when we're not in 2-Pane mode
        if (!isTabletMode())
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);

        getListView().setFastScrollEnabled(true);
        
        m_spFontSize  = (Spinner)findViewById(R.id.SpinnerFontSize);
        m_spScheme    = (Spinner)findViewById(R.id.SpinnerScheme);
                
        initContextMenu();
        setupListItemContextMenu();
        registerForContextMenu(findViewById(R.id.LinearLayoutMain));

        // Load the category menu
        initializeCategoryInfoArray();
        
        // If we're on a tablet device, then show the view record in the right pane
        if ((App.DB != null) && isTabletMode() && (m_cTabletActivity == null)) {
            // Only on tablets, only once, and only when the database is open.
            showTabletViewRecord(m_lViewRecordId);
        }

        // Enable infinite scrolling
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only act when no build is running and something is visible
                if ((m_threadBuildInternalTableDB == null) && (!m_bInitializingInternalTable) && (visibleItemCount > 0)) {
                    // If everything in the list is visible, then ignore this scrolling request
                    if ((firstVisibleItem == 0) && (visibleItemCount == totalItemCount)) {
                        Log.d(TAG, "onScroll() - Ignoring since all items in list are already visible");
                    } else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        if (!m_bSkipScrollRetrieval) {
                            Log.d(TAG, "Scrolled to end, building more internal events");
                            // Ask for one more 31-day interval past the current end and at least
                            // 10 more rows than now shown. If the range is still short, it grows
                            // in 186-day steps (6 x 2,678,400,000 ms = 16,070,400,000 ms).
                            startBuildInternalTableDelayed(m_lEndIntervalDate, m_lEndIntervalDate+INTERVAL_MILLISECONDS, m_iLastRecordCount + MINIMUM_RECORD_INCREMENT, INTERVAL_MILLISECONDS_LARGER);
                        }
                    } else if ((firstVisibleItem == 0) && (totalItemCount > 0) && (!m_bSkipScrollRetrieval) && (m_iLastScrollIndex != firstVisibleItem)) {
                        Log.d(TAG, "Scrolled to start, building more internal events");
                        m_bScrollingBack        = true;
                        // The start is moved here, before the build, because the completion
                        // handler only copies back the build end range, never the start.
                        m_lStartIntervalDate    = m_lStartIntervalDate - INTERVAL_MILLISECONDS;
                        // A negative increment makes the build widen backwards. Zero minimum
                        // records means any result is accepted, since the start has already been
                        // moved back by one interval.
                        startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 0, -INTERVAL_MILLISECONDS_LARGER);
                    }
                    
                    // Keep track of the first visible list index so we can scroll back when we're done
                    m_iLastScrollIndex = firstVisibleItem; 
                    
                    // Remembers the timestamp of the first visible row as of this scroll.
                    LinkedRecord item = ((LinkedRecord)getListAdapter().getItem(firstVisibleItem));
                    m_lLastScrollDate = item.lTimestamp;
                }
            }
        });
        
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        
        // Load the category text and colors
        if (App.DB != null) 
            m_hashCategoryInfo = App.DB.getCategoryListMap();
        
        // Load the saved display preferences once the views have been loaded
        m_iDisplaySizeID = DejaLink.loadDisplaySize(ContactViewActivity.class, 0);
        int iStyle       = getViewStyle();
        int iStyleBold   = getViewStyleBold();
        Utility.changeAppearance(getContext(), (LinearLayout)findViewById(R.id.LayoutSummary), iStyle, iStyleBold, new int[]{R.id.LinearLayoutTitle, R.id.LinearLayoutMenuBar});
        // Fonts are applied after changeAppearance so the chosen size follows the style change.
        updateAllFonts((LinearLayout)findViewById(R.id.LayoutSummary)); 
    }

    public void refreshList() {
        refreshList(true);
    }
    
    // Refresh view. 
    @Override
    protected void refreshList(boolean bRebuildQuery) {
        ArrayList<LinkedRecord> al = null;
        
        if (App.DB != null)
            al = LinkedRecord.getRecordList(this, m_lRecordId, m_lStartIntervalDate, m_lEndIntervalDate);
        else
            al = new ArrayList<LinkedRecord>();
        
        ListArrayAdapter m_adapter = new ListArrayAdapter(this, R.layout.history_row, al);
        setListAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();
        
        // When not scrolling back, the list returns to the last first-visible index after the
        // adapter is replaced.
        if (!m_bScrollingBack) {
            // Make sure the list stays where it is
            setSelection(m_iLastScrollIndex);
        }
        else if (al.size() > m_iLastRecordCount) {
            // If we're scrolling back, keep the list in the same place, shifted by the number of added items
            setSelection(m_iLastScrollIndex + al.size() - m_iLastRecordCount);
        }
        
        // The count is stored only after the selection maths, which needs the previous count.
        m_iLastRecordCount = al.size();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        m_bSkipScrollRetrieval  = false;
        // Each resume starts a fresh window of one interval (31 days) on each side of now, and
        // allows scroll fetching again.
        m_lStartIntervalDate    = System.currentTimeMillis() - INTERVAL_MILLISECONDS;
        m_lEndIntervalDate      = System.currentTimeMillis() + INTERVAL_MILLISECONDS;
        
        // Record this location so we always load this one first
        App.setPrefStr("lastScreen", LinkedRecordListActivity.class.getName());
        
        refreshList();
        
        // Runs after refreshList so the adapter already holds the rows for the new window.
        scrollToToday();
    }
    
    // When the "More" button is pushed
    public void onOptions() {
        super.onOptions();
        openContextMenu(findViewById(R.id.LinearLayoutMain));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The base class runs first; the return value comes from the shared menu handler.
        return(onMenuItem(item.getItemId())); // Use our shared menu handling code
    }
    
    @Override
    public boolean onMenuItem(int iMenuItemID) {
        // Starts from the base result, and any add or send item handled here returns true.
        boolean bResult = super.onMenuItem(iMenuItemID);
        
        switch(iMenuItemID)
        {
        case R.id.item_menu_add_event: {
            addLinkedEvent(m_lRecordId, m_sName);
            bResult = true;
            break;} // R.id.item_menu_add_event
        case R.id.item_menu_add_task: {
            addLinkedTask(m_lRecordId, m_sName);
            bResult = true;
            break;} // R.id.item_menu_add_task
        case R.id.item_menu_add_memo: {
            addLinkedMemo(m_lRecordId, m_sName);
            bResult = true;
            break;} // R.id.item_menu_add_memo
        case R.id.item_menu_add_journal: {
            addLinkedJournal(m_lRecordId, m_sName);
            bResult = true;
            break;} // R.id.item_menu_add_journal
        case R.id.item_menu_send_contact: {
            sendVCard(m_lRecordId);
            bResult = true;
            break;} // R.id.item_menu_send_contact
        } // switch()

        return(bResult);
    }
    
    @Override
    public void onEdit() {
        Intent intent = new Intent(getContext(), ContactEditActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(m_lRecordId)));
        startActivityForResult(intent, 1);
    }

    @Override
    // Tapping on a list item will bring up the view screen for that record
    protected boolean onView(int position, long id) {
        boolean bResult = super.onView(position, id);
        if (bResult) {
            if (isTabletMode()) {
                // On tablets the tapped row is remembered as the context record for the right
                // pane.
                m_lContextRecordID       = id;
                m_iContextRecordPosition = position;
            }
            
            LinkedRecord item = (LinkedRecord)getListAdapter().getItem(position);
            if (item != null) {
                m_iTabletRecordType = item.getType();
                
                Intent intent = null;
                // Row types 1 to 4, 6 and 7 each open their own view screen. Any other type starts
                // nothing.
                switch (m_iTabletRecordType) {
                case 1: {
                    intent = new Intent(this, ContactViewActivity.class);
                    intent.setData(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(item.m_lID)));
            
                    break;} // contact
                case 2: {
                    // Look for the first internal event and go to it instead of the recurring event parent.
                    long lInternalId = SearchableActivity.getFirstInternalEventId(item.m_lID);
                    
                    intent = new Intent(this, EventViewActivity.class);
                    intent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lInternalId)));
            
                    break;} // event
                case 3: {
                    intent = new Intent(this, TaskViewActivity.class);
                    intent.setData(Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(item.m_lID)));

                    break;} // task
                case 4: {
                    intent = new Intent(this, MemoViewActivity.class);
                    intent.setData(Uri.withAppendedPath(Memos.CONTENT_URI, Long.toString(item.m_lID)));
            
                    break;} // memo
                case 6: {
                    intent = new Intent(this, ExpenseViewActivity.class);
                    intent.setData(Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(item.m_lID)));

                    break;} // expense
                case 7: {
                    intent = new Intent(this, HistoryViewActivity.class);
                    intent.setData(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(item.m_lID)));
                    
                    break;} // history
                } // switch()
            
                if (intent != null) {
                    intent.setAction(Intent.ACTION_VIEW);
            
                    // This request code is matched in onActivityResult to refresh the list without
                    // rebuilding the query.
                    startActivityForResult(intent, 588200);
                }
            }
        }
        return(bResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        case 588200: {
            refreshList(false);

            break;} // view
        case 588201: {
            refreshList(false);

            break;} // edit
        } // switch (requestCode)
    }

    @Override 
    protected void onChangeDisplaySize(int iDisplaySizeID) {
        // Read before the super call so the comparison uses the size in effect before this change.
        int iOldDisplaySizeID = m_iDisplaySizeID;
        
        super.onChangeDisplaySize(iDisplaySizeID);
        
        if (iOldDisplaySizeID != iDisplaySizeID) {
            refreshList(false);
        }
    }
    
    protected void onShowPrivate() {
        super.onShowPrivate();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If we're on a tablet, then make the delete item always visible
        if (isTabletMode()) {
            // On tablets the delete item is forced visible before the base class prepares the
            // menu.
            menu.findItem(R.id.item_menu_delete).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Column 8 holds the private flag, column 0 the record id
    protected long getFirstNonPrivateRecordId(Cursor c) {
        long lRecordId = 0;
        if (c.moveToFirst()) {
            // Column 8 equal to 1 marks a private row, and such rows are skipped. Returns 0 when
            // the cursor is empty or every row is private.
            while (c.getInt(8) == 1) {
                if (c.moveToNext() == false)
                    break;
            }
            
            if (!c.isAfterLast())
                lRecordId = c.getLong(0);
        }
        
        return(lRecordId);
    }
    
    private void scrollToToday() {    
        Calendar cal    = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
                
        long lToday = cal.getTimeInMillis();
        scrollToDate(lToday);
    }
    
    private void scrollToDate(long lDate) {
        Calendar cal    = Calendar.getInstance();
        if (getListAdapter() != null) {
            ListArrayAdapter adapter = (ListArrayAdapter)getListAdapter();
            
            cal.setTimeInMillis(lDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            
            // Setup the date we'll scroll to
            long lScrollDay = cal.getTimeInMillis();
            
            // Assumes rows are in ascending timestamp order. The scan stops at the first row on or
            // after midnight of the target day.
            int iIndex = 0;
            while (iIndex < adapter.getCount()) {
                LinkedRecord entry = adapter.getItem(iIndex);
                
                // If we find a day now set the view index, and pass it!
                if (entry.lTimestamp >= lScrollDay) {
                    // Since this item is the next day, then subtract one from the index so we can see the current day
                    if (entry.lTimestamp > lScrollDay)
                        iIndex--;
                    break;
                }
                
                // Go to the next record
                iIndex++;
            }
            // When every row is before the day, the index equals the row count, which is past the
            // last row.
            if (iIndex < 0)
                iIndex = 0;
            
            // Try an immediate scroll
            setSelection(iIndex);
            
            // After a short timeout, then scroll again
            final int iScrollIndex = iIndex;
            // Repeats the same selection 100 ms later through the handler, in addition to the
            // immediate call.
            m_handler.postDelayed(new Runnable() {public void run() { setSelection(iScrollIndex); }}, 100);
        }
    }
    
    /**
     * Start rebuilding the internal table after a short delay.
     * Does nothing if a build is already pending or running.
     * @param lStartRange Date to start creating the internal records at
     * @param lEndRange Date to end creating the internal records at
     * @param iMinimumRecords Total number of records that should be in the list
     * @param lTimeIncrement Amount of time to extend the range by while looking for more records
     */
    protected void startBuildInternalTableDelayed(final long lStartRange, final long lEndRange, final int iMinimumRecords, final long lTimeIncrement) {
        // Only one build may be pending or running. Later requests are dropped until the
        // completion handler clears the flag, and the work starts 500 ms later on the handler.
        if (!m_bInitializingInternalTable) {
            m_bInitializingInternalTable = true;            
            
            m_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startBuildInternalTable(lStartRange, lEndRange, iMinimumRecords, lTimeIncrement);
                }
            }, 500);
        }
    }
    
    @Override
    protected void onBuildInternalTableCompleted(int iCount, Object oObject) {
        super.onBuildInternalTableCompleted(iCount, oObject);
        
        // A zero build end range leaves the current end date in place.
        if (m_lBuildEndRange != 0)
            m_lEndIntervalDate = m_lBuildEndRange;
        
        Log.d(TAG, "onBuildInternalTableCompleted() m_lStartIntervalDate = " + m_lStartIntervalDate + ", m_lEndIntervalDate = " + m_lEndIntervalDate + ", iCount = " + iCount + ", m_iLastRecordCount = " + m_iLastRecordCount);
        
        // Only refresh the list if the records have changed
        int iOldCount = m_iLastRecordCount;
        if ((m_iLastRecordCount != getRecordCount()) || (m_iLastRecordCount != iCount) || (getCursor() == null))
            refreshList();

        // If the count is the same after scrolling forward, then we have run out of records and we should quit retrieving more
        if ((m_iLastRecordCount == iOldCount) && !m_bScrollingBack)
            m_bSkipScrollRetrieval = true;
        
        // Scroll back to the correct index (if we were previously at index 0 - Record Count in ListView since we insert at the beginning)
        if (m_bScrollingBack) {
            Log.d(TAG, "onBuildInternalTableCompleted() - Scrolling back to index " + m_iLastRecordCount);
 
            m_bScrollingBack = false;
 
            // Only a positive difference between the adapter size and the tracked count moves the
            // selection.
            int iPos = getRecordCount() - m_iLastRecordCount;
            if (iPos > 0)
                setSelection(iPos);
        }
        
        // Not initializing anymore, we're good 
        m_bInitializingInternalTable = false;
    }  
    
    @Override
    protected int getRecordCount() {
        int iCount = 0;
        ListArrayAdapter adapter = (ListArrayAdapter)getListAdapter();
        if (adapter != null)
            iCount = adapter.getCount();
        return(iCount);
    }
    
    private class ListArrayAdapter extends BaseArrayAdapter<LinkedRecord> {
        public ListArrayAdapter(Context context, int textViewResourceId,
                List<LinkedRecord> objects) {
            super(context, textViewResourceId, objects);
            
            // Rows use the display size saved for ContactViewActivity, the same key used in
            // initializeView.
            int iDisplaySizeID = DejaLink.loadDisplaySize(ContactViewActivity.class, 0);
            updateStyle(iDisplaySizeID);
        }
        
        public String getSectionHeader(int iPos, LinkedRecord item) {
            String sGroup = null;
            
            if (m_lGroupBy == GROUPBY_NONE)
                sGroup = null;
            else {
                // Date grouping uses the long date with day of week, so every row on the same
                // calendar day shares one header.
                if (m_lGroupBy == GROUPBY_DATE) {
                    ClxSimpleDateFormat mEventLongFormatWithDayOfWeek  = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeek(LinkedRecordListActivity.this);
                    sGroup = mEventLongFormatWithDayOfWeek.format(item.lTimestamp);
                } else {
                    sGroup = item.getTypeString(LinkedRecordListActivity.this);
                }
            
                // A header is shown only at the first position that produced its group text. Any
                // other position with the same text returns null, so a group gets one header even
                // if its rows are not adjacent.
                Integer position = m_hashHeaders.get(sGroup);
                if (position == null)
                    m_hashHeaders.put(sGroup, iPos);
                else if (position != iPos)
                    sGroup = null;
            }
            
            return(sGroup);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinkedRecord entry  = getItem(position);
            int iColor          = getContext().getResources().getColor(R.color.groupby_header);
            int iColorFG        = Color.BLACK;
            // A row is masked only when it is private and private masking is on.
            final boolean bMask = ((entry.bPrivate && m_bMaskPrivate) ? true : false); 
            
            View view = View.inflate(m_context, R.layout.linked_record_row, null);
            
            TextView textViewSectionHeader = (TextView) view.findViewById(R.id.section_header);
            String sHeader = getSectionHeader(position, entry);
            if (sHeader != null) {
                textViewSectionHeader.setVisibility(View.VISIBLE);
                textViewSectionHeader.setText(sHeader);
                textViewSectionHeader.setBackgroundColor(iColor);
                textViewSectionHeader.setTextColor(iColorFG);
                view.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
                view.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iColor);
            } else {
                textViewSectionHeader.setVisibility(View.GONE);
                view.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);
            }
            
            textViewSectionHeader.setTextAppearance(m_context, m_iStyle);
            
            String sMain    = entry.sName;
            String sBottom  = ""; 
            int iBottomStyle = m_iStyleSmall;
            // Type 2 rows are events, the only type with a time line. Other types leave the bottom
            // text empty.
            if (entry.getType() == 2) {
                LinkedRecord.Event event = (LinkedRecord.Event)entry;
                sBottom = getEventTime(event.lStartTime, event.lEndTime, event.bAllday);
            }
            
            if (bMask)
            {
                // Only non-empty text is masked, so an empty bottom line stays empty instead of
                // showing stars.
                if (sMain.length() > 0)
                    sMain = "*****";
                if (sBottom.length() > 0)
                    sBottom = "*****";
            }
            
            ((TextView) view.findViewById(R.id.TextViewTop)).setText(sMain);
            ((TextView) view.findViewById(R.id.TextViewTop)).setTextAppearance(m_context, m_iStyle);
            ((TextView) view.findViewById(R.id.TextViewBottom)).setText(sBottom);
            ((TextView) view.findViewById(R.id.TextViewBottom)).setTextAppearance(m_context, iBottomStyle);
            ((ImageView) view.findViewById(R.id.ImageViewIcon)).setImageDrawable(getResources().getDrawable(entry.getIcon()));

            updateAllFonts((LinearLayout)view);
            
            return view;
        }
        
        private String getEventTime(long startDate, long endDate, boolean bAllday) {
            ClxSimpleDateFormat mEventDateFormatGMT  = ClxSimpleDateFormat.getMediumDateFormat(m_context);
            mEventDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
            ClxSimpleDateFormat mEventDateFormat    = ClxSimpleDateFormat.getMediumDateFormat(m_context);
            ClxSimpleDateFormat mEventTimeFormat    = ClxSimpleDateFormat.getTimeFormat(m_context);
            boolean bOnSameDay  = EventViewInfo.isOnSameDay(startDate, endDate);
            String sStartDate   = "";
            String sEndDate     = "";
            
            // Create our dates
            Date dateStart  = null;
            Date dateEnd    = null;
            
            // A start or end of zero or less is left out. If only one is set, that part alone is
            // returned.
            if (startDate > 0) {
                dateStart   = new Date(startDate);
                // Same-day timed events show only times. Multi-day events show the date plus time.
                // All-day events show dates only, and a single all-day day shows just the all-day
                // text.
                if (!bOnSameDay || bAllday) {
                    if (bAllday) {
                        if (bOnSameDay)
                            sStartDate = m_context.getString(R.string.all_day);
                        else
                            sStartDate = mEventDateFormatGMT.format(startDate);
                    } else {
                        sStartDate = mEventDateFormat.format(dateStart);
                    }
                }
                if (!bAllday) {
                    if (sStartDate.length() > 0)
                        sStartDate += ", ";
                    sStartDate += mEventTimeFormat.format(dateStart);
                }
            }
            
            if (endDate > 0) {
                dateEnd     = new Date(endDate);
                
                if (!bOnSameDay || bAllday) {
                    if (bAllday)
                        sEndDate = mEventDateFormatGMT.format(endDate);
                    else
                        sEndDate = mEventDateFormat.format(dateEnd);
                }
                if (!bAllday) {
                    if (sEndDate.length() > 0)
                        sEndDate += ", ";
                    sEndDate += mEventTimeFormat.format(dateEnd);
                }
            }
            
            String sDate = "";
            if ((startDate > 0) && (endDate > 0)) {
                // A same-day all-day event shows one label rather than a range.
                if (bAllday && bOnSameDay)
                    sDate = sStartDate;
                else
                    sDate = sStartDate + " - " + sEndDate;
            } else {
                if (startDate > 0)
                    sDate = sStartDate;
                else 
                    sDate = sEndDate;
            }
            return(sDate);
        }
    } // class ListArrayAdapter        
}
