package com.zaldanix.clusbsync.activities;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationListener;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.SearchProvider;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsMonthViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsYearActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpensesListActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.SpeechRecognition;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar
{
    public String TAG = "BaseActivity";

    public int m_iThemeID = 0;
    protected BroadcastReceiver m_cCalendarRefreshReceiver;

    protected ListAdapter         m_cListAdapter = null;
    protected ExpandableListAdapter m_cExpandableListAdapter = null;

    protected BroadcastReceiver m_cSmsMmsReceiver;

    
    protected int       m_iContextRecordPosition;   // The child position used when getting the cursor for the current record
    protected boolean   m_bContextMenuVisible;      // Set to true when the context menu is visible
    protected boolean   m_bMaskPrivate;             // Set to true to mask private records
    protected boolean   m_bHidePrivate;             // Set to true to hide private records
    protected boolean   m_bInitializedListView;     // True after initializeListView() has been called. Use this to prevent multiple calls
    protected int       m_iGroupPos;                // Group position of the last clicked child in the ExpandableListView

    // Pending private record action, used once the privacy prompt is unlocked
    protected int       m_iPrivateAction;
    protected long      m_lPrivateID;
    protected int       m_iPrivateIndex;

    protected ListAdapter getListAdapter() { ListView cListView = getListView(); if ( cListView != null ) return cListView.getAdapter(); return null; }
    protected ListAdapter getListAdapter(int iViewID) { ListView cListView = getListView(iViewID); if ( cListView != null ) return cListView.getAdapter(); return null; }
    protected ExpandableListAdapter getExpandableListAdapter() { ExpandableListView cListView = getExpandableListView(); if ( cListView != null ) return cListView.getExpandableListAdapter(); return null; }
    protected long getSelectedItemId() { ListView cListView = getListView(); if ( cListView != null ) return cListView.getSelectedItemId(); return(-1); }
    protected int getSelectedItemPosition() { ListView cListView = getListView(); if ( cListView != null ) return cListView.getSelectedItemPosition(); return(-1); }
    /**
     * The adapter is remembered only when the list view exists, so it can be set again after
     * setContentView.
     */
    protected void setListAdapter(ListAdapter cAdapter) { ListView cListView = getListView(); if ( cListView != null ) { m_cListAdapter = cAdapter; cListView.setAdapter(cAdapter); } }    
    /**
     * An id of 0 means the default list. Adapters set on other views are not remembered, so they
     * are not restored by initializeListView.
     */
    protected void setListAdapter(ListAdapter cAdapter, int iViewID) { if ( iViewID == 0 ) setListAdapter(cAdapter); else { ListView cListView = getListView(iViewID); if ( cListView != null ) cListView.setAdapter(cAdapter); } }   
    protected void setListAdapter(ExpandableListAdapter cAdapter) { ExpandableListView cListView = getExpandableListView(); if ( cListView != null ) { m_cExpandableListAdapter = cAdapter; cListView.setAdapter(cAdapter); } }    

    protected boolean setSelection(int iPosition)
    {
        // With an expandable list, the position is used as a group index. An out-of-range position
        // returns false and leaves the selection as it was.
        if ( true == isExpandableListView() )
        {
            String          sGroupName;
            ExpandableListView cListView = getExpandableListView();
            if ( cListView != null )
            {
                if ( iPosition < 0 || iPosition >= cListView.getCount() )
                {
                    Log.d(TAG, "setSelection() failed, position out of range (" + iPosition + " vs " + cListView.getCount() + ")");
                    return(false);
                }

                cListView.setSelectedGroup(iPosition);
                sGroupName = getExpandableListViewGroupName(iPosition);
                Log.d(TAG, "setSelection() Group: " + sGroupName);            	
                return(true);                                   
            }

            Log.d(TAG, "setSelection() failed, invalid ListView");
            return(false);
        }
        
        ListView cListView = getListView();
        if ( cListView != null )
        {
            if ( iPosition < 0 || iPosition >= cListView.getCount() )
            {
                Log.d(TAG, "setSelection() failed, position out of range (" + iPosition + " vs " + cListView.getCount() + ")");
                return(false);
            }
            
            cListView.setSelection(iPosition);
            return(true);
        }
        
        Log.d(TAG, "setSelection() failed, invalid ListView");
        return(false);
    }

    protected boolean onChildClick(ExpandableListView cListView, View v, int iGroupPosition, int iChildPosition, long id)
    {
        try
        {
            // The row id is passed on as the position argument.
            long lPosition = id;
            
            // Clicks are ignored while the context menu or a dialog is open. The group is saved
            // only for clicks that are handled.
            if ( false == m_bContextMenuVisible && false == isDialogOpen() )
            {
                m_iGroupPos = iGroupPosition;

                if ( isMultiSelectMode() )  onListItemSelect(iGroupPosition, iChildPosition, lPosition);
                else                        onView(iChildPosition, lPosition);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "onChildClick()", e);
        }

        // Always reports the click as consumed, even when handling it threw.
        return(true);
    }

    protected void initializeListView()
    {
        if ( m_bInitializedListView == false )
        {
            ListView cListView = getListView();
            if ( cListView != null )
            {
                cListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        onListItemClick((ListView)parent, view, index, id);
                    }
                });
            }

            ExpandableListView cExpandableListView = getExpandableListView();
            if ( cExpandableListView != null )
            {
                if ( m_cExpandableListAdapter != null )
                    cExpandableListView.setAdapter(m_cExpandableListAdapter);

                // Listeners are attached each time the flag is reset, so views from a new layout
                // get them too.
                cExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
                {
                    public boolean onChildClick(ExpandableListView cListView, View v, int iGroupPosition, int iChildPosition, long id)
                    {
                        return( BaseActivity.this.onChildClick(cListView, v, iGroupPosition, iChildPosition, id) );
                    }
                });

                // Auto expand the group if it was collapsed
                cExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                    public void onGroupCollapse(int groupPosition) {
                        ExpandableListView cListView = getExpandableListView();
                        cListView.expandGroup(groupPosition);
                    }

                });
            } // if ( cExpandableListView != null )
            
            // Adapters kept from before are set again on the views from the current layout.
            if ( m_cListAdapter != null )
                setListAdapter(m_cListAdapter);
    
            if ( m_cExpandableListAdapter != null )
                setListAdapter(m_cExpandableListAdapter);
            
            // The empty view is hidden when the list is set up.
            View cEmptyView = findViewById(android.R.id.empty);
            if( cEmptyView != null )
                cEmptyView.setVisibility(View.GONE);
                   
            m_bInitializedListView = true;        	
        } // if ( m_bInitializedListView == false )
    }
    
    protected Cursor getCursor()
    {
        return( getCursor(false) );
    }
    
    protected Cursor getCursor(boolean bIsChild)
    {
        // Uses the group saved by onChildClick and the context record position, so both must be
        // set before this is called.
        return( getCursor(bIsChild, m_iGroupPos, m_iContextRecordPosition) );
    }
    
    /**
     * Splits a packed position from ExpandableListView into its group and child parts. For a
     * packed group position, the child part is -1.
     */
    protected Cursor getCursor(boolean bIsChild, long lPackedPosition)
    {
        int iGroupPos = ExpandableListView.getPackedPositionGroup(lPackedPosition);
        int iChildPos = ExpandableListView.getPackedPositionChild(lPackedPosition);
      
        return( getCursor(bIsChild, iGroupPos, iChildPos) );
    }
    
    protected Cursor getCursor(boolean bIsChild, int iGroupPos, int iChildPos)
    {
        Cursor  cCursor = null;
        
        try
        {
            ExpandableListAdapter   cExpandableListAdapter = getExpandableListAdapter();
            
            if ( cExpandableListAdapter != null )
            {
                // If it's using a cursor, i.e. SimpleCursorTreeAdapter
                if ( cExpandableListAdapter instanceof SimpleCursorTreeAdapter )
                {
                    if ( bIsChild == false )
                        cCursor = ((SimpleCursorTreeAdapter)cExpandableListAdapter).getCursor();
                    else
                        cCursor = ((SimpleCursorTreeAdapter)cExpandableListAdapter).getChild(iGroupPos, iChildPos);
                }
            }
            else
            {
                ListAdapter cListAdapter = getListAdapter();
                
                if ( cListAdapter != null && cListAdapter instanceof SimpleCursorAdapter )
                    cCursor = ((SimpleCursorAdapter)cListAdapter).getCursor();
            }
            
            if ( cCursor != null )
            {
                // A closed cursor is reported as null, so callers get one check for both cases.
                if ( cCursor.isClosed() == true )
                    return(null);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "getCursor(" + bIsChild + ", " + iGroupPos + ", " + iChildPos + ")", e);
        }
        
        return(cCursor);
    }
    
    public void notifyDataSetChanged()
    {
    	// Close the activity if the database is no longer available
    	if ( App.DB == null )
    	{
    		finish();
    		return;
    	}
    	
        ExpandableListAdapter    cExpandableListAdapter = getExpandableListAdapter();
        
        if ( cExpandableListAdapter != null && cExpandableListAdapter instanceof SimpleCursorTreeAdapter )
        {
            ((SimpleCursorTreeAdapter)cExpandableListAdapter).notifyDataSetChanged();
        }
        else
        {
            ListAdapter cListAdapter = getListAdapter();
            
            if ( cListAdapter != null )
            {
                if ( cListAdapter instanceof SimpleCursorAdapter )
                    ((SimpleCursorAdapter)cListAdapter).notifyDataSetChanged();
                else if ( cListAdapter instanceof BaseAdapter )
                    ((BaseAdapter)cListAdapter).notifyDataSetChanged();
            }
       }        
    }
    
    protected boolean isListView()
    {
        return( getListView() != null ); 
    }
    
    protected boolean isExpandableListView()
    {
        return( getExpandableListView() != null ); 
    }

    @Override
    public void setContentView( int iLayoutID )
    {
        super.setContentView(iLayoutID);

        // Reset this so it can be reinitialized
        m_bInitializedListView = false;
        initializeListView();
    }
    
    protected void expandAllGroups()
    {
        ExpandableListView cExpandableListView = getExpandableListView();
        if ( cExpandableListView != null )
        {
            // Expand all groups
            ExpandableListAdapter    cExpandableListAdapter = getExpandableListAdapter();
            // Nothing is expanded until an adapter is set.
            if ( cExpandableListAdapter != null )
            {
                for ( int i = 0, nCount = cExpandableListAdapter.getGroupCount(); i < nCount; i++)
                    cExpandableListView.expandGroup(i);
            }
        }
    }
    
    protected boolean isAdvertisingOn()
    {
        // Advertising needs portrait orientation, a non-zero advertisements preference, and a
        // non-tablet mode.
        return( !App.isLandscape(getContext()) && (App.getPrefLong("advertisements", 0) != 0) && (false == isTabletMode()) );
    }

    protected boolean m_bUseSideSearch;
    
    @Override
    public boolean onSearchRequested() 
    {
        boolean bRet = false;
        
        try
        {
        	Log.d(TAG, "onSearchRequested() START");
        	
            // Side search returns at once and skips the SearchProvider setup below.
            if ( m_bUseSideSearch == true )
            {
                openSideSearch(getRecordType());
                Log.d(TAG, "onSearchRequested() END (side search)");
                return(false);
            }
            
            if ( App.DB != null )
                App.DB.checkCommitPrefs(true);

            // These values will be referenced by the SearchProvider for information about the record type
            SearchProvider.LOCAL_SEARCH = true;
            SearchProvider.FIRST_RECORD_TYPE_SEARCH = getRecordType();
            
            // When categorySearch is 0, the search is limited to the current category filters;
            // otherwise it uses no filter.
            if ( App.getPrefLong("categorySearch") == 0 )
                SearchProvider.CATEGORY_FILTER = getCategoryFilters();
            else
                SearchProvider.CATEGORY_FILTER = null;
            
    		// Check if speech recognition is started and close it
    		if ( SpeechRecognition.isSpeechRecognitionStarted() == true )
    		{
            	Log.d(TAG, "Pausing speech listening due to search request");
            	SpeechRecognition.closeSpeechRecognition();
    		}

    		View cSearchBar = findSearchBar();
            
            // With an in-layout search bar, false is returned so the system search is not started;
            // super is called only when there is no bar. The SearchView is preferred over the
            // plain text field.
            if ( cSearchBar != null )
            {
            	cSearchBar.setVisibility(View.VISIBLE);

                SearchView			cNewSearch 			= (SearchView)cSearchBar.findViewById(R.id.searchViewSearch);
            	EditText			cSearchText 		= (EditText)cSearchBar.findViewById(R.id.searchTextViewSearch);
                
            	if ( cNewSearch.getVisibility() == View.VISIBLE )
            	{
                	cNewSearch.requestFocus();
                	showKeyboard(cNewSearch);
            	}
            	else if ( cSearchText.getVisibility() == View.VISIBLE )
            	{
           	    	cSearchText.requestFocus();
           	    	showKeyboard(cSearchText);            		
            	}       
            	bRet = false;
            }
            else   
                bRet = super.onSearchRequested();        
        }
        catch( Exception e )
        {
            Log.e(TAG, "onSearchRequested()", e);
        }
        
    	Log.d(TAG, "onSearchRequested() END (" + bRet + ")");
        
        return(bRet);
    }
    
    protected long m_lActivityStart;

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(TAG, "onStart(" + getClass().getName() + ")");
        // The start time is recorded each time the activity becomes visible.
        m_lActivityStart = System.currentTimeMillis();
        // The shake receiver is registered only between onStart and onStop.
        registerShakeReceiver();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "onStop(" + getClass().getName() + ")");
        unregisterShakeReceiver();
    }

    // This order will be used for the shake switching order
    protected final static Class<?>[]  m_cShakeOrder = {
        ContactsListActivity.class, EventsListActivity.class,
        TasksListActivity.class, MemosListActivity.class,
        TodayListActivity.class, ExpensesListActivity.class,
        };

    /**
     * If the user shakes the device, then switch to the next app in the list defined by
     * m_cShakeOrder in the order defined in that array;
     */
    protected void onShake()
    {
        Log.d(TAG, "onShake()");

        long    lShakeSwitchApps = App.getPrefLong("shakeBrightSwitchApps", 0); // If set, then shaking will switch to a different app

        try
        {
            // Switching happens only when the preference is exactly 1.
            boolean bEnabled = (lShakeSwitchApps == 1);
            Class[] cPairs = m_cShakeOrder;

            if ( cPairs != null && bEnabled == true )
            {
                // The week, month and year event views count as the event list, so they take its
                // place in m_cShakeOrder.
                Class cClass = getClass();
                
                if (   cClass == EventsWeekViewActivity.class 
                    || cClass == EventsMonthViewActivity.class
                    || cClass == EventsYearActivity.class
                    )
                    cClass = EventsListActivity.class;
                
                for ( int i = 0, nLength = cPairs.length; i < nLength; i++ )
                {
                    // isAssignableFrom also matches subclasses of a listed activity. The entry
                    // after the last one wraps around to the first, so Expenses leads to Contacts.
                    if ( cPairs[i].isAssignableFrom(cClass) == true )
                    {
                        int iArrayIndex = i + 1;
                        
                        if ( iArrayIndex == nLength )
                            iArrayIndex = 0;
                        
                        Class cClass2 = cPairs[iArrayIndex];
                        
                        // Use the event activity that DejaLink chooses for the event list
                        if ( cClass2 == EventsListActivity.class )
                        	cClass2 = Class.forName(DejaLink.getEventActivityIntent(this).getComponent().getClassName());
                        
                        Intent  cMainActIntent = new Intent(this, cClass2);
                        
                        cMainActIntent.putExtra("extraShakeSwitchApps", true);
                        
                        startActivity(cMainActIntent);
                        finish();
                        
                        if ( (System.currentTimeMillis() - m_lActivityStart) > 1000L )
                        {
                            if (isFinishing() == false)
                                Toast.makeText(this, this.getString(R.string.shake_changing_app), Toast.LENGTH_SHORT).show();
                        }
                        
                        Log.d(TAG, "onShake() - Changing to next list screen");
                        
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "onShake()", e);
        }
    }

    protected void registerCalendarRefreshReceiver()
    {
        // The null check keeps a second call from registering another receiver.
        if ( m_cCalendarRefreshReceiver == null )
        {
            m_cCalendarRefreshReceiver = new BroadcastReceiver() 
            {
                @Override
                public void onReceive(Context context, Intent intent) 
                {
                    onCalendarRefresh();
                }                       
            };
            registerReceiverX(m_cCalendarRefreshReceiver, new IntentFilter("intentCalendarRefresh"), 4);
        }        
    }
    protected Intent registerReceiverX(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // The flags are used only on API 26 and up; older versions register without them.
        if ( Build.VERSION.SDK_INT >= 26) return registerReceiver26(receiver, filter, flags);
        else                              return registerReceiver(receiver, filter);
    }
    /**
     * Kept separate so the three-argument registerReceiver is referenced only where API 26 is
     * required.
     */
    @RequiresApi(api = 26)
    private Intent registerReceiver26(final BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return registerReceiver(receiver, filter, flags);
    }

    protected void unregisterCalendarRefreshReceiver()
    {
        // Clearing the field lets the receiver be registered again, and a second unregister call
        // does nothing.
        if ( m_cCalendarRefreshReceiver != null )
        {
            unregisterReceiver(m_cCalendarRefreshReceiver);
            m_cCalendarRefreshReceiver = null;
        }
    }
    
    protected void unregisterSmsMmsReceiver()
    {
        if ( m_cSmsMmsReceiver != null )
        {
            unregisterReceiver(m_cSmsMmsReceiver);
            m_cSmsMmsReceiver = null;
        }
    }

    @Override
    public void	onLowMemory()
    {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory()");
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        Log.d(TAG, "onUserLeaveHint()");
    	
    }

    /**
     * Checks whether the item may be copied, prompting to unlock private records when needed
     * @param iPrivateIndex - The index of the item to copy
     * @param lPrivateID - The ID of the item to copy
     * @return True if copying is allowed
     */
    protected boolean onCopy(int iPrivateIndex, long lPrivateID)
    {
        boolean bRet = true;

        // Copying is blocked only if the item is private, the privacy password is not currently
        // valid, and private records are hidden or masked. A negative index skips the privacy
        // check entirely.
        if ( iPrivateIndex >= 0 && isPrivate(iPrivateIndex, lPrivateID) == true )
        {
            if ( DejaLink.isPrivacyPasswordValid(true) == false )
            {
                // If masking or hiding private records
                if ( m_bHidePrivate == true || m_bMaskPrivate == true )
                {
                    // Prompt for unlocking based on the privacy unlock mode
                    m_iPrivateAction = 3;
                    m_lPrivateID     = lPrivateID;
                    m_iPrivateIndex  = iPrivateIndex;

                    long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
                    
                    // Returns false whenever an unlock is needed, even if privacyUnlockMode is not
                    // 0, 1 or 2 (the default is -1) and so no prompt is shown.
                    bRet = false;
                    if ( lPrivacyUnlockMode == 0 )
                    {
                        if ( isFinishing() == false )
                            showDialog(5889002);
                    }
                    else if ( lPrivacyUnlockMode == 1 )
                    {    
                        if ( isFinishing() == false )
                            showDialog(5889014);
                    }
                    else if ( lPrivacyUnlockMode == 2 )
                    {
                        if ( isFinishing() == false )
                            showPrivacyDialogBiometric();
                    }
                }
            }
        }

        return(bRet);
    }
    

    protected void onPaste()
    {
        Log.d(TAG, "onPaste()");
    }

    protected void highlightSearch(String sSearchText, TextView cTextView)
    {
    	// Nothing is highlighted unless the searchHighlight preference is on.
    	if ( App.getPrefBool("searchHighlight") == false )
    		return;
    	
    	try
    	{
    		int iHighlightColor = Color.YELLOW;
    		// Blue is used only for the two black themes; every other theme gets yellow.
    		if ( this.m_iThemeID == R.style.CLTheme_Black || this.m_iThemeID == R.style.CLThemeCard_Black )
    			iHighlightColor = Color.BLUE;
    		
        	if ( sSearchText != null && sSearchText.length() > 0 && cTextView != null )
        	{
        	    int 	nSearchLen = sSearchText.length();
        	    
        	    sSearchText = sSearchText.toLowerCase();
        	    
        	    int iIndex = 0;
        	    String sListItem = cTextView.getText().toString().toLowerCase();
        	    Spannable sMatch = new SpannableString(cTextView.getText());
        	    
        	    // Matching is case-insensitive because both strings are lowercased. The spans are
        	    // set on the original text at the offsets found in the lowercased copy, so this
        	    // assumes lowercasing keeps the length. The next search starts one character on,
        	    // so overlapping matches each get a span; "aa" in "aaa" is marked at 0 and at 1.
        	    for ( iIndex = sListItem.indexOf(sSearchText); iIndex >= 0; iIndex = sListItem.indexOf(sSearchText, iIndex + 1) )
        	    {
        	    	BackgroundColorSpan bcs = new BackgroundColorSpan(iHighlightColor);
        	        sMatch.setSpan(bcs, iIndex, iIndex + nSearchLen, 0);
        	    }
        	    
        	    cTextView.setText(sMatch); 
        	}	
    	}
    	catch( Exception e )
    	{
    		Log.e(TAG, "highlightSearch()", e);
    	}
        
    }

    /**
     * Works out a text size in pixels for the given view, using the height from font top to bottom
     * in place of the text size itself. When the height is too large, the size drops by one pixel
     * until the height is at most iDesiredSize. When it is too small, the size grows until the
     * height reaches iDesiredSize, and then one is subtracted. For example, if 24px gives a height
     * of 30 and iDesiredSize is 30, the result is 23. The view's own size is put back before
     * returning, so only the returned number changes.
     */
    public static int calculateMaxTextSize(Context cContext, TextView cTextView, int iDesiredSize)
    {
    	int iOriginalTextSize = (int)cTextView.getTextSize();
    	int iTextSize = iOriginalTextSize;
        Paint p = cTextView.getPaint(); 
        Paint.FontMetrics f = p.getFontMetrics();
        int iFontSize = (int)(f.bottom - f.top);
        
        if ( iFontSize > iDesiredSize )
        {
	        while( iFontSize > iDesiredSize )
	        {
	        	iTextSize--;
	        	cTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTextSize);
	            p = cTextView.getPaint(); 
	            f = p.getFontMetrics();
	        	iFontSize = (int)(f.bottom - f.top);
	        }
        }
        else if ( iFontSize < iDesiredSize )
        {
	        while( iFontSize < iDesiredSize )
	        {
	        	iTextSize++;
	        	cTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTextSize);
	            p = cTextView.getPaint(); 
	            f = p.getFontMetrics();
	        	iFontSize = (int)(f.bottom - f.top);
	        }
	        // Step back from the first size whose height reached iDesiredSize. This happens even
	        // when the height matched exactly.
	        iTextSize--;
        }
        // Restore the original text size
        cTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iOriginalTextSize);
        
        return(iTextSize);
    }

    public static int calculateMaxTextSize(Context cContext, int iDesiredSize)
    {
        TextView cTestTextView = new TextView(cContext);
        updateFont(cTestTextView);
        
        return( calculateMaxTextSize(cContext, cTestTextView, iDesiredSize) );
    }

    protected String m_sGenericUrlMessage1;
    protected String m_sGenericUrlMessage2;
    protected String m_sGenericUrlURL;
    protected String m_sGenericUrlTitle;
    protected String m_sButtonText1;
    protected String m_sButtonText2;
    protected View.OnClickListener m_cButtonListener1;
    protected View.OnClickListener m_cButtonListener2;

    protected void showGenericUrlMessage(String sMessage1, String sMessage2, String sTitle, String sURL)
    {
        showGenericUrlMessage(sMessage1, sMessage2, sTitle, sURL, getContext().getString(R.string.ok), null, null, null);
    }

    protected void showGenericUrlMessage(String sMessage1, String sMessage2, String sTitle, String sURL, String sButtonText1, View.OnClickListener cButtonListener1)
    {
        showGenericUrlMessage(sMessage1, sMessage2, sTitle, sURL, sButtonText1, cButtonListener1, null, null);
    }
    
    /**
     * The values are kept in fields because showDialog takes only an id. The fields are updated
     * even when the activity is finishing and no dialog is shown.
     */
    protected void showGenericUrlMessage(String sMessage1, String sMessage2, String sTitle, String sURL, String sButtonText1, View.OnClickListener cButtonListener1, String sButtonText2, View.OnClickListener cButtonListener2)
    {
        m_sGenericUrlMessage1 = sMessage1;
        m_sGenericUrlMessage2 = sMessage2;
        m_sGenericUrlURL      = sURL;
        m_sGenericUrlTitle    = sTitle;

        m_sButtonText1        = sButtonText1;
        m_cButtonListener1    = cButtonListener1;

        m_sButtonText2        = sButtonText2;
        m_cButtonListener2    = cButtonListener2;
        
        if (isFinishing() == false)
            showDialog(5889009);
    }
    
    /**
     * A yes/no prompt is a generic message with no second message, title or URL, and two buttons.
     */
    protected void showYesNoPrompt(String sMessage, View.OnClickListener cOnYesListener, View.OnClickListener cOnNoListener)
    {
        showGenericUrlMessage(sMessage, null, null, null, getString(R.string.Yes), cOnYesListener, getString(R.string.No), cOnNoListener);
    }
}
