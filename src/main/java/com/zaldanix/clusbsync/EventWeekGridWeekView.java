/*
 * Shows one week as a header line plus a grid of day cells. Each cell is an EventWeekGridDayView,
 * and a weekend day shares its cell with the day after it, stacked vertically. createView builds
 * the header and the cells from m_calStart, the grid mode and the row and column counts.
 * onSizeChanged then gives every day view an explicit pixel height. fillData groups the stored
 * records by local day, sorts each group and hands it to the matching day view. Changes to dates,
 * grid mode, masking, display size and listeners are pushed to the existing day views, or the grid
 * is rebuilt.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.EventWeekGridDayView.GridRecord;
import com.zaldanix.clusbsync.EventWeekGridDayView.OnRecordClickedListener;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class EventWeekGridWeekView extends LinearLayout {
	public static final String TAG = "EventWeekGridWeekView";

	public static final int GRIDMODE_HORIZONTAL = 0;
	public static final int GRIDMODE_VERTICAL = 1;
	
	/**
	 * setDate copies the start and end times into these fields. m_calStart is the date of the
	 * first cell and the base for every cell offset; m_calEnd is only stored and returned.
	 */
	protected Calendar m_calStart = Calendar.getInstance();
	protected Calendar m_calEnd = Calendar.getInstance();
	
	protected int m_iThemeID = 0;
	
	protected ArrayList<EventWeekGridDayView> m_arrayDays = new ArrayList<EventWeekGridDayView>();
	protected TextView m_textViewHeader = null;
	
	/**
	 * These defaults give 3 rows by 2 columns; initialize switches to 2 by 3 in landscape. m_iRows
	 * also divides the available height in onSizeChanged.
	 */
	protected int m_iRows = 3;
	protected int m_iColumns = 2;
	/**
	 * Kept so that recreateDayViews can refill freshly built day views; it stays null until
	 * setData is called.
	 */
	protected ArrayList<GridRecord> m_arrayData = null;
	protected boolean m_bMaskPrivate = false;
	protected OnDayClickedListener   m_cOnDayClickedListener = null;
	
	protected int m_iGridMode = GRIDMODE_HORIZONTAL;
	protected int m_iDisplaySize = 2;
	
	protected OnRecordClickedListener m_cOnRecordClickedListener = null;

	public EventWeekGridWeekView(Context context) {
		super(context);
		
		initialize();
	}

	/**
	 * setDate runs here before initialize, while the header is still null, so it only stores the
	 * dates and createView then builds the grid from them.
	 */
	public EventWeekGridWeekView(Context context, int iThemeID, Calendar calStart, Calendar calEnd, int iGridMode) {
		super(context);
		
		m_iThemeID   = iThemeID;
		m_iGridMode = iGridMode;
		setDate(calStart, calEnd);
		
		initialize();
	}

	public EventWeekGridWeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize();
	}

	@SuppressLint("NewApi")
	public EventWeekGridWeekView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize();
	}
	
	protected void initialize() {
		if(App.isLandscape(getContext()) == true) {
			m_iRows = 2;
			m_iColumns = 3;
		}
		
		setOrientation(LinearLayout.VERTICAL);
		createView();
	}
	
	/**
	 * Set the date / week for this view
	 * @param calStart
	 */
	public void setDate(Calendar calStart, Calendar calEnd) {
		// Only the millisecond values are copied, so later changes to the caller's Calendar
		// objects do not affect this view.
		m_calStart.setTimeInMillis(calStart.getTimeInMillis());
		m_calEnd.setTimeInMillis(calEnd.getTimeInMillis());
		
		// The header is non-null only once createView has run. The explicit onSizeChanged call
		// gives the new day views their row heights now instead of waiting for the next real size
		// change.
		if(m_textViewHeader != null) {
			recreateDayViews();
			onSizeChanged(getMeasuredWidth(), getMeasuredHeight(), 0, 0);
		}
	}
	
	private void recreateDayViews() {
		// The order matters here. Old children and day references are dropped before createView
		// adds new ones, and masking and data are reapplied because the new day views start
		// without them.
		removeAllViews();
		m_arrayDays.clear();
		createView();
		for(EventWeekGridDayView dayView : m_arrayDays) {
			dayView.setMaskPrivate(m_bMaskPrivate);
		}
		if(m_arrayData != null)
			fillData();
	}
	
	/**
	 * @return the current date
	 */
	public Calendar getStartDate() {
		// Returns a new Calendar, so callers cannot move m_calStart by changing the result.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(m_calStart.getTimeInMillis());
		
		return cal;
	}
	
	/**
	 * @return the current date
	 */
	public Calendar getEndDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(m_calEnd.getTimeInMillis());
		
		return cal;
	}
	
	/**
	 * @param calStart the first day of the week
	 * @return the header text for the 7 days starting at calStart
	 */
	protected String getWeekHeaderString(Calendar calStart, Calendar calEnd) {
		// calEnd is not used: the range always spans 7 days from calStart. Calendar.MONTH is
		// zero-based, so March is passed as 2.
		int iYear  = calStart.get(Calendar.YEAR);
		int iMonth = calStart.get(Calendar.MONTH);
		int iDay   = calStart.get(Calendar.DAY_OF_MONTH);
		
		Log.d(TAG, "getWeekHeaderString() " + iYear + "-" + iMonth + "-" + iDay + ", " + EventsWeekViewActivity.getDateRangeText(getContext(), iYear, iMonth, iDay, 7, false));
		
		return EventsWeekViewActivity.getDateRangeText(getContext(), iYear, iMonth, iDay, 7, false);
	}

	/**
	 * Sets whether this grid is horizontal or vertical
	 * @param iMode GRIDMODE_HORIZONTAL or GRIDMODE_VERTICAL
	 */
	public void setGridMode(int iMode) {
		boolean bDifferent = false;
		// The grid is rebuilt only when the mode actually changes and children already exist;
		// before the first build, only the mode is stored.
		if(m_iGridMode != iMode && getChildCount() > 0) {
			bDifferent = true;
		}
		
		m_iGridMode = iMode;
		if(bDifferent == true) {
			recreateDayViews();
			
			onSizeChanged(getMeasuredWidth(), getMeasuredHeight(), 0, 0);
		}
	}
	
	/**
	 * Create the child views
	 */
	protected void createView() {
		int      iDay;
		int      iSaturdayOrSundayCount;
		LinearLayout layoutColumn = null;
		
		int iRows    = m_iRows;
		int iColumns = m_iColumns;
		Calendar cal = Calendar.getInstance();
		boolean bHorizontal = (m_iGridMode == GRIDMODE_HORIZONTAL);
		
		iSaturdayOrSundayCount = 0;
		
		// Add the header
		m_textViewHeader = new TextView(getContext());
		LinearLayout.LayoutParams   params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		m_textViewHeader.setText(getWeekHeaderString(m_calStart, m_calEnd));
		if(App.useInterfaceV4OrHigher(getContext()) == true) {
			m_textViewHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_month_header_newinterface));
		} else {
			m_textViewHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_month_header));
		}
		m_textViewHeader.setGravity(Gravity.CENTER_HORIZONTAL);
		m_textViewHeader.setBackgroundColor(App.Colors.ColorDayHeaderBackground);		
		if(App.useInterfaceV4OrHigher(getContext()) == true) {
			if(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) == true)
				m_textViewHeader.setTextColor(0xFFFFFFFF);
			else
				m_textViewHeader.setTextColor(0xFF000000);
		}
		addView(m_textViewHeader, params);

		// Each cell's day offset from m_calStart depends on the grid mode. With 3 rows and 2
		// columns, row 1 column 0 is offset 1*2+0=2 in horizontal mode and offset 0*3+1=1 in
		// vertical mode.
		for(int row=0; row<iRows; row++) {
			LinearLayout layoutRow = new LinearLayout(getContext());
			LinearLayout.LayoutParams layoutParms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutRow.setOrientation(LinearLayout.HORIZONTAL);
			addView(layoutRow, layoutParms);
			layoutRow.setTag("dayrow");
			
			for(int column=0; column<iColumns; column++) {
				
				// If we have a Saturday or Sunday then we need to make another, smaller cell
				final int iSaturdayOrSundayCount_MAX = 2;
				// The loop bound reads iSaturdayOrSundayCount as the previous pass left it. When a
				// cell's day is Saturday or Sunday, a second pass runs, and because it adds
				// iDay=1, the following day is placed in the same column. A weekday cell resets
				// the count to 0 and stops after one pass.
				for(iDay=0; iDay<(iSaturdayOrSundayCount == 1 ? iSaturdayOrSundayCount_MAX : 1); iDay++) {
					cal.setTimeInMillis(m_calStart.getTimeInMillis());
					if(bHorizontal == true)
						cal.add(Calendar.DAY_OF_MONTH, row*iColumns + column); 
					else
						cal.add(Calendar.DAY_OF_MONTH, column*iRows + row); 
					
					// If we have Saturday or Sunday then we are going to make a LinearLayout so we can put
					// two views in it.
					if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
						cal.add(Calendar.DAY_OF_MONTH, iDay); 
						
						iSaturdayOrSundayCount = 1;
					} else {
						iSaturdayOrSundayCount = 0;
					}
	
					// For the first of the two weekend days create the column that holds both
					if(iSaturdayOrSundayCount == 1 && iDay == 0) {
						layoutColumn = new LinearLayout(getContext());
						LinearLayout.LayoutParams colParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						colParams.weight = 1.0f;
						layoutColumn.setOrientation(LinearLayout.VERTICAL);
						layoutRow.addView(layoutColumn, colParams);									
					}
					
					EventWeekGridDayView dayView = new EventWeekGridDayView(getContext(), m_iThemeID);
					LinearLayout.LayoutParams colParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					// Stacked weekend views get no weight inside their column, so their shares of
					// the height come only from onSizeChanged.
					if(iSaturdayOrSundayCount == 1) {
						if(iDay == 0)
							layoutColumn.addView(dayView, colParams);
						else if(iDay == 1)
							layoutColumn.addView(dayView, colParams);
					} else {
						colParams.weight = 1.0f;
						layoutRow.addView(dayView, colParams);									
					}
					dayView.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					dayView.setDisplaySize(m_iDisplaySize);
					// A tap reports the date of the tapped day view to onDayClicked, which
					// forwards it to the day listener if one is set.
					dayView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Calendar cal = ((EventWeekGridDayView)v).getDate();
							onDayClicked(cal);
						}
					});
					setListenersForDayView(dayView);
					
					m_arrayDays.add(dayView);
				}
			}
		}
		
		BaseActivity.updateAllFonts(EventWeekGridWeekView.this);
		
		// The view background follows the theme: white for white themes, black otherwise.
		if(BaseActivity.isThemeWhite(m_iThemeID) == true)
			setBackgroundColor(getResources().getColor(R.color.white));
		else
			setBackgroundColor(getResources().getColor(R.color.black));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// A zero height, such as before the first layout pass, leaves the existing heights
		// untouched.
		if(h > 0) {
			// We need to know how much height we have for each row
			int iRowHeight = getHeightAvailableForData(h) / m_iRows;
			int iRowHeightRemainder = getHeightAvailableForData(h) % m_iRows;
			// Rows are at least 100dp high
			int iDensity = (int)(100.0f * App.getDisplayMetrics(getContext()).density);
			// When the minimum applies, the remainder is discarded, so the grid can be taller than
			// the view.
			if(iRowHeight < iDensity) {
				iRowHeightRemainder = 0;
				iRowHeight          = iDensity;
			}
			
			// Now set the height on each day
			for(EventWeekGridDayView dayView : m_arrayDays) {
				Calendar cal = dayView.getDate();
				// A stacked weekend pair splits one row. With a 201 px row, Saturday gets
				// 201/2=100 and Sunday gets 201-100=101, so the pair always adds up to the full
				// row.
				if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
						dayView.getLayoutParams().height = iRowHeight - (iRowHeight / 2);
					} else {
						dayView.getLayoutParams().height = (iRowHeight / 2);
					}
				} else {
					dayView.getLayoutParams().height = iRowHeight;
				}
				// Leftover pixels go one each to the first day views in m_arrayDays order, not to
				// each row.
				if(iRowHeightRemainder > 0) {
					dayView.getLayoutParams().height += iRowHeightRemainder;
					iRowHeightRemainder--;
				}
				ViewGroup viewGroup = (ViewGroup)dayView.getParent();
				viewGroup.updateViewLayout(dayView, dayView.getLayoutParams());
			}
		}
	}
	
	protected int getHeightAvailableForData(int iHeight) {
		// This relies on the header having been measured; before that, its measured height is 0.
		return iHeight - m_textViewHeader.getMeasuredHeight();
	}
	
	/**
	 * This will be called when a day is clicked
	 * @param calDay the day that was clicked
	 */
	protected void onDayClicked(Calendar calDay) {
		if(m_cOnDayClickedListener != null) {
			m_cOnDayClickedListener.onDayClicked(calDay);
		}
	}
	
	/**
	 * Sets the data and refreshes all the views
	 * @param arrayData the data for the week
	 */
	public void setData(ArrayList<GridRecord> arrayData) {
		m_arrayData = arrayData;
				
		fillData();
	}

	/**
	 * Sets whether details will be masked or not
	 * @param bMask whether to mask the record details if they are private
	 */
	public void setMaskPrivate(boolean bMask) {
		if(m_bMaskPrivate != bMask) {
			m_bMaskPrivate = bMask;
			
			for(EventWeekGridDayView dayView : m_arrayDays) {
				dayView.setMaskPrivate(m_bMaskPrivate);
			}
		}
	}
	
	/**
	 * This sends the data to the children
	 */
	protected void fillData() {
		// First break up the data into seperate sets for each day
		HashMap<Long, ArrayList<GridRecord>> mapDays = new HashMap<Long, ArrayList<GridRecord>>();
		// Each day is keyed by its date set to 12:00:00.000 in local time, so any timestamp on the
		// same local day gives the same key. That avoids matching only exact times.
		Calendar cal = Calendar.getInstance();
		for(EventWeekGridDayView dayView : m_arrayDays) {
			cal.setTimeInMillis(dayView.getDate().getTimeInMillis());
			cal.set(Calendar.HOUR_OF_DAY, 12);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			mapDays.put(cal.getTimeInMillis(), new ArrayList<GridRecord>());
		}
		
		// Now sort the data into the arrays
		for(GridRecord   record : m_arrayData) {
			cal.setTimeInMillis(record.DisplayDay);
			cal.set(Calendar.HOUR_OF_DAY, 12);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			ArrayList<GridRecord> arrayDay = mapDays.get(cal.getTimeInMillis());
			if(arrayDay != null) {
				arrayDay.add(record);
			}
		}
		
		// Finally sort them and set them
		Comparator<GridRecord> cmpRecords = new Comparator<GridRecord>() {
			@Override
			public int compare(GridRecord gridLeft, GridRecord gridRight) {
				int        iRVal  = -1;
				String     strLeft  = gridLeft.Subject;
				String     strRight = gridRight.Subject;

				if(strLeft == null)
					strLeft = "";
				if(strRight == null)
					strRight = "";

				if(gridLeft.Allday == true && gridRight.Allday == true) {
					return strLeft.compareToIgnoreCase(strRight);
				} else if(gridLeft.Allday == true && gridRight.Allday == false) {
					return iRVal;
				} else if(gridLeft.Allday == false && gridRight.Allday == true) {
					return 1;
				} else {
					if(gridLeft.DisplayDay < gridRight.DisplayDay) {
						return iRVal;
					} else if(gridLeft.DisplayDay > gridRight.DisplayDay) {
						return 1;
					} else {
						// If the start time and end time are the same then compare subjects
						if(gridLeft.StartTime == gridRight.StartTime) {
							if(gridLeft.EndTime == gridRight.EndTime) {
								return strLeft.compareToIgnoreCase(strRight);
							} else if(gridLeft.EndTime < gridRight.EndTime) {
								return iRVal;
							} else if(gridLeft.EndTime > gridRight.EndTime) {
								return 1;
							}
						} else {
							if(gridLeft.StartTime < gridRight.StartTime) {
								return iRVal;
							} else if(gridLeft.StartTime > gridRight.StartTime) {
								return 1;
							}
						}
					}
				}
				
				return 1;
			}
		};
		// Every day view gets its own sorted list, which is empty when no records matched that
		// day.
		for(EventWeekGridDayView dayView : m_arrayDays) {
			cal.setTimeInMillis(dayView.getDate().getTimeInMillis());
			cal.set(Calendar.HOUR_OF_DAY, 12);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			ArrayList<GridRecord> arrayDay = mapDays.get(cal.getTimeInMillis());
			if(arrayDay != null) {
				Collections.sort(arrayDay, cmpRecords);
				dayView.setData(arrayDay);
			}
		}
	}
	
    public interface OnDayClickedListener {
    	public void onDayClicked(Calendar calDay);
    	public void onCreateContextMenu(Calendar calDay, ContextMenu menu, View childView, ContextMenu.ContextMenuInfo menuInfo);
    }

	/**
	 * Sets the handler for day click event
	 * @param onDayClickedListener the handler
	 */
	public void setOnDayClickedListener(OnDayClickedListener onDayClickedListener) {
		// The listener is reapplied to existing day views because the context-menu hook reads it
		// at menu time.
		m_cOnDayClickedListener = onDayClickedListener;
		
		for(EventWeekGridDayView dayView : m_arrayDays) {
			setListenersForDayView(dayView);
		}
	}

	/**
	 * @param iDisplaySize the display size passed to each day view
	 */
	public void setDisplaySize(int iDisplaySize) {
		m_iDisplaySize = iDisplaySize;
		
		for(EventWeekGridDayView dayView : m_arrayDays) {
			dayView.setDisplaySize(m_iDisplaySize);
		}
	}
	
	/**
     * Setup an interface for a class to be called when the user clicks on a record
     */
    public void setOnRecordClickedListener(OnRecordClickedListener onRecordClickedListener) {
    	m_cOnRecordClickedListener = onRecordClickedListener;
    	
    	for(EventWeekGridDayView dayView : m_arrayDays) {
    		dayView.setOnRecordClickedListener(m_cOnRecordClickedListener);
    		setListenersForDayView(dayView);
    	}
    }

    /**
     * @return GRIDMODE_HORIZONTAL or GRIDMODE_VERTICAL
     */
    public int getGridMode() {
    	return m_iGridMode;
    }
    
    /**
     * The context-menu hook is installed only once a record listener exists. The menu is then
     * built by the day listener, which gets the view's date, and nothing is added when no day
     * listener is set.
     */
    protected void setListenersForDayView(EventWeekGridDayView dayView) {
		if(m_cOnRecordClickedListener != null) {
			dayView.setOnRecordClickedListener(m_cOnRecordClickedListener);
			
			dayView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					if(m_cOnDayClickedListener != null) {
						Calendar cal = ((EventWeekGridDayView)v).getDate();
						m_cOnDayClickedListener.onCreateContextMenu(cal, menu, v, menuInfo);
					}
				}
			});
		}
	}

}
