/*
 * Builds one day column of a week grid: a title header with the weekday and short date, and below
 * it a scroll view whose inner vertical layout holds one row per GridRecord. setDate stores the
 * day, recomputes the today and weekend flags, and refreshes the title, its margins and the
 * backgrounds. setData, setMaskPrivate, setDisplaySize and any size change with a nonzero height
 * all rebuild the rows through fillData, which discards and recreates every row view from
 * m_arrayData. Each row shows category colors, an optional alarm or recurrence icon, the subject,
 * a time range and the location. Clicks and context menus go to the record listener only if it was
 * set before the rows were built.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class EventWeekGridDayView extends LinearLayout {
	public static final String TAG = "EventWeekGridDayView";
	
	/**
	 * The shown day, normalised by setDate to noon. getDate returns this same object, so a caller
	 * that changes it alters the stored date without refreshing the title, flags or backgrounds.
	 */
	protected Calendar 			m_calDay 			= Calendar.getInstance();
	protected TextView 			m_textViewTitle 	= null;
	protected LinearLayout 		m_layoutData		= null;
	protected ScrollView 		m_scrollView 		= null;
	/**
	 * Starts at 0 unless a constructor or setThemeID sets it. updateBackground and
	 * getRecurringAlarmIcon treat any value other than CLTheme_White as the dark theme, but
	 * fillData picks white row text only for exactly CLTheme_Black.
	 */
	protected int				m_iThemeID			= 0;
	protected boolean			m_bMaskPrivate		= false;
	protected ArrayList<GridRecord> m_arrayData		= null;
	protected Handler			m_handler			= null;
	
	/**
	 * Valid values are 1, 2 and 3, which select the row text sizes. Any other value falls back to
	 * 18 sp for both text lines.
	 */
	protected int				m_iDisplaySize		= 2;
	
	protected OnRecordClickedListener m_cOnRecordClickedListener = null;
	/**
	 * Both flags are recomputed on every setDate call and read by getTitleMargin, createBaseView,
	 * fillData and updateBackground.
	 */
	protected boolean			m_bIsToday			= false;
	protected boolean			m_bIsWeekend		= false;
	
	
	public EventWeekGridDayView(Context context) {
		super(context);
		initialize();
	}
	
	/**
	 * The theme is stored before initialize runs, so the first real updateBackground call at the
	 * end of createBaseView already uses it. The other constructors leave it at 0, which takes the
	 * dark branches.
	 */
	public EventWeekGridDayView(Context context, int iThemeID) {
		super(context);
		m_iThemeID = iThemeID;
		initialize();
	}
	

	public EventWeekGridDayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	/** The three-argument LinearLayout constructor requires API level 11. */
	@SuppressLint("NewApi")
	public EventWeekGridDayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * setDate runs before createBaseView. At that point m_textViewTitle is still null, so the
	 * title and margin update is skipped, and updateBackground returns early because there are no
	 * children yet. createBaseView then reads the m_bIsToday value that setDate computed. The
	 * handler is created here so that onSizeChanged can post to it.
	 */
	protected void initialize() {
    	Calendar calNow = Calendar.getInstance();
    	
    	setDate(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), calNow.get(Calendar.DAY_OF_MONTH));
    	
		createBaseView();
		m_handler = new Handler();
	}
	
	/** Set the theme ID.
	 * @param iThemeID	The theme ID to set. Currently we support R.style.CLTheme_White and R.style.CLTheme_Black
	 */
	public void setThemeID(int iThemeID) {
		// Only stores the value. Backgrounds and rows keep the old theme until the next setDate,
		// fillData or size change.
		m_iThemeID = iThemeID;
	}
	
	/**
	 * The month is zero-based, as in Calendar. Fixing the hour at 12 and zeroing the smaller
	 * fields makes two calls with the same date store the same instant.
	 */
	public void setDate(int iYear, int iMonth, int iDay) {
		m_calDay.set(Calendar.YEAR, iYear);
		m_calDay.set(Calendar.MONTH, iMonth);
		m_calDay.set(Calendar.DATE, iDay);
		m_calDay.set(Calendar.HOUR_OF_DAY, 12);
		m_calDay.set(Calendar.MINUTE, 0);
		m_calDay.set(Calendar.SECOND, 0);
		m_calDay.set(Calendar.MILLISECOND, 0);
		if (m_textViewTitle != null)
			m_textViewTitle.setText(getDayText());
		
		// Compares the raw arguments rather than the normalised m_calDay. For example, iDay 32
		// rolls the lenient calendar into the next month, but it never matches today's DATE.
		Calendar calToday = Calendar.getInstance();
		if (calToday.get(Calendar.YEAR) == iYear &&
			calToday.get(Calendar.MONTH) == iMonth  &&
			calToday.get(Calendar.DATE) == iDay)
			m_bIsToday = true;
		else
			m_bIsToday = false;
		
		// The weekday is read after the calendar has normalised the fields, so a rolled-over date
		// is judged by its real weekday.
		if (m_calDay.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || m_calDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			m_bIsWeekend = true;
		else
			m_bIsWeekend = false;
		
		updateBackground();
		// The title's layout params are changed in place. Today gets an inset of half the today
		// border size on the left, top and right, and any other day gets 0, which also clears an
		// inset left from an earlier today date.
		if (m_textViewTitle != null){
	        int iSize = getTitleMargin();
        
	        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)m_textViewTitle.getLayoutParams();
	        params.leftMargin = iSize;
	        params.topMargin = iSize;
	        params.rightMargin = iSize;
		}
	}

	public Calendar getDate() {
		return m_calDay;
	}

	protected int getTitleMargin() {
        // Integer division: a border size of 6 gives 3 and a size of 5 gives 2. Days other than
        // today always get 0.
        return m_bIsToday ? (App.Colors.getTodayBorderSize(getContext()) / 2) : 0;
	}
	
    /** Create the base view - i.e. the sub header that has the day and date */
    @SuppressLint("NewApi")
	protected void createBaseView() {
    	// On interface V4 with V4 colors, the header uses the day-of-week background color instead
    	// of the day-header color.
    	int iHeaderBackground = App.Colors.ColorDayHeaderBackground;
		if (App.useInterfaceV4OrHigher(getContext()) == true && App.Colors.isColorsV4() == true)
			iHeaderBackground = App.Colors.ColorDayOfWeekBackground;

		DisplayMetrics metrics = App.getDisplayMetrics(getContext());
		
		// 5 dp converted to pixels and truncated. For example, density 2.0 gives 10 px, and 1.5
		// gives 7 px.
		int iPadging = (int)(5 * metrics.density);

		// create the base layout
    	LinearLayout layoutWeek = new LinearLayout(getContext());
		// The single child column fills this view with weight 1 and carries a 1 px padding on
		// every side.
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.weight = 1;
		
		layoutWeek.setOrientation(LinearLayout.VERTICAL);
		layoutWeek.setPadding(1, 1, 1, 1);
		addView(layoutWeek, params);
				
		// create the header that has day and date info
		m_textViewTitle = new TextView(getContext());
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        if (m_bIsToday) {
	        int iSize = getTitleMargin();
	        
	        params.leftMargin = iSize;
	        params.topMargin = iSize;
	        params.rightMargin = iSize;
        }
        
        m_textViewTitle.setText(getDayText());
		// getDimension already returns pixels, so the size is applied as PX to avoid scaling it a
		// second time.
		m_textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_sub_header_newinterface));
		m_textViewTitle.setBackgroundColor(iHeaderBackground);
		m_textViewTitle.setPadding(iPadging, 0, iPadging, 0);
		// The text color is chosen against the header background so that the label stays readable
		// on either a dark or a light header.
		if (Categories.isColorDark(iHeaderBackground))
			m_textViewTitle.setTextColor(Color.WHITE);
		else
			m_textViewTitle.setTextColor(Color.BLACK);

		layoutWeek.addView(m_textViewTitle, params);
		
		// Create the list that hold all the data and put it in a scrollview
		m_scrollView = new ScrollView(getContext());
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The scroll view takes the rest of the column's height below the title.
		if (App.GetSdkVersion() >= 5) {
			// Keep the scrollbar from fading out; only available with SDK version 5 and higher
			m_scrollView.setScrollbarFadingEnabled(false);
		}
		layoutWeek.addView(m_scrollView, params);
		
		// m_layoutData is the container that fillData empties and refills. Its params are
		// FrameLayout params because ScrollView lays out its child as a frame.
		m_layoutData = new LinearLayout(getContext());
		FrameLayout.LayoutParams paramsList = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		m_layoutData.setOrientation(LinearLayout.VERTICAL);
		m_layoutData.setPadding(iPadging, 0, iPadging, 0);
		m_scrollView.addView(m_layoutData, paramsList);
		
		// This is the first call that gets past the child-count guard, because the base layout has
		// just been added.
		updateBackground();
	}
    
    protected String getDayText() {
    	// Produces the abbreviated weekday from "EEE", then a comma, then the locale's short date.
    	ClxSimpleDateFormat cSimpleDateFormatDay = new ClxSimpleDateFormat("EEE");
    	ClxSimpleDateFormat cSimpleDateFormatDate = ClxSimpleDateFormat.getShortDateFormat(getContext());
    	
    	return cSimpleDateFormatDay.format(m_calDay) + ", " + cSimpleDateFormatDate.format(m_calDay);
    }
    
	public void setData(ArrayList<GridRecord> arrayData) {
		// Keeps the caller's list reference. Later changes to that list appear only when something
		// triggers fillData again.
		m_arrayData = arrayData;
		fillData();
	}
	
	public void setMaskPrivate(boolean bMaskPrivate) {
		// The rows are rebuilt only when the flag really changes, so repeated calls with the same
		// value cost nothing.
		if (m_bMaskPrivate != bMaskPrivate) {
			m_bMaskPrivate = bMaskPrivate;
			fillData();
		}
	}
	
	/**
	 * Clears the old rows, decides the text contrast, then builds one horizontal row per record,
	 * up to the display limit, and finally reapplies the user font settings.
	 */
	private void fillData() {
		if (m_layoutData != null)
			m_layoutData.removeAllViews();
		
		if (m_arrayData == null)
			return;
		
		final DisplayMetrics metrics = App.getDisplayMetrics(getContext());
		
		// A limit of zero or less is raised to 1, so a subclass override can never hide every
		// record while data exists.
		int iMaxNumRecords = getMaxDataEntriesForDisplay();
		if (iMaxNumRecords <= 0)
			iMaxNumRecords = 1;

		// Use light text if the day's background is dark
		boolean bThemeBlack = false;
		// Priority order for light text: today's background, then the weekend background, then the
		// black theme. For example, a weekend day in the black theme with a light weekend color
		// gets black text.
		if (m_bIsToday)
			bThemeBlack = Categories.isColorDark(App.Colors.ColorTodayBackground);
		else if (m_bIsWeekend) {
			bThemeBlack = Categories.isColorDark(App.Colors.ColorWeekendBackground);
		}
		else if (m_iThemeID == R.style.CLTheme_Black)
			bThemeBlack = true;
		
		// On interface V4 this is reassigned for every row. Otherwise it stays null and is only
		// read inside the V4 branches.
		RelativeLayout relativeLayoutImageAlarm = null;
		for (int i=0,iCount=m_arrayData.size(); i < iCount && i < iMaxNumRecords; i++) {
			final GridRecord record = m_arrayData.get(i);
			
			LinearLayout layoutEntry = new LinearLayout(getContext());
			LayoutParams layoutParamsEntry = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			
			layoutEntry.setOrientation(LinearLayout.HORIZONTAL);
			m_layoutData.addView(layoutEntry, layoutParamsEntry);		
			
			// On V4 the category swatch and the icon are stacked, centered, in one RelativeLayout
			// cell. Older interfaces place them side by side in the row.
			if (App.useInterfaceV4OrHigher(getContext())) {
				LinearLayout.LayoutParams relativeLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				relativeLayoutImageAlarm = new RelativeLayout(getContext());
				layoutEntry.addView(relativeLayoutImageAlarm, relativeLayoutParams);	
			}
			
			// Display the category color
			CategoryLineView categoryLineView = new CategoryLineView(getContext());			
			// A record with an empty CategoryColors list still gets a CategoryLineView, just with
			// no colors added.
			for (Integer color : record.CategoryColors)
				categoryLineView.addColor(color);
			if (App.useInterfaceV4OrHigher(getContext())) {
				// An 18 dp square swatch with 1 dp of vertical margin and 2 dp of right margin,
				// centered in the cell.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(metrics.density * 18), (int)(metrics.density * 18));
				params.topMargin 	= (int)(metrics.density * 1);
				params.bottomMargin = (int)(metrics.density * 1);
				params.rightMargin 	= (int)(metrics.density * 2);
				params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				relativeLayoutImageAlarm.addView(categoryLineView, params);
			}else {
				// Inside this branch the ternary always resolves to FILL_PARENT, so the line spans
				// the row's height.
				LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, App.useInterfaceV4OrHigher(getContext()) ? LayoutParams.WRAP_CONTENT : LayoutParams.FILL_PARENT);
				params.topMargin 	= (int)(metrics.density * 1);
				params.bottomMargin = (int)(metrics.density * 1);
				params.rightMargin 	= (int)(metrics.density * 2);
				params.gravity = Gravity.CENTER_VERTICAL;
				layoutEntry.addView(categoryLineView, params);
			}
			
			// Display a recur and/or alarm image if required
			Drawable drawableAlarm = getRecurringAlarmIcon(record);
			// A null icon means the record is neither alarmed nor recurring, and then no ImageView
			// is added.
			if (drawableAlarm != null) {
				ImageView imageViewAlarm = new ImageView(getContext());
				imageViewAlarm.setImageDrawable(drawableAlarm);

				if (App.useInterfaceV4OrHigher(getContext())) {
					RelativeLayout.LayoutParams relativeLayoutParamsAlarm = new RelativeLayout.LayoutParams(
							(int)(15 * metrics.density), (int)(15 * metrics.density));
					relativeLayoutParamsAlarm.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					relativeLayoutParamsAlarm.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					relativeLayoutImageAlarm.addView(imageViewAlarm, relativeLayoutParamsAlarm);
				}else {
					final LinearLayout.LayoutParams linearLayoutParamsAlarm = new LinearLayout.LayoutParams(
							(int)(15 * metrics.density), (int)(15 * metrics.density));
					linearLayoutParamsAlarm.gravity = Gravity.CENTER_VERTICAL;
					layoutEntry.addView(imageViewAlarm, linearLayoutParamsAlarm);
				}
			}

			LinearLayout layoutName = new LinearLayout(getContext());
			LayoutParams layoutParamsName = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutName.setOrientation(LinearLayout.VERTICAL);
			layoutEntry.addView(layoutName, layoutParamsName);
			
			// Create the first row of text - the subject
			TextView textViewName = new TextView(getContext());
			LayoutParams layoutParamsTextName = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			// Private records show asterisks only while masking is on. Toggling setMaskPrivate
			// rebuilds the rows to switch between the two.
			if (record.Private && m_bMaskPrivate)
				textViewName.setText("*****");
			else
				textViewName.setText(record.Subject);
			// The subject is limited to one line and sized in sp from m_iDisplaySize.
			textViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDataTextHeightSP());
			textViewName.setMaxLines(1);
			if (record.Completed)
				textViewName.setPaintFlags(textViewName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			
			layoutName.addView(textViewName, layoutParamsTextName);
			
			if (bThemeBlack)
				textViewName.setTextColor(Color.WHITE);
			else
				textViewName.setTextColor(Color.BLACK);
			
			RelativeLayout relativeLayoutSubData = new RelativeLayout(getContext());
			layoutParamsName = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutName.addView(relativeLayoutSubData, layoutParamsName);
			
			// Second line of data (time and location)
			TextView textViewDateTime = new TextView(getContext());
			// A fixed id gives the location layout an anchor for RIGHT_OF. Every row reuses this
			// id, but each copy lives in its own RelativeLayout, so the rule resolves within that
			// parent.
			textViewDateTime.setId(R.id.textViewSpecial1);
			RelativeLayout.LayoutParams relativeLayoutParamsSubData = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			String sDateTime = getDateTimeString(record);
			// The 5 dp right gap is added only when there is time text, so an empty or null string
			// leaves no gap.
			if (sDateTime != null && sDateTime.length() > 0)
				textViewDateTime.setPadding(0, 0, (int)(metrics.density * 5), 0);
			textViewDateTime.setText(sDateTime);
			textViewDateTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDataTextSmallHeightSP());
			if (bThemeBlack == false)
				textViewDateTime.setTextColor(getContext().getResources().getColor(R.color.list_second_line_themewhite));
			else
				textViewDateTime.setTextColor(getContext().getResources().getColor(R.color.list_second_line_themeblack));
			if (record.Completed)
				textViewDateTime.setPaintFlags(textViewName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			relativeLayoutSubData.addView(textViewDateTime, relativeLayoutParamsSubData);
			
			// Location Info
			LinearLayout layoutSubDataRight = new LinearLayout(getContext());
			// The location box stretches from the right edge of the time text to the parent's
			// right edge and right-aligns its text.
			RelativeLayout.LayoutParams relativeLayoutParamsLocationInfo = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			relativeLayoutParamsLocationInfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			relativeLayoutParamsLocationInfo.addRule(RelativeLayout.RIGHT_OF, textViewDateTime.getId());
			
			layoutSubDataRight.setGravity(Gravity.RIGHT);
			relativeLayoutSubData.addView(layoutSubDataRight, relativeLayoutParamsLocationInfo);
			
			TextView textViewLocation = new TextView(getContext());
			LayoutParams layoutParamsLocation = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textViewLocation.setText(record.Location);
			textViewLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDataTextSmallHeightSP());
			textViewLocation.setMaxLines(1);
			if (bThemeBlack == false)
				textViewLocation.setTextColor(getContext().getResources().getColor(R.color.list_second_line_themewhite));
			else
				textViewLocation.setTextColor(getContext().getResources().getColor(R.color.list_second_line_themeblack));
			if (record.Completed)
				textViewLocation.setPaintFlags(textViewName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			layoutSubDataRight.addView(textViewLocation, layoutParamsLocation);

			// If there is a click listener attach it
			if (m_cOnRecordClickedListener != null) {
				// The row's tag holds its record, so the shared handlers recover the exact record
				// from the view. The listener is checked again at event time because it may have
				// been replaced with null since the rows were built.
				layoutEntry.setBackgroundResource(android.R.drawable.list_selector_background);	
				layoutEntry.setTag(record);
				layoutEntry.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						GridRecord recordSelected = (GridRecord)v.getTag();
						if (m_cOnRecordClickedListener != null)
							m_cOnRecordClickedListener.onRecordClicked(recordSelected);
					}
				});
				
				layoutEntry.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
						GridRecord recordSelected = (GridRecord)v.getTag();
						if (m_cOnRecordClickedListener != null)
							m_cOnRecordClickedListener.onCreateContextMenu(recordSelected, menu, v, menuInfo);
					}
				});
			}
		}
		
		// ensure the row's font sizes are consistent with the user's specified font size
		BaseActivity.updateAllFonts(m_layoutData);
	}
	
	/**
	 * On the hour the time is shortened: in 24-hour mode 14:00 gives "14", and in 12-hour mode it
	 * gives "2" plus the first letter of the AM/PM marker in lower case, such as "2p". Any other
	 * minute uses the platform's full time format. The calendar uses the default time zone.
	 */
	protected String getTimeString(long iTimeMilliseconds) {
		ClxSimpleDateFormat timeFormat24 	= new ClxSimpleDateFormat("H");
		ClxSimpleDateFormat timeFormat12 	= new ClxSimpleDateFormat("h");
		ClxSimpleDateFormat dayHalfFormat	= new ClxSimpleDateFormat("a");
		ClxSimpleDateFormat timeFormatMinutes = ClxSimpleDateFormat.getTimeFormat(getContext());
		String sTime;
		
		boolean bIs24Hours 	= App.is24Hour();

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(iTimeMilliseconds);
		if (cal.get(Calendar.MINUTE) == 0) {
			if (bIs24Hours)
				sTime = timeFormat24.format(cal.getTime());
			else {
				String sDayHalf	= dayHalfFormat.format(cal.getTime());
				
				sDayHalf = (sDayHalf.length() > 1 ) ? sDayHalf.substring(0, 1) : sDayHalf;
				sDayHalf = sDayHalf.toLowerCase();
				
				sTime = timeFormat12.format(cal.getTime()) + sDayHalf;
			}
		}else
			sTime = timeFormatMinutes.format(cal.getTime());
		
		return sTime;
	}

	/**
	 * Subject size in sp: display size 1 gives 15, 2 gives 18, 3 gives 12.
	 */
	protected int getDataTextHeightSP() {
		int iDataHeight = 18;
		switch (m_iDisplaySize) {
			case 1: 	iDataHeight = 15; break;
			case 2: 	iDataHeight = 18; break;
			case 3: 	iDataHeight = 12; break;
		}
		return iDataHeight;
	}
	
	/**
	 * Second-line size in sp: display size 1 gives 10, 2 gives 14, 3 gives 8. Any other value
	 * gives 18, which is larger than every listed case.
	 */
	protected int getDataTextSmallHeightSP() {
		int iDataSubHeight = 18;
		switch (m_iDisplaySize) {
			case 1: 	iDataSubHeight = 10; break;
			case 2: 	iDataSubHeight = 14; break;
			case 3: 	iDataSubHeight = 8; break;
		}
		return iDataSubHeight;
	}
	
    /** Called when view size has changed */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The rebuild is posted to the handler so that it runs on a later turn of the message
		// loop, not inside the size-change callback. A zero height skips it.
		if (h > 0) {
			m_handler.post(new Runnable(){
				@Override
				public void run() {
					fillData();
				}});
		}
    }

	/** Set the size used for displaying the data */
	public void setDisplaySize(int iDisplaySize) {
		// Always rebuilds the rows, even when the size is unchanged.
		m_iDisplaySize = iDisplaySize;
		fillData();
	}
	
	/**
	 * Timed events on one day give times only, such as "9a - 10:30" in 12-hour mode. Timed events
	 * across days prefix each time with its local short date. All-day events use GMT-formatted
	 * dates, or the all-day string when they fall on one day. A start or end of 0 or less is left
	 * out. Any exception returns null.
	 */
	private String getDateTimeString(GridRecord record) {
		String sDateTime = null;
		boolean bSameDay = EventViewInfo.isOnSameDay(record.StartTime, record.EndTime);
		
		ClxSimpleDateFormat dateFormatTZ 		= ClxSimpleDateFormat.getShortDateFormat(getContext());
		ClxSimpleDateFormat dateFormatLocal 	= ClxSimpleDateFormat.getShortDateFormat(getContext());
		ClxSimpleDateFormat.getTimeFormat(getContext());
		
		// Remove any offsets beause these dates shouldn't be calculated on relative dates
		dateFormatTZ.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			sDateTime = "";
			String sStartDate = "";
			String sEndDate = "";
			
			if (record.StartTime > 0) {
				// The dangling else binds to the Allday check, so a timed event spanning several
				// days gets a local date here.
				if (bSameDay && record.Allday == false)
					sStartDate = "";
				else if (record.Allday)
					if (bSameDay) {
							sStartDate = getContext().getString(R.string.all_day);
					}else
						sStartDate = dateFormatTZ.format(record.StartTime);
				else
					sStartDate = dateFormatLocal.format(record.StartTime);

				if (record.Allday == false) {
					if (sStartDate.length() > 0)
						sStartDate = sStartDate + " ";
					
					sStartDate = sStartDate + getTimeString(record.StartTime);
				}
			}
			
			if (record.EndTime > 0) {
				// An all-day end always gets a date here, even on a single day, but the combining
				// step below drops it in that case.
				if (bSameDay && record.Allday == false)
					sEndDate = "";
				else if (record.Allday)
					sEndDate = dateFormatTZ.format(record.EndTime);
				else
					sEndDate = dateFormatLocal.format(record.EndTime);
				
				if (record.Allday == false) {
					if (sEndDate.length() > 0)
						sEndDate = sEndDate + " ";
					
					sEndDate = sEndDate + getTimeString(record.EndTime);
				}
			}
			
			// For example, a record with only an end time yields just the end part, and a record
			// with neither yields an empty string.
			if (record.StartTime > 0 && record.EndTime > 0) {
				if (record.Allday && bSameDay)
					sDateTime = sStartDate; 
				else 
					sDateTime = sStartDate + " - " + sEndDate;
			}else if (record.StartTime > 0)
				sDateTime = sStartDate;
			else
				sDateTime = sEndDate;
		}catch(Exception ex){
			Log.e(TAG, "getDateTimeString()", ex);
			sDateTime = null;
		}
		
		return sDateTime;
	}
	
	private Drawable getRecurringAlarmIcon(GridRecord record) {
		Resources res = getContext().getResources();
		
		Drawable drawable = null;
		
		// The white theme uses the black-drawn recurrence icons and the dark themes use the white
		// ones. Alarm-only records use the same icon in both.
		if (m_iThemeID == R.style.CLTheme_White) {
			if (record.Alarmed && record.Recurring)
				drawable = res.getDrawable(R.drawable.recur28black_alarm);
			else if (record.Alarmed && record.Recurring == false)
				drawable = res.getDrawable(R.drawable.alarm28);
			else if (record.Alarmed == false && record.Recurring)
				drawable = res.getDrawable(R.drawable.recur28black);
		}else {
			if (record.Alarmed && record.Recurring)
				drawable = res.getDrawable(R.drawable.recur28white_alarm);
			else if (record.Alarmed && record.Recurring == false)
				drawable = res.getDrawable(R.drawable.alarm28);
			else if (record.Alarmed == false && record.Recurring)
				drawable = res.getDrawable(R.drawable.recur28white);
		}
		
		return drawable;
	}
	
	public void setOnRecordClickedListener(OnRecordClickedListener listener) {
		m_cOnRecordClickedListener = listener;
	}
	
	/** Set the backgrounds of the day depending on the theme and whether it is today or a weekend day */
	protected void updateBackground() {
		// Guards the call that setDate makes during initialize, before the scroll view exists.
		if (this.getChildCount() == 0)
			return;
		
		App.getPrefLong(getContext(), "weekendColorThemeBlack", 2L);
		if (m_iThemeID == R.style.CLTheme_White) {
			// Today colors the whole view with the today selector and leaves the scroll view's
			// background as it was. Other days color the scroll view with a custom selector when
			// one is configured, or with the theme's resource otherwise, and give the view a day
			// border.
			if (m_bIsToday) {
				setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext()));
			}else if (m_bIsWeekend) {
				if (App.Colors.hasColorCalendarWeekendBackground())
					setBackgroundDrawableForView(m_scrollView, App.Colors.getDrawableCalendarWeekendBackgroundSelector(getContext()));
				else
					m_scrollView.setBackgroundResource(R.drawable.border_weekgrid_themewhite_weekend_dark_selector);
			}else {
				if (App.Colors.hasColorCalendarWeekdayBackground())
					setBackgroundDrawableForView(m_scrollView, App.Colors.getDrawableCalendarWeekdayBackgroundSelector(getContext()));
				else
					m_scrollView.setBackgroundResource(R.drawable.border_weekgrid_themewhite_selector);
			}
				
			if (m_bIsToday == false)
				setBackgroundResource(R.drawable.border_weekgrid_themewhite_day);
		}else {
			if (m_bIsToday) {
				setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext()));
			}else if (m_bIsWeekend) {
				if (App.Colors.hasColorCalendarWeekendBackground())
					setBackgroundDrawableForView(m_scrollView, App.Colors.getDrawableCalendarWeekendBackgroundSelector(getContext()));
				else
					m_scrollView.setBackgroundResource(R.drawable.border_weekgrid_themeblack_weekend_dark_selector);
			}else {
				if (App.Colors.hasColorCalendarWeekdayBackground())
					setBackgroundDrawableForView(m_scrollView, App.Colors.getDrawableCalendarWeekdayBackgroundSelector(getContext()));
				else
					m_scrollView.setBackgroundResource(R.drawable.border_weekgrid_themeblack_selector);
			}
			
			if (m_bIsToday == false)
				setBackgroundResource(R.drawable.border_weekgrid_themeblack_day);
		}
	}
	
	/**
	 * From SDK 16 on, the call goes through setBackground in a separate method, so that the newer
	 * API is only reached on devices that have it.
	 */
	protected void setBackgroundDrawableForView(View view, Drawable drawable) {
		// If running SDK 16 or higher use an updated method
		if (App.GetSdkVersion() >= 16)
			setBackgroundDrawableForView16(view, drawable);
		else
			view.setBackgroundDrawable(drawable);		
	}
	
	@TargetApi(16)
	protected void setBackgroundDrawableForView16(View view, Drawable drawable) {
		view.setBackground(drawable);
	}
	
    /** Sets the click listener for the day's data area */
    public void setOnDayClickListener(OnClickListener listener) {
    	// m_layoutData is created in the constructor, so this can be called at any time. The
    	// transparent background makes the data area's background color transparent.
    	m_layoutData.setOnClickListener(listener);
    	m_layoutData.setBackgroundColor(Color.TRANSPARENT);
    }
    
    protected int getMaxDataEntriesForDisplay() {
    	// Effectively unlimited. Subclasses can override this to cap the rows, and fillData raises
    	// any value of zero or less to 1.
    	return 9999;
    }
    
    /** Override to handle a click on the day */
    protected void onDayClicked() {
    }
    
    /**
     * Receives the record stored in the row's tag, both on a tap and when a context menu is being
     * built for that row.
     */
    public interface OnRecordClickedListener {
    	void onRecordClicked(GridRecord record);
    	void onCreateContextMenu(GridRecord record, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
    }
    
	/**
	 * StartTime and EndTime are in milliseconds, and getDateTimeString treats values of zero or
	 * less as absent. CategoryColors starts as an empty list, so fillData can iterate it without a
	 * null check unless a caller replaces it.
	 */
	public static class GridRecord {
		public long 	ID 				= 0;
		public String	Subject			= null;
		public String	Location		= null;
		public long 	DisplayDay 		= 0;
		public long 	StartTime 		= 0;
		public long 	EndTime 		= 0;
		public boolean 	Allday			= false;
		public boolean 	Private			= false;
		public boolean 	Alarmed			= false;
		public boolean 	Recurring		= false;
		public boolean 	Completed 		= false;
		public ArrayList<Integer> CategoryColors = new ArrayList<Integer>();
	}
}
