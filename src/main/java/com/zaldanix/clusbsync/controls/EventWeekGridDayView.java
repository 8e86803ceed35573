/*
 * Builds one day column of a week grid: a header showing the day name and date, above a vertical
 * scrolling list of event rows made from GridRecord objects. setDate fixes the day and works out
 * today and weekend flags, which then drive the header margins, the backgrounds and the row text
 * colors. setData, setMaskPrivate, setDisplaySize and every size change with a positive height
 * rebuild all rows through fillData. Each row forwards clicks and context-menu requests, along
 * with its record, to the registered OnRecordClickedListener. initialize runs setDate before any
 * child view exists, so that first background update is skipped; createBaseView applies it once
 * the children are built.
 */
package com.zaldanix.clusbsync.controls;

import android.annotation.TargetApi;
import android.content.Context;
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

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.EventViewInfo;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * The view is a LinearLayout whose only direct child is layoutMain, built in createBaseView. The
 * title and the ScrollView sit inside layoutMain, and m_layoutData inside the ScrollView holds one
 * horizontal row per shown record.
 */
public class EventWeekGridDayView extends LinearLayout {
	final static public String TAG = "EventWeekGridDayView";
	/**
	 * Callbacks receive the GridRecord stored as the tag of the tapped row.
	 */
	public static interface OnRecordClickedListener {
		void onRecordClicked(GridRecord iRecord);
		void onCreateContextMenu(GridRecord iRecord, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
	}

	/**
	 * The day is always kept at 12:00:00.000 local time by setDate.
	 */
	protected Calendar m_calDay = Calendar.getInstance();
	
	protected TextView m_textViewTitle = null;
	protected LinearLayout m_layoutData = null;
	protected ScrollView m_scrollView = null;
	
	/**
	 * Compared against R.style.CLTheme_White and R.style.CLTheme_Black to pick icons, borders and
	 * the default text darkness. Changing it alone redraws nothing; the new theme shows up at the
	 * next setDate or fillData.
	 */
	protected int m_iThemeID = 0;
	protected boolean m_bMaskPrivate = false;
	
	/**
	 * A plain data holder. StartTime and EndTime are epoch milliseconds, and a value of 0 or less
	 * means that end of the range is absent in getDateTimeString.
	 */
	public static class GridRecord {
		public long ID = 0;
		public String Subject = null;
		public String Location = null;
		public long DisplayDay = 0;
		public long StartTime = 0;
		public long EndTime = 0;
		public boolean Allday = false;
		public boolean Private = false;
		public boolean Alarmed = false;
		public boolean Recurring = false;
		public boolean Completed = false;
		/**
		 * Each color is passed to the row's CategoryLineView in list order.
		 */
		public ArrayList<Integer> CategoryColors = new ArrayList<Integer>();
	}
	
	protected ArrayList<GridRecord> m_arrayData = null;
	protected Handler m_handler = null;
	/**
	 * Selects the text sizes: 1 gives 15/10 sp, 2 gives 18/14 sp, 3 gives 12/8 sp, and any other
	 * value gives 18/18 sp.
	 */
	protected int m_iDisplaySize = 2;
	
	protected OnRecordClickedListener m_cOnRecordClickedListener = null;
	
	protected boolean m_bIsToday = false;
	protected boolean m_bIsWeekend = false; 
	
	public EventWeekGridDayView(Context context) {
		super(context);
	
		initialize();
	}
	
	/**
	 * The theme is stored before initialize so that the background chosen in createBaseView
	 * already uses it.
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

	public EventWeekGridDayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	
		initialize();
	}

	protected void initialize() {
		Calendar calToday = Calendar.getInstance();
		
		setDate(calToday.get(Calendar.YEAR), calToday.get(Calendar.MONTH), calToday.get(Calendar.DAY_OF_MONTH));
		createBaseView();
		
		// Created after createBaseView, and used only by onSizeChanged to defer row rebuilding.
		m_handler = new Handler();
	}

	public void setThemeID(int iThemeID) {
		m_iThemeID = iThemeID;
	}
	
	/**
	 * Month is zero-based, as with Calendar.MONTH.
	 */
	public void setDate(int iYear, int iMonth, int iDay) {
		m_calDay.set(Calendar.YEAR, iYear);
		m_calDay.set(Calendar.MONTH, iMonth);
		m_calDay.set(Calendar.DAY_OF_MONTH, iDay);
		// Pins the stored time to noon, so the kept day does not depend on the time at which the
		// view was created.
		m_calDay.set(Calendar.HOUR_OF_DAY, 12);
		m_calDay.set(Calendar.MINUTE, 0);
		m_calDay.set(Calendar.SECOND, 0);
		m_calDay.set(Calendar.MILLISECOND, 0);
		
		if (m_textViewTitle != null)
			m_textViewTitle.setText(getDayText());
		
		Calendar calToday = Calendar.getInstance();
		if (calToday.get(Calendar.YEAR) == iYear && calToday.get(Calendar.MONTH) == iMonth && calToday.get(Calendar.DAY_OF_MONTH) == iDay)
			m_bIsToday = true;
		else
			m_bIsToday = false;
		
		// Uses m_calDay after it has been set, so the weekend flag always matches the new day.
		if (m_calDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || m_calDay.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
			m_bIsWeekend = true;
		else
			m_bIsWeekend = false;		
		
		updateBackground();
		
		if (m_textViewTitle != null) {
			// Resets the margins on every call, so a day that stops being today gets 0 margins
			// back. The margins change in place on the existing LayoutParams object.
			int iPadding = getTitleMargin();
			LinearLayout.LayoutParams llpTitle = (LinearLayout.LayoutParams)m_textViewTitle.getLayoutParams();
			llpTitle.leftMargin = iPadding;
			llpTitle.topMargin = iPadding;  
			llpTitle.rightMargin = iPadding;
		}
	}
		
	/**
	 * Returns the view's own Calendar rather than a copy. Changing it directly skips the title,
	 * flag and background updates that setDate does.
	 */
	public Calendar getDate() {
		return m_calDay;
	}
	
	/**
	 * Half the today-border size, so the header sits inside the border that the today background
	 * draws.
	 */
	protected int getTitleMargin() {
		if (m_bIsToday)
			return App.Colors.getTodayBorderSize(getContext()) / 2;
		else
			return 0;
	}
	
	protected void createBaseView() {
		LinearLayout.LayoutParams llp = null;
		int iHeaderBackgroundColor;

		// The header color comes from the newer day-of-week color only when both the V4 interface
		// and V4 colors are active.
		if (App.useInterfaceV4OrHigher(getContext()) && App.Colors.isColorsV4())
			iHeaderBackgroundColor = App.Colors.ColorDayOfWeekBackground;
		else			
			iHeaderBackgroundColor = App.Colors.ColorDayHeaderBackground;
		
		// 5 dp converted to pixels; for example, a density of 2.0 gives 10 px.
		int iPadding = (int)(App.getDisplayMetrics(getContext()).density * 5);

		LinearLayout layoutMain = new LinearLayout(getContext());
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llp.weight = 1;
		layoutMain.setOrientation(LinearLayout.VERTICAL);
		layoutMain.setPadding(1, 1, 1, 1);
		addView(layoutMain, llp);
		
		m_textViewTitle = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// During construction this flag was already set by initialize's earlier setDate call.
		if (m_bIsToday) {
			int iTitleMargin = getTitleMargin();

			llp.leftMargin = iTitleMargin;
			llp.topMargin = iTitleMargin;
			llp.rightMargin = iTitleMargin;
		}

		m_textViewTitle.setText(getDayText());
		m_textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_sub_header_newinterface));
		m_textViewTitle.setBackgroundColor(iHeaderBackgroundColor);
		m_textViewTitle.setPadding(iPadding, 0, iPadding, 0);
		
		// White text on a dark header and black text on a light one, so the title stays readable.
		if (Categories.isColorDark(iHeaderBackgroundColor))
			m_textViewTitle.setTextColor(0xFFFFFFFF);
		else
			m_textViewTitle.setTextColor(0xFF000000);
		
		layoutMain.addView(m_textViewTitle, llp);

		m_scrollView = new ScrollView(getContext());
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Keeps the scrollbar visible at all times on SDK 5 and higher.
		if (App.GetSdkVersion() >= 5)
			m_scrollView.setScrollbarFadingEnabled(false);
		layoutMain.addView(m_scrollView, llp);
		
		m_layoutData = new LinearLayout(getContext());
		FrameLayout.LayoutParams flp = new  FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		m_layoutData.setOrientation(LinearLayout.VERTICAL);
		m_layoutData.setPadding(iPadding, 0, iPadding, 0);
		m_scrollView.addView(m_layoutData, flp);
		
		// The children now exist, so this call does not return early the way the one inside
		// initialize's setDate did.
		updateBackground();
	}
	
	protected String getDayText() {
		// Produces the short day name, a comma, then the locale short date of m_calDay.
		ClxSimpleDateFormat dateDayName = new ClxSimpleDateFormat("EEE");
		ClxSimpleDateFormat dateDate = ClxSimpleDateFormat.getShortDateFormat(getContext());
		
		return dateDayName.format(m_calDay) + ", " + dateDate.format(m_calDay);
	}

	/**
	 * The list is kept by reference and read again on each later rebuild.
	 */
	public void setData(ArrayList<GridRecord> records) {
		m_arrayData = records;
		
		fillData();
	}

	public void setMaskPrivate(boolean bMask) {
		if (m_bMaskPrivate != bMask) {
			m_bMaskPrivate = bMask;
			
			fillData();
		}
	}
	
	/**
	 * Clears all rows first, so a null data list leaves the column empty.
	 */
	private void fillData() {
		if (m_layoutData != null) {
			m_layoutData.removeAllViews();
		}
		
		if (m_arrayData == null)
			return;
		
		DisplayMetrics dm = App.getDisplayMetrics(getContext());
		
		// Limit the number of records shown
		int iMaxRecords = getMaxDataEntriesForDisplay();
		// Clamps the limit to at least one row, so an override returning 0 or a negative number
		// still shows the first record.
		if (iMaxRecords <= 0)
			iMaxRecords = 1;
		boolean bColorDark = false;
		
		// Precedence is today, then weekend, then the black theme; only the first two read the
		// configured background colors.
		if (m_bIsToday)
			bColorDark = Categories.isColorDark(App.Colors.ColorTodayBackground);
		else if (m_bIsWeekend)
			bColorDark = Categories.isColorDark(App.Colors.ColorWeekendBackground);
		else if (m_iThemeID == R.style.CLTheme_Black)
			bColorDark = true;
		else
			bColorDark = false;

		int iNumRecords = m_arrayData.size();
		for(int i = 0; i < iNumRecords && i < iMaxRecords; i++) {
			GridRecord rec = m_arrayData.get(i);
			LinearLayout.LayoutParams llp = null;

			LinearLayout layoutLine = new LinearLayout(getContext());
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutLine.setOrientation(LinearLayout.HORIZONTAL);
			m_layoutData.addView(layoutLine, llp);

			RelativeLayout layoutCategory = null;
			// With the V4 interface, the category view and the info icon are both centered in one
			// RelativeLayout and overlap. Otherwise they sit side by side in the row. The same
			// condition guards every later use of layoutCategory, so it is never null there.
			if (App.useInterfaceV4OrHigher(getContext())) {
				llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				layoutCategory = new RelativeLayout(getContext());
				layoutLine.addView(layoutCategory, llp);
			}
			
			CategoryLineView viewCategory = new CategoryLineView(getContext());
			Iterator<Integer> colors = rec.CategoryColors.iterator();
			while(colors.hasNext()) {
				Integer iColor = colors.next();
				viewCategory.addColor(iColor);
			}
			
			if (App.useInterfaceV4OrHigher(getContext())) {
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)(18 * dm.density), (int)(18 * dm.density));
				rlp.topMargin = (int)(1 * dm.density);
				rlp.bottomMargin = (int)(1 * dm.density);
				rlp.rightMargin = (int)(2 * dm.density);

				rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				layoutCategory.addView(viewCategory, rlp);
			}
			else {
				llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (App.useInterfaceV4OrHigher(getContext()) ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT));
				llp.topMargin = (int)(1 * dm.density);
				llp.bottomMargin = (int)(1 * dm.density);
				llp.rightMargin = (int)(2 * dm.density);
				llp.gravity = Gravity.CENTER_VERTICAL;
				layoutLine.addView(viewCategory, llp);
			}
			
			// Returns null when the record has neither an alarm nor a recurrence, and in that case
			// no icon view is added.
			Drawable drawableInfo = getRecurringAlarmIcon(rec);
			if (drawableInfo != null) {
				ImageView imageViewInfo = new ImageView(getContext());
				imageViewInfo.setImageDrawable(drawableInfo);
				
				if (App.useInterfaceV4OrHigher(getContext())) {
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)(15 * dm.density), (int)(15 * dm.density));
	
					rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
	
					layoutCategory.addView(imageViewInfo, rlp);
				}
				else {
					llp = new LinearLayout.LayoutParams((int)(15 * dm.density), (int)(15 * dm.density));
					llp.gravity = Gravity.CENTER_VERTICAL;
					layoutLine.addView(imageViewInfo, llp);
				}
			}
			
			LinearLayout layoutRecord = new LinearLayout(getContext());
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutRecord.setOrientation(LinearLayout.VERTICAL);
			
			layoutLine.addView(layoutRecord, llp);
			
			TextView textViewSubject = new TextView(getContext());
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The subject is masked only when the record is private and masking is switched on.
			// The date/time and location lines are still shown.
			if (rec.Private && m_bMaskPrivate)
				textViewSubject.setText("*****");
			else
				textViewSubject.setText(rec.Subject);
			textViewSubject.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDataTextHeightSP());
			textViewSubject.setMaxLines(1);
			if (rec.Completed)
				textViewSubject.setPaintFlags(textViewSubject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			layoutRecord.addView(textViewSubject, llp);
			
			if (bColorDark)
				textViewSubject.setTextColor(0xFFFFFFFF);
			else
				textViewSubject.setTextColor(0xFF000000);
			
			RelativeLayout relativeLayoutInfoParent = new RelativeLayout(getContext());
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutRecord.addView(relativeLayoutInfoParent, llp);
			
			TextView textViewDateTime = new TextView(getContext());
			// Each row has its own RelativeLayout, so repeating this id across rows still lets the
			// RIGHT_OF rule below resolve within its own row.
			textViewDateTime.setId(R.id.textViewSpecial1);
			
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			String sDateTimeText = getDateTimeString(rec);
			// The 5 dp gap before the location is added only when there is date/time text. The
			// length check also covers the null returned when formatting fails.
			if (sDateTimeText != null && sDateTimeText.length() > 0)
				textViewDateTime.setPadding(0, 0, (int)(dm.density * 5), 0);
			textViewDateTime.setText(sDateTimeText);
			
			textViewDateTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDataTextSmallHeightSP());
			if (bColorDark == false)
				textViewDateTime.setTextColor(getContext().getResources().getColor(R.color.list_second_line_themewhite));
			else
				textViewDateTime.setTextColor(getContext().getResources().getColor(R.color.list_second_line_themeblack));
			if (rec.Completed)
				textViewDateTime.setPaintFlags(textViewSubject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			relativeLayoutInfoParent.addView(textViewDateTime, rlp);
			
			LinearLayout layoutLocation = new LinearLayout(getContext());
			
			rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The location fills the space to the right of the date/time and is right-aligned
			// inside it.
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp.addRule(RelativeLayout.RIGHT_OF, textViewDateTime.getId());
			layoutLocation.setGravity(Gravity.RIGHT);

			relativeLayoutInfoParent.addView(layoutLocation, rlp);
			
			TextView textViewLocation = new TextView(getContext());
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textViewLocation.setText(rec.Location);
			textViewLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDataTextSmallHeightSP());
			textViewLocation.setMaxLines(1);
			if (bColorDark == false)
				textViewLocation.setTextColor(getContext().getResources().getColor(R.color.list_second_line_themewhite));
			else
				textViewLocation.setTextColor(getContext().getResources().getColor(R.color.list_second_line_themeblack));
			if (rec.Completed)
				textViewLocation.setPaintFlags(textViewSubject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			layoutLocation.addView(textViewLocation, llp);
			
			// Rows become clickable only if a listener is set at the time rows are built.
			// setOnRecordClickedListener does not rebuild rows, so it must be called before
			// setData for existing rows to respond.
			if (m_cOnRecordClickedListener != null) {
				layoutLine.setBackgroundResource(android.R.drawable.list_selector_background);
				layoutLine.setTag(rec);
				layoutLine.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The record is read back from the tag instead of being captured, and the
						// listener is checked again because it can be replaced or cleared after
						// the rows are built.
						GridRecord rec = (GridRecord)v.getTag();
						if (m_cOnRecordClickedListener != null)
							m_cOnRecordClickedListener.onRecordClicked(rec);
					}
					
				});
				layoutLine.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
						GridRecord rec = (GridRecord)v.getTag();
						if (m_cOnRecordClickedListener != null)
							m_cOnRecordClickedListener.onCreateContextMenu(rec, menu, v, menuInfo);
					}
					
				});
			}
		}
		
		// Applies the app's font settings to every newly created row view.
		BaseActivity.updateAllFonts(m_layoutData);
	}
	
	/**
	 * On-the-hour times are shortened; other times use the context's full time format. Assuming
	 * SimpleDateFormat-style patterns with English AM/PM markers, 14:00 gives "14" on a 24-hour
	 * clock and "2p" on a 12-hour clock, while 14:30 gives the full format.
	 */
	protected String getTimeString(long lTime) {
		ClxSimpleDateFormat dateHour = new ClxSimpleDateFormat("H");
		ClxSimpleDateFormat dateHour12hr = new ClxSimpleDateFormat("h");
		ClxSimpleDateFormat dateAmPm = new ClxSimpleDateFormat("a");
		ClxSimpleDateFormat dateTime = ClxSimpleDateFormat.getTimeFormat(getContext());
		
		boolean bUse24HourTime = App.is24Hour();
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lTime);
		
		if (cal.get(Calendar.MINUTE) == 0) {
			if (bUse24HourTime)
				return dateHour.format(cal.getTime());
			else {
				String sAmPM = dateAmPm.format(cal.getTime());
				// Keeps only the first character of the AM/PM marker, lowercased.
				if (sAmPM.length() > 1)
					sAmPM = sAmPM.substring(0,1);
				sAmPM = sAmPM.toLowerCase();
				
				return dateHour12hr.format(cal.getTime()) + sAmPM;
			}
		}
		else
			return dateTime.format(cal.getTime());
	}
		
	protected int getDataTextHeightSP() {
		switch(m_iDisplaySize) {
			case 1: return 15;
			case 2: return 18;
			case 3: return 12;
		}
		
		return 18;
	}

	protected int getDataTextSmallHeightSP() {
		switch(m_iDisplaySize) {
			case 1: return 10;
			case 2: return 14;
			case 3: return 8;
		}
		
		return 18;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Rebuilding is posted to the handler rather than run here, so views are not added while
		// the size change is still being handled. A height of 0 triggers nothing.
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (h > 0)
			m_handler.post(
				new Runnable() { 
					public void run() {
						fillData();
					}
				}
			);
	}

	public void setDisplaySize(int iSize) {
		m_iDisplaySize = iSize;

		fillData();
	}

	/**
	 * Cases: a timed event on one day gives "start time - end time". A timed event across days
	 * puts a local short date before each time. An all-day event on one day gives just the all-day
	 * string. An all-day event across days gives "start date - end date" in GMT. If only one end
	 * is positive, only that side is shown; if neither is, the result is an empty string. Any
	 * exception is logged and the method returns null.
	 */
	private String getDateTimeString(GridRecord rec) {
		boolean bOnSameDay = EventViewInfo.isOnSameDay(rec.StartTime, rec.EndTime);
		
		ClxSimpleDateFormat dateDate = ClxSimpleDateFormat.getShortDateFormat(getContext());
		ClxSimpleDateFormat dateSameDayDate = ClxSimpleDateFormat.getShortDateFormat(getContext());
		ClxSimpleDateFormat dateTime = ClxSimpleDateFormat.getTimeFormat(getContext());

		// All day dates are stored in GMT
		dateDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		String sStartDate = "";
		String sEndDate = "";
		try {
			if (rec.StartTime > 0) {
				// The date part is added only for multi-day or all-day records; a timed event on a
				// single day shows times only.
				if (bOnSameDay == false || rec.Allday == true) {
					if (rec.Allday) {
						if (bOnSameDay)
							sStartDate = getContext().getString(R.string.all_day);
						else
							sStartDate = dateDate.format(rec.StartTime);
					}
					else
						sStartDate = dateSameDayDate.format(rec.StartTime);
				}
				
				// All-day records never show a time of day.
				if (rec.Allday == false) {
					if (sStartDate.length() > 0)
						sStartDate += " ";

					sStartDate += getTimeString(rec.StartTime);
				}
			}

			if (rec.EndTime > 0) {
				if (bOnSameDay == false || rec.Allday == true) {
					if (rec.Allday)
						sEndDate = dateDate.format(rec.EndTime);
					else
						sEndDate = dateSameDayDate.format(rec.EndTime);
				}
				
				if (rec.Allday == false) {
					if (sEndDate.length() > 0)
						sEndDate += " ";
					sEndDate += getTimeString(rec.EndTime);
				}
			}
			
			if (rec.StartTime > 0 && rec.EndTime > 0) {
				if (rec.Allday == true && bOnSameDay == true)
					return sStartDate;
				else
					return sStartDate + " - " + sEndDate;
			}
			else if (rec.StartTime > 0)
				return sStartDate;
			else
				return sEndDate;
		}
		catch (Exception e) {
			Log.e(TAG, "getDateTimeString()", e);
		}
		
		return null;
	}

	private Drawable getRecurringAlarmIcon(GridRecord rec) {
		// The white theme gets the black recurrence icons and every other theme gets the white
		// ones. The alarm-only icon is the same in both.
		if (m_iThemeID == R.style.CLTheme_White) {
			if (rec.Alarmed && rec.Recurring)
				return getContext().getResources().getDrawable(R.drawable.recur28black_alarm);
			else if (rec.Alarmed && rec.Recurring == false)
				return getContext().getResources().getDrawable(R.drawable.alarm28);
			else if (rec.Alarmed == false && rec.Recurring)
				return getContext().getResources().getDrawable(R.drawable.recur28black);
		}
		else {
			if (rec.Alarmed && rec.Recurring)
				return getContext().getResources().getDrawable(R.drawable.recur28white_alarm);
			else if (rec.Alarmed && rec.Recurring == false)
				return getContext().getResources().getDrawable(R.drawable.alarm28);
			else if (rec.Alarmed == false && rec.Recurring)
				return getContext().getResources().getDrawable(R.drawable.recur28white);
		}
		
		return null;
	}

	public void setOnRecordClickedListener(OnRecordClickedListener listener) {
		m_cOnRecordClickedListener = listener;
	}

	@SuppressWarnings("deprecation")
	protected void updateBackground() {
		// Returns early during initialize's setDate call, before createBaseView has added any
		// child and while m_scrollView is still null.
		if (this.getChildCount() == 0)
			return;
		
		App.getPrefLong(getContext(), "weekendColorThemeBlack", 2L);

		if (m_iThemeID == R.style.CLTheme_White) {
			// For today, the whole view gets the today selector and the scroll area's background
			// is cleared so that the selector shows through. Weekend and weekday days instead
			// color only the scroll area, using the configured selector if there is one and the
			// theme resource otherwise.
			if (m_bIsToday) {
				setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext()));
				setBackgroundDrawableForView(m_scrollView, null);
			}
			else if (m_bIsWeekend) {
				if (App.Colors.hasColorCalendarWeekendBackground())
					setBackgroundDrawableForView(m_scrollView, App.Colors.getDrawableCalendarWeekendBackgroundSelector(getContext()));
				else {
					m_scrollView.setBackgroundResource(R.drawable.border_weekgrid_themewhite_weekend_dark_selector);
				}
			}
			else {
				if (App.Colors.hasColorCalendarWeekdayBackground())
					setBackgroundDrawableForView(m_scrollView, App.Colors.getDrawableCalendarWeekdayBackgroundSelector(getContext()));
				else {
					m_scrollView.setBackgroundResource(R.drawable.border_weekgrid_themewhite_selector);
				}
			}
			
			// Days other than today get the theme's day border on the outer view.
			if (m_bIsToday == false) {
				setBackgroundResource(R.drawable.border_weekgrid_themewhite_day);
			}
		}
		else {
			if (m_bIsToday) {
				setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext()));
				setBackgroundDrawableForView(m_scrollView, null);
			}
			else if (m_bIsWeekend) {
				if (App.Colors.hasColorCalendarWeekendBackground())
					setBackgroundDrawableForView(m_scrollView, App.Colors.getDrawableCalendarWeekendBackgroundSelector(getContext()));
				else {
					m_scrollView.setBackgroundResource(R.drawable.border_weekgrid_themeblack_weekend_dark_selector);
				}
			}
			else {
				if (App.Colors.hasColorCalendarWeekdayBackground())
					setBackgroundDrawableForView(m_scrollView, App.Colors.getDrawableCalendarWeekdayBackgroundSelector(getContext()));
				else {
					m_scrollView.setBackgroundResource(R.drawable.border_weekgrid_themeblack_selector);
				}
			}
			
			if (m_bIsToday == false) {
				setBackgroundResource(R.drawable.border_weekgrid_themeblack_day);
			}
		}
	}

	/**
	 * Needed since View.setBackgroundDrawable is deprecated in API 16 and "setBackground" doesn't
	 * exist in earlier revisions.
	 */
	@SuppressWarnings("deprecation")
	protected void setBackgroundDrawableForView(View view, Drawable drawable) {
		if (App.GetSdkVersion() >= 16)
			setBackgroundDrawableForView16(view, drawable);
		else
			view.setBackgroundDrawable(drawable);
	}
	
	/**
	 * Supporting function called from setBackgroundDrawableForView because it should only
	 * be invoked on versions of the OS that support it.
	 */
	@TargetApi(16)
	protected void setBackgroundDrawableForView16(View view, Drawable drawable) {
		view.setBackground(drawable);
	}
	
	/**
	 * m_layoutData is created by every constructor, so this can be called any time after
	 * construction. The transparent color replaces any background the data area had.
	 */
	public void setOnDayClickListener(OnClickListener onClickListener) {
		m_layoutData.setOnClickListener(onClickListener);
		
		m_layoutData.setBackgroundColor(0x00000000);
	}

	/**
	 * A hook for limiting the number of rows; fillData clamps any value of 0 or less to 1.
	 */
	protected int getMaxDataEntriesForDisplay() {
		return 9999;
	}

	/**
	 * Does nothing in this class.
	 */
	protected void onDayClicked() {
		
	}
}
