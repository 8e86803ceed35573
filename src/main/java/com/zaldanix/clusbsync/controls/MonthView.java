/*
 * Shows one calendar month as a grid of day cells inside a RelativeLayout. It works in one of two
 * ways: it builds nested LinearLayout and TextView children, or, in draw mode, it paints the
 * title, day numbers and dots itself in onDraw. loadSettings runs from every constructor. It reads
 * XML attributes and preferences, then in order builds the paints, the title string, the child
 * views, the record-day rectangles and the cell rectangles; onMeasure repeats the rebuild when the
 * measured size changes. All layout math shares one scheme: the width is split over 7 columns and
 * the height over the week rows, and leftover pixels go one each to the first columns or rows. The
 * cells live in m_rectDaysOfMonth[week][column], which drawBorders, onDrawMonth and
 * initializeDayRects read. The month's days are one flat array where index x sits at row x/7 and
 * column x%7, and each cell whose day number is 1 toggles whether the walk is inside the shown
 * month.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.ColorSettings;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.options.DayOfMonthInfo;
import com.zaldanix.clusbsync.options.DayOfWeekInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MonthView extends RelativeLayout
{
    private final static String TAG = "MonthView";

    // General parameters.
    public MonthInfo         m_cMonthInfo       = null;
    /**
     * Pixel width used by every layout calculation; zero means no size is known yet, and the view,
     * rect and border builders return early.
     */
    private int              m_iWidth           = 0;
    /**
     * Pixel height, split between title, weekday header and week rows; zero also disables layout.
     */
    private int              m_iHeight          = 0;
    /**
     * Base text size in pixels; the title and weekday header heights and title font derive from it
     * (2x and 1.5x).
     */
    private int              m_iTextSize        = 0;
    private boolean          m_bShowMonth       = true;
    private OnDayClickListener m_cOnDayClickListener = null;
    public  int              m_iThemeID         = 0;
    /**
     * Bit flags: GRIDMODE_OUTSIDE (1) and GRIDMODE_INSIDE (2) are tested with &, so GRIDMODE_BOTH
     * (3) turns on both the outer border and the inner lines.
     */
    private int              m_iGridMode        = MonthView.GRIDMODE_DEFAULT;
    private boolean          m_bDayOfWeekVisible= false;
    private boolean          m_bMinimalWeeks    = false;
    /**
     * A Calendar day-of-week constant (1 is Calendar.SUNDAY), replaced from the firstDayOfWeek
     * preference in loadSettings; it decides which columns count as weekend.
     */
    private int              m_iStartDayOfWeek  = 1;
    private boolean          m_bShowOtherMonths = false;
    private int              m_iBorderColor            = Color.BLACK;
    /**
     * Day-of-month number of the selected day; values outside 1..31, including the default 0, mean
     * nothing is selected.
     */
    private int              m_iSelectedDay            = 0;
    private int              m_iBackgroundColorWeekend = 0;
    private int              m_iBackgroundColorToday   = 0;
    private int              m_iBorderColorToday       = 0;
    private int              m_iBackgroundColorHoliday = 0;
    private int              m_iBorderColorHoliday     = 0;
    /**
     * The paints below are all recreated by initializePaint from the colour fields above, so those
     * fields must be set before it runs.
     */
    private Paint            m_paintBorder             = null;
    private Paint            m_paintBorderToday        = null;
    private Paint            m_paintBorderSelected     = null;
    private Paint            m_paintBackgroundWeekend  = null;
    private Paint            m_paintBackgroundToday    = null;
    private Paint            m_paintBackgroundHoliday  = null;
    private Paint            m_paintBorderHoliday      = null;
    private Paint            m_paintDayBackground      = null;
    private Paint            m_paintBorderTodayDark    = null;
    private Paint            m_paintBackgroundWeekday  = null;
    private TextPaint        m_paint                   = null;
    private TextPaint        m_paintTitle              = null;
    private TextPaint        m_paintBoldTitle          = null;
    private TextPaint        m_paintWithDate           = null;
    private TextPaint        m_paintToday              = null;
    private TextPaint        m_paintWeekend            = null;
    /**
     * When true, days are painted in onDrawMonth and initializeViews builds nothing; when false,
     * TextView children carry the day numbers.
     */
    private boolean          m_bUseDrawMode            = false;
    public  boolean          m_bUseDots                = false;
    /**
     * Maps each DayOfMonthInfo object of the current month to its TextView, so refreshColors can
     * recolour days without rebuilding; it is filled only in view mode.
     */
    private final HashMap<DayOfMonthInfo, TextView> m_hashDays = new HashMap<>();
    /**
     * Cell rectangles of days flagged m_bHasRecord, copied from m_rectDaysOfMonth by
     * initializeDayRects and filled with the holiday colours in drawBorders.
     */
    private final ArrayList<RectF> m_arrayRecordDays  = new ArrayList<RectF>();
    /**
     * Set in loadSettings when the shown month is the current month; it thickens the outer border
     * and picks the dark today border paint.
     */
    private boolean             m_bIsTodayMonth      = false;
    /**
     * Scratch rectangle reused by getCenterTextBounds on every text draw, so no Rect is allocated
     * per day.
     */
    private final Rect m_rectTextBounds = new Rect();
    private String m_sMonthName = null;
    private Rect m_rectBorderOuter = null;
    private Rect m_rectMonthTitle = null;
    private Rect m_rectDaysOfWeek = null;
    /**
     * Indexed [week][column]; sized from getWeeksPerMonth and getDaysPerWeek when initializeRects
     * last ran, and null until a non-zero size is known.
     */
    private Rect[][] m_rectDaysOfMonth = null;
    /**
     * Outer border thickness in pixels. It is 2*density for the current month, 0 without
     * GRIDMODE_OUTSIDE and 1 otherwise, and it is subtracted from the usable width and height.
     */
    private int m_iBorderOuterWidthPX = 1;

	public static final int GRIDMODE_NONE    = 0; // No grid.
	public static final int GRIDMODE_OUTSIDE = 1; // Same as GRIDMODE_DEFAULT.
	public static final int GRIDMODE_INSIDE  = 2; // Grid for days only.
	public static final int GRIDMODE_BOTH    = 3; // Both.
	public static final int GRIDMODE_DEFAULT = GRIDMODE_OUTSIDE;

	private boolean m_bUseInterfaceV4          = true;

	/**
	 * Holds a year, a 0-based Calendar month and the flat day array from DayOfMonthInfo.getAll,
	 * which also carries days of neighbouring months that fill the first and last weeks.
	 */
	public static class MonthInfo
	{
        public int              m_iYear        = 0;
        public int              m_iMonth       = 0;
        public DayOfMonthInfo[] m_cDaysOfMonth = null;
        
        public MonthInfo(int iYear, int iMonth, int iHighlightDay)
        {
            m_iYear  = iYear;
            m_iMonth = iMonth;
            // iHighlightDay is passed straight to DayOfMonthInfo.getAll; this class does not read
            // it again.
            m_cDaysOfMonth = DayOfMonthInfo.getAll(iYear, iMonth, iHighlightDay);
        }
        
        /**
         * Returns DayOfMonthInfo object for the specified date or null
         * if not found.
         * @param iYear
         * @param iMonth
         * @param iDay
         * @return
         */
        public DayOfMonthInfo getDay(int iYear, int iMonth, int iDay)
        {
        	// Out-of-range arguments return null before scanning; the month range uses Calendar's
        	// 0-based constants.
        	if(iYear<=0) return null;
        	if(iMonth<Calendar.JANUARY || iMonth>Calendar.DECEMBER) return null;
        	if(iDay<=0 || iDay>31)   return null;
        	
        	// Linear scan that returns the first exact year, month and day match; leading or
        	// trailing days of other months can match too, since each carries its own month and
        	// year.
        	for(DayOfMonthInfo cDay : m_cDaysOfMonth)
        	{
        		if(cDay.m_iYear==iYear && 
                   cDay.m_iMonth==iMonth && 
                   cDay.m_iDay==iDay)
                {
        			return cDay;
                }
        	}
        	return null;
        }
	}
	
	/**
	 * Clickable day object.
	 */
	public interface OnDayClickListener
    {
        /**
         * iMonth is 0-based as in Calendar, taken from the clicked DayOfMonthInfo.
         */
        void onDayClick(int iYear, int iMonth, int iDay);
    }
	
    //##################################################################
    public MonthView(Context context) 
    {
        super(context);
        // With no attributes, loadSettings keeps the field defaults and does not create a
        // MonthInfo.
        loadSettings(null, 0);
    }

    //##################################################################
    public MonthView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        // Attributes given here are read by loadSettings, which also creates a MonthInfo for the
        // current month and applies the black theme.
        loadSettings(attrs, 0);
    }

    //##################################################################
    public MonthView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        loadSettings(attrs, defStyle);
    }
    
    /**
     * Create new MonthView.
     * @param context
     * @param cMonthInfo - MonthInfo object for the month you want to show.
     */
    public MonthView(Context context, MonthInfo cMonthInfo, int iThemeID, int iWidth, int iHeight, int iTextSize, boolean bUseDrawMode, boolean bShowMonth, boolean bMinimalWeeks, int iGridMode, boolean bUseDots)
    {
    	super(context);
    	// All fields are assigned before loadSettings because it reads m_cMonthInfo, m_iGridMode,
    	// m_bUseDrawMode and the size to build views and rects.
    	m_cMonthInfo  = cMonthInfo;
    	m_iWidth      = iWidth;
        m_iHeight     = iHeight;
    	m_iTextSize   = iTextSize;
    	m_iThemeID    = iThemeID;
    	m_bUseDrawMode= bUseDrawMode;
    	m_bShowMonth  = bShowMonth;
    	m_bMinimalWeeks = bMinimalWeeks;
    	m_iGridMode     = iGridMode;
    	m_bUseDots = bUseDots;
        loadSettings(null, 0);
        // loadSettings already built the paints, but only now are the theme colours known;
        // onThemeChanged sets them and rebuilds every paint.
        onThemeChanged();
        // Rebuilding the paints resets the day text size to m_iTextSize, so the fitted size is
        // computed again after the theme colours are applied.
        if(m_bUseInterfaceV4==true && m_bUseDrawMode==true && m_rectDaysOfMonth!=null)
        {
        	fixDayOfMonthTextSize();
        }
    }
    
    /**
     * Create new MonthView.
     * @param context
     * @param cMonthInfo - MonthInfo object for the month you want to show.
     */
    public MonthView(Context context, MonthInfo cMonthInfo, int iThemeID, int iWidth, int iHeight, int iTextSize)
    {
        // Defaults: view mode, no dots, title shown, full weeks, outer grid only.
        this(context, cMonthInfo, iThemeID, iWidth, iHeight, iTextSize, false, false);
    }
    
    public MonthView(Context context, MonthInfo cMonthInfo, int iThemeID, int iWidth, int iHeight, int iTextSize, boolean bUseDrawMode, boolean bUseDots)
    {
    	this(context, cMonthInfo, iThemeID, iWidth, iHeight, iTextSize, bUseDrawMode, true, false, GRIDMODE_DEFAULT, bUseDots);
    }
    
    /**
     * Create new MonthView.
     * @param context
     * @param cMonthInfo - MonthInfo object for the month you want to show.
     * @param iThemeID
     * @param iWidth
     * @param iHeight
     * @param iTextSize
     * @param bShowMonth - Show the month year at the top?
     * @param iGridMode - Can be: GRIDMODE_NONE, GRIDMODE_OUTSIDE, GRIDMODE_INSIDE, GRIDMODE_BOTH
     */
    public MonthView(Context context, MonthInfo cMonthInfo, int iThemeID, int iWidth, int iHeight, int iTextSize, boolean bShowMonth, boolean bMinimalWeeks, int iGridMode)
    {
        // View mode and no dots, with the caller choosing title, minimal weeks and grid mode.
        this(context, cMonthInfo, iThemeID, iWidth, iHeight, iTextSize, false, bShowMonth, bMinimalWeeks, iGridMode, false);
    }
    
    public void setOnDayClickListener(OnDayClickListener cListener)
    {
        m_cOnDayClickListener = cListener;
    }
    
    /**
     * Set how the grid should be drawn. 
     * @param iGridMode
     */
    public void setGridMode(int iGridMode)
    {
    	// Only stores the flags; the outer border width and rects computed in loadSettings are not
    	// recomputed, so the change shows at the next draw.
    	m_iGridMode  = iGridMode;
    }
    
    /**
     * Sets the day of week name visible or invisible.
     * @param bVisible
     */
    public void setDayOfWeekVisible(boolean bVisible)
    {
    	m_bDayOfWeekVisible = bVisible;	
    	// The weekday header changes the top of every day cell, so the rects are rebuilt at once.
    	reinitializeRects();
    }
    
    public void setMinimalWeeks(boolean bMinimalWeeks)
    {
    	// getWeeksPerMonth reads this flag whenever it is called, but m_rectDaysOfMonth keeps its
    	// current row count until the rects are rebuilt.
    	m_bMinimalWeeks = bMinimalWeeks;
    }
    
    public void setMonthInfo(MonthInfo cMonthInfo)
    {
    	m_cMonthInfo = cMonthInfo;
    	
    	// Record-day rects and cell rects are rebuilt for the new month; child views and the title
    	// string are not.
    	reinitializeRects();
    }
    
    public void setShowOtherMonths(boolean bShow)
    {
    	m_bShowOtherMonths = bShow;
    }

    /**
     * Returns the number of weeks we need when "Minimal weeks" is set.
     * @return
     */
    private int getWeeksRequired()
    {
    	// Returns 0 when there is no MonthInfo or no day numbered 1.
    	if(m_cMonthInfo!=null)
    	{
	        // Scans from the end, so the last cell with day 1 is found; when trailing days exist,
	        // that is the first of the next month.
	        for(int x=(m_cMonthInfo.m_cDaysOfMonth.length-1);x>=0; x--)
	        {
	        	if(m_cMonthInfo.m_cDaysOfMonth[x].m_iDay==1)
	        	{
	        		// Rounds the index up to whole weeks: the month starts at column 3 with 31
	        		// days, so the next month's day 1 sits at index 34 and (34+6)/7 = 5 rows.
	        		return (x+(getDaysPerWeek()-1))/getDaysPerWeek();
	        	}
	        }
    	}
    	
    	return 0;
    }
    
    private String getMonthName(Calendar calendar)
    {
    	ClxSimpleDateFormat  month;
    	ClxSimpleDateFormat  year;
    	String         monthTitle;
    	
    	// The month name and the four-digit year are formatted separately and then passed to the
    	// month_title string resource, with the year first put through the year_value resource.
    	month = new ClxSimpleDateFormat("MMMM");
    	year  = new ClxSimpleDateFormat("yyyy");

    	monthTitle = Utility.getString(
    		getContext().getString(R.string.month_title),
    		month.format(calendar.getTime()),
    		Utility.getString(getContext().getString(R.string.year_value), year.format(calendar.getTime())));
    	
    	return monthTitle;
    }
    
    /**
     * Builds the child views used when not in draw mode.
     */
    private void initializeViews()
    {
    	// Builds a vertical LinearLayout holding an optional title row, an optional weekday row
    	// and one horizontal row per week, each with a vertical cell per day. Callers must remove
    	// the old children first, since this only adds.
    	LinearLayout.LayoutParams  layoutLinear;
    	RelativeLayout.LayoutParams layout;
    	LinearLayout        month;
    	LinearLayout        week;
    	LinearLayout        day;
    	TextView            text;
    	
    	int iCurrentWeekInMonth = 0;
    	int iFirstMonth = -1;
    	
    	String   sDay;
        boolean  bSundayOrSaturday;
        int      iTextColor;
        DayOfMonthInfo day_of_month;
        boolean  bToday;
        Calendar today;
        int      iTodayDay    = 0;
        
    	// In draw mode, and before a size is known, no children are built.
    	if(m_bUseDrawMode==true) return;
    	if(m_iWidth==0 || m_iHeight==0) return;

    	final int DAYS_PER_WEEK = getDaysPerWeek();
        ClxSimpleDateFormat  year;
        ClxSimpleDateFormat  month_name;
    	
    	month_name = new ClxSimpleDateFormat("MMMM");
    	year       = new ClxSimpleDateFormat("yyyy");
    	Calendar calendar = Calendar.getInstance();

        // Text color depends on currently selected theme.
    	iTextColor = getTextColor();

        // Get height of the day of week.
    	final int HEIGHT_DAYOFWEEK = getHeightForDaysOfWeek();
        
        today = Calendar.getInstance();
        
        // m_cMonthInfo is dereferenced from here on, so view mode needs a MonthInfo.
        Log.d(TAG, "initializeViews("+m_cMonthInfo.m_iMonth+"-"+m_cMonthInfo.m_iYear+") START");
        
        // The old TextViews are no longer shown, so the map is emptied before new ones are added.
        m_hashDays.clear();
        
        // The root layout takes the full stored size; row heights inside it come from the same
        // height math the cell rects use.
        layout = new RelativeLayout.LayoutParams( m_iWidth, m_iHeight);
        month = new LinearLayout(getContext());
        month.setLayoutParams(layout);
        month.setOrientation(LinearLayout.VERTICAL);
        addView(month);
        
        // Find out if we're showing today.
        if(calendar.get(Calendar.YEAR)==m_cMonthInfo.m_iYear && 
           calendar.get(Calendar.MONTH)==m_cMonthInfo.m_iMonth)
        {
        	// Non-zero only when the current month is shown; here it is used only to bold the
        	// title.
        	iTodayDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
        
        // Set the date to the first day of the month and year of the current MonthInfo object.
        calendar.set(Calendar.YEAR, m_cMonthInfo.m_iYear);
        calendar.set(Calendar.MONTH, m_cMonthInfo.m_iMonth);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        if(m_bShowMonth==true)
        {
        	// Title row height is twice the text size, matching getHeightForMonthTitle, so rows
        	// below line up with the cell rects.
        	layoutLinear = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, getHeightForMonthTitle());
            text = new TextView(getContext());
            text.setLayoutParams(layoutLinear);
            text.setText(m_sMonthName);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(m_iTextSize*1.5));
            text.setTextColor(iTextColor);
            text.setGravity(Gravity.CENTER);
            // The params object is already attached to the TextView, so setting its margin here
            // still applies at layout.
            layoutLinear.topMargin = getPaddingTop();
            
            if(iTodayDay>0)
            {
            	text.setTypeface(Typeface.DEFAULT_BOLD);
            }
            month.addView(text);
        }
        
        // If day of week is visible, add some text views.
        if(m_bDayOfWeekVisible==true)
        {
	        layoutLinear = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, HEIGHT_DAYOFWEEK);
	        if(m_bShowMonth==false)
	        {
	        	// Add some margin from top.
	        	layoutLinear.topMargin = getPaddingTop();
	        }
	        week = new LinearLayout(getContext());
	        week.setLayoutParams(layoutLinear);
	        week.setGravity(Gravity.CENTER);
	        month.addView(week);
	        
	        if(m_bUseInterfaceV4==true)
	        {
	        	week.setBackgroundColor(App.Colors.ColorDayOfWeekBackground);
	        }
	        
	        // Seven DayOfWeekInfo entries are requested for m_iStartDayOfWeek, and the symbol of
	        // each one labels its column.
	        DayOfWeekInfo[] Daynames = DayOfWeekInfo.getAll(7, m_iStartDayOfWeek, false, null);
	        
	        for(int x=0; x<DAYS_PER_WEEK; x++)
	        {
	        	sDay = Daynames[x].m_sSymbol;
	        	
            	// Each header cell uses the same per-column width as the day cells below,
            	// remainder pixels included, so headers sit over their columns.
            	layoutLinear = new LinearLayout.LayoutParams(getWidthPerDay(x), LayoutParams.WRAP_CONTENT);
                text = new TextView(getContext());
                text.setLayoutParams(layoutLinear);
                text.setText(sDay);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSize);
                
                // Header text is white or black for contrast against the header background colour
                // set above.
                if(m_bUseInterfaceV4==true)
                {
                	if(ColorSettings.isColorDark(App.Colors.ColorDayOfWeekBackground)==true)
                	{
                		text.setTextColor(Color.WHITE);
                	}
                	else
                	{
                		text.setTextColor(Color.BLACK);
                	}
                }
                else
                {
	                text.setTextColor(iTextColor);
                }
                text.setGravity(Gravity.CENTER);
                week.addView(text);
	        }
        }
        
        int HEIGHT_PER_WEEK = 0;
        // The first week row's height uses index 0, so it gets one of the remainder pixels when
        // the height does not divide evenly.
        HEIGHT_PER_WEEK = getHeightPerWeek(0);
    	layoutLinear = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, HEIGHT_PER_WEEK);
        week = new LinearLayout(getContext());
        week.setLayoutParams(layoutLinear);
        // The extra 1 pixel on the left is added to the left padding of every week row.
        week.setPadding(1 + getPaddingLeft(),0, getPaddingRight(),0);
        month.addView(week);

        // Only add some margin from top if we're not showing the title or day of week.
        // Otherwise they'll have top margin.
        if(m_bShowMonth==false && m_bDayOfWeekVisible==false)
        {
        	// This is the first row.
        	// Add some empty space at top.
        	layoutLinear.topMargin = getPaddingTop();
        }

        // Walks every day in the flat array, placing it in the current week row and starting a new
        // row after each seventh cell.
        bToday = false;
        int day_count = m_cMonthInfo.m_cDaysOfMonth.length;
        boolean bInsideMonth = false;
        for(int x=0; x<day_count; x++)
        {
        	// Get DayOfMonthInfo
        	day_of_month = m_cMonthInfo.m_cDaysOfMonth[x];

        	// Check if we're inside the displayed month.
        	if(day_of_month.m_iDay==1)
        	{
        		// The first day 1 enters the shown month, since earlier cells belong to the
        		// previous month; the next day 1 (the following month) leaves it.
        		bInsideMonth = !bInsideMonth;
        		if(iFirstMonth==-1)
        		{
        			// Records the month of the first day 1 seen, which is the shown month; it
        			// stays -1 for the leading days of the previous month.
        			iFirstMonth = day_of_month.m_iMonth;
        		}
        	}
        	
            // Check if this day is today.
            if(day_of_month.m_iYear == today.get(Calendar.YEAR) &&
               day_of_month.m_iMonth == today.get(Calendar.MONTH) &&
               day_of_month.m_iDay == today.get(Calendar.DAY_OF_MONTH))
            {
               bToday = true;
            }
            else
            {
               bToday = false;
            }
            
            // If we're on Saturday or Sunday we'll have to change text color.
            if(m_iStartDayOfWeek==Calendar.SUNDAY)
            {
            	// Sunday start puts the weekend in columns 0 and 6.
            	bSundayOrSaturday = ((x%DAYS_PER_WEEK) == 0 || (x%DAYS_PER_WEEK) == DAYS_PER_WEEK-1);
            }
            else if(m_iStartDayOfWeek==Calendar.SATURDAY)
            {
            	// Saturday start puts the weekend in columns 0 and 1.
            	bSundayOrSaturday = ((x%DAYS_PER_WEEK) == 0 || (x%DAYS_PER_WEEK) == 1);
            }
            else
            {
            	// Any other start day marks the last two columns, 5 and 6, as weekend.
            	bSundayOrSaturday = ((x%DAYS_PER_WEEK) == DAYS_PER_WEEK-2 || (x%DAYS_PER_WEEK) == DAYS_PER_WEEK-1);
            }
        	
        	// The cell takes its column's width and its week's height, with the same remainder
        	// pixels as the rects.
        	layoutLinear = new LinearLayout.LayoutParams(getWidthPerDay(x%DAYS_PER_WEEK), getHeightPerWeek(iCurrentWeekInMonth));
        	day = new LinearLayout(getContext());
        	day.setLayoutParams(layoutLinear);
        	day.setOrientation(LinearLayout.VERTICAL);
        	
        	// Only do the following if the device SDK version is at LEAST 4.
        	if(App.GetSdkVersion()>=4)
        	{
        		day.setGravity(Gravity.CENTER);
        	}
        	
	        layoutLinear = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	if(App.GetSdkVersion()>=4)
        	{
        		layoutLinear.gravity = Gravity.CENTER;
        	}
            text = new TextView(getContext());
            text.setLayoutParams(layoutLinear);
            sDay = Integer.toString(day_of_month.m_iDay);
            text.setText(sDay);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSize);
            text.setTextColor(iTextColor);
        	if(App.GetSdkVersion()>=4)
        	{
        		text.setGravity(Gravity.CENTER);
        	}
        	
        	// Stores the TextView under this DayOfMonthInfo so refreshColors can find it later.
        	m_hashDays.put(day_of_month, text);
        	
        	// Add the text to the LinearLayout so it's positioned just like it's supposed to be.
            day.addView(text);
            
            if(day_of_month.m_listDotColors!=null && day_of_month.m_listDotColors.size()>0)
            {
            	DisplayMetrics metrics = App.getDisplayMetrics(getContext());
            	
                LinearLayout dotLayout = null;
                // Dots are 5dp with 2dp margins; at density 2 that is a 10px dot and 4px margins.
                int iDot = (int) (metrics.density * 5);
                int iPad = (int) (metrics.density * 2);
                // Dots per row is the cell width over one dot plus two margins, e.g. a 60px cell
                // with 10px dots and 4px margins gives 60/18 = 3.
                int iDotsPerRow = getWidthPerDay(x%DAYS_PER_WEEK) / (iDot+iPad+iPad);
                for(Integer dotColor : day_of_month.m_listDotColors)
                {
                    // A new horizontal dot row starts only once the current one has more than
                    // iDotsPerRow children, so each row holds iDotsPerRow+1 dots before wrapping.
                    if(dotLayout==null || dotLayout.getChildCount()>iDotsPerRow)
                    {
                        // Create the dot layout.
                        dotLayout = new LinearLayout(getContext());
                        dotLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                        dotLayout.setOrientation(LinearLayout.HORIZONTAL);
                        day.addView(dotLayout);
                    }

                    CircleDrawable circleDrawable;
                    // Each dot is a CircleDrawable of size iDot in the given colour, set as the
                    // background of a square View of that size.
                    circleDrawable = new CircleDrawable(iDot, dotColor);

                    View shapeView = new View(getContext());
                    shapeView.setBackground(circleDrawable);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iDot, iDot);
                    layoutParams.leftMargin = iPad;
                    layoutParams.topMargin  = iPad;
                    shapeView.setLayoutParams(layoutParams);

                    dotLayout.addView(shapeView);
                }
            }

            // Add date to the month views layout.
            week.addView(day);

            // Only days of the shown month (those matching iFirstMonth) are clickable unless other
            // months are shown; leading days never match because iFirstMonth is still -1 for them.
            if(m_cOnDayClickListener!=null && (iFirstMonth==day_of_month.m_iMonth || m_bShowOtherMonths==true))
            {
                day.setBackgroundResource(android.R.drawable.list_selector_background);
                day.setFocusable(true);
            
                // Copies of the date are captured as finals for the anonymous listener, since
                // day_of_month changes each iteration.
                final int iFinalDay   = day_of_month.m_iDay;
                final int iFinalMonth = day_of_month.m_iMonth;
                final int iFinalYear  = day_of_month.m_iYear;
                day.setOnClickListener(new View.OnClickListener() 
                {
                    public void onClick(View v) 
                    {
                        m_cOnDayClickListener.onDayClick(iFinalYear, iFinalMonth, iFinalDay);
                    }
                });
            }
            
            // Days that belong in this month will be opaque. (solid)
            if(bInsideMonth==true)
            {
            	// Inside the shown month, today's colour wins over the weekend colour; other days
            	// keep the theme text colour.
            	if(bToday==true)
                {
                    text.setTextColor(getTodayTextColor());
                }
                else if(bSundayOrSaturday==true)
                {
                    text.setTextColor(getWeekendTextColor());
                }
            }
            else
            {
            	// INVISIBLE keeps the cell's space, so the grid columns stay aligned.
            	if(m_bShowOtherMonths==false)
            	{
            		// Hide this date.
            		text.setVisibility(View.INVISIBLE);
            	}
            	else
            	{
            		// Under interface V4, every day of another month is grey, even today or a
            		// weekend.
            		if(m_bUseInterfaceV4==true)
            		{
            			// Fade all months that belong to other months.
            			text.setTextColor(Color.GRAY);
            		}
	            	else if(bToday==true)
	            	{
	                    text.setTextColor(getTodayTextColor());
	            	}
	            	else if(bSundayOrSaturday==true)
	                {
	            		text.setTextColor(getWeekendTextColor());
	                }
	            	else
	            	{
	            		// Fade all months that belong to other months.
	            		text.setTextColor(Color.GRAY);
	            	}
            	}
            }
            
            // If we're finished with this week start a new one.
            if(((x+1)%DAYS_PER_WEEK) == 0)
            {
            	// At the end of a row with minimal weeks on, the walk stops when it is inside a
            	// month and this row's last day does not belong to iFirstMonth.
            	if(bInsideMonth==true && m_bMinimalWeeks==true && day_of_month.m_iMonth!=iFirstMonth)
            	{
            		// We're inside a month and we need to display the minimal number of weeks.
            		// We've reached the end. We can leave.
            		break;
            	}

            	// A new row is added only if more days follow, so no empty row is left after the
            	// last day.
            	if((x+1)<day_count)
        		{
	            	iCurrentWeekInMonth++;
	            	HEIGHT_PER_WEEK = getHeightPerWeek(iCurrentWeekInMonth);
	            	layoutLinear = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, HEIGHT_PER_WEEK);
	                week = new LinearLayout(getContext());
	                week.setLayoutParams(layoutLinear);
	                week.setPadding(1 + getPaddingLeft(),0, getPaddingRight(),0);
	                month.addView(week);
        		}
            	else
            	{
            		break;
            	}
            }
        }
        
        Log.d(TAG, "initializeViews() END");
    }

    /**
     * Returns the number of weeks needed to show the selected month.
     * @return
     */
    private int getWeeksPerMonth()
    {
    	// Six rows cover any month layout; minimal weeks uses the computed need instead.
    	int iRet = 6;
    	
    	if(m_bMinimalWeeks==true)
    	{
    		iRet = getWeeksRequired();
    	}

    	// Limit to the weeks available in the month info.
    	if(m_cMonthInfo!=null && m_cMonthInfo.m_cDaysOfMonth!=null)
    	{
    		// Capped at whole weeks in the day array, e.g. 35 days gives at most 5 rows even
    		// without minimal weeks.
    		if((m_cMonthInfo.m_cDaysOfMonth.length/getDaysPerWeek()) < iRet)
    		{
    			iRet = m_cMonthInfo.m_cDaysOfMonth.length/getDaysPerWeek();
    		}
    	}
    	
    	return iRet;
    }
    
    /**
     * Only the white theme gets black text; any other theme ID, including 0, gets white.
     */
    private int getTextColor()
    {
        // Text color depends on currently selected theme.
        if(m_iThemeID==R.style.CLTheme_White)
        {
            return Color.BLACK;
        }
        return Color.WHITE;
    }
    
    /**
     * Splits the usable width over 7 columns and gives one extra pixel to each of the first (width
     * % 7) columns. For example, 303px gives 43 with remainder 2, so columns 0 and 1 are 44 wide
     * and the rest 43, totalling 303.
     */
    private int getWidthPerDay(int iDay)
    {
    	int iDaysPerWeek = getDaysPerWeek();
    	int WIDTH_PER_DAY = getWidthPerWeek() / iDaysPerWeek;
    	int iLeftOver = getWidthPerWeek() % iDaysPerWeek;
    	if(iLeftOver>0)
    	{
    		if(iLeftOver>iDay)
    		{
    			WIDTH_PER_DAY++;
    		}
    	}
    	return WIDTH_PER_DAY;
    }
    
    /**
     * Inclusive sum of widths up to iDay; a negative iDay returns 0, which initializeRectDay
     * relies on for column 0.
     */
    private int getWidthPerDaySum(int iDay)
    {
    	int iRet=0;

    	for(int x=0; x<=iDay; x++)
    	{
    		iRet = iRet + getWidthPerDay(x);
    	}
    	
    	return iRet;
    }
    
    private int getWidthPerWeek()
    {
    	// The border is subtracted twice, once for each side.
    	return m_iWidth - (getPaddingLeft()+getPaddingRight() + m_iBorderOuterWidthPX*2);
    }
    
    private int getHeightForMonthTitle()
    {
    	int iRet = 0;
	
    	if(m_bShowMonth==true)
    	{
    		// Twice the text size when the title is shown, 0 otherwise.
    		iRet = m_iTextSize*2;
    	}
    	
    	return iRet;
    }
    
    /**
     * Return view height per week.
     * Total heights for the days of the month is : [height of the control] - [height of the Month title] - [height of the Days of week title]
     * @return
     */
    private int getHeightPerWeek(int iWeek)
    {
    	// Holds the number of week rows from getWeeksPerMonth.
    	int DAYS_PER_WEEK = getWeeksPerMonth();
    	
    	// Total heights for the days of the month is : [height of the control] - [height of the Month title] - [height of the Days of week title]
    	int iTotalHeight = 0;
    	if(m_bShowMonth==true)
    	{
    		// With the title hidden, getHeightForMonthTitle is already 0, so both branches give
    		// the same result; only the bottom border is subtracted.
    		iTotalHeight = m_iHeight - ((getPaddingTop() + getPaddingBottom()) + getHeightForMonthTitle() + getHeightForDaysOfWeek()) - m_iBorderOuterWidthPX;
    	}
    	else
    	{
    		iTotalHeight = m_iHeight - ((getPaddingTop() + getPaddingBottom()) + getHeightForDaysOfWeek()) - m_iBorderOuterWidthPX;
    	}

    	// For example, height 400 with no padding, text size 20 and header shown gives 400-40-30-1
    	// = 329; over 6 rows that is 54 remainder 5, so rows 0 to 4 get 55 and row 5 gets 54.
    	int HEIGHT_PER_WEEK = iTotalHeight/DAYS_PER_WEEK;
    	
    	// Check if we need to add more height to the week.
    	int iRemainder  = iTotalHeight % DAYS_PER_WEEK;
    	
    	if(iRemainder>0)
    	{
    		if(iRemainder>iWeek)
    		{
    			HEIGHT_PER_WEEK+=1;
    		}
    	}
    	
    	return HEIGHT_PER_WEEK;
    }
    
    /**
     * Inclusive sum of row heights up to iWeek, used to offset the top of later rows.
     */
    private int getHeightPerWeekSum(int iWeek)
    {
    	int iRet=0;

    	for(int x=0; x<=iWeek; x++)
    	{
    		iRet = iRet + getHeightPerWeek(x);
    	}
    	
    	return iRet;
    }
    
    private int getTodayIndex()
    {
    	int   iDayCounter;
    	int   iDay;
    	int   iMonth;
    	int   iYear;

    	Calendar now;
		now = Calendar.getInstance();
		
		iYear  = now.get(Calendar.YEAR);
		iMonth = now.get(Calendar.MONTH);
		iDay   = now.get(Calendar.DAY_OF_MONTH);
		
		// Gives an index only when the shown month is the current month; the full date is matched,
		// so a leading or trailing day with the same number is not taken.
		if(m_cMonthInfo!=null && m_cMonthInfo.m_iMonth==iMonth && m_cMonthInfo.m_iYear==iYear)
		{
 			iDayCounter = m_cMonthInfo.m_cDaysOfMonth.length;
			for(int x=0; x<iDayCounter; x++)
			{
				if(m_cMonthInfo.m_cDaysOfMonth[x].m_iMonth==iMonth &&
				   m_cMonthInfo.m_cDaysOfMonth[x].m_iYear==iYear &&
				   m_cMonthInfo.m_cDaysOfMonth[x].m_iDay==iDay)
				{
					return x;
				}
			}
		}
		
    	return -1;
    }
    
    /**
     * Gives the flat index of m_iSelectedDay within the shown month, or -1.
     */
    private int getSelectedDayIndex()
    {
    	int iDayCounter;

    	if(m_cMonthInfo==null) return -1;

    	if(m_iSelectedDay>0 && m_iSelectedDay<=31)
    	{
    		boolean bInsideMonth = false;
    		iDayCounter = m_cMonthInfo.m_cDaysOfMonth.length;
    		for(int x=0; x<iDayCounter; x++)
    		{
    			// Once a day 1 is seen the flag stays set, so leading days of the previous month
    			// are skipped and the first match after it is returned.
    			if(m_cMonthInfo.m_cDaysOfMonth[x].m_iDay==1)
    			{
    				bInsideMonth = true;
    			}
    			
    			if(bInsideMonth==true)
    			{
    				if(m_cMonthInfo.m_cDaysOfMonth[x].m_iDay==m_iSelectedDay)
    				{
    					return x;
    				}
    			}
    		}
    	}

    	return -1;
    }
    
    /**
     * Returns the height of the day of week.
     * @return
     */
    private int getHeightForDaysOfWeek()
    {
    	int iRet = 0;
    	
    	if(m_bDayOfWeekVisible==true)
    	{
    		// Header height is 1.5 times the text size, 0 when hidden; it shifts every day cell
    		// down.
    		iRet = (int) (m_iTextSize*1.5);
    	}
    	
    	return iRet;
    }

    /**
     * Draw grids, box and border.
     * @param canvas
     */
    private void drawBorders(Canvas canvas)
    {
    	// Paints cell backgrounds, inner grid, selection, outer border, record days and today, in
    	// that order, so later layers cover earlier ones.
    	if(m_iWidth==0 || m_iHeight==0 || m_rectDaysOfMonth==null) return;

		final int DAYS_PER_WEEK = getDaysPerWeek();
		final int WEEKS_PER_MONTH = getWeeksPerMonth();
		final int iTodayIndex = getTodayIndex();
		final int iSelectedIndex = getSelectedDayIndex();
        int row = 0;
        int col = 0;
        // Inner vertical lines run from the top of the first row to the bottom of the last row.
        int horizontalStart  = m_rectDaysOfMonth[0][0].top;
        int horizontalFinish = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][0].bottom;
        int verticalStart;
        int verticalFinish;
        
        Rect rectStartWeekend = new Rect();
        Rect rectEndWeekend   = new Rect();
        Rect rectStartWeekend2 = new Rect();
        Rect rectEndWeekend2   = new Rect();
        Rect rectStartMidWeek = new Rect();
        Rect rectEndMidWeek   = new Rect();

        // Each band is drawn as one rectangle from the first row of its start column to the last
        // row of its end column; only left/top of the start rect and right/bottom of the end rect
        // are used.
        if(m_iStartDayOfWeek==Calendar.SUNDAY)
        {
            // Sunday start: the weekend bands are columns 6 and 0, and the weekday band spans
            // columns 1 to 5.
            rectStartWeekend.left   = m_rectDaysOfMonth[0][7-1].left;
            rectStartWeekend.top    = m_rectDaysOfMonth[0][7-1].top;
            rectEndWeekend.right    = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][7-1].right;
            rectEndWeekend.bottom   = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][7-1].bottom;

            rectStartWeekend2.left = m_rectDaysOfMonth[0][0].left;
            rectStartWeekend2.top  = m_rectDaysOfMonth[0][0].top;
            rectEndWeekend2.right  = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][0].right;
            rectEndWeekend2.bottom = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][0].bottom;

            rectStartMidWeek.left = m_rectDaysOfMonth[0][1].left;
            rectStartMidWeek.top  = m_rectDaysOfMonth[0][1].top;
            rectEndMidWeek.right  = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][5].right;
            rectEndMidWeek.bottom = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][5].bottom;
        }
        else
        {
            // Any other start: the weekend bands are columns 5 and 6, and the weekday band spans
            // columns 0 to 4.
            rectStartWeekend.left   = m_rectDaysOfMonth[0][6-1].left;
            rectStartWeekend.top    = m_rectDaysOfMonth[0][6-1].top;
            rectEndWeekend.right    = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][6-1].right;
            rectEndWeekend.bottom   = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][6-1].bottom;

            rectStartWeekend2.left = m_rectDaysOfMonth[0][7-1].left;
            rectStartWeekend2.top  = m_rectDaysOfMonth[0][7-1].top;
            rectEndWeekend2.right  = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][7-1].right;
            rectEndWeekend2.bottom = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][7-1].bottom;

            rectStartMidWeek.left = m_rectDaysOfMonth[0][0].left;
            rectStartMidWeek.top  = m_rectDaysOfMonth[0][0].top;
            rectEndMidWeek.right  = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][4].right;
            rectEndMidWeek.bottom = m_rectDaysOfMonth[WEEKS_PER_MONTH-1][4].bottom;
        }

        // Draw background color for Saturday and Sunday.
        canvas.drawRect(rectStartWeekend.left,  rectStartWeekend.top,  rectEndWeekend.right,  rectEndWeekend.bottom,  m_paintBackgroundWeekend);
        canvas.drawRect(rectStartWeekend2.left, rectStartWeekend2.top, rectEndWeekend2.right, rectEndWeekend2.bottom, m_paintBackgroundWeekend);

        // Draw rectangle from monday to friday.
        canvas.drawRect(rectStartMidWeek.left, rectStartMidWeek.top, rectEndMidWeek.right, rectEndMidWeek.bottom, m_paintBackgroundWeekday);
        
        // One more vertical line than columns is drawn: 7 columns give 8 lines, the last on the
        // right edge of column 6.
        if((m_iGridMode & GRIDMODE_INSIDE)==GRIDMODE_INSIDE)
        {
        	// Draw vertical lines.
        	for(col=0;col<=DAYS_PER_WEEK;col++)
        	{
        		if(col==DAYS_PER_WEEK)
        		{
        			canvas.drawLine(m_rectDaysOfMonth[0][col-1].right, horizontalStart, m_rectDaysOfMonth[0][col-1].right, horizontalFinish, m_paintBorder);
        		}
        		else
        		{
        			canvas.drawLine(m_rectDaysOfMonth[0][col].left, horizontalStart, m_rectDaysOfMonth[0][col].left, horizontalFinish, m_paintBorder);
        		}
        	}
        	
        	// Draw horizontal lines.
        	verticalStart = m_rectDaysOfMonth[0][0].left;
        	verticalFinish = m_rectDaysOfMonth[0][6].right;
        	// Likewise, one more horizontal line than rows; the extra one is the bottom edge of
        	// the last row.
        	for(row=0;row<=WEEKS_PER_MONTH;row++)
        	{
        		if(row==WEEKS_PER_MONTH)
        		{
        			canvas.drawLine(verticalStart, m_rectDaysOfMonth[row-1][0].bottom, verticalFinish, m_rectDaysOfMonth[row-1][0].bottom, m_paintBorder);
        		}
        		else
        		{
        			canvas.drawLine(verticalStart, m_rectDaysOfMonth[row][0].top, verticalFinish, m_rectDaysOfMonth[row][0].top, m_paintBorder);
        		}
        	}

        	// Draw line above the day of week names.
        	if(m_bDayOfWeekVisible==true && m_rectDaysOfWeek!=null)
        	{
        		// Separates the weekday header from the area above it with a line at its top.
        		canvas.drawLine(m_rectDaysOfWeek.left, m_rectDaysOfWeek.top, m_rectDaysOfWeek.right, m_rectDaysOfWeek.top, m_paintBorder);
        	}
        }

        if(iSelectedIndex>=0)
        {
        	// If the selected day is today, don't draw the selection.
        	if(iSelectedIndex!=iTodayIndex)
        	{
		        // The flat index maps back to the grid, e.g. index 17 gives row 2, column 3.
		        row = iSelectedIndex / getDaysPerWeek();
		        col = iSelectedIndex % getDaysPerWeek();
		        
		        canvas.drawRect(m_rectDaysOfMonth[row][col], m_paintBorderSelected);
        	}
        }
        
        if((m_iGridMode & GRIDMODE_OUTSIDE)!=0)
        {
            // The current month in draw mode gets the outline in the today border colour, whose
            // stroke width equals m_iBorderOuterWidthPX.
            if(m_bIsTodayMonth==true && m_bUseDrawMode==true)
            {
                canvas.drawRect(m_rectBorderOuter, m_paintBorderTodayDark);
            }
            else
            {
                canvas.drawRect(m_rectBorderOuter, m_paintBorder);
            }
        }
        
        // Paint the background of any day that we have a record on.
        for(RectF cRect : m_arrayRecordDays)
        {
        	// Fill first, then outline, both after the weekday and weekend bands so record days
        	// stand out.
        	canvas.drawRect(cRect, m_paintBackgroundHoliday);
        	canvas.drawRect(cRect, m_paintBorderHoliday);
        }
        
        if(iTodayIndex>=0)
        {
	        row = iTodayIndex / getDaysPerWeek();
	        col = iTodayIndex % getDaysPerWeek();
	        
	        // Today is painted last so its fill and border sit above the grid, selection and
	        // record days.
	        canvas.drawRect(m_rectDaysOfMonth[row][col], m_paintBackgroundToday);
	        // The border is offset 1px right and down from the filled cell.
	        canvas.drawRect(m_rectDaysOfMonth[row][col].left+1, m_rectDaysOfMonth[row][col].top+1, m_rectDaysOfMonth[row][col].right+1, m_rectDaysOfMonth[row][col].bottom+1, m_paintBorderToday);
        }
    }
    
    /**
	 * Draw the borders and grids around this MonthView object.
	 */
	@Override 
	protected void onDraw(Canvas canvas)
	{
		// drawBorders runs before the day text so the numbers appear over the backgrounds.
		super.onDraw(canvas);
		
		// Draw rectangles and all the boxes for this month.
        drawBorders(canvas);
        if(m_bUseDrawMode==true)
        {
            onDrawMonth(canvas);
        }
	}
	
	private int getTodayTextColor()
	{
		// White or black text chosen for contrast with today's background colour.
		if(Categories.isColorDark(m_iBackgroundColorToday)==true)
		{
			return Color.WHITE;
		}
		else
		{
			return Color.BLACK;
		}
	}
	
	private int getWeekendTextColor()
	{
		// Same contrast rule against the weekend background colour.
		if(Categories.isColorDark(m_iBackgroundColorWeekend)==true)
		{
			return Color.WHITE;
		}
		else
		{
			return Color.BLACK;
		}
	}

    private Rect initializeRectBorderOuter()
    {
        // Without the outside bit there is no outer border rect; drawBorders only reads it when
        // that bit is set.
        if((m_iGridMode & GRIDMODE_OUTSIDE)!=GRIDMODE_OUTSIDE)
        {
            return null;
        }
        Rect cRet = new Rect();
        // The stroke is centred on the rect edge, so it is inset by half the width, rounding the
        // top/left up. With width 3 and no padding, left is 2 and right is width-1.
        cRet.left   = getPaddingLeft() + (m_iBorderOuterWidthPX / 2) + (m_iBorderOuterWidthPX % 2);
        cRet.right  = m_iWidth - (getPaddingRight() + (m_iBorderOuterWidthPX / 2));
        cRet.top    = getPaddingTop() + (m_iBorderOuterWidthPX / 2) + (m_iBorderOuterWidthPX % 2);
        cRet.bottom = m_iHeight - (getPaddingBottom() + (m_iBorderOuterWidthPX / 2));
        return cRet;
    }

    private Rect initializeRectMonthTitle()
    {
        Rect cRet = new Rect();
        // The title starts inside the outer border. With the title hidden its height is 0, so
        // bottom = top - border = paddingTop, and the rows below start there.
        cRet.top    = getPaddingTop() + m_iBorderOuterWidthPX;
        cRet.bottom = cRet.top + getHeightForMonthTitle() - m_iBorderOuterWidthPX;
        cRet.left   = getPaddingLeft() + m_iBorderOuterWidthPX;
        cRet.right  = m_iWidth - getPaddingRight() - m_iBorderOuterWidthPX;
        
        return cRet;
    }

    private Rect initializeRectDayOfWeek()
    {
        if(!m_bDayOfWeekVisible)
        {
            return null;
        }
        
        Rect cRet = new Rect();
        // Sits directly below the title rect, so m_rectMonthTitle must be built first, as
        // initializeRects does.
        cRet.top    = m_rectMonthTitle.bottom;
        cRet.bottom = cRet.top + getHeightForDaysOfWeek();
        cRet.left   = m_rectMonthTitle.left;
        cRet.right  = m_rectMonthTitle.right;
        
        return cRet;
    }
    
    private Rect initializeRectDay(int iWeek, int iDay)
    {
        Rect cRet = new Rect();
        if(m_rectDaysOfWeek!=null && m_bDayOfWeekVisible==true)
        {
            // Rows start below the weekday header when shown, otherwise below the title.
            cRet.top = m_rectDaysOfWeek.bottom;
        }
        else
        {
            cRet.top = m_rectMonthTitle.bottom;
        }
       
        if(iWeek>0)
        {
            // Adds the heights of all earlier rows, e.g. row 2 starts after rows 0 and 1.
            cRet.top += getHeightPerWeekSum(iWeek-1);
        }
        cRet.bottom = cRet.top + getHeightPerWeek(iWeek);

        // Adds the widths of earlier columns; for column 0, getWidthPerDaySum(-1) is 0.
        cRet.left  = m_rectMonthTitle.left + getWidthPerDaySum(iDay-1);
        cRet.right = cRet.left + getWidthPerDay(iDay);
        
        return cRet;
    }
    
    private void drawCenteredText(Canvas canvas, TextPaint paint, String sText, Rect rectArea)
    {
        drawCenteredText(canvas, paint, sText, rectArea, null, true);
    }
    
    /**
     * Empty or null input draws nothing; pPosition, when given, receives the baseline point used
     * so dots can follow the text.
     */
    private void drawCenteredText(Canvas canvas, TextPaint paint, String sText, Rect rectArea, Point pPosition, boolean bSetY)
    {
        if(canvas==null || paint==null || sText==null || sText.length()==0 || rectArea==null)
        {
            return;
        }
        
        Point pCenter = getCenterTextBounds(paint, sText, rectArea, bSetY);
        
        canvas.drawText(sText, pCenter.x, pCenter.y, paint);
        
        if(pPosition!=null)
        {
            pPosition.x = pCenter.x;
            pPosition.y = pCenter.y;
        }
    }
    
    private Point getCenterTextBounds(TextPaint pPaint, String sText, Rect rectFinal, boolean bSetY)
    {
        float fPixelWidth = pPaint.measureText(sText);
        // The bounds of "y" serve as the text height for every string, so all day numbers share
        // one baseline whatever their digits.
        pPaint.getTextBounds("y", 0, 1, m_rectTextBounds);
        
        int iX;
        int iY;
        
        iX = (int)(rectFinal.left + (rectFinal.width()/2) - (fPixelWidth/2));
        
        // Centres the text box vertically: a 50px cell with 20px text bounds puts the baseline
        // 15px above the bottom.
        iY = rectFinal.bottom - ((rectFinal.height()-m_rectTextBounds.height())/2);
        if(!bSetY)
        {
            // When bSetY is false (dots in use), the baseline rises by half the text height, here
            // 10px, leaving room for dots.
            iY -= m_rectTextBounds.height()/2;
        }

        return new Point(iX, iY);
    }
    
    /**
     * Called if m_bUseDrawMode is true.
     */
	private void onDrawMonth(Canvas canvas)
	{
    	DisplayMetrics     metrics;
    	DayOfMonthInfo     day_of_month;
        Calendar today;
        int      iTodayDay    = 0;
        
    	// Without a MonthInfo nothing is painted, though drawBorders has already run.
    	if(m_cMonthInfo==null) return;

		final int DAYS_PER_WEEK = getDaysPerWeek();
    	
        today = Calendar.getInstance();

        // Find out if we're showing today.
        if(today.get(Calendar.YEAR)==m_cMonthInfo.m_iYear && 
           today.get(Calendar.MONTH)==m_cMonthInfo.m_iMonth)
        {
        	iTodayDay = today.get(Calendar.DAY_OF_MONTH);
        }
        
        if(m_bShowMonth==true)
        {
        	// Under interface V4 with a white theme, the current month's title uses today's
        	// background; otherwise it uses the weekday header background.
        	if(iTodayDay!=0 && m_bUseInterfaceV4==true && BaseActivity.isThemeWhite(m_iThemeID)==true)
        	{
        		canvas.drawRect(m_rectMonthTitle, m_paintBackgroundToday);
        	}
        	else
        	{
        		canvas.drawRect(m_rectMonthTitle, m_paintDayBackground);
        	}
        	
        	if(iTodayDay>0)
        	{
        		// The current month's title uses the bold paint, others the normal title paint.
        		drawCenteredText(canvas, m_paintBoldTitle, m_sMonthName, m_rectMonthTitle);
        	}
        	else
        	{
        		drawCenteredText(canvas, m_paintTitle, m_sMonthName, m_rectMonthTitle);
        	}
        }
        
        String sDay;
        boolean bSundayOrSaturday;
        boolean bInsideMonth = false;
        int iCounter;
        int row;
        int col;
        Point  position = new Point();
        float   follow_x;
        float   follow_y;
        float   fpixelDotSize;
        float   iPadding;
        Paint   dotPaint = new Paint();
        dotPaint.setStyle(Style.FILL);
        dotPaint.setColor(Color.BLACK);

    	metrics = App.getDisplayMetrics(getContext());
    	
    	// 2dp gap and 4dp dots, converted to pixels with the display density.
    	iPadding = 2 * metrics.density;  // 2DP
    	fpixelDotSize  = 4 * metrics.density;  // 4DP
        
        iCounter = m_cMonthInfo.m_cDaysOfMonth.length;
        bSundayOrSaturday = false;
        for(int x=0; x<iCounter; x++)
        {
        	// Grid position comes straight from the flat index, so the day array must follow the
        	// same 7-column order as m_rectDaysOfMonth.
        	row = x / getDaysPerWeek();
        	col = x % getDaysPerWeek();

        	// Get DayOfMonthInfo
        	day_of_month = m_cMonthInfo.m_cDaysOfMonth[x];

        	// If we're on Saturday or Sunday we'll have to change text color.
            if(m_iStartDayOfWeek==Calendar.SUNDAY)
            {
            	// Sunday start treats columns 0 and 6 as weekend; every other start day uses the
            	// last two columns.
            	bSundayOrSaturday = (col == 0 || col == DAYS_PER_WEEK-1);
            }
            else
            {
            	bSundayOrSaturday = (col == DAYS_PER_WEEK-2 || col == DAYS_PER_WEEK-1);
            }

        	if(day_of_month.m_iDay==1)
        	{
        		// Toggles exactly as in initializeViews: on at the shown month's day 1, off at the
        		// next month's day 1.
        		bInsideMonth = !bInsideMonth;
        	}
        	
        	// Days outside the month are skipped unless other months are shown, leaving their
        	// cells blank.
        	if(bInsideMonth==true || m_bShowOtherMonths==true)
        	{
        		Rect rectDay = m_rectDaysOfMonth[row][col];
        		
        	    sDay = Integer.toString(day_of_month.m_iDay);
        	    // Paint priority is today, then days with a record, then weekend, then normal;
        	    // today is matched by day number only.
        	    if(iTodayDay>0 && iTodayDay==day_of_month.m_iDay)
        	    {
        	    	drawCenteredText(canvas, m_paintToday, sDay, rectDay, position, !m_bUseDots);
        		}
		    	else if(day_of_month.m_bHasRecord==true)
		    	{
			            drawCenteredText(canvas, m_paintWithDate, sDay, rectDay, position, !m_bUseDots);
		    	}
		    	else if(bSundayOrSaturday)
		    	{
			        drawCenteredText(canvas, m_paintWeekend, sDay, rectDay, position, !m_bUseDots);
		    	}
		    	else
		    	{
			        drawCenteredText(canvas, m_paint, sDay, rectDay, position, !m_bUseDots);
		    	}
		        
		        // Dots start at the cell's left padding on the text baseline returned through
		        // position.
		        follow_x = rectDay.left + iPadding;
		        follow_y = position.y;
		        // Days without a dot list skip the dot drawing.
		        if(day_of_month.m_listDotColors==null) continue;
		        for(Integer dotColor : day_of_month.m_listDotColors)
		        {
		            // Wraps when the next dot would cross the right edge. At density 2 (8px dots,
		            // 4px gaps) in a 60px cell, dots start at 4, 16, 28, 40 and 52, and the next
		            // would wrap.
		            if(follow_x+fpixelDotSize>rectDay.right)
		            {
		                // The next line starts one dot height plus 1px lower.
		                follow_y  += fpixelDotSize + 1;
		                follow_x   = rectDay.left + iPadding;
		            }
		            // Dots that would cross the cell's bottom are dropped, along with the rest of
		            // the list.
		            if(follow_y + fpixelDotSize > rectDay.bottom)
		            {
		                break;
		            }
		            dotPaint.setColor(dotColor);
		            canvas.drawCircle(follow_x + (fpixelDotSize/2), follow_y + (fpixelDotSize/2), (fpixelDotSize/2), dotPaint);
		            follow_x += fpixelDotSize + iPadding;
		        }
        	}
        }
	}
	
	/**
	 * Rebuilds the child views and record-day rects from the current MonthInfo; cell rects and the
	 * title string are left as they are.
	 */
	public void refresh()
    {
    	Log.d(TAG, "refresh()");
        removeAllViews();
        initializeViews();
        initializeDayRects();
    }

    /**
     * In draw mode everything is repainted, and the record-day rects are rebuilt for the coming
     * draw.
     */
    public void refreshColors()
    {
    	if(m_bUseDrawMode==true)
    	{
    		invalidate();
            initializeDayRects();
    	}
    	else
    	{
	    	TextView   view;
	        Calendar today;
	        int      iTodayDay    = 0;
	        
	        today = Calendar.getInstance();
	
	        // Find out if we're showing today.
	        if(today.get(Calendar.YEAR)==m_cMonthInfo.m_iYear && 
	           today.get(Calendar.MONTH)==m_cMonthInfo.m_iMonth)
	        {
	        	iTodayDay = today.get(Calendar.DAY_OF_MONTH);
	        }

	        for(DayOfMonthInfo day_of_month : m_cMonthInfo.m_cDaysOfMonth)
	        {
	        	view = m_hashDays.get(day_of_month);
	        	if(view!=null)
	        	{
	            	// In view mode only today's TextView in the shown month is recoloured; other
	            	// own-month days keep their colour.
	            	if(day_of_month.m_iMonth==m_cMonthInfo.m_iMonth)
	            	{
	            		// Date belongs to us.
	            		
	            		if(day_of_month.m_iMonth==m_cMonthInfo.m_iMonth && day_of_month.m_iDay==iTodayDay)
	                    {
	            	         view.setTextColor(getTodayTextColor());
	            		}
	                }
	            	else
	            	{
	                    // Days of other months are hidden or greyed, as in initializeViews.
	                    if(m_bShowOtherMonths==false)
	                	{
	                		// Hide this date.
	                		view.setVisibility(View.INVISIBLE);
	                	}
	                	else
	                	{
	                		// Fade dates that belong to other months.
	                		view.setTextColor(Color.GRAY);
	                	}
	            	}
	        	}
	        }
    	}
    }
    
    /**
     * When the measured size changes, it is copied and the views and rects are rebuilt from it.
     */
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	// Rebuilding is skipped when the measured size is unchanged, since onMeasure can run many
    	// times per layout pass.
    	if(m_iWidth==getMeasuredWidth() && m_iHeight==getMeasuredHeight()) return;
    	m_iWidth = getMeasuredWidth();
    	m_iHeight = getMeasuredHeight();
    	
    	onWidthHeightChanged();
	}
    
    public void setSelectedDay(int iDay)
    {
    	// Only stores the day; the caller must invalidate for the selection to be drawn.
    	m_iSelectedDay = iDay;
    }
    
    /**
     * Creates every paint anew on each call from the current colour fields and m_iTextSize, so any
     * fitted day text size is lost and must be recomputed.
     */
    private void initializePaint()
    {
        DisplayMetrics displayMetrics;
	    displayMetrics = App.getDisplayMetrics(getContext());
        m_paintBorder = new Paint();
        m_paintBorderToday = new Paint();
        m_paintBorderSelected = new Paint();
        m_paintBackgroundWeekend = new Paint();
        m_paintBackgroundToday = new Paint();
        m_paint = new TextPaint();
        m_paintTitle = new TextPaint();
        m_paintBoldTitle = new TextPaint();
        m_paintWithDate = new TextPaint();
        m_paintToday = new TextPaint();
        m_paintWeekend = new TextPaint();
        m_paintBackgroundHoliday= new Paint();
        m_paintBorderHoliday= new Paint();
        m_paintDayBackground = new Paint();
        m_paintBorderTodayDark = new Paint();
        m_paintBackgroundWeekday = new Paint();
        
        m_paintBorder.setColor(m_iBorderColor);
        m_paintBorder.setStyle(Style.STROKE);
        m_paintBorder.setStrokeWidth(1);
        
        m_paintBorderToday.setStyle(Style.STROKE);
        if(m_bUseDots)
        {
            // With dots, the today border is 1.5dp truncated to whole pixels; otherwise it is 2dp
            // unrounded.
            m_paintBorderToday.setStrokeWidth((int)(displayMetrics.density * 1.5f));
        }
        else
        {
            m_paintBorderToday.setStrokeWidth(2 * displayMetrics.density);
        }
        m_paintBorderToday.setColor(m_iBorderColorToday);
        
        m_paintBorderSelected.setStyle(Style.STROKE);
        m_paintBorderSelected.setStrokeWidth(2 * displayMetrics.density);
        m_paintBorderSelected.setColor(App.Colors.ColorDejaBlue);
        
        m_paintBackgroundWeekend.setStyle(Style.FILL);
        m_paintBackgroundWeekend.setStrokeWidth(1);
        m_paintBackgroundWeekend.setColor(m_iBackgroundColorWeekend);

        m_paintBackgroundToday.setStyle(Style.FILL);
        m_paintBackgroundToday.setStrokeWidth(1);
        m_paintBackgroundToday.setColor(m_iBackgroundColorToday);

        m_paintBackgroundHoliday.setStyle(Style.FILL);
        m_paintBackgroundHoliday.setStrokeWidth(1);
        m_paintBackgroundHoliday.setColor(m_iBackgroundColorHoliday);
        
        m_paintBorderHoliday.setStyle(Style.STROKE);
        m_paintBorderHoliday.setStrokeWidth(1);
        m_paintBorderHoliday.setColor(m_iBorderColorHoliday);
        
        m_paintDayBackground.setColor(App.Colors.ColorDayOfWeekBackground);
        m_paintDayBackground.setStyle(Style.FILL);
        m_paintDayBackground.setStrokeWidth(1);
        
        m_paintBorderTodayDark.setColor(App.Colors.ColorTodayBorder);
        m_paintBorderTodayDark.setStyle(Style.STROKE);
        // Stroke width equals the outer border width, so the current month's outline fills the
        // space the size math reserved.
        m_paintBorderTodayDark.setStrokeWidth(m_iBorderOuterWidthPX);
        
        m_paintBackgroundWeekday.setStyle(Style.FILL);
        m_paintBackgroundWeekday.setStrokeWidth(1);
        
        // Color depends on currently selected theme.
        if(m_iThemeID==R.style.CLTheme_White)
        {
            m_paint.setColor(Color.BLACK);
            m_paintTitle.setColor(Color.BLACK);
            m_paintBoldTitle.setColor(Color.BLACK);
            m_paintBackgroundWeekday.setColor(Color.WHITE);
        }
        else
        {
            m_paint.setColor(Color.WHITE);
            m_paintTitle.setColor(Color.WHITE);
            m_paintBoldTitle.setColor(Color.WHITE);
            m_paintBackgroundWeekday.setColor(Color.BLACK);
        }
        
        // Under interface V4 the title paints switch to white or black for contrast with the
        // header and today backgrounds they are drawn over.
        if(isInEditMode()==false && m_bUseInterfaceV4==true)
        {
        	if(ColorSettings.isColorDark(App.Colors.ColorDayOfWeekBackground)==true)
        	{
        		m_paintTitle.setColor(Color.WHITE);
        	}
        	else
        	{
        		m_paintTitle.setColor(Color.BLACK);
        	}
        	
        	if(ColorSettings.isColorDark(App.Colors.ColorTodayBackground)==true)
        	{
        		m_paintBoldTitle.setColor(Color.WHITE);
        	}
        	else
        	{
        		m_paintBoldTitle.setColor(Color.BLACK);
        	}
        }
        
        m_paint.setStyle(Style.FILL_AND_STROKE);
        m_paint.setTextSize(m_iTextSize);
        
        m_paintTitle.setStyle(Style.FILL_AND_STROKE);
        m_paintTitle.setTextSize((int)(1.5*m_iTextSize));
        
        m_paintWithDate.setStyle(Style.FILL_AND_STROKE);
        // A half-pixel stroke with FILL_AND_STROKE makes numbers of record days slightly heavier
        // than normal days.
        m_paintWithDate.setStrokeWidth((float)(.5));
        m_paintWithDate.setTextSize(m_iTextSize);
        
        m_paintBoldTitle.setStyle(Style.FILL_AND_STROKE);
        m_paintBoldTitle.setTextSize((int)(1.5*m_iTextSize));
        m_paintBoldTitle.setTypeface(Typeface.DEFAULT_BOLD);

        m_paintToday.setStyle(Style.FILL_AND_STROKE);
        m_paintToday.setTextSize(m_iTextSize);
        m_paintToday.setColor(getTodayTextColor());
        
        m_paintWeekend.setStyle(Style.FILL_AND_STROKE);
        m_paintWeekend.setTextSize(m_iTextSize);
        m_paintWeekend.setColor(getWeekendTextColor());

        // The shared BaseActivity fonts are applied only outside the layout editor preview.
        if(isInEditMode()==false) m_paintTitle.setTypeface(BaseActivity.FontNormal);
        m_paintTitle.setSubpixelText(true);
        m_paintTitle.setAntiAlias(true);
        
        if(isInEditMode()==false) m_paintBoldTitle.setTypeface(BaseActivity.FontBold);
        m_paintBoldTitle.setSubpixelText(true);
        m_paintBoldTitle.setAntiAlias(true);
        
        if(isInEditMode()==false) m_paintWithDate.setTypeface(BaseActivity.FontNormal);
        m_paintWithDate.setSubpixelText(true);
        m_paintWithDate.setAntiAlias(true);
        
        if(isInEditMode()==false) m_paint.setTypeface(BaseActivity.FontNormal);
        m_paint.setSubpixelText(true);
        m_paint.setAntiAlias(true);
        
        if(isInEditMode()==false) m_paintToday.setTypeface(BaseActivity.FontNormal);
        m_paintToday.setSubpixelText(true);
        m_paintToday.setAntiAlias(true);
        
        if(isInEditMode()==false) m_paintWeekend.setTypeface(BaseActivity.FontNormal);
        m_paintWeekend.setSubpixelText(true);
        m_paintWeekend.setAntiAlias(true);
        
        // Record-day text contrasts with the holiday fill painted under it.
        if(Categories.isColorDark(m_iBackgroundColorHoliday)==true)
        {
        	m_paintWithDate.setColor(Color.WHITE);
        }
        else
        {
        	m_paintWithDate.setColor(Color.BLACK);
        }
    }
    
    /**
     * Rebuilds the list of record-day cell rects; both a MonthInfo and a known size are required.
     */
    private void initializeDayRects()
    {
        if(m_cMonthInfo==null || m_cMonthInfo.m_cDaysOfMonth==null)
        {
            return;
        }
        
        if(m_iWidth==0 || m_iHeight==0)
        {
            return;
        }
        
        m_arrayRecordDays.clear();
    	int iCounter = m_cMonthInfo.m_cDaysOfMonth.length;
        for(int x=0;x<iCounter;x++)
        {
	        if(m_cMonthInfo.m_cDaysOfMonth[x].m_bHasRecord==true)
	        {
	        	// The column and row come from a fixed 7, not getDaysPerWeek.
	        	int iCol = x % 7;
	        	int iRow = x / 7;
	            RectF rectDay = new RectF();
	            // Coordinates are copied from whatever m_rectDaysOfMonth holds when this runs.
	            rectDay.left   = m_rectDaysOfMonth[iRow][iCol].left;
	            rectDay.right  = m_rectDaysOfMonth[iRow][iCol].right;
	            rectDay.top    = m_rectDaysOfMonth[iRow][iCol].top;
	            rectDay.bottom = m_rectDaysOfMonth[iRow][iCol].bottom;
	            
	            m_arrayRecordDays.add(rectDay);
	        }
        }
    }
    
    private void initializeMonthName()
    {
        // Day 1 of the shown month is used only to format the month and year into the title.
        Calendar calendar  = Calendar.getInstance();
        calendar.set(Calendar.YEAR, m_cMonthInfo.m_iYear);
        calendar.set(Calendar.MONTH, m_cMonthInfo.m_iMonth);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        m_sMonthName = getMonthName(calendar);
    }
    
    /**
     * Builds title, header, outer border and cell rects in that order, since the header sits on
     * the title and each cell on both.
     */
    private void initializeRects()
    {
        if(m_iWidth==0 || m_iHeight==0) return;
        
        m_rectMonthTitle            = initializeRectMonthTitle();
        m_rectDaysOfWeek            = initializeRectDayOfWeek();
        m_rectBorderOuter           = initializeRectBorderOuter();
        final int WEEKS_PER_MONTH   = getWeeksPerMonth();
        final int DAYS_PER_WEEK     = getDaysPerWeek();
        // A new array each time, sized by the row count at this moment.
        m_rectDaysOfMonth           = new Rect[WEEKS_PER_MONTH][DAYS_PER_WEEK];
        for(int iWeek=0;iWeek<WEEKS_PER_MONTH;iWeek++)
        {
        	for(int iDay=0;iDay<DAYS_PER_WEEK;iDay++)
        	{
        	    m_rectDaysOfMonth[iWeek][iDay] = initializeRectDay(iWeek, iDay);
        	}
        }
    }
    
    @Override
    public void setPadding(int iLeft, int iTop, int iRight, int iBottom)
    {
        // Every rect includes the padding, so all are rebuilt when it changes.
        super.setPadding(iLeft, iTop, iRight, iBottom);
        reinitializeRects();
    }
    
    private void reinitializeRects()
    {
        // Record-day rects are copied from the cell array as it stands before initializeRects
        // replaces it.
        initializeDayRects();
        initializeRects();
    }
    
    private void fixDayOfMonthTextSize()
    {
        int desiredTextWidth;
        
        // Target width is 65% of the first cell, e.g. a 60px cell gives 39px.
        desiredTextWidth = (int)(m_rectDaysOfMonth[0][0].width() * .65);
        
        int iFontSize = m_iTextSize;
        m_paintToday.setTextSize(iFontSize);
        // Grows the font one pixel at a time from m_iTextSize until "99" is at least the target
        // width; it never goes below m_iTextSize.
        while(m_paintToday.measureText("99") < desiredTextWidth)
        {
        	m_paintToday.setTextSize(++iFontSize);
        }
        m_paintToday.setTextSize(iFontSize);
        // The size measured on the today paint is applied to all four day-number paints; title
        // paints keep their size.
        m_paintWithDate.setTextSize(iFontSize);
        m_paintWeekend.setTextSize(iFontSize);
        m_paint.setTextSize(iFontSize);
        
        Log.d(TAG, "fixDayOfMonthTextSize() Changing text size from "+m_iTextSize+" to "+iFontSize);
    }

    private void onThemeChanged()
    {
        // The black theme uses its grid colour and a black weekend default; any other theme uses
        // the white grid colour and a white default. A configured weekend colour overrides both
        // defaults.
        if(m_iThemeID==R.style.CLTheme_Black)
        {
        	m_iBorderColor = getContext().getResources().getColor(R.color.calendar_grid_themeblack);
        	if(App.Colors.hasColorCalendarWeekendBackground())
        	{
        	    m_iBackgroundColorWeekend = App.Colors.ColorWeekendBackground;
        	}
        	else
        	{
        	    m_iBackgroundColorWeekend = Color.BLACK;
        	}
            m_iBackgroundColorToday = App.Colors.ColorTodayBackground;
            m_iBorderColorToday= App.Colors.ColorTodayBorder;
        }
        else
        {
        	m_iBorderColor = getContext().getResources().getColor(R.color.calendar_grid_themewhite);
            if(App.Colors.hasColorCalendarWeekendBackground())
            {
                m_iBackgroundColorWeekend = App.Colors.ColorWeekendBackground;
            }
            else
            {
                m_iBackgroundColorWeekend = Color.WHITE;
            }
            m_iBackgroundColorToday = App.Colors.ColorTodayBackground;
            m_iBorderColorToday= App.Colors.ColorTodayBorder;
        }
        // Paints are rebuilt so the new colours take effect.
        initializePaint();
    }
    
    private void onWidthHeightChanged()
    {
        // After a size change, the children, cell rects and record rects are all rebuilt from the
        // new size.
        removeAllViews();
        initializeViews();
        initializeRects();
        initializeDayRects();
    }

    public void setUseDrawMode(boolean useDrawMode)
    {
        // Only stores the mode; views and rects are not rebuilt here.
        m_bUseDrawMode = useDrawMode;
    }

    /**
     * Reads XML attributes (when given), interface level, first weekday, holiday colours and the
     * border width, then builds paints, title, views and rects.
     */
    private void loadSettings(AttributeSet attrs, int defStyle)
    {
    	DisplayMetrics displayMetrics;
        TypedArray      a;
        
        if(attrs!=null)
        {
	        a = getContext().obtainStyledAttributes(attrs, R.styleable.MonthView);
	        
	        m_bUseDrawMode     = a.getBoolean(6, false);
	        m_iGridMode        = a.getInt(1, MonthView.GRIDMODE_DEFAULT);

	    	displayMetrics = App.getDisplayMetrics(getContext());
	    	// The default text size is 16dp converted to pixels.
	    	m_iTextSize = a.getDimensionPixelSize(5, (int)(16*displayMetrics.density));

	    	m_bMinimalWeeks    = a.getBoolean(2, false);	    	
	    	m_bShowMonth       = a.getBoolean(3, false);
	    	m_bShowOtherMonths = a.getBoolean(4, false);
	    	m_bDayOfWeekVisible= a.getBoolean(0, false);
            
            if(m_cMonthInfo==null)
            {
                Calendar now = Calendar.getInstance();
                // A view inflated from XML without a MonthInfo shows the current month.
                m_cMonthInfo = new MonthInfo(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
            }
            
            // m_iThemeID starts at 0, so this always differs and triggers onThemeChanged.
            setThemeID(R.style.CLTheme_Black);
        }
        
        if(isInEditMode()==false)
        {
        	// In the layout editor preview, m_bUseInterfaceV4 keeps its default of true.
        	m_bUseInterfaceV4 = App.useInterfaceV4OrHigher(getContext());
        }
        
        if(App.DB!=null)
        {
        	// The default 1 equals Calendar.SUNDAY.
        	m_iStartDayOfWeek = (int)App.DB.getPrefLong("firstDayOfWeek", 1);
        	
        	// Get the color of the category Holidays, if it exists. Otherwise use a default category color.
        	ClSqlDatabase.CategoryInfo categoryInfo;
        	// Holiday colours come from the category named by the holidays string when it exists;
        	// otherwise a palette colour from Categories and its derived border colour are used.
        	categoryInfo = App.DB.getCategoryInfo(getContext().getString(R.string.holidays));
        	if(categoryInfo!=null)
        	{
        		m_iBackgroundColorHoliday = categoryInfo.m_iColor;
        		m_iBorderColorHoliday     = categoryInfo.m_iColorBorder;
        	}
        	else
        	{
        		m_iBackgroundColorHoliday = Categories.getColorByIndex(5);
        		m_iBorderColorHoliday     = Categories.borderColor(m_iBackgroundColorHoliday);
        	}
        }
        
        // Get the date today, check if we're on the month of our MonthView, so we can change border size. 
    	Calendar calendar = Calendar.getInstance();
        if(calendar.get(Calendar.YEAR)==m_cMonthInfo.m_iYear && 
	       calendar.get(Calendar.MONTH)==m_cMonthInfo.m_iMonth)
        {
        	m_bIsTodayMonth = true;
        }
        
        DisplayMetrics metrics = App.getDisplayMetrics(getContext());
        if(m_bIsTodayMonth)
        {
        	// Draw a bigger border if we're showing todays month.
        	m_iBorderOuterWidthPX = (int)(metrics.density*2);
        }
        
        if((m_iGridMode & GRIDMODE_OUTSIDE)==0)
        {
            // If there's no outside grid, set border width to 0 so
            // we don't calculate the border in the widths and heights.
            m_iBorderOuterWidthPX = 0;
        }
        
        // ViewGroups skip onDraw by default; without this, neither the grid nor the draw-mode days
        // would appear.
        setWillNotDraw(false); // Make sure onDraw is called.
        initializePaint();
        initializeMonthName();
        initializeViews();
        initializeDayRects();
        // Cell rects must exist before the fitted text size below can read the first cell's width.
        initializeRects();
        
        if(m_bUseInterfaceV4==true && m_bUseDrawMode==true && m_rectDaysOfMonth!=null)
        {
        	fixDayOfMonthTextSize();
        }
    }
    
    public void setThemeID(int iThemeID)
    {
    	// A repeated ID is ignored, so colours and paints are rebuilt only on a real change.
    	if(iThemeID!=m_iThemeID)
    	{
    		m_iThemeID = iThemeID;
    		onThemeChanged();
    	}
    }
    
    private int getDaysPerWeek()
    {
    	// Other code here also assumes 7 columns (initializeDayRects, fixed column indexes in
    	// drawBorders, the 7 passed to DayOfWeekInfo.getAll), so changing this alone would not
    	// change those.
    	return 7;
    }
}
