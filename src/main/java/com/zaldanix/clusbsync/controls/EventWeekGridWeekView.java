/*
 * Builds a week page as a header line of text above a grid of day views, laid out by rows and
 * columns starting at m_calStart. Portrait uses 3 rows of 2 cells and landscape uses 2 rows of 3.
 * For some first-day-of-week settings one cell is split so that two days stack inside it. setDate
 * and setGridMode rebuild the children and then run the height pass in onSizeChanged again.
 * setData groups records by calendar day, sorts each group and hands it to the matching day view.
 * Listeners, the private-mask flag and the display size are kept in fields so that views built
 * later get the same settings.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ColorSettings;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.controls.EventWeekGridDayView.GridRecord;
import com.zaldanix.clusbsync.controls.EventWeekGridDayView.OnRecordClickedListener;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class EventWeekGridWeekView extends LinearLayout 
	{
	public static final String TAG = "EventWeekGridWeekView";
	
	/**
	 * Horizontal mode fills the grid row by row, at day offset row*columns+column. Vertical mode
	 * fills it column by column, at offset row+column*rows.
	 */
	public static final int GRIDMODE_HORIZONTAL = 0;
	public static final int GRIDMODE_VERTICAL = 1;
	
	//
	// The date range that this view covers.
	//
	protected Calendar m_calStart = Calendar.getInstance();
	protected Calendar m_calEnd = Calendar.getInstance();
	
	//
	// The requested theme
	//
	protected int m_iThemeID = 0;
	
	//
	// The list of day views that are in this layout
	//
	protected ArrayList<EventWeekGridDayView> m_arrayDays = new ArrayList<EventWeekGridDayView>();
	
	//
	// The textview that displays the date on the top of the page
	//
	protected TextView m_textViewHeader = null;
	
	//
	// How the day views will be arranged
	//
	protected int m_iGridMode = GRIDMODE_HORIZONTAL;
	
	//
	// The counts of rows and columns in the grid control
	//
	protected int m_iRows = 3;
	/**
	 * initialize swaps these to 2 rows and 3 columns in landscape. onSizeChanged divides the
	 * height by m_iRows, so both values must be set before the first layout.
	 */
	protected int m_iColumns = 2;
	
	//
	// The list of events that get displayed
	//
	protected ArrayList<GridRecord> m_arrayData = null;
	
	//
	// If true, private events will be masked before they are displayed
	//
	protected boolean m_bMaskPrivate = false;
	
	//
	// The user clicked on a day
	//
	protected OnDayClickedListener m_cOnDayClickedListener = null;
	
	//
	// Size to display
	//
	protected int m_iDisplaySize = 2;
	
	//
	// Called when a record is clicked
	//
	protected OnRecordClickedListener m_cOnRecordClickedListener = null;
	
	/**
	 * Holds a Calendar day-of-week constant; the default of 1 equals Calendar.SUNDAY. isSplitView
	 * reads it to decide which two weekdays share a cell.
	 */
	private int m_iFirstDayOfWeek = 1;
	
	//
	// For Android to instantiate
	//
	public EventWeekGridWeekView(Context context) 
		{
		super(context);

		initialize();
		}
		
	public EventWeekGridWeekView(Context context, int iThemeID, Calendar calStart, Calendar calEnd, int iGridMode, int iFirstDayOfWeek) 
		{
		super(context);
		
		m_iThemeID = iThemeID;
				
		m_iGridMode = iGridMode;
		m_iFirstDayOfWeek = iFirstDayOfWeek;
		
		// Runs before initialize, so the header is still null and setDate only copies the dates.
		// initialize then builds the grid from them.
		setDate(calStart, calEnd);
		
		initialize();
		}
	
	//
	// For loading from XML
	//
	public EventWeekGridWeekView(Context context, AttributeSet attrs) 
		{
		super(context, attrs);
		
		initialize();
		}
	
	public EventWeekGridWeekView(Context context, AttributeSet attrs, int defStyle) 
		{
		super(context, attrs, defStyle);
		
		initialize();
		}
	
	/**
	 * The other constructors never call setDate, so their grid starts at the current time.
	 */
	protected void initialize()
		{
		if (App.isLandscape(getContext()))
			{
			m_iRows = 2;
			m_iColumns = 3;
			}
				
		setOrientation(LinearLayout.VERTICAL);
		
		createView();
		}
	
	public void setDate(Calendar calStart, Calendar calEnd)
		{
		// Only the millisecond values are copied, so later changes to the caller's Calendar
		// objects do not move this view.
		m_calStart.setTimeInMillis(calStart.getTimeInMillis());
		m_calEnd.setTimeInMillis(calEnd.getTimeInMillis());
		
		// A non-null header means the grid already exists. The views are rebuilt, and heights are
		// applied again by hand because the framework calls onSizeChanged only when the size
		// actually changes.
		if (m_textViewHeader != null)
			{
			recreateDayViews();
			onSizeChanged(getMeasuredWidth(), getMeasuredHeight(), 0, 0);
			}
		}
	
	private void recreateDayViews()
		{
		// Both the child views and m_arrayDays are cleared first because createView appends to
		// them. The new views start empty, so the mask flag and the data are applied again
		// afterwards.
		removeAllViews();
		m_arrayDays.clear();
		createView();
		
		for (EventWeekGridDayView dayView : m_arrayDays)
			dayView.setMaskPrivate(m_bMaskPrivate);
		
		if (m_arrayData != null)
			fillData();
		}
	/**
	 * Returns a copy, so callers cannot change the stored start date.
	 */
	public Calendar getStartDate()
		{
		Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(m_calStart.getTimeInMillis());
		
		return cal;
		}
	public Calendar getEndDate()
		{
		Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(m_calEnd.getTimeInMillis());
		
		return cal;
		}
	
	protected String getWeekHeaderString(Calendar calStart, Calendar calEnd)
		{
		// Only the start date is used, and the range is always 7 days long. MONTH is 0-based, as
		// Calendar returns it.
		int iYear = calStart.get(Calendar.YEAR);
		int iMonth = calStart.get(Calendar.MONTH);
		int iDay = calStart.get(Calendar.DAY_OF_MONTH);
		
		Log.d(TAG, "getWeekHeaderString() " + iYear + "-" + iMonth+ "-" + iDay + ", " + EventsWeekViewActivity.getDateRangeText(getContext(), iYear, iMonth, iDay, 7, false));
		
		return EventsWeekViewActivity.getDateRangeText(getContext(), iYear, iMonth, iDay, 7, false);
		}
	
	public void setGridMode(int iMode)
		{
		boolean bUpdate = false;
		
		// A rebuild happens only when the mode changes and createView has already added children;
		// otherwise the new mode just waits for the next build.
		if (m_iGridMode != iMode && getChildCount() > 0)
			bUpdate = true;
		
		m_iGridMode = iMode;
		
		if (bUpdate == true)
			{
			recreateDayViews();
			
			onSizeChanged(getMeasuredWidth(), getMeasuredHeight(), 0, 0);
			}
		}

	protected void createView()
		{
		// For example, with a Sunday first day, a start date on a Sunday and the 3x2 horizontal
		// grid, cells take offsets 0 to 5. Offset 5 is Friday, which is split, so that cell also
		// gets Saturday at offset 6.
		int iRows = m_iRows;
		int iColumns = m_iColumns;
		Calendar calDay = Calendar.getInstance();
		boolean bHorizontal = (m_iGridMode == GRIDMODE_HORIZONTAL);
		
		m_textViewHeader = new TextView(getContext());
		LayoutParams layoutParamsHeader = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParamsHeader.gravity = Gravity.CENTER_HORIZONTAL;
		m_textViewHeader.setText(getWeekHeaderString(m_calStart, m_calEnd));
		
		if (App.useInterfaceV4OrHigher(getContext()) == true)
			m_textViewHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_month_header_newinterface));
		else
			m_textViewHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_month_header));

		m_textViewHeader.setGravity(Gravity.CENTER_HORIZONTAL);
		m_textViewHeader.setBackgroundColor(App.Colors.ColorDayHeaderBackground);
		
		if (App.useInterfaceV4OrHigher(getContext()) == true)
			{
			if (ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) == true)
				m_textViewHeader.setTextColor(Color.WHITE);
			else
				m_textViewHeader.setTextColor(Color.BLACK);		
			}
		
		addView(m_textViewHeader, layoutParamsHeader);
		
		LinearLayout linearLayoutSplit = null;
		boolean bSplitViewOn = false;

		// Loop down the rows
		for (int iRow = 0; iRow < iRows; iRow++)
			{
			LinearLayout linearLayoutRow = new LinearLayout(getContext());
			LayoutParams layoutParamsRow = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			linearLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
			addView(linearLayoutRow, layoutParamsRow);
			linearLayoutRow.setTag("dayrow");
			
			// Loop across the columns
			for (int iColumn = 0; iColumn < iColumns; iColumn++)
				{
				// A split cell holds two days
				for (int iSplit = 0; iSplit < (bSplitViewOn ? 2 : 1); iSplit++)
					{
					calDay.setTimeInMillis(m_calStart.getTimeInMillis());

					if (bHorizontal == true)
						calDay.add(Calendar.DAY_OF_MONTH, (iRow * iColumns) + iColumn);
					else
						calDay.add(Calendar.DAY_OF_MONTH, iRow + (iColumn * iRows));
	
					bSplitViewOn = false;
					if (isSplitView(calDay.get(Calendar.DAY_OF_WEEK)) == true)
						{
						bSplitViewOn = true;
						// Only split days add iSplit, so the second pass of a split cell lands one
						// day later than the first.
						calDay.add(Calendar.DAY_OF_MONTH, iSplit);
						}
					
					// Days that share a cell are stacked vertically in their own layout
					if (bSplitViewOn && iSplit == 0)
						{
						// The split layout takes weight 1 in the row, just as a single day view
						// does, so a split cell is as wide as a normal cell.
						linearLayoutSplit = new LinearLayout(getContext());
						LayoutParams layoutParamsSplit= new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
						layoutParamsSplit.weight = 1.0f;
						linearLayoutSplit.setOrientation(LinearLayout.VERTICAL);
						linearLayoutRow.addView(linearLayoutSplit, layoutParamsSplit);
						}
	
					EventWeekGridDayView view = new EventWeekGridDayView(getContext(), m_iThemeID);
					LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
					
					// Views in a split layout get no weight; their heights come from
					// onSizeChanged.
					if (bSplitViewOn)
						linearLayoutSplit.addView(view, layoutParams);
					else
						{
						layoutParams.weight = 1.0f;
						linearLayoutRow.addView(view, layoutParams);
						}
					
					view.setDate(calDay.get(Calendar.YEAR), calDay.get(Calendar.MONTH), calDay.get(Calendar.DAY_OF_MONTH));
					view.setDisplaySize(m_iDisplaySize);
					view.setOnClickListener(new View.OnClickListener() 
						{
		                // The date is read from the clicked view when the click happens, so
		                // rebuilt views report their own day.
		                public void onClick(View v) 
		                	{
		                	EventWeekGridDayView view = (EventWeekGridDayView) v;
		                	Calendar calDay = view.getDate();
		                	
		                	onDayClicked(calDay);
		                	}
		            	});
		            
		            setListenersForDayView(view);
		            
					m_arrayDays.add(view);
					}
				}
			}
		
		BaseActivity.updateAllFonts(this);
		
		// The background depends on whether the theme is white, after fonts have been updated on
		// the whole tree.
		if (BaseActivity.isThemeWhite(m_iThemeID) == true)
			setBackgroundColor(getResources().getColor(R.color.white));
		else
			setBackgroundColor(getResources().getColor(R.color.black));
		}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// What this will do is divide the height amount equally so everything fills up the entire page.
		
		if (h > 0)
			{
			// Example: 905 px available with 3 rows gives 301 per row and a remainder of 2.
			int iEqualHeight = getHeightAvailableForData(h) / m_iRows;
			int iExtraPixels = getHeightAvailableForData(h) % m_iRows;
			// The minimum row height is 100 dp. When it applies, the leftover pixels are dropped
			// and the grid can be taller than the space available.
			int iMinimumHeightPixels = (int) (App.getDisplayMetrics(getContext()).density * 100);
			boolean bSplitViewOn = false;
			
			if (iEqualHeight < iMinimumHeightPixels)
				{
				iEqualHeight = iMinimumHeightPixels;
				iExtraPixels = 0;
				}
			
			for (EventWeekGridDayView view : m_arrayDays)
				{
				Calendar calDay = view.getDate();
				
				// bSplitViewOn is never cleared. The first split view gets iEqualHeight/2 and
				// every later one gets the rest; for 301 that is 150 and 151.
				if (isSplitView(calDay.get(Calendar.DAY_OF_WEEK)) == true)
					{
					if (bSplitViewOn)
						{
						view.getLayoutParams().height = iEqualHeight - (iEqualHeight / 2);
						
						bSplitViewOn = true;
						}
					else
						{
						view.getLayoutParams().height = iEqualHeight / 2;
						
						bSplitViewOn = true;
						}
					}
				else
					view.getLayoutParams().height = iEqualHeight;
				
				// The extra pixels go one per view in list order, not one per row. In the 905 px
				// example, the first two views in m_arrayDays each get 302.
				if (iExtraPixels > 0)
					{
					view.getLayoutParams().height += iExtraPixels;
					iExtraPixels--;
					}

				// The parent is either a row layout or a split layout, so each view is updated
				// through its own parent.
				ViewGroup viewGroup = (ViewGroup) view.getParent();
				viewGroup.updateViewLayout(view, view.getLayoutParams());
				}
			}
		}
	
	protected int getHeightAvailableForData(int h)
		{
		// Relies on the header having been measured already; the header is created in createView.
		return (h - m_textViewHeader.getMeasuredHeight());
		}
	
	//
	// The user has clicked on a day in the grid, fire the onclick listener if it exists
	//
	protected void onDayClicked(Calendar calDay)
		{
		if (m_cOnDayClickedListener != null)
			m_cOnDayClickedListener.onDayClicked(calDay);
		}
	
	/**
	 * The list must not be null, because fillData iterates it directly.
	 */
	public void setData(ArrayList<GridRecord> arrayData)
		{
		m_arrayData = arrayData;
		
		fillData();
		}
	
	public void setMaskPrivate(boolean bEnabled)
		{
		if (m_bMaskPrivate != bEnabled)
			{
			m_bMaskPrivate = bEnabled;
			
			for (EventWeekGridDayView dayView : m_arrayDays)
				dayView.setMaskPrivate(m_bMaskPrivate);
			}
		}
	
	protected void fillData()
		{
		Calendar calCompare = Calendar.getInstance();
		// Keys are day times with the clock set to noon, so every record on the same local date
		// finds the same bucket whatever its time of day.
		HashMap<Long, ArrayList<GridRecord>> mapRecords = new HashMap<Long, ArrayList<GridRecord>>();
		
		//
		// Create a list of days to put events for
		//
		for (EventWeekGridDayView dayView : m_arrayDays)
			{
			calCompare.setTimeInMillis(dayView.getDate().getTimeInMillis());
			calCompare.set(Calendar.HOUR_OF_DAY, 12);
			calCompare.set(Calendar.MINUTE, 0);
			calCompare.set(Calendar.SECOND, 0);
			calCompare.set(Calendar.MILLISECOND, 0);
			
			mapRecords.put(calCompare.getTimeInMillis(), new ArrayList<GridRecord>());
			}
		
		//
		// Put events into the days list
		//
		for (GridRecord gridRecord : m_arrayData)
			{
			calCompare.setTimeInMillis(gridRecord.DisplayDay);
			calCompare.set(Calendar.HOUR_OF_DAY, 12);
			calCompare.set(Calendar.MINUTE, 0);
			calCompare.set(Calendar.SECOND, 0);
			calCompare.set(Calendar.MILLISECOND, 0);
			
			ArrayList<GridRecord> arrayDay = mapRecords.get(calCompare.getTimeInMillis());
			// Records whose day is not shown in the grid have no bucket and are dropped.
			if (arrayDay != null)
				arrayDay.add(gridRecord);
			}
		
		//
		// Sort the events in each day
		//
		Comparator<GridRecord> comparatorGridRecord = new Comparator<EventWeekGridDayView.GridRecord>()
			{
	        @Override
	        public int compare(GridRecord record1, GridRecord record2) 
	        	{
	        	String strNameA = record1.Subject;
	        	String strNameB = record2.Subject;
	        	
	        	if (strNameA == null)
	        		strNameA = "";
	        	if (strNameB == null)
	        		strNameB = "";
	        	
	        	if (record1.Allday == true && record2.Allday == true)
	        		{
	            	return strNameA.compareToIgnoreCase(strNameB);
	        		}
	        	else if (record1.Allday == true && record2.Allday == false)
	        		{
	        		return -1;
	        		}
	        	else if (record1.Allday == false && record2.Allday == true)
	        		{
	        		return 1;
	        		}
	        	else
		        	{
	        		if (record1.DisplayDay < record2.DisplayDay)
						return -1;
	        		else if (record1.DisplayDay > record2.DisplayDay)
						return 1;
	        		
	        		if (record1.StartTime == record2.StartTime)
	        			{
	            		if (record1.EndTime == record2.EndTime)
	            			return strNameA.compareToIgnoreCase(strNameB);
	            		else if (record1.EndTime < record2.EndTime)
	            			return -1;
	            		else if (record1.EndTime > record2.EndTime)
	            			return 1;
	        			}
	        		else
	        			{
	        			if (record1.StartTime < record2.StartTime)
	        				return -1;
	        			else if (record1.StartTime > record2.StartTime)
	            			return 1;
	        			}
	            			
	            	return 0;
		        	}
	        	}
			};
		
		//
		// Sort the events
		//
		for (EventWeekGridDayView dayView : m_arrayDays)
			{
			calCompare.setTimeInMillis(dayView.getDate().getTimeInMillis());
			calCompare.set(Calendar.HOUR_OF_DAY, 12);
			calCompare.set(Calendar.MINUTE, 0);
			calCompare.set(Calendar.SECOND, 0);
			calCompare.set(Calendar.MILLISECOND, 0);

			// The noon key is rebuilt the same way as when the buckets were made, so each view
			// finds the bucket created for its own date.
			ArrayList<GridRecord> arrayDay = mapRecords.get(calCompare.getTimeInMillis());
			if (arrayDay != null)
				{
				Collections.sort(arrayDay, comparatorGridRecord);
				dayView.setData(arrayDay);
				}
			}
		}
	
	/**
	 * Day clicks read the field when they happen, so no click handler needs to be bound again. The
	 * loop only matters for the context-menu hook, which setListenersForDayView installs only when
	 * a record listener exists.
	 */
	public void setOnDayClickedListener(OnDayClickedListener listener)
		{
		m_cOnDayClickedListener = listener;
		
		for (EventWeekGridDayView view : m_arrayDays)
			setListenersForDayView(view);
		}
	
	public void setDisplaySize(int iDisplaySize)
		{
		m_iDisplaySize = iDisplaySize;
		
		for (EventWeekGridDayView view : m_arrayDays)
			view.setDisplaySize(m_iDisplaySize);
		}
	
	/**
	 * The record listener is passed to each existing view, and createView passes it to views built
	 * later through setListenersForDayView.
	 */
	public void setOnRecordClickedListener(OnRecordClickedListener listener)
		{
		m_cOnRecordClickedListener = listener;
		
		for (EventWeekGridDayView view : m_arrayDays)
			{
			view.setOnRecordClickedListener(m_cOnRecordClickedListener);
			setListenersForDayView(view);
			}
		}
	
	public int getGridMode()
		{
		return m_iGridMode;
		}
	
	/**
	 * Called when someone clicks on a day
	 */
	public interface OnDayClickedListener
		{
		void onDayClicked(Calendar calDay);
		void onCreateContextMenu(Calendar calDay, ContextMenu menu, View v,ContextMenuInfo menuInfo);
		}
	
	protected void setListenersForDayView(EventWeekGridDayView view)
		{
		// Without a record listener, no context-menu hook is installed. The hook checks for a day
		// listener only when the menu is opened.
		if (m_cOnRecordClickedListener != null)
			{
			view.setOnRecordClickedListener(m_cOnRecordClickedListener);
		
			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
				{
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
					{
					if (m_cOnDayClickedListener != null)
						{
						EventWeekGridDayView view = (EventWeekGridDayView) v;
			        	Calendar calDay = view.getDate();
			        	
			        	m_cOnDayClickedListener.onCreateContextMenu(calDay, menu, v, menuInfo);
						}
					} 
				});
			}
		}
	
	//
	// Whether the given day of the week shares its grid cell with another day
	//
	private boolean isSplitView(int dayOfWeek) 
	    {
	    // Each case marks the last two days of a week that starts on that day: Friday and Saturday
	    // for Sunday, Thursday and Friday for Saturday, Saturday and Sunday for Monday. For any
	    // other first day nothing is split, and the grid shows only its six cells.
	    switch(m_iFirstDayOfWeek) 
	    	{
	        case Calendar.SUNDAY:
	            return (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.FRIDAY );
	            
       		case Calendar.SATURDAY:
	        	return (dayOfWeek == Calendar.THURSDAY || dayOfWeek == Calendar.FRIDAY);
	            
       		case Calendar.MONDAY:
	        	return (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY);
       		
	        default:
	            return false;
	    	}
	    }
	}
