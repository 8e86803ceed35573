/*
 * A slide-out search panel that runs one query against the app's record stores and shows the hits
 * as titled groups in an expandable list, opening the matching record's screen when a hit is
 * tapped. Tapping the search icon calls onSearch, which calls search; search builds one
 * SearchGroup per requested record type through the getSearch* helpers, then installs a fresh
 * SearchAdapter and expands every group. The same icon also clears: m_bIsSearchClear, set only
 * through updateSearchIcon, decides whether the next tap searches or clears, and any edit to the
 * text box switches it back to searching. Callers show the panel with open and choose the record
 * types with setRecordType before searching.
 */
package com.zaldanix.clusbsync.controls;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.MissionsEditActivityPlanPlus;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.ValuesEditActivityPlanPlus;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseViewActivity;
import com.zaldanix.clusbsync.activities.history.HistoryViewActivity;
import com.zaldanix.clusbsync.activities.memos.MemoViewActivity;
import com.zaldanix.clusbsync.activities.other.SearchableActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.database.BaseTable;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Missions;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.database.Values;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class SideSearchView extends LinearLayout
{
	public static final String TAG = "SideSearchView";
	
	/**
	 * Filter that picks which groups search builds: 0 means all types, and 1, 2, 3, 4, 1010 and
	 * 1011 each pick a single type.
	 */
	private int 							m_iRecordType = 0;
	private AnimatorSet 					m_animator = null;
	/**
	 * The adapter currently installed on the list; it is replaced, never changed in place, on each
	 * search or clear.
	 */
	private SearchAdapter					m_adapter = null;
	/**
	 * True while results are on screen and the icon shows the close image, so the next tap on the
	 * icon clears instead of searching again.
	 */
	private boolean							m_bIsSearchClear = false;
	
	/**
	 * One hit row: ID is the database row id that onRecordClicked appends to the content URI, and
	 * Type is the record-type code it switches on to choose the activity.
	 */
	private static class SearchResult
	{
		public long ID;
		public String Name;
		public String Description;
		
		public int Type;
		
		SearchResult()
		{
			ID = 0;
			Name = null;
			Description = null;
			
			Type = 0;
		}
	}
	
	/**
	 * One header and its hits; Name holds the finished header text, with the hit count already put
	 * in.
	 */
	private static class SearchGroup
	{
		public int Type;
		public String Name;
		public ArrayList<SearchResult> Records;
		
		SearchGroup()
		{
			Type = 0;
			Name = null;
			Records = new ArrayList<SearchResult>();
		}
	}

	/**
	 * Serves a list of groups to the ExpandableListView. The list passed in is kept by reference,
	 * so a new adapter is built for each search.
	 */
	private static class SearchAdapter extends BaseExpandableListAdapter
	{
		private Context 				 m_cContext = null;
		private ArrayList<SearchGroup> 	 m_arrayGroups = null;
		private DisplayMetrics		 	 m_dm = null;
		
		public SearchAdapter(Context cContext, ArrayList<SearchGroup> arrayGroups)
		{
			m_cContext = cContext;
			m_arrayGroups = arrayGroups;
			// Density is read once so getGroupView can turn its dp margin into pixels.
			m_dm = App.getDisplayMetrics(cContext);
		}
		
		private Context getContext()
		{
			return(m_cContext);
		}
		
		@Override
		public Object getChild(int iGroupPosition, int iChildPosition)
		{			
			// Out-of-range or negative positions return null instead of throwing, and getChildId
			// and getChildrenCount rely on that to answer 0.
			SearchGroup group = (SearchGroup)getGroup(iGroupPosition);
			
			if(group == null || group.Records == null || group.Records.size() <= iChildPosition || iChildPosition < 0)
				return(null);
			
			return(group.Records.get(iChildPosition));
		}

		@Override
		public long getChildId(int iGroupPosition, int iChildPosition)
		{
			SearchResult row = (SearchResult)getChild(iGroupPosition, iChildPosition);
			
			if(row != null)
				return(row.ID);
			
			return(0);
		}
		
		@Override
		public int getChildrenCount(int iGroupPosition)
		{
			SearchGroup group = (SearchGroup)getGroup(iGroupPosition);
			
			if(group != null && group.Records != null)
				return(group.Records.size());
			
			return(0);
		}

		@Override
		public View getChildView(int iGroupPosition, final int iChildPosition, boolean bIsLastChild, View convertView, ViewGroup parent)
		{
			// A recycled row gets both text fields set again, so text from an earlier row never
			// stays on screen; rows whose Description is null get that field set to null.
			SearchResult row = (SearchResult)getChild(iGroupPosition, iChildPosition);
			
    		// If we don't have a view than create one
    		if(convertView == null) 
    			convertView = View.inflate(getContext(), R.layout.side_search_item, null);
    		
    		((TextView)convertView.findViewById(R.id.textViewName)).setText(row.Name);
    		((TextView)convertView.findViewById(R.id.textViewDescription)).setText(row.Description);
	        
	        return(convertView);
		}

		@Override
		public Object getGroup(int iGroupPosition)
		{
			if(m_arrayGroups != null && m_arrayGroups.size() > iGroupPosition && iGroupPosition >= 0)
				return(m_arrayGroups.get(iGroupPosition));
			
			return(null);
		}

		@Override
		public int getGroupCount()
		{
			if(m_arrayGroups != null)
				return(m_arrayGroups.size());
			
			return(0);
		}

		@Override
		public long getGroupId(int iGroupPosition)
		{
			// The position is used as the id, which matches hasStableIds returning false since the
			// whole adapter is replaced on each search.
			return(iGroupPosition);
		}
		
		@Override
		public View getGroupView(int iGroupPosition, boolean bIsExpanded, View convertView, ViewGroup parent)
		{
			final SearchGroup row = (SearchGroup)getGroup(iGroupPosition);
			
    		// If we don't have a view than create one
    		if(convertView == null) 
    			convertView = View.inflate(getContext(), R.layout.side_search_group_item, null);
    		
    		((TextView)convertView.findViewById(R.id.textViewName)).setText(row.Name);
    		
    		// Every group after the first gets a 20dp top margin to set it apart from the rows
    		// above; at a density of 2.0 that is 40 pixels.
    		if(iGroupPosition > 0)
    		{
    			LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)convertView.findViewById(R.id.textViewName).getLayoutParams();
    			lparams.topMargin=(int)(20 * m_dm.density);
    			convertView.findViewById(R.id.textViewName).setLayoutParams(lparams);
    		}
    		
    		return(convertView);
		}

		@Override
		public boolean hasStableIds()
		{
			return(false);
		}

		@Override
		public boolean isChildSelectable(int iGroupPosition, int iChildPosition)
		{
			// Rows must be selectable, or the list would never call the child click listener set
			// up in initialize.
			return(true);
		}
	}
	
	/**
	 * Every constructor ends in initialize, so however the framework builds this view it gets the
	 * same inflated children and listeners.
	 */
	public SideSearchView(Context context) 
	{
		super(context);
		initialize(null);
	}

	public SideSearchView(Context context, AttributeSet attrs) 
	{
       super(context, attrs);
       initialize(attrs);
    }

	public SideSearchView(Context context, AttributeSet attrs, int defStyle) 
	{
       super(context, attrs, defStyle);
       initialize(attrs);
    }
	
	public SideSearchView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) 
	{
       super(context, attrs, defStyle, defStyleRes);
       initialize(attrs);
    }
	
	private void initialize(AttributeSet attrs)
	{
		// Inflates the panel layout into this LinearLayout, so all the findViewById calls in this
		// class look in that layout.
		inflate(getContext(), R.layout.side_search, this);
		
		findViewById(R.id.linearLayoutSideSearchClose).setOnClickListener(new OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	onClose();
            }
		});
		
		// The icon does double duty; onSearch decides between searching and clearing from
		// m_bIsSearchClear.
		findViewById(R.id.imageViewSideSearchSearch).setOnClickListener(new OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	onSearch();
            }
		});
		
		((EditText)findViewById(R.id.editTextSearch)).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		((EditText)findViewById(R.id.editTextSearch)).setTextColor(Color.WHITE);
		
		// The hit is read back from the list's current adapter, so it is the row on screen;
		// returning true marks the click as handled.
		getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int iGroupPosition, int iChildPosition, long id) 
			{
				SearchResult record = (SearchResult)parent.getExpandableListAdapter().getChild(iGroupPosition, iChildPosition);
				
				onRecordClicked(record);
				return(true);
			}
		});
		
		// Keep groups always expanded
		getExpandableListView().setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() 
		{
			@Override
			public void onGroupCollapse(int groupPosition) 
			{
				// Expanding again at once undoes any tap on a header, so groups can never be left
				// collapsed.
				getExpandableListView().expandGroup(groupPosition);
			}
		});
		
		((EditText)findViewById(R.id.editTextSearch)).addTextChangedListener(new TextWatcher() 
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
            }
                        
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) 
            {
            }
                        
            @Override
            public void afterTextChanged(Editable s) 
            {
                    // Any edit, including the setText("") calls in open and onSearch, puts the
                    // icon back in search mode so a changed query is searched, not cleared.
                    SideSearchView.this.onSearchTextChanged();
            }
        });
	}
	
	public boolean isOpen()
	{
		// Reports the inner panel's visibility, not that of this view itself.
		return (findViewById(R.id.linearLayoutSideSearch).getVisibility() == View.VISIBLE);
	}
	
	public void open()
	{
		// The earlier results are left in the list until the next search or clear; only the text
		// and the no-results label are reset here.
		findViewById(R.id.linearLayoutSideSearch).setVisibility(View.VISIBLE);
		
		((EditText)findViewById(R.id.editTextSearch)).setText("");
		((EditText)findViewById(R.id.editTextSearch)).requestFocus();
		
		findViewById(R.id.textViewSideSearchNoResults).setVisibility(View.GONE);
		
		// Puts the keyboard up for the search box, which has just been given focus.
		BaseActivity.showKeyboard(getContext(), findViewById(R.id.editTextSearch));
	}
	
	public void close()
	{
		// Hides only the inner panel; the text, list and icon state stay as they were.
		findViewById(R.id.linearLayoutSideSearch).setVisibility(View.GONE);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        // The children are measured by the superclass first; this view's own size is then set
        // below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        // The panel's default width is three quarters of the screen; on a screen 1080 pixels wide
        // that is 810.
        int menuSideWidthPixels = (int)(displaymetrics.widthPixels * 0.75);
        int menuSideHeightPixels = displaymetrics.heightPixels;

        int width=0;
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        switch (mode) {
          // With AT_MOST the smaller of the 75% width and the parent's limit is used, so a
          // 1080-pixel limit gives 810; EXACTLY takes the parent's size as given, and UNSPECIFIED
          // uses the 75% width.
          case MeasureSpec.AT_MOST:
              width = Math.min(menuSideWidthPixels, desiredWidth);
              break;
          case MeasureSpec.EXACTLY:
              width = desiredWidth;
              break;
          case MeasureSpec.UNSPECIFIED:
              width = menuSideWidthPixels;
        }

        int height = 0;
        mode = MeasureSpec.getMode(heightMeasureSpec);
        switch (mode) {
          case MeasureSpec.AT_MOST:
        	// Height follows the same rule, with the full screen height as the default and cap.
        	height = Math.min(menuSideHeightPixels, desiredHeight);
            break;
          case MeasureSpec.EXACTLY:
        	  height = desiredHeight;
            break;
          case MeasureSpec.UNSPECIFIED:
        	  height = menuSideHeightPixels;
        }

        setMeasuredDimension(width, height);
    }
	
	/**
	 * Set our search type: contacts, events, tasks, memos, missions, values or all
	 * @param iRecordType Record type to search, 0 for all
	 */
	public void setRecordType(int iRecordType)
	{
		// Only stores the filter; it takes effect on the next search and does not run one.
		m_iRecordType = iRecordType;
	}
	
	private void onClose()
	{
		close();
	}
	
	private void onSearch()
	{
		// Clear mode: the box is emptied, the list gets an empty adapter so old hits disappear,
		// the no-results label is hidden, and the keyboard is shown again for a new query.
		if(m_bIsSearchClear == true)
		{
			((EditText)findViewById(R.id.editTextSearch)).setText("");
			
			// The text watcher already resets the icon when the box is emptied; this call sets the
			// flag and icon directly as well.
			updateSearchIcon(false);
			
			BaseActivity.showKeyboard(getContext(), findViewById(R.id.editTextSearch));
			
			m_adapter = new SearchAdapter(getContext(), new ArrayList<SearchGroup>());
			getExpandableListView().setAdapter(m_adapter);

			findViewById(R.id.textViewSideSearchNoResults).setVisibility(View.GONE);
			
			return;
		}
		
		// Search mode runs the query with the text exactly as typed.
		search(((EditText)findViewById(R.id.editTextSearch)).getText().toString());
		
		// This comes after search so that the flag is true while results are shown; search itself
		// does not change the text, so the watcher does not reset it.
		updateSearchIcon(true);
		
		// The keyboard is hidden so the results list can be seen.
		BaseActivity.hideKeyboard(getContext(), findViewById(R.id.editTextSearch));
	}
	
    private void search(String sText)
    {
        // Groups are added in a fixed order: contacts, events, tasks, memos, then missions and
        // values.
        ArrayList<SearchGroup> arrayGroups = new ArrayList<SearchGroup>();

        // Record types: 0 all, 1 contacts, 2 events, 3 tasks, 4 memos, 1010 missions, 1011 values
		if(m_iRecordType == 0 || m_iRecordType == 1)
    		arrayGroups.add(getSearchContacts(sText));
    	if(m_iRecordType == 0 || m_iRecordType == 2)
    		arrayGroups.add(getSearchEvents(sText));
    	if(m_iRecordType == 0 || m_iRecordType == 3)
    		arrayGroups.add(getSearchTasks(sText));
    	if(m_iRecordType == 0 || m_iRecordType == 4)
    		arrayGroups.add(getSearchMemos(sText));

    	// Missions and values are searched only on the plan-plus tier; without it, a filter of
    	// 1010 or 1011 gives no groups, and the no-results label is shown.
    	if(App.isPlanPlus(getContext()) == true)
    	{
	    	if(m_iRecordType == 0 || m_iRecordType == 1010)
	    		arrayGroups.add(getSearchTableBase(sText, Missions.Instance, getContext().getString(R.string.side_search_missions_results)));
	    	if(m_iRecordType == 0 || m_iRecordType == 1011)
	    		arrayGroups.add(getSearchTableBase(sText, Values.Instance, getContext().getString(R.string.side_search_values_results)));
    	}
    	
    	// If we are showing all then don't show groups with 0 hits
    	if(m_iRecordType == 0)
    	{
    		// The loop runs backwards so removing index i does not move any entry not yet checked;
    		// for contacts 3, events 0, tasks 2, index 2 is kept, index 1 removed and index 0
    		// kept.
    		for(int i=arrayGroups.size()-1;i>=0;i--)
    		{
    			SearchGroup group = arrayGroups.get(i);
    			    			
    			if(group.Records == null || group.Records.size() == 0)
    				arrayGroups.remove(i);
    		}
    	}
    	
    	// With a single type selected its group is kept even with zero hits, so the header shows a
    	// count of 0 and this label stays hidden.
    	findViewById(R.id.textViewSideSearchNoResults).setVisibility((arrayGroups.size() == 0)?View.VISIBLE : View.GONE);
    	
    	m_adapter = new SearchAdapter(getContext(), arrayGroups);
    	getExpandableListView().setAdapter(m_adapter);
        // Must come after setAdapter, because expandAllGroups reads the adapter back from the
        // list.
        expandAllGroups();
    }

    private SearchGroup getSearchContacts(String sText)
    {
    	SearchGroup group = new SearchGroup();
    	group.Type = 1;
    	
        // The cursor is read by column index below, so the order of this projection must match the
        // getString and getLong calls.
        ClSqlDatabase.QueryInfo queryInfo = App.DB.getContactSearchQuery(
        	new String[] { "_id", 
        			"fullName", 
        			"companyName", 
        			"emailValue1", 
        			"phoneValue1" }, 
        	sText, 
        	App.DB.getSearchSelection(), 
        	Locale.getDefault().getLanguage(),
        	null);

        Cursor cursorContacts = App.DB.getContacts(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
        
        if(cursorContacts != null)
        {
	   		for(boolean bRow = cursorContacts.moveToFirst();bRow == true;bRow = cursorContacts.moveToNext())
	   		{
	   			SearchResult result = new SearchResult();
	   			
	   			result.Type = group.Type;
	   			result.ID = cursorContacts.getLong(0);
	   			result.Name = cursorContacts.getString(1);
	   			// When the full name is empty, the company name becomes the title and the
	   			// description starts out empty.
	   			if(result.Name != null && result.Name.length() != 0)
	   				result.Description = cursorContacts.getString(2);
	   			else
	   			{
	   				result.Name = cursorContacts.getString(2);
	   				result.Description = null;
	   			}
	    		
	   			// If there is no description yet, fall back to the email
	   			// and then to the phone
	   			if(result.Description == null || result.Description.length() == 0)
	   				result.Description = cursorContacts.getString(3);
	   			// The description takes the first non-empty value of company (only when a full
	   			// name exists), email, then phone; with no full name, a company and an email, the
	   			// company is the title and the email the description.
	   			if(result.Description == null || result.Description.length() == 0)
	   				result.Description = cursorContacts.getString(4);
	   			
                group.Records.add(result);
	   		}
	   		
	   		cursorContacts.close();
        }
        
        // The header is built after the loop so the count substituted into the string resource is
        // the number of rows actually read.
        group.Name = Utility.getString(getContext().getString(R.string.side_search_contacts_results), Integer.toString(group.Records.size()));
        
		return(group);
    }

    private SearchGroup getSearchEvents(String sText)
    {
        SearchGroup group = new SearchGroup();
        
        ClxSimpleDateFormat formatDate = ClxSimpleDateFormat.getDateFormat(getContext());
        ClxSimpleDateFormat formatTime = ClxSimpleDateFormat.getTimeFormat(getContext());
        ClxSimpleDateFormat formatLongDate = ClxSimpleDateFormat.getDateFormat(getContext());

        group.Type = 2;
        
        ClSqlDatabase.QueryInfo queryInfo = App.DB.getEventSearchQuery(
        		new String[] { "_id", "subject", 
        				"startTimestampUTC", "private", "allDay", "location", "localTime", "eventTZ" }, 
        		sText, 
                App.DB.getSearchSelection(), 
                Locale.getDefault().getLanguage(),
                null);

        Cursor cursorEvents = App.DB.getEvents(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);

        if(cursorEvents != null)
        {
	   		for(boolean bRow = cursorEvents.moveToFirst();bRow == true;bRow = cursorEvents.moveToNext())
	   		{
	   			SearchResult result = new SearchResult();
	   			
	   			result.Type = group.Type;
	   			result.ID = cursorEvents.getLong(0);
	   			result.Name = cursorEvents.getString(1);
	   			
	    		long lStartTimestampUTC = cursorEvents.getLong(2);
	    		long lEventAllDay = cursorEvents.getLong(4);
	    		
	    		// See if we should display the time in the phone's local time
	    		String sTimeZoneID = cursorEvents.getString(7);
	    		int iLocalTime = cursorEvents.getInt(6);
	    		boolean bShowLocalTime = false;
	    		// When the home-zone-only preference is on, phone local time is used only for
	    		// events whose localTime column is 1 or 3; otherwise the global phone-local-time
	    		// preference decides.
	    		if(App.usePhoneLocalTimeHomeTZOnly() == true)
	    			bShowLocalTime = (iLocalTime == 1 || iLocalTime == 3);
	    		else
	    			bShowLocalTime = App.usePhoneLocalTime();
	    		// The timestamp is passed through changeTimeZoneAndKeepTime with the event's zone
	    		// only for timed events, and only when local display is wanted and that zone
	    		// differs from the device's default zone.
	    		if(lEventAllDay == 0 && bShowLocalTime == true && sTimeZoneID.equalsIgnoreCase(TimeZone.getDefault().getID()) == false)
	    			lStartTimestampUTC = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartTimestampUTC, sTimeZoneID);
	    		
            	// Timed events show the date and the time joined by a space; all-day events show
            	// only the date.
            	if(lEventAllDay == 0)
            		result.Description = formatDate.format(lStartTimestampUTC) + " " + formatTime.format(lStartTimestampUTC);
            	else
            		result.Description = formatLongDate.format(lStartTimestampUTC);

               	group.Records.add(result);
	   		}
	   		
	   		cursorEvents.close();
        }
        
    	group.Name = Utility.getString(getContext().getString(R.string.side_search_calendar_results), Integer.toString(group.Records.size()));
    	
		return(group);
    }

    private SearchGroup getSearchTasks(String sText)
    {
    	SearchGroup group = new SearchGroup();
    	
    	boolean bSearchCompletedTasks = true;
    	// The preference defaults to 1, meaning completed tasks are included; any other stored
    	// value leaves them out.
    	if(App.getPrefLong("searchCompletedTasks", 1) == 1)
    		bSearchCompletedTasks = true;
    	else
    		bSearchCompletedTasks = false;

     	ClxSimpleDateFormat formatLongDate = ClxSimpleDateFormat.getDateFormat(getContext());

		group.Type = 3;
		
		ClSqlDatabase.QueryInfo queryInfo = App.DB.getTaskSearchQuery(
        	new String[] {"_id", "subject", "private", "location", "startTimestamp", "startDate2" }, 
        	sText, 
            App.DB.getSearchSelection(), 
            bSearchCompletedTasks,
            Locale.getDefault().getLanguage(),
            null);

		Cursor cursorTasks = App.DB.getTasks(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
             
        if(cursorTasks != null)
        {
	   		for(boolean bRow = cursorTasks.moveToFirst();bRow == true;bRow = cursorTasks.moveToNext())
	   		{
	   			SearchResult result = new SearchResult();
	   			
	   			result.Type = group.Type;
	   			result.ID = cursorTasks.getLong(0);
	   			result.Name = cursorTasks.getString(1);
	   			
	   			String sLocation = cursorTasks.getString(3);
	   			
	    		// Convert our start date timestamp to something readable
	    		// If it's 0 than just leave it as a null value
	            String sStartDate = null;
	            long lStartTimestamp = cursorTasks.getLong(4);
	            // A zero timestamp stands for no date and is left as null instead of being
	            // formatted.
	            if(lStartTimestamp != 0)
	            	sStartDate = formatLongDate.format(lStartTimestamp);
	            
	    		// Convert our start date2 timestamp to something readable
	    		// If it's 0 than just leave it as a null value
	            String sStartDate2 = null;
	            lStartTimestamp = cursorTasks.getLong(5);
	            if(lStartTimestamp != 0)
	            	sStartDate2 = formatLongDate.format(lStartTimestamp);

            	// The description is the start date if set, else the second start date, followed
            	// by the location after a space; with no start date, a second start date D and a
            	// location L it reads "D L", and with none of them it is an empty string, not
            	// null.
            	String sDescription = "";
            	
            	if(sStartDate != null && sStartDate.length() > 0)
            		sDescription = sStartDate;
            	else if(sStartDate2 != null && sStartDate2.length() > 0)
            		sDescription = sStartDate2;
            	
            	if(sLocation != null && sLocation.length() > 0)
            	{
            		if(sDescription.length() > 0)
            			sDescription += " ";
            		sDescription += sLocation;
            	}
            	
            	result.Description = sDescription;
            	
               	group.Records.add(result);
	   		}
	   		
	   		cursorTasks.close();
        }
		
        group.Name = Utility.getString(getContext().getString(R.string.side_search_tasks_results), Integer.toString(group.Records.size()));
      
    	return(group);
	}

    private SearchGroup getSearchMemos(String sText)
    {
    	SearchGroup group = new SearchGroup();

		group.Type = 4;
    	
		ClSqlDatabase.QueryInfo queryInfo = App.DB.getMemoSearchQuery(
            	new String[] {"_id", "subject", "private" }, 
            	sText, 
                App.DB.getSearchSelection(), 
                Locale.getDefault().getLanguage(),
                null);

		Cursor cursorMemos = App.DB.getMemos(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
      
        if(cursorMemos != null)
        {
	   		for(boolean bRow = cursorMemos.moveToFirst();bRow == true;bRow = cursorMemos.moveToNext())
	   		{
	   			SearchResult result = new SearchResult();
	
	   			result.Type = group.Type;
	   			result.ID = cursorMemos.getLong(0);
	   			// Only the id and subject are read, so Description stays null and the row's
	   			// description text is blank.
	   			result.Name = cursorMemos.getString(1);

               	group.Records.add(result);
	   		}
	   		
	   		cursorMemos.close();
        }    	

        group.Name = Utility.getString(getContext().getString(R.string.side_search_memos_results), Integer.toString(group.Records.size()));
        
		return(group);
	}
    
    /**
     * Shared search for tables reached through BaseTable; column 0 is read as the id and column 1
     * as the title. The group's Type comes from the table, and onRecordClicked opens a record only
     * when that code matches one of its cases.
     */
    private SearchGroup getSearchTableBase(String sQueryText, BaseTable table, String sRecordTypeName)
    {
		SearchGroup group = new SearchGroup();

		group.Type = table.getRecordType();
    	
		Cursor cursor = table.getSearchResults(getContext(), sQueryText, App.DB.getSearchSelection(), Locale.getDefault().getLanguage(), null);

        if(cursor != null)
        {
	   		for(boolean bRow = cursor.moveToFirst();bRow == true;bRow = cursor.moveToNext())
	   		{
	   			SearchResult result = new SearchResult();
	
	   			result.Type = group.Type;
	   			result.ID = cursor.getLong(0);
	   			result.Name = cursor.getString(1);

               	group.Records.add(result);
	   		}
	   		
	   		cursor.close();
        }    	

        // The caller passes the header format string, into which the hit count is substituted.
        group.Name = Utility.getString(sRecordTypeName, Integer.toString(group.Records.size()));
        
		return(group);
	}
    
    /**
     * Expands every group of the installed adapter; does nothing when the list or its adapter is
     * missing.
     */
    protected void expandAllGroups()
    {
    	ExpandableListView list = getExpandableListView();
    	
    	if(list != null)
    	{
	    	ExpandableListAdapter adapter = getExpandableListAdapter();
	    	if(adapter != null)
	    	{
		        int groupCount = adapter.getGroupCount();
		     
		        for(int i = 0; i < groupCount; i++)
		        	list.expandGroup(i);
	    	}
    	}
    }
    
    private ExpandableListView getExpandableListView()
    {
    	return((ExpandableListView)findViewById(R.id.expandableListViewSearch));
    }
    
    private ExpandableListAdapter getExpandableListAdapter()
    {
    	return getExpandableListView().getExpandableListAdapter();
    }
    
	private void onRecordClicked(SearchResult result)
	{
		// Holds the tapped record's id for every record type, not only contacts.
		long 	lContactID = result.ID;
		Uri 	uriData = null;
		Intent 	launchIntent = null;
		
		String 	sSearchText = ((EditText)findViewById(R.id.editTextSearch)).getText().toString();
		
		switch(result.Type)
		{
			case 1: // Contacts
				launchIntent = new Intent(getContext(), ContactViewActivity.class);
				uriData = ClxContacts.CONTENT_URI;
				break;
				
			case 2: // Events
				launchIntent = new Intent(getContext(), EventViewActivity.class);
				uriData = Events.CONTENT_URI;
				
				// Look up the first internal event ID
				lContactID = SearchableActivity.getFirstInternalEventId(lContactID);
				break;
				
			case 3: // Tasks
				launchIntent = new Intent(getContext(), TaskViewActivity.class);
				uriData = Tasks.CONTENT_URI;
				break;
				
			case 4: // Memos
				launchIntent = new Intent(getContext(), MemoViewActivity.class);
				uriData = Memos.CONTENT_URI;
				break;
				
			case 7: // History
				launchIntent = new Intent(getContext(), HistoryViewActivity.class);
				uriData = History.CONTENT_URI;
				break;
				
			case 6: // Expenses
				launchIntent = new Intent(getContext(), ExpenseViewActivity.class);
				uriData = Expenses.CONTENT_URI;
				break;
				
			case 1010: // Missions
				launchIntent = new Intent(getContext(), MissionsEditActivityPlanPlus.class);
				uriData = Missions.CONTENT_URI;
				break;
				
			case 1011: // Values
				launchIntent = new Intent(getContext(), ValuesEditActivityPlanPlus.class);
				uriData = Values.CONTENT_URI;
				break;
		}
		
		// A Type that matches no case leaves the intent null, so the tap does nothing.
		if(launchIntent != null)
		{
			// The record URI is the type's content URI with the id added as a last path segment;
			// an id of 42 gives that URI followed by /42.
			launchIntent.setData(Uri.withAppendedPath(uriData, Long.toString(lContactID)));
	        launchIntent.setAction(Intent.ACTION_VIEW);
	        // The launched screen is always told it came from search; the search text, read from
	        // the box at tap time, is added only when it is non-empty.
	        launchIntent.putExtra("extraLaunchedFromSearch", true);
	        if(sSearchText != null && sSearchText.length() > 0)
	        	launchIntent.putExtra("extraSearchText", sSearchText);
			getContext().startActivity(launchIntent);
		}
	}
	
	private void onSearchTextChanged()
	{
		updateSearchIcon(false);
	}
	
	private void updateSearchIcon(boolean bIsSearchResults)
	{
		// The flag and the icon are always set together, so the icon always shows what the next
		// tap will do.
		m_bIsSearchClear = bIsSearchResults;
		
		((ImageView)findViewById(R.id.imageViewSideSearchSearch)).setImageResource(bIsSearchResults?R.drawable.search_close : R.drawable.white_search);
	}
}
