package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.events.EventsListActivity;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.ActivityTypeInfo;
import com.zaldanix.clusbsync.helpers.EmojiHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class EventsViewBinder implements SimpleCursorAdapter.ViewBinder
{
	private static final String TAG = "EventsViewBinder";

	private Context mContext;
	private ClxSimpleDateFormat mSectionDateFormat = null;
	private ClxSimpleDateFormat mDayOfWeekDateFormat = null;
	private ClxSimpleDateFormat mEventDateFormat = null;
	private ClxSimpleDateFormat mEventTimeFormat = null;
	private ClxSimpleDateFormat mEventLongFormatWithDayOfWeek = null;
    private ClxSimpleDateFormat mEventLongFormatWithDayOfWeekWN = null;

	private ClxSimpleDateFormat mSectionDateFormatGMT = null;
	private ClxSimpleDateFormat mDayOfWeekDateFormatGMT = null;
	private ClxSimpleDateFormat mEventDateFormatGMT = null;
	private ClxSimpleDateFormat mEventTimeFormatGMT = null;
	private ClxSimpleDateFormat mEventLongFormatWithDayOfWeekGMT = null;

	private long           mFirstMinuteOfToday = 0;
	public boolean         mShowSection_DayOfWeek = true;
	public boolean         mShowSection_Date = true;
	public int             m_iLastCursorPos = 0;
	public long            m_lLastDisplayDay = 0;
	private int            m_iStyle = 0;
	private int            m_iStyleBold = 0;
	private int            m_iStyleSmall = 0;
	private int            m_iThemeID = 0;
	private int            m_iDisplaySize = 0;
	private int            m_iGroupByColumn = -1;
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null;
	private String         m_sNoCategoryName = null;
	private boolean        m_bMaskPrivate = false;
	private boolean        m_bShowWeekNumber = false;
	protected boolean      m_bMultiSelectMode = false; 
	protected View.OnClickListener m_cCategoryViewClick = null;

    public Hashtable<String, Integer> m_hashHeaders     = new Hashtable<String, Integer>();
    public Hashtable<String, Integer> m_hashHeadersDate = new Hashtable<String, Integer>();
    public Hashtable<String, Integer> m_hashHeaderCounts = new Hashtable<String, Integer>();
    protected boolean      m_bUseGroupHeader = true;
    private int            m_iTodayPosition = -1;
    private boolean        m_bShowEmoji = true;
    private boolean        m_bShowCount = true;
    private boolean        m_bIsExpandableList = false;
    
	public EventsViewBinder(Context context, int iThemeID, Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategoryInfo, int iDisplaySize, String sNoCategoryName) 
	{
		mContext = context;
		mSectionDateFormat      				= new ClxSimpleDateFormat(DateFormat.getDateInstance(DateFormat.LONG));
		mDayOfWeekDateFormat                    = new ClxSimpleDateFormat("EEEE");
		mEventTimeFormat                        = ClxSimpleDateFormat.getTimeFormat(mContext);
		mEventDateFormat 						= ClxSimpleDateFormat.getMediumDateFormat(mContext);					
		mEventLongFormatWithDayOfWeek			= ClxSimpleDateFormat.getLongDateFormatWithDayOfWeek(mContext);
 
	    mSectionDateFormatGMT                   = ClxSimpleDateFormat.getLongDateFormat(mContext);
        mDayOfWeekDateFormatGMT                 = new ClxSimpleDateFormat("EEEE");
        mEventTimeFormatGMT                     = ClxSimpleDateFormat.getTimeFormat(mContext);
        mEventDateFormatGMT                     = ClxSimpleDateFormat.getMediumDateFormat(mContext);                    
        mEventLongFormatWithDayOfWeekGMT        = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeek(mContext);

		// Make sure the formats are in GMT
		mSectionDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		mDayOfWeekDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		mEventTimeFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		mEventDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		mEventLongFormatWithDayOfWeekGMT.setTimeZone(TimeZone.getTimeZone("GMT"));

		// Get the long date format with week number
        mEventLongFormatWithDayOfWeekWN = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeekWN(mContext, (int)App.getPrefLong("firstDayOfWeek", Calendar.SUNDAY));

		Date today = new Date();
		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);
		mFirstMinuteOfToday = today.getTime();
		// Drops the milliseconds that setHours/setMinutes/setSeconds leave in place. For example,
		// 00:00:00.789 becomes 00:00:00.000.
		mFirstMinuteOfToday = mFirstMinuteOfToday / 1000;
		mFirstMinuteOfToday *= 1000;
		
		m_iThemeID	 = iThemeID;
		
		// Get the field name that we are grouping by
		updateGroupByColumn();
		
		// Set the display size
		setDisplaySize(iDisplaySize);
		
		// Store the category info
		m_hashCategoryInfo = hashCategoryInfo;
		m_sNoCategoryName = sNoCategoryName;
		
		m_cCategoryViewClick = new View.OnClickListener() {
			@Override
			public void onClick(View cView)
			{
				if (mContext instanceof EventsListActivity)
				{
					// The tag is the cursor position set when the category line was bound.
					Integer iPos = (Integer)cView.getTag();
					
					((EventsListActivity) mContext).showCategoryAddEditDeleteDialog(iPos);
				}
			}
		};
		
		m_bShowEmoji = App.getPrefBool("calendarShowEmoji");
		m_bShowCount = App.getPrefBool("showGroupRecordCount");
	}
	
	public void setIsExpandableList( boolean bIsExpandableList )
	{
		m_bIsExpandableList = bIsExpandableList;
	}
	
	public void setDisplaySize( int iDisplaySize )
	{
    	m_iDisplaySize = iDisplaySize;

    	switch(m_iDisplaySize)
    	{
    	case 1:
    		m_iStyle = R.style.BusinessTheme;
    		m_iStyleBold = R.style.BusinessThemeBold;
    		m_iStyleSmall = R.style.BusinessTheme_Small;
    		break;
    	case 2:
    		m_iStyle = R.style.DelightfulTheme;
    		m_iStyleBold = R.style.DelightfulThemeBold;
    		m_iStyleSmall = R.style.DelightfulTheme_Small;
    		break;
    	case 3:
    		m_iStyle = R.style.TypeATheme;
    		m_iStyleBold = R.style.TypeAThemeBold;
    		m_iStyleSmall = R.style.TypeATheme_Small;
    		break;
    	// Unknown sizes use the same styles as size 1.
    	default:
    		m_iStyle = R.style.BusinessTheme;
    		m_iStyleBold = R.style.BusinessThemeBold;
    		m_iStyleSmall = R.style.BusinessTheme_Small;
    		break;
    	}
	}
	
	public boolean isMultiSelectMode()
	{
		// Outside a BaseActivity there is no selection state, so multi-select is treated as off.
		if (getContext() instanceof BaseActivity)
			return ((BaseActivity)getContext()).isMultiSelectMode();
		else
			return false;
	}
	
	public boolean isListItemSelected(int position)
	{
		if (getContext() instanceof BaseActivity)
			return ((BaseActivity)getContext()).isListItemSelected(position);
		else
			return false;
	}
	
	/**
     * Sets up individual element views while binding to the cursor.
     */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex)
	{
		boolean bAllDay = false;
		
		// Need to know if the row is deleted so we can strike through
		// the text
		boolean bIsDeleted = false;
		
		try
		{
			// If the cursor is null then leave
			if (cursor == null)
				return false;

			// If the view is null then leave
			if (view == null)
				return false;
			
	    	// Returning true tells the adapter the view is bound, so it does not try to put column
	    	// text into the check box.
	    	if (view.getId() == R.id.checkBoxSelected)
	    	{
	    		// Set the checked
	    		CheckBox cCheckBox = ((CheckBox)view);
	    		
	    		if (isMultiSelectMode())
	    		{
	    			cCheckBox.setVisibility(View.VISIBLE);
	    			cCheckBox.setChecked(this.isListItemSelected(cursor.getPosition()));
	    		}
	    		else
	    		{
	    			cCheckBox.setVisibility(View.GONE);
	    		}
	    		
	    		return true;
	    	}
			
			// This sets only the color and then falls through to the plain text binding below, so
			// the date still gets its text.
			if (view.getId() == R.id.event_row_date)
        	{
	    		if (m_iThemeID == R.style.CLTheme_White)
	    			((TextView)view).setTextColor(mContext.getResources().getColor(R.color.list_second_line_themewhite));
	    		else
	    			((TextView)view).setTextColor(mContext.getResources().getColor(R.color.list_second_line_themeblack));
	        }

			// The text color follows the background the row will get: the highlighted today row,
			// then weekend, then weekday, each falling back to the theme. The subject then continues to
			// the text binding below.
			if (view.getId() == R.id.event_row_subject)
			{
				long lStartTime = cursor.getLong(4);
				
				// Set the color for the today, weekend and weekday rows based on
				// the preferences
				boolean bIsDark = false;
				if (isToday(lStartTime))
				{
					if (m_iTodayPosition == -1)
						m_iTodayPosition = findTodayPosition(cursor);
					if (m_iTodayPosition == cursor.getPosition())
						bIsDark = Categories.isColorDark(App.Colors.ColorTodayBackground);
					else
						bIsDark = (m_iThemeID == R.style.CLTheme_Black);
				}
				else if (isWeekend(lStartTime))
				{
					if (App.Colors.hasColorCalendarWeekendBackground())
						bIsDark = Categories.isColorDark(App.Colors.ColorWeekendBackground);
					else
					{
						bIsDark = BaseActivity.isThemeBlack(m_iThemeID);
						
					}
				}
				else
				{
					if (App.Colors.hasColorCalendarWeekdayBackground())
						bIsDark = Categories.isColorDark(App.Colors.ColorWeekdayBackground);
					else
						// Use the current theme
						bIsDark = (m_iThemeID == R.style.CLTheme_Black);
				}

				if (bIsDark)
					((TextView)view).setTextColor(Color.WHITE);
				else
					((TextView)view).setTextColor(Color.BLACK);
			}
			
			// Cursor columns read here: 2 display day, 4 start, 5 end, 6 all day, 7 alarm, 9
			// recurrence, 11 emoji, 14 categories, 15 location, 16 recurrence text, 17 private, 20
			// deleted.
			if( cursor != null )
			{
				// Keep track of the current position
				m_iLastCursorPos = cursor.getPosition();
				
				// These are updated on every bind, so they hold the row bound most recently, not
				// necessarily the row on screen.
				m_lLastDisplayDay = cursor.getLong(2);
				
				if (cursor.getLong(20) == 1)
					bIsDeleted = true;
				
				if (view.getId() == R.id.event_row_section_header_main || view.getId() == R.id.LinearLayoutHeaderMain || 
					view.getId() == R.id.section_header_count_main || view.getId() == R.id.linearLayoutHeader)
				{
					// Section header with the color box
					TextView cSectionHeader = null;
					
					if (view.getId() == R.id.event_row_section_header_main || view.getId() == R.id.section_header_count_main)
						cSectionHeader = (TextView)view;
					
					// Hide the text headers when the group header is not used
					if (view.getId() == R.id.event_row_section_header_main || view.getId() == R.id.section_header_count_main)
					{
						// Only the text headers are hidden here. The layout ids go on, so their
						// color border is still handled.
						if (!m_bUseGroupHeader)
						{
							// Make the section header invisible
							view.setVisibility(View.GONE);
							
							return true;
						}
					}
					
					// Get the group by value for this row
					String sCategory = this.getGroupBy(cursor);
					
					Integer iHeader = m_hashHeaders.get( sCategory.toUpperCase() );
					Integer iHeaderCount = m_hashHeaderCounts.get( sCategory.toUpperCase() );
					// Finds the first row of this group and the group's size by walking from the
					// current row. Rows of a group must be next to each other in cursor order,
					// since the scan stops at the first different value in each direction. Groups
					// are compared ignoring case, so the cache key is upper-cased to match.
					int iCurrentPos = cursor.getPosition();
					
					// If it is null then determine the first occurrence 
					// for this category
					if (iHeader == null)
					{
						// Get the header count
						iHeaderCount = 1;
						
						// Loop through the cursor looking for the first occurrence
						// of this category
				    	while(cursor.moveToPrevious())
				    	{
				    		// Get the categories
				    		String sNewCategory = this.getGroupBy(cursor);
				    		
				    		if (sNewCategory.equalsIgnoreCase(sCategory))
				    			iHeaderCount += 1;
				    		else
				    		{
				    			// The first non-matching row going backwards lies just before the
				    			// group, so the group starts one row later. For example, groups A
				    			// A B B B C and binding row 3: row 2 matches (count 2), row 1
				    			// differs, so the header is row 2. Forward, row 4 matches (count
				    			// 3) and row 5 stops the scan.
				    			iHeader = cursor.getPosition() + 1;
				    			break;
				    		}
				    	}
				    	
				    	// Default to the first row
				    	if (iHeader == null)
				    		iHeader = 0;
			    		cursor.moveToPosition(iCurrentPos);
			    		while(cursor.moveToNext())
			    		{
			    			// Get the categories
				    		String sNewCategory = getGroupBy(cursor);
				    		
				    		if (sNewCategory.equalsIgnoreCase(sCategory))
				    			iHeaderCount += 1;
				    		else
				    			break;
			    		}
			    		
			    		// The adapter is binding the row at iCurrentPos, so the cursor must be put
			    		// back there before any further reads. Otherwise later columns would come
			    		// from another row.
			    		cursor.moveToPosition(iCurrentPos);
			    		
				    	// Put the category to the iCategories hashtable
				    	m_hashHeaders.put(sCategory.toUpperCase(), iHeader);
				    	// The group is scanned only once. Later rows of the same group get the
				    	// header position and count from these tables until refresh() clears the
				    	// header positions.
				    	m_hashHeaderCounts.put(sCategory.toUpperCase(), iHeaderCount);
					}
			    	
			    	boolean bShowHeader = false;
			    	if (iHeader != null)
			    	{
			    		// Only the first row of a group shows the header. Every other row hides
			    		// it, so a recycled view that showed a header last time does not keep it.
			    		if (iHeader == iCurrentPos)
			    			bShowHeader = true;
			    	}

			    	if (bShowHeader)
					{
						String sGroupBy = this.getGroupBy(cursor);
						
						int iBackgroundColor = App.Colors.ColorDayHeaderBackground;
						if (m_iGroupByColumn == 14)
						{
							sGroupBy = cursor.getString(14);
							
							if (sGroupBy != null && sGroupBy.equalsIgnoreCase(m_sNoCategoryName))
								sGroupBy = "";
				    		
				    		int iColor = this.getCategoryColor(sGroupBy);
				    		int iBorder = Categories.borderColor(iColor);
				    		
				    		iBackgroundColor = iColor;
				    		
				    		// If there is no text view then we will use the 
				    		// layout and put the color as the border
				    		if (cSectionHeader == null)
				    		{
				    			// When the view is the layout and not a text view, the category
				    			// border color shows through a 2 px padding as a frame.
				    			view.setBackgroundColor(iBorder);
				    			view.setPadding(2, 2, 2, 2);
				    		}
						}
						else
						{
							// Set the background color
							view.setBackgroundColor(App.Colors.ColorDayHeaderBackground);
						}
						
		                // Set the text with the first category
		                if (sGroupBy == null || sGroupBy.length() == 0)
		                {
							if (m_iGroupByColumn == 14)
						    	sGroupBy = mContext.getString(R.string.no_category);
		                	else if (m_iGroupByColumn == 15)
		                		sGroupBy = mContext.getString(R.string.no_location);
		                }
						view.setVisibility(View.VISIBLE);
						

						if (cSectionHeader != null)
						{
							if (view.getId() == R.id.section_header_count_main)
							{
								if (m_bShowCount)
								{
									// One record uses its own string. Otherwise "%1" in the string
									// is replaced by the count.
									if (iHeaderCount == 1)
										cSectionHeader.setText(this.getContext().getString(R.string.groupby_record_count_1));
									else
										cSectionHeader.setText(this.getContext().getString(R.string.groupby_record_count).replace("%1", iHeaderCount.toString()));
								}
								else
									cSectionHeader.setText("");
							}
							else
								cSectionHeader.setText(sGroupBy);
							
							// Set the text color based on the background
							cSectionHeader.setBackgroundColor(iBackgroundColor);
							if (Categories.isColorLight(iBackgroundColor))
								cSectionHeader.setTextColor(Color.BLACK);
							else
								cSectionHeader.setTextColor(Color.WHITE);
						}
			    	}
			    	else
			    	{
			    		// Make the section header invisible
			    		view.setVisibility(View.GONE);
			    	}
			    	
			    	// Change the font size of the header
			    	if (cSectionHeader != null)
			    	{
	    				if (m_iDisplaySize == 2) 
			    			cSectionHeader.setTextAppearance(mContext, m_iStyleSmall);
			    		else
			    			cSectionHeader.setTextAppearance(mContext, m_iStyle);
			    		
			    		// The pixel size is set after setTextAppearance, because the appearance
			    		// would otherwise replace it.
			    		if (App.useInterfaceV4OrHigher(getContext()) && cSectionHeader != null)
			    			cSectionHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getContext().getResources().getDimension(R.dimen.calendar_dow_header_newinterface));
			    		
		    			BaseActivity.updateFont(cSectionHeader);
			    	}
		    		
			    	return true;
				}
				else if (view.getId() == R.id.event_row_section_header || view.getId() == R.id.section_header_count)
				{
					boolean bShowHeader = false;

					TextView cSectionHeader = (TextView)view;
					
					// Set the header visibility and text color
					if (m_iGroupByColumn != 2)
					{
						// The sub-header key joins the group value and the display day, so the
						// same group on different days gets its own header and count. It shares
						// the count table with the main headers, and the "_" suffix keeps the keys
						// apart.
						String sCategory = getGroupBy(cursor) + "_" + Long.toString(cursor.getLong(2));
						
						Integer iHeader = m_hashHeadersDate.get( sCategory.toUpperCase() );
						Integer iHeaderCount = m_hashHeaderCounts.get( sCategory.toUpperCase() );
						int iCurrentPos = cursor.getPosition();
						
						// If it is null then determine the first occurrence 
						// for this category
						if (iHeader == null)
						{
							// Get the header count
							iHeaderCount = 1;
							
							// Loop through the cursor looking for the first occurrence
							// of this category
					    	while(cursor.moveToPrevious())
					    	{
					    		// Get the categories
					    		long lNewValueLong = cursor.getLong(2);
					    		String sNewCategory = getGroupBy(cursor) + "_" + Long.toString(lNewValueLong);
					    		
					    		if (sNewCategory.equalsIgnoreCase(sCategory))
					    			iHeaderCount += 1;
					    		else
					    		{
					    			iHeader = cursor.getPosition() + 1;
					    			break;
					    		}
					    	}
					    	
					    	// Default to the first row
				    		if (iHeader == null)
				    			iHeader = 0;
			    			cursor.moveToPosition(iCurrentPos);
				    		while(cursor.moveToNext())
				    		{
				    			// Get the categories
					    		long lNewValueLong = cursor.getLong(2);
					    		String sNewCategory = getGroupBy(cursor) + "_" + Long.toString(lNewValueLong);
					    		
					    		if (sNewCategory.equalsIgnoreCase(sCategory))
					    			iHeaderCount += 1;
					    		else
					    			break;
				    		}
				    		
				    		cursor.moveToPosition(iCurrentPos);
				    		
					    	// Put the category to the iCategories hashtable
					    	m_hashHeadersDate.put(sCategory.toUpperCase(), iHeader);
					    	m_hashHeaderCounts.put(sCategory.toUpperCase(), iHeaderCount);
						}
						
				    	if( iHeader != null )
				    		if( iHeader == iCurrentPos )
				    			bShowHeader = true;

						if (bShowHeader)
						{
		    				int iColor;
		    				if (m_iThemeID == R.style.CLTheme_Black)
		    				{
		    					iColor = mContext.getResources().getColor(R.color.calendar_list_subheader_themeblack);
								cSectionHeader.setTextColor(Color.WHITE);
		    				}
		    				else
		    				{
		    					iColor = mContext.getResources().getColor(R.color.calendar_list_subheader_themewhite);
								cSectionHeader.setTextColor(Color.BLACK);
		    				}

							cSectionHeader.setBackgroundColor(iColor);
							
							if (view.getId() == R.id.section_header_count)
							{
								if (m_bShowCount)
								{
									if (iHeaderCount == 1)
										cSectionHeader.setText(this.getContext().getString(R.string.groupby_record_count_1));
									else
										cSectionHeader.setText(this.getContext().getString(R.string.groupby_record_count).replace("%1", iHeaderCount.toString()));
								}
								else
									cSectionHeader.setText("");
							}
							else
								cSectionHeader.setText(getDateString(cursor.getLong(2)));
							
							
							
							cSectionHeader.setVisibility(View.VISIBLE);
							
			    			if (m_iDisplaySize == 2) 
				    			cSectionHeader.setTextAppearance(mContext, m_iStyleSmall);
				    		else
				    			cSectionHeader.setTextAppearance(mContext, m_iStyle);
						}
					}
					
					// This also hides the sub-header when grouping by display day (column 2),
					// because the main header already shows the day.
					if (!bShowHeader)
			    		cSectionHeader.setVisibility(View.GONE);
					
					BaseActivity.updateFont(cSectionHeader);
	    			
					return true;
				}
				else if (columnIndex == 4)
				{
					TextView cTextView = (TextView)view;

			    	try
			    	{
						long lStartTimeLong = cursor.getLong(4);
						long lEndTimeLong = cursor.getLong(5);
						
						if (cursor.getLong(6) == 1)
							bAllDay = true;

						// Paint flags are set or cleared on both paths because recycled text views
						// keep the strike-through from an earlier row.
						cTextView.setText(ClxSimpleDateFormat.getDateTimeDisplay(mContext, lStartTimeLong, lEndTimeLong, bAllDay, false));
						
						// Check if we are in strike through mode and if so then strike through
						// the text
						if (bIsDeleted)
							cTextView.setPaintFlags(cTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						else
							cTextView.setPaintFlags(cTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
						
			    		// The row container is found by going up exactly four parents from the
			    		// date text. A layout that changes this nesting changes which view gets
			    		// the background, or makes the cast fail.
			    		View cView = (View) cTextView.getParent().getParent().getParent().getParent();
            	       
						if (isToday(lStartTimeLong))
						{
							// The today position is worked out once per refresh() and then reused
							// for every row. Only that single row gets the today background.
							if (m_iTodayPosition == -1)
								m_iTodayPosition = findTodayPosition(cursor);
							
							// Other today rows and the non-colored cases clear the background
							// explicitly, because list views are recycled and would keep the
							// previous row's drawable.
							if (m_iTodayPosition == cursor.getPosition())
		            			cView.setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(mContext));
							else
		            			cView.setBackgroundResource(0);
						}
						else if (isWeekend(lStartTimeLong))
						{
							if (App.Colors.hasColorCalendarWeekendBackground())
		            			cView.setBackgroundDrawable(App.Colors.getDrawableCalendarWeekendBackgroundSelector(mContext));
							else
		            			cView.setBackgroundResource(0);
						}
						else
						{
							if (App.Colors.hasColorCalendarWeekdayBackground())
		            			cView.setBackgroundDrawable(App.Colors.getDrawableCalendarWeekdayBackgroundSelector(mContext));
							else
		            			cView.setBackgroundResource(0);
						}
			    	}
			    	catch( Exception e)
			    	{
			    		Log.e(TAG, "Event Date failed", e);
						if (cTextView != null)
							cTextView.setText("err");
			    	}
			    	
	    			cTextView.setTextAppearance(mContext, m_iStyleSmall);
					BaseActivity.updateFont(cTextView);
	    			
					return true;
				}
				else if (view.getId() == R.id.LinearLayoutCategory)
				{
					LinearLayout cLinearLayout = (LinearLayout)view;
					String sCategory = cursor.getString(columnIndex);
					
					// The name used for "no category" is turned into an empty string, so it gets
					// the no-category color instead of a color looked up for that name.
					if (sCategory != null && sCategory.equalsIgnoreCase(m_sNoCategoryName))
						sCategory = "";

		    		int iColor = getCategoryColor(sCategory);
		    		int iBorder = Categories.borderColor(iColor);
		    		
		    		Utility.createCategoryBox(mContext, cLinearLayout, iColor, iBorder);
		    		
		    		return true;
				}
				else if (view.getId() == R.id.CategoryLineViewCategory)
				{
					CategoryLineView cLineView = (CategoryLineView)view;
					String sCategory = cursor.getString(columnIndex);
			    	String []asCategoryArray = Categories.categoriesToArray(sCategory);
			    	
			    	cLineView.clearColors();
			    	if (asCategoryArray != null && asCategoryArray.length > 0)
			    	{
			    		for(String sCategoryItem : asCategoryArray)
			    		{
			    			int iColor = getCategoryColor(sCategoryItem);
			    			cLineView.addColor(iColor);
			    		}
			    	}
			    	else
			    	{
		    			// With no categories the line still gets one no-category color and is
		    			// never left empty.
		    			int iColor = getCategoryColor("");
		    			cLineView.addColor(iColor);
			    	}
		    		
		    		// Get the clickable
        			View cClickView = ((View)cLineView.getParent()).findViewById(R.id.ViewCategoryClickable);
        			cClickView.setOnClickListener(m_cCategoryViewClick);
        			// The listener set up in the constructor reads this position back from the tag
        			// and passes it to the category dialog.
        			cClickView.setTag(cursor.getPosition());
		    		
		    		return true;
				}
				else if (columnIndex == 14)
				{
					ImageView cImageView = (ImageView)view;
					// White icons are used unless the theme is white
					boolean bWhiteIcons = true;
					if (m_iThemeID == R.style.CLTheme_White)
						bWhiteIcons = false;
					Drawable cDrawable = null;
					
					long lAlarm = cursor.getLong(7);
					long lColor = cursor.getLong(8);
					long lRecurrence = cursor.getLong(9);
		    		String sRecurrence = cursor.getString(16);

		    		// Set the image
		    		boolean bIsRecurring = false;
		    		// An event counts as recurring if either the numeric recurrence or the
		    		// recurrence text is set.
		    		if (lRecurrence != 0 || (sRecurrence != null && sRecurrence.length() > 0))
		    			bIsRecurring = true;
		    		
		    		// Determine if the color is grey and if it is then change
		    		// to a lighter color
            		if (lColor == Color.rgb(126, 126, 126))
            			lColor = Color.rgb(125, 218, 175);
            		
		    		if (bIsRecurring)
		    		{
		    			if (lAlarm > 0)
		    			{
		    				if (bWhiteIcons)
		    					cDrawable = mContext.getResources().getDrawable(R.drawable.recur28white_alarm);
		    				else
		    					cDrawable = mContext.getResources().getDrawable(R.drawable.recur28black_alarm);
		    			}
		    			else
		    			{
		    				if (bWhiteIcons)
		    					cDrawable = mContext.getResources().getDrawable(R.drawable.recur28white);
		    				else
		    					cDrawable = mContext.getResources().getDrawable(R.drawable.recur28black);
		    			}
		    		}
		    		else if (lAlarm > 0)
		    		{
		    			// Non-recurring events with an alarm use a single icon whatever the theme.
		    			cDrawable = mContext.getResources().getDrawable(R.drawable.alarm28);
		    		}
	            		        		
	        		// Show the icon
		    		if (cDrawable != null)
		    		{
		    			cImageView.setVisibility(View.VISIBLE);
		        		cImageView.setImageDrawable(cDrawable);
		    		}
		    		else
		    			cImageView.setVisibility(View.GONE);

					return true;
				}
			}

			if (view instanceof TextView)
			{
				TextView cTextView = (TextView)view;
				
				String sText = cursor.getString(columnIndex);
				
				// If masking private then see if the current event is private
				// and if so use the mask
				if (m_bMaskPrivate)
				{
					// Private rows (column 17 equal to 1) show a mask in place of every text
					// column, including the subject.
					if (cursor.getInt(17) == 1)
						sText = "*****";
				}
				
				String sActivityEmoji = "";
				// Emoji source in order: the emoji column, then a leading emoji in the subject,
				// then the activity type's emoji. It is put in front of the text only when emoji
				// display is on.
				if (view.getId() == R.id.event_row_subject)
				{
					// Get the emoji from the emoji column
					sActivityEmoji = cursor.getString(11);
					
					// If the user supports activity types then get the type
					// information
					if (App.isActivityTypeSupported())
					{
						// See if we have this activity type in the list
						ActivityTypeInfo cActivityTypeInfo = ActivityTypes.Instance.getActivityTypeInfo(sText);
						
						// If we have the activity type info then use it
						if (cActivityTypeInfo != null)
						{
							// Check the preferences on how we want to display
							// the emoji
							if (m_bShowEmoji)
							{
								// Use the subject without the type
								sText = cActivityTypeInfo.SubjectNoType;
	
								// If there is no emoji in the emoji column then see if
								// there is one in the sText
								if (Utility.isNullOrEmpty(sActivityEmoji))
								{
									sActivityEmoji = EmojiHelper.getEmojiFromFront(sText);
									sText = EmojiHelper.removeEmojiFromFront(sText);
								}
	
								// If there is still no emoji then use the one
								// from the activity type
								if (Utility.isNullOrEmpty(sActivityEmoji))
									sActivityEmoji = cActivityTypeInfo.Emoji;
							}
							else
							{
								// We don't want the emoji. Combine the
								// type with the text info otherwise leave
								// the subject alone if there is nothing.
								if (cActivityTypeInfo.TypeData != null)
								{
									// With emoji display off, the type text is combined back into
									// the subject, so the type is not lost.
									sText = cActivityTypeInfo.TypeData.combineType(sText, cActivityTypeInfo.Type);
								}
							}
						}
					}
					else
					{
						// We need to see if there is an emoji in the subject
						// and possibly remove it
						if (Utility.isNullOrEmpty(sActivityEmoji))
							sActivityEmoji = EmojiHelper.getEmojiFromFront(sText);

						// Remove the emoji from the subject
						sText = EmojiHelper.removeEmojiFromFront(sText);
					}
					
					if (sActivityEmoji != null && sActivityEmoji.length() > 0)
					{
						if (m_bShowEmoji)
							sText = sActivityEmoji + sText;
					}
				}
				
				// Set the text
				cTextView.setText(sText);
				
				// Check if we are in strike through mode and if so then strike through
				// the text
				if (bIsDeleted)
					cTextView.setPaintFlags(cTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				else
					cTextView.setPaintFlags(cTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				
				return true;
			}
		}
		catch(Exception e)
		{
			// Any failure returns false, so the adapter falls back to its own default binding for
			// this view.
			Log.e(TAG, "setViewValue()", e);
		}
		
		return false;
	}

	public void refresh()
    {
    	if (m_hashHeaders != null)
    		m_hashHeaders.clear();
    	if (m_hashHeadersDate != null)
    		m_hashHeadersDate.clear();

    	this.updateGroupByColumn();

		// The today row is found again on the next bind. Header counts are overwritten when their
		// positions are recomputed.
		m_iTodayPosition = -1;
    }
	
    public void updateGroupByColumn()
    {
		// Preference values: 2 groups by categories, 1 by location, 3 by alarm, anything else by
		// display day.
		long lGroupByEvents = App.getPrefLong("groupByEvents", 0); 
		
		// Cursor columns: 14 categories, 15 location, 7 alarm, 2 display day
		if (lGroupByEvents == 2)
			m_iGroupByColumn = 14;
		else if (lGroupByEvents == 1)
			m_iGroupByColumn = 15;
		else if (lGroupByEvents == 3)
			m_iGroupByColumn = 7;
		else
			m_iGroupByColumn = 2;    	    
    }

	protected String getGroupBy(Cursor cursor)
	{
		if (cursor == null)
			return "";

		// Day and alarm columns hold times, so the group is their formatted date. Rows on the same
		// day share a group.
		if (m_iGroupByColumn == 2 || m_iGroupByColumn == 7)
			return getDateString(cursor.getLong(m_iGroupByColumn));
		
		String sGroupBy = cursor.getString(m_iGroupByColumn);
		
		// Empty categories or locations are replaced by a localized placeholder, so they group
		// together under one header.
		if (sGroupBy == null || sGroupBy.length() == 0)
		{
			if (m_iGroupByColumn == 14)
		    	sGroupBy = mContext.getString(R.string.no_category);
        	else if (m_iGroupByColumn == 15)
        		sGroupBy = mContext.getString(R.string.no_location);
        }
		
		return sGroupBy;		
	}
	
	public String getDateString(long lValue)
	{
		String sResult = "";
		
		// A zero value means no alarm, which happens when grouping by the alarm column.
		if (lValue == 0)
			return getContext().getString(R.string.msg_no_alarms);
		
		// Both flags off falls back to the same long format used when both are on without week
		// numbers.
		if(mShowSection_DayOfWeek && mShowSection_Date)
		{
			if (m_bShowWeekNumber)
				sResult = mEventLongFormatWithDayOfWeekWN.format(lValue);
			else
				sResult = mEventLongFormatWithDayOfWeek.format(lValue);
		}
		else if(mShowSection_DayOfWeek)
			sResult = mDayOfWeekDateFormat.format(lValue);
		else if(mShowSection_Date)
			sResult = mSectionDateFormat.format(lValue);
		else
			sResult = mEventLongFormatWithDayOfWeek.format(lValue);
		
		return sResult;  		
	}

	/** Get the color from the category name */	
	protected int getCategoryColor(String sCategory)
	{
		// Set the default color
		int iColor = Categories.getNoCategoryColor(m_iThemeID);
		
		// See if this is an empty string
		if (sCategory == null)
			sCategory = "";
		
		// Remove whitespace
		sCategory = sCategory.trim();
		
		// Determine the color
		ClSqlDatabase.CategoryInfo cCategoryInfo = null;
		if (m_hashCategoryInfo != null)
			cCategoryInfo = m_hashCategoryInfo.get(sCategory.toUpperCase());
		// Lookup is by the trimmed, upper-cased name. Without a match the activity is asked, and
		// the theme's no-category color is the default.
		if (cCategoryInfo != null)
			iColor = cCategoryInfo.m_iColor;
		else if (mContext instanceof BaseActivity)
			iColor = ((BaseActivity)mContext).getCategoryColor(sCategory);
		
		return iColor;
	}
    
	public void setMaskPrivate(boolean bMaskPrivate)
	{
		m_bMaskPrivate = bMaskPrivate;
	}
	
	public void setShowWeekNumber(boolean bShowWeekNumber)
	{
		m_bShowWeekNumber = bShowWeekNumber;
	}
	
	public void setUseGroupByHeader( boolean bUseHeader )
	{
		m_bUseGroupHeader = bUseHeader;
	}

	private int findTodayPosition(Cursor cursor)
	{
		if (cursor == null)
			return -1;
		
		if (cursor.getCount() == 0)
			return -1;
		
		if (cursor.getPosition() < 0)
			return -1;
		
		int iCurrentPosition = cursor.getPosition();
		int iTodayPosition = -1;
    	int iNowPosition = -1;
    	int iAllDay = -1;
    	int iFuturePosition = -1;
    	int iPastPosition = -1;
    	
    	Calendar cTodayCalendar = Calendar.getInstance();
    	int iTodayYear = cTodayCalendar.get(Calendar.YEAR);
    	int iTodayMonth = cTodayCalendar.get(Calendar.MONTH);
    	int iTodayDay = cTodayCalendar.get(Calendar.DAY_OF_MONTH);
    	long lTodayMilli = cTodayCalendar.getTimeInMillis();
    	
    	Calendar cCalendar = Calendar.getInstance();

    	long lStartTime = 0;
    	long lEndTime = 0;
    	boolean bAllDay = false;

    	int iTmp = 0;
    	
    	// Start with the current record if it is today, otherwise
    	// start from the beginning
    	cCalendar.setTimeInMillis(cursor.getLong(4));
		// The back-up walk starts at the current row only when that row is today.
		if (cCalendar.get(Calendar.YEAR) == iTodayYear && cCalendar.get(Calendar.MONTH) == iTodayMonth && cCalendar.get(Calendar.DAY_OF_MONTH) == iTodayDay)
			iTmp = cursor.getPosition();
		
		// Move back to the first occurrence of today
		while (iTmp >= 0)
		{
			if (cCalendar.get(Calendar.YEAR) != iTodayYear || cCalendar.get(Calendar.MONTH) != iTodayMonth || cCalendar.get(Calendar.DAY_OF_MONTH) != iTodayDay)
			{
				iTmp++;
				cursor.moveToPosition(iTmp);
				break;
			}
			
			iTmp--;
			if (iTmp >= 0)
			{
				// Read the date of the previous record
				cursor.moveToPosition(iTmp);
				cCalendar.setTimeInMillis(cursor.getLong(4));
			}
			else
			{
				// The first record is today
				iTmp = 0;
				cursor.moveToPosition(iTmp);
				break;
			}
		}
    	
		// The cursor was moved during the scan and is put back to its starting position before
		// returning, because the caller is still binding that row.
		if (iTmp >= 0)
		{
    		// Move forward through the records
	    	boolean bMoveToNextResult = true;
    		// Picks the row to highlight as today, in this order: a timed event whose first half
    		// contains now, then the first future event today, then the last past event today,
    		// then the first all-day event today.
    		while(bMoveToNextResult)
    		{
    			// Read the start time
    			lStartTime = cursor.getLong(4);
            	
            	// Read the end time
            	lEndTime = cursor.getLong(5);
            	
            	// Read the all day value
            	bAllDay = cursor.getLong(6) == 1;
            	
            	// Read the month and year values
            	cCalendar.setTimeInMillis(lStartTime);
            	
				// See if the record is for today
				if (cCalendar.get(Calendar.YEAR) == iTodayYear && cCalendar.get(Calendar.MONTH) == iTodayMonth && cCalendar.get(Calendar.DAY_OF_MONTH) == iTodayDay)
				{
					// Remember the first all day event
					if (bAllDay)
					{
						if (iAllDay == -1)
							iAllDay = cursor.getPosition();
					}
					else
					{
		    			// Determine the middle date/time between the start and end
		            	long lMiddleTime = (lEndTime - lStartTime) / 2;
		            	// Midpoint of the event. For 10:00 to 11:00 it is 10:30: at 10:20 this
		            	// event wins, and at 10:40 it only counts as past.
		            	lMiddleTime += lStartTime;
						
						// See if now is in the first half of the event
						if (lTodayMilli >= lStartTime && lTodayMilli <= lMiddleTime)
						{
			        		iNowPosition = cursor.getPosition();
			        		break;
						}
						else if (lTodayMilli < lStartTime)
						{
							// Save the future time that is closest to today
							if (iFuturePosition == -1)
							{
								iFuturePosition = cursor.getPosition();
							}
						}
						else
						{
							// This is overwritten on every match, so the last past event of today
							// is kept.
							iPastPosition = cursor.getPosition();
						}
					}
				}
				
				// Move to the next
	    		bMoveToNextResult = cursor.moveToNext();
	    		
    		}
		}

   		// Check the results
    	if (iNowPosition != -1)
    		iTodayPosition = iNowPosition;
    	else if (iFuturePosition != -1)
       		iTodayPosition = iFuturePosition;
    	else if (iPastPosition != -1)
       		iTodayPosition = iPastPosition;
       	else if (iAllDay != -1)
       		iTodayPosition = iAllDay;
       	else
       		iTodayPosition = iTmp;

    	// Move the cursor back to the original position
    	cursor.moveToPosition(iCurrentPosition);

    	// Return the things
       	return iTodayPosition;
	}
	
	private boolean isToday(long lTime)
	{
        Calendar cTodayCalendar = Calendar.getInstance();
        Calendar cTimeCalendar  = Calendar.getInstance();
        cTimeCalendar.setTimeInMillis(lTime);
        
        if(cTimeCalendar.get(Calendar.YEAR)         == cTodayCalendar.get(Calendar.YEAR) &&
           cTimeCalendar.get(Calendar.MONTH)        == cTodayCalendar.get(Calendar.MONTH) &&
           cTimeCalendar.get(Calendar.DAY_OF_MONTH) == cTodayCalendar.get(Calendar.DAY_OF_MONTH))
           return true;

        return false;
	}

	private boolean isWeekend(long lTime)
	{
        Calendar cTimeCalendar  = Calendar.getInstance();
        cTimeCalendar.setTimeInMillis(lTime);
        
        // Weekend is fixed to Saturday and Sunday in the device time zone, whatever the
        // first-day-of-week preference says.
        return (cTimeCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cTimeCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
	}
	
	private Context getContext()
	{
		return mContext;
	}
}
