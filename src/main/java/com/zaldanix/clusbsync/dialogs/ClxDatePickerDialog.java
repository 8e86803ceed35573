/*
 * Shows a month-grid date picker sized from the screen and lets the user step or jump between
 * months and years. It reports one chosen date, or a no-date signal, to an OnDateSelectedListener
 * and then dismisses itself. Callers configure it through initialize, setYearRange and
 * setIncludeTaskDots before show; onCreate then measures the window, inflates the layout, builds
 * the MonthView and wires the buttons, and onStart redraws the month. m_iYear and m_iMonth track
 * the displayed month while the m_iSelected fields track the highlighted day, and every navigation
 * path ends in onChangeDate, which rebuilds the MonthInfo and reapplies the highlight.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ColorSettings;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.events.EventsMonthViewActivity;
import com.zaldanix.clusbsync.controls.ArrowView;
import com.zaldanix.clusbsync.controls.BorderDrawable;
import com.zaldanix.clusbsync.controls.MonthView;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.options.DayOfMonthInfo;

import java.util.Calendar;
import java.util.TimeZone;

public class ClxDatePickerDialog extends Dialog
{
	public static final String TAG = "ClxDatePickerDialog";
	/**
	 * Passed into every MonthView.MonthInfo built here; the default of 1 is replaced in onCreate
	 * by the "firstDayOfWeek" preference when App.DB is available.
	 */
	protected int m_iFirstDayOfWeek = 1;
	/** The default date within the dialog */
	protected int m_iYear = 0, m_iMonth = 0, m_iDay = 0;
	/** The current selected month/year */
	protected int m_iSelectedYear = 0, m_iSelectedMonth = 0, m_iSelectedDay = 0;
	/** The range of years available to select */
	protected int m_iYearMin = 0, m_iYearMax = 0;
	/** The month view */
	protected MonthView					m_cMonthView = null;
	/**
	 * Rebuilt by onChangeDate on every navigation; setSelectedDate and setIncludeTaskDots use its
	 * null state to tell whether onCreate has run yet.
	 */
	protected MonthView.MonthInfo		m_cMonthInfo = null;
	/**
	 * Indexed directly by m_iMonth in onChangeDate, so m_iMonth must stay a 0-based Calendar month
	 * (0 to 11).
	 */
	private EventsMonthViewActivity.MonthOfYearInfo[] m_cMonthsOfYear = null;

	protected OnDateSelectedListener			m_cOnDateSelectedListener = null;
	
	/**
	 * Pixel sizes filled by calculateWindowDimensions; they stay 0 until onCreate runs, and
	 * initializeMonth subtracts the height fields from m_iWindowHeight.
	 */
	protected int								m_iWindowWidth = 0;
	protected int								m_iWindowHeight = 0;
	protected int								m_iMonthTitleHeight = 0;
	protected int								m_iMonthMarginWidth = 0;
	protected int								m_iMonthMarginHeight = 0;
	protected int								m_iMonthBottomButtonHeight = 0;
	protected int								m_iTextSize = 0;
	
	protected int m_iThemeID = 0;
	
	/** If true, will show the no due date button */
	protected boolean							m_bShowNoDueDate = false;
	/**
	 * Read only by the month-picker path used on interface V4 or higher; the older list picker
	 * ignores it.
	 */
	public boolean								m_bPreferFutureDate = true;
	
	/** If true, include task dots based on tasks for each day on the month */
	private boolean m_bIncludeTaskDots = false;

	public ClxDatePickerDialog(Context cContext, int iThemeID, boolean bShowNoDueDate)
	{
		super(cContext);
		m_iThemeID = iThemeID;
		m_bShowNoDueDate = bShowNoDueDate;
	}		
	
	public ClxDatePickerDialog(Context cContext, int iThemeID)
	{
		this(cContext, iThemeID, false);
	}		

	/**
	 * Border width in pixels: 2dp on interface V4 or higher and 0 otherwise, so at density 3.0 it
	 * returns 6. It is counted once per side around the window and subtracted once from the month
	 * height.
	 */
	protected int getBorderPadding()
	{
		int iBorderThickness = 0;
		if (App.useInterfaceV4OrHigher(getContext()) == true) iBorderThickness = (int)(App.getDisplayMetrics(getContext()).density * 2.0f);
		return iBorderThickness;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int iBorderThickness = getBorderPadding();
        
        if (App.DB != null)
        {
        	// The preference comes back as a long and is narrowed to int before any MonthInfo is
        	// built, because initializeMonth below reads it.
        	m_iFirstDayOfWeek = (int) App.DB.getPrefLong("firstDayOfWeek", 1l);
        }
                
		final Calendar cCalendar = Calendar.getInstance();
		// A zero year means initialize was never called, so the current month is displayed. m_iDay
		// is left as it was in that case.
		if (m_iYear == 0)
		{
			m_iYear = cCalendar.get(Calendar.YEAR);
			m_iMonth = cCalendar.get(Calendar.MONTH);
		}
			
        // A zero bound means setYearRange was not called: with year 2024 the default range is 2004
        // to 2044.
        if (m_iYearMin == 0) m_iYearMin = m_iYear - 20;
        if (m_iYearMax == 0) m_iYearMax = m_iYear + 20;
        
        // Must be loaded before initializeButtons, whose closing onChangeDate call indexes this
        // array.
        m_cMonthsOfYear = EventsMonthViewActivity.MonthOfYearInfo.getAll();

        // The sizes must exist before the layout and month are sized below.
        calculateWindowDimensions();
    	
    	// Must be requested before setContentView, which is why it sits here and not later.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

    	setContentView(R.layout.date_picker);

		// Adds the border to both sides, so a 972-pixel window with a 6-pixel border is laid out
		// 984 pixels wide.
		findViewById(R.id.LinearLayoutMain).getLayoutParams().width = m_iWindowWidth + iBorderThickness + iBorderThickness;
		findViewById(R.id.LinearLayoutMain).getLayoutParams().height = m_iWindowHeight + iBorderThickness + iBorderThickness;
        
		// initializeMonth must run first because initializeButtons finishes with onChangeDate,
		// which uses m_cMonthView.
		initializeMonth();		
		initializeButtons();
		
		LinearLayout cLayout = (LinearLayout)findViewById(R.id.LinearLayoutMain);
    	// Only the white dialog theme gets white background with black labels; every other theme
    	// ID falls to the black branch.
    	if (m_iThemeID == R.style.CLTheme_White_Dialog)
		{
			cLayout.setBackgroundColor(Color.WHITE);
			((TextView)findViewById(R.id.TextViewMonth)).setTextColor(Color.BLACK);
			((TextView)findViewById(R.id.TextViewYear)).setTextColor(Color.BLACK);
		}
		else
		{
			cLayout.setBackgroundColor(Color.BLACK);
			((TextView)findViewById(R.id.TextViewMonth)).setTextColor(Color.WHITE);
			((TextView)findViewById(R.id.TextViewYear)).setTextColor(Color.WHITE);
		}
    	
    	if (App.useInterfaceV4OrHigher(getContext()) == true)
    	{
			int iBorderColor = Color.BLACK;
			// The border's first color follows whether BaseActivity treats the theme as white, not
			// just the single theme compared above.
			if (BaseActivity.isThemeWhite(m_iThemeID) == true) iBorderColor = Color.WHITE;

			// Adds a border around the entire dialog
			findViewById(R.id.LinearLayoutMain).setPadding(iBorderThickness, iBorderThickness, iBorderThickness, iBorderThickness);
			BorderDrawable cDrawable = new BorderDrawable(iBorderColor, App.Colors.ColorDejaBlue, (int)(App.getDisplayMetrics(getContext()).density * iBorderThickness));
			findViewById(R.id.LinearLayoutMain).setBackgroundDrawable(cDrawable);

    		// On V4 these override the theme text colors so the month and year labels contrast
    		// with the header background color set below.
    		if (ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) == true) ((TextView)findViewById(R.id.TextViewMonth)).setTextColor(Color.WHITE);
    		else ((TextView)findViewById(R.id.TextViewMonth)).setTextColor(Color.BLACK);
    		if (ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) == false) ((TextView)findViewById(R.id.TextViewYear)).setTextColor(Color.BLACK);
    		else ((TextView)findViewById(R.id.TextViewYear)).setTextColor(Color.WHITE);
    		
    		// With a border around the entire dialog, we need to adjust our positions
    		findViewById(R.id.scrollViewMain).setPadding(iBorderThickness, 0, iBorderThickness, 0);
    		((LinearLayout.LayoutParams)findViewById(R.id.RelativeLayoutHeader).getLayoutParams()).topMargin = iBorderThickness;
    	}
    	
    	if (App.useInterfaceV4OrHigher(getContext()) == true)
    	{
    		findViewById(R.id.RelativeLayoutHeader).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
    	}

    	findViewById(R.id.buttonToday).setOnClickListener( new View.OnClickListener()
    	{
			@Override
			public void onClick(View arg0)
			{
				onToday();
			}
    	});

    	findViewById(R.id.buttonOK).setOnClickListener( new View.OnClickListener()
    	{
			@Override
			public void onClick(View arg0)
			{
				onOK();
			}
    	});
    	
    	findViewById(R.id.buttonNoDueDate).setOnClickListener( new View.OnClickListener()
    	{
			@Override
			public void onClick(View arg0)
			{
				onNoDueDate();
			}
    	});    	    
    	
    	// The no-due-date button and its bar stay in the layout and are only hidden, so the
    	// listener wired above is harmless when unused.
    	if (m_bShowNoDueDate == false)
    	{
    		findViewById(R.id.buttonNoDueDate).setVisibility(View.GONE);
    		findViewById(R.id.settingsBarNoDueDate).setVisibility(View.GONE);
    	}
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs onChangeDate each time the dialog starts, so labels, highlight and task dots are
		// refreshed even when it is shown again.
		loadMonth();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}	
	
	protected void initializeMonth()
	{
		// Month height is the window height minus title, margin, bottom buttons and one border
		// padding. At density 3.0 on V4 with a 1638-pixel window: 1638 - 120 - 0 - 135 - 6 = 1377.
		int iHeight = m_iWindowHeight;
		
		int iThemeID = R.style.CLTheme_White;
		// MonthView gets the plain black or white theme, picked from the dialog theme; any theme
		// other than the black dialog one maps to white.
		if (m_iThemeID == R.style.CLTheme_Black_Dialog) iThemeID = R.style.CLTheme_Black;
		
		iHeight -= m_iMonthTitleHeight;
		iHeight -= m_iMonthMarginHeight;
		iHeight -= m_iMonthBottomButtonHeight;
		
		iHeight -= getBorderPadding();
		
		m_cMonthView = (MonthView)findViewById(R.id.monthViewMonth);
		m_cMonthInfo = new MonthView.MonthInfo(m_iYear, m_iMonth, m_iFirstDayOfWeek);
		m_cMonthView.setMonthInfo(m_cMonthInfo);
		m_cMonthView.setThemeID(iThemeID);
		
		m_cMonthView.setMinimumHeight(iHeight);
		
		// If the month we are now displaying was previously selected by the user, highlight the day
		// of the month they selected.
		if (m_cMonthInfo.m_iMonth == m_iSelectedMonth && m_cMonthInfo.m_iYear == m_iSelectedYear) m_cMonthView.setSelectedDay(m_iSelectedDay);				
		
		// Tapping a day reports it immediately and dismisses, without updating the m_iSelected
		// fields.
		m_cMonthView.setOnDayClickListener(new MonthView.OnDayClickListener()
		{
			@Override
			public void onDayClick(int iYear, int iMonth, int iDay)
			{
				Log.d(TAG, "onDayClick(" + iYear + ", " + iMonth + ", " + iDay + ")");
				if (m_cOnDateSelectedListener != null) m_cOnDateSelectedListener.onDateSelected(iYear, iMonth, iDay);
				ClxDatePickerDialog.this.dismiss();
			}
		});
		
		// If we are to include task dots, load them now
		if (m_bIncludeTaskDots == true) fillTaskDots();

		m_cMonthView.refresh();
	}
	
	/**
	 * Wires header navigation. Each path changes m_iYear and/or m_iMonth and then calls
	 * onChangeDate to redraw.
	 */
	protected void initializeButtons()
	{
		final TextView	cTextViewMonth = (TextView)findViewById(R.id.TextViewMonth);
		final TextView	cTextViewYear = (TextView)findViewById(R.id.TextViewYear);
		final LinearLayout	cLayoutLeftArrow = (LinearLayout)findViewById(R.id.LinearLayoutLeftArrow);
		final LinearLayout	cLayoutRightArrow = (LinearLayout)findViewById(R.id.LinearLayoutRightArrow);

		// Direction 0 draws the previous arrow and 1 the next arrow (see addArrowView).
		addArrowView(cLayoutLeftArrow, 0);
		addArrowView(cLayoutRightArrow, 1);
		
		// Give the month and year labels touch feedback
		cTextViewMonth.setBackgroundResource(android.R.drawable.list_selector_background);
		cTextViewYear.setBackgroundResource(android.R.drawable.list_selector_background);
		
		cTextViewMonth.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
		    {
				// On V4 or higher a dedicated month picker can change both month and year;
				// otherwise a list of month names changes only the month.
				if (App.useInterfaceV4OrHigher(getContext()) == true)
				{
					MonthPickerDialog cDialog = new MonthPickerDialog(getContext());
					cDialog.setSelectedDate(m_iYear, m_iMonth);
					cDialog.setThemeID(m_iThemeID);
					cDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface arg0)
						{
							MonthPickerDialog.MonthPickerResult cResult = ((MonthPickerDialog)arg0).getResult();
							// A null result or a false Result flag leaves the displayed month
							// unchanged.
							if (cResult != null && cResult.Result == true)
							{
								m_iMonth = cResult.Month;
								m_iYear = cResult.Year;
								if (m_bPreferFutureDate == true)
								{
									Calendar cCalendar = Calendar.getInstance();
									// Only a month earlier than the current month of the current
									// year is pushed a year ahead: in March 2024, picking January
									// gives January 2025.
									if (cCalendar.get(Calendar.YEAR) == m_iYear && m_iMonth < cCalendar.get(Calendar.MONTH))
									{
										m_iYear++;
									}
								}
								
								// Moves the highlight to the same day in the new month, clamped to
								// its length by setSelectedDate.
								setSelectedDate(m_iYear, m_iMonth, m_iDay);
								
								onChangeDate();
							}
						}
					});
					cDialog.show();			
					return;
				}
								
				GenericOptionList cDialog = new GenericOptionList(getContext(), m_cMonthsOfYear, m_iThemeID);

				cDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						GenericOptionList cDialog = (GenericOptionList)dialog;
						if (cDialog.m_bCanceled == false)
						{
							// The list result is the chosen MonthOfYearInfo entry, and its
							// m_iMonth becomes the displayed month.
							m_iMonth = ((EventsMonthViewActivity.MonthOfYearInfo)cDialog.m_oResult).m_iMonth;
							setSelectedDate(m_iYear, m_iMonth, m_iDay);

							onChangeDate();
						}
					}});
				
				cDialog.show();
		    }
		});

		cTextViewYear.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
		    {
				if (App.useInterfaceV4OrHigher(getContext()) == true)
				{
					YearPickerDialog cDialog = new YearPickerDialog(getContext());
					cDialog.setSelectedDate(m_iYear);
					cDialog.setThemeID(m_iThemeID);
					cDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface arg0)
						{
							YearPickerDialog.YearPickerResult cResult = ((YearPickerDialog)arg0).getResult();
							if (cResult != null && cResult.Result == true)
							{
								m_iYear = cResult.Year;
								setSelectedDate(m_iYear, m_iMonth, m_iDay);
								onChangeDate();
							}
						}
					});
					cDialog.show();			
					return;
				}
				
				// The list covers at least five years on each side of the displayed year, so a
				// narrow setYearRange never leaves the current year off the list.
				if (m_iYearMin > m_iYear - 5) m_iYearMin = m_iYear - 5;
				if (m_iYearMax < m_iYear + 5) m_iYearMax = m_iYear + 5;
		        // One entry per year inclusive: 2004 to 2044 gives 41 entries, and the year 2024
		        // is default index 20.
		        Integer[] iYears = new Integer[(m_iYearMax - m_iYearMin) + 1];
		        for(int i=m_iYearMin; i<=m_iYearMax; i++) iYears[i - m_iYearMin] = i;
				
				GenericOptionList cDialog = new GenericOptionList(getContext(), iYears, m_iThemeID);
				cDialog.setDefaultIndex(m_iYear - m_iYearMin);
				cDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						GenericOptionList cDialog = (GenericOptionList)dialog;
						if (cDialog.m_bCanceled == false)
						{
							m_iYear = (Integer)cDialog.m_oResult;
							setSelectedDate(m_iYear, m_iMonth, m_iDay);
							
							onChangeDate();
						}
					}});
				
				cDialog.show();
		    }
		});
		
		// In tablet mode the month label takes the spare header width through its layout weight.
		if (DejaLink.isTabletMode(getContext()) == true)
		{
			LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams)cTextViewMonth.getLayoutParams();
			cParams.weight = 1f;
		}
		
		cLayoutLeftArrow.setBackgroundResource(android.R.drawable.list_selector_background);
		cLayoutRightArrow.setBackgroundResource(android.R.drawable.list_selector_background);

		cLayoutLeftArrow.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
		    {
                final Calendar cCalendar = Calendar.getInstance();
                cCalendar.set(Calendar.YEAR, m_iYear);
                cCalendar.set(Calendar.MONTH, m_iMonth);
                // Day 1 is set before stepping, so a current day such as 31 can't roll a month
                // like February into March.
                cCalendar.set(Calendar.DAY_OF_MONTH, 1);
                cCalendar.add(Calendar.MONTH, -1);
                
                // Reading back through Calendar carries the year across boundaries: stepping back
                // from January 2025 gives December 2024.
                m_iYear = cCalendar.get(Calendar.YEAR);
                m_iMonth = cCalendar.get(Calendar.MONTH);
                
                onChangeDate();
		    }
		});

		cLayoutRightArrow.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
		    {
                final Calendar cCalendar = Calendar.getInstance();
                cCalendar.set(Calendar.YEAR, m_iYear);
                cCalendar.set(Calendar.MONTH, m_iMonth);
                cCalendar.set(Calendar.DAY_OF_MONTH, 1);
                cCalendar.add(Calendar.MONTH, 1);
                
                m_iYear = cCalendar.get(Calendar.YEAR);
                m_iMonth = cCalendar.get(Calendar.MONTH);
                onChangeDate();
		    }
		});

		// Fills the month and year labels once the listeners are in place.
		onChangeDate();
	}
	

	protected void onChangeDate()
	{
		final TextView	cTextViewMonth = (TextView)findViewById(R.id.TextViewMonth);
		final TextView	cTextViewYear = (TextView)findViewById(R.id.TextViewYear);

		// Assumes m_iMonth is 0 to 11; the arrow and Today paths keep it in range through
		// Calendar.
		cTextViewMonth.setText(m_cMonthsOfYear[m_iMonth].m_sName);
		cTextViewYear.setText(Integer.toString(m_iYear));
		
		m_cMonthInfo = new MonthView.MonthInfo(m_iYear, m_iMonth, m_iFirstDayOfWeek);
		m_cMonthView.setMonthInfo(m_cMonthInfo);
		
		// If the month we are now displaying was previously selected by the user, highlight the day
		// of the month they selected.
		if (m_cMonthInfo.m_iMonth == m_iSelectedMonth && m_cMonthInfo.m_iYear == m_iSelectedYear) m_cMonthView.setSelectedDay(m_iSelectedDay);
		else m_cMonthView.setSelectedDay(0);
		
		// If we are to include task dots, load them now
		if (m_bIncludeTaskDots == true) fillTaskDots();

		m_cMonthView.refresh();
	}
	
	protected void addArrowView(LinearLayout cLayout, int iDirection)
	{
		DisplayMetrics cMetrics = new DisplayMetrics();
		WindowManager cWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		cWindowManager.getDefaultDisplay().getMetrics(cMetrics);
		
		// Each arrow is a 28dp square centered in its header container, converted to pixels with
		// the display density.
		LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams((int)(28 * cMetrics.density),(int)(28 * cMetrics.density));
		cParams.gravity = Gravity.CENTER;
		
		if (App.useInterfaceV4OrHigher(getContext()) == true)
		{
			// Add the arrows for the advanced styles
			ImageView cArrow = new ImageView(getContext());
			if (iDirection == 0) cArrow.setImageResource(R.drawable.previous_black);
			else cArrow.setImageResource(R.drawable.next_black);

			cLayout.addView(cArrow, cParams);

			return;
		}
			
		// Below interface V4 the arrow is drawn by ArrowView using the same direction value.
		ArrowView cArrow = new ArrowView(getContext());
		cArrow.m_iDirection = iDirection;
		cArrow.setLayoutParams(cParams);
		cLayout.addView(cArrow);
	}

	/**
	 * Allows binding a handler when the date is selected
	 */
	public void setOnDateSelectedListener(OnDateSelectedListener cListener)
	{
		m_cOnDateSelectedListener = cListener;
	}	
	
	/**
	 * Sets the dialog month view to the specified year and month
	 * @param iYear
	 * @param iMonth
	 * @param iDay
	 */
	public void initialize(int iYear, int iMonth, int iDay)
	{
		// Keep the current setting for the no due date button
		initialize(iYear, iMonth, iDay, m_bShowNoDueDate);
	}

	/**
	 * Stores the date to display. It only takes full effect before onCreate, which skips its
	 * defaults once m_iYear is nonzero.
	 */
	public void initialize(int iYear, int iMonth, int iDay, boolean bShowNoDueDate)
	{
		m_iYear = iYear;
		m_iMonth = iMonth;
		m_iDay = iDay;
		m_bShowNoDueDate = bShowNoDueDate;
		
		// If no date has been set, use the date we were given
		if (m_iSelectedYear == 0) setSelectedDate(iYear, iMonth, iDay);
	}
	
	/**
	 * Refreshes the displayed month
	 */
	protected void loadMonth()
	{
		onChangeDate();
	}
	
	/**
	 * Read by onCreate (zero keeps the default of 20 years each side) and by the pre-V4 year list,
	 * which may widen the range.
	 */
	public void setYearRange(int iYearMin, int iYearMax)
	{
		m_iYearMin = iYearMin;
		m_iYearMax = iYearMax;
	}	
	
	/**
	 * The size of this dialog is based on the size of the screen, so we use the users actual
	 * screen dimensions to auto size everything.
	 */
	protected void calculateWindowDimensions()
	{
		// The window takes 90% by 70% of a portrait screen and 80% by 80% of a landscape one: 1080
		// by 2340 gives 972 by 1638, and 2340 by 1080 gives 1872 by 864.
		final double fPercentageWidthPortrait = 0.9;
		final double fPercentageHeightPortrait = 0.7;
		final double fPercentageWidthLandscape = 0.8;
		final double fPercentageHeightLandscape = 0.8;
		final int iStandardTextSize = 15;
		
		DisplayMetrics cMetrics = new DisplayMetrics();
		
		WindowManager cWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		int iScreenWidth = cWindowManager.getDefaultDisplay().getWidth();
		int iScreenHeight = cWindowManager.getDefaultDisplay().getHeight();
		cWindowManager.getDefaultDisplay().getMetrics(cMetrics);
		float fPixelDensity = cMetrics.scaledDensity;
		// Text size uses scaledDensity so it follows the user's font scale: 15 at 3.0 gives 45
		// pixels.
		int iTextSize = (int)(iStandardTextSize * fPixelDensity);
		
		int iWindowWidth = 0;
		int iWindowHeight = 0;
		
		if (iScreenWidth > iScreenHeight)
		{
			iWindowWidth = (int)(iScreenWidth * fPercentageWidthLandscape);
			iWindowHeight = (int)(iScreenHeight * fPercentageHeightLandscape);
		}
		else
		{
			iWindowWidth = (int)(iScreenWidth * fPercentageWidthPortrait);
			iWindowHeight = (int)(iScreenHeight * fPercentageHeightPortrait);
		}
		
		m_iWindowWidth = iWindowWidth;
		m_iWindowHeight = iWindowHeight;
		m_iTextSize = iTextSize;
		
		// Fixed dp sizes converted to pixels; at density 3.0 the title is 120, the margins 75 and
		// 84, and the button bar 135.
		m_iMonthTitleHeight = (int)(40 * cMetrics.density);
		m_iMonthMarginWidth = (int)(25 * cMetrics.density);
		m_iMonthMarginHeight = (int)(28 * cMetrics.density);
		m_iMonthBottomButtonHeight = (int)(45 * cMetrics.density);
		
		if (App.useInterfaceV4OrHigher(getContext()) == true)
		{
			// The V4 layout draws no outer month margin, so both margins become 0.
			m_iMonthMarginWidth = 0;
			m_iMonthMarginHeight = 0;
		}
	}	
	
	
	public void setSelectedDate(int iYear, int iMonth, int iDay)
	{
		final Calendar cCalendar = Calendar.getInstance();
		cCalendar.set(Calendar.YEAR, iYear);
		cCalendar.set(Calendar.MONTH, iMonth);
		// Day 1 is set before asking for the month length so the current day can't roll the
		// calendar into another month first.
		cCalendar.set(Calendar.DAY_OF_MONTH, 1);
		
		int iAdjustedDay = iDay;
		int iMaxDaysOfMonth = cCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Clamps the day to the month length: day 31 in February 2023 becomes 28. A day of 0 or
		// less passes through as is.
		if (iMaxDaysOfMonth < iDay) iAdjustedDay = iMaxDaysOfMonth;
		
		m_iSelectedYear = iYear;
		m_iSelectedMonth = iMonth;
		m_iSelectedDay = iAdjustedDay;
		
		// Before onCreate there is no month view yet, so only the fields are stored and
		// initializeMonth applies the highlight later.
		if (m_cMonthInfo != null)
		{
			if (m_cMonthInfo.m_iMonth == m_iSelectedMonth && m_cMonthInfo.m_iYear == m_iSelectedYear) m_cMonthView.setSelectedDay(m_iSelectedDay);
			else m_cMonthView.setSelectedDay(0);
		}
	}
	
	/**
	 * Set the month view to the current month
	 */
	private void onToday()
	{
		Calendar cCalendar = Calendar.getInstance();
		// A first press only moves to the current month; pressing again while it is shown reports
		// today's date and closes the dialog.
		if (m_iYear == cCalendar.get(Calendar.YEAR) &&
			m_iMonth == cCalendar.get(Calendar.MONTH))
		{
			if (m_cOnDateSelectedListener != null) m_cOnDateSelectedListener.onDateSelected(cCalendar.get(Calendar.YEAR), cCalendar.get(Calendar.MONTH), cCalendar.get(Calendar.DAY_OF_MONTH));
			ClxDatePickerDialog.this.dismiss();
		}
		else
		{
			m_iYear = cCalendar.get(Calendar.YEAR);
			m_iMonth = cCalendar.get(Calendar.MONTH);
			onChangeDate();
		}
	}
	
	private void onOK()
	{
		// When no date was ever set or the selection lies in another month, the displayed month
		// with m_iDay is reported instead.
		if (m_iSelectedYear == 0 || m_iSelectedYear != m_iYear || m_iSelectedMonth != m_iMonth)
		{
			// If they didn't actually select a day, use the date we are currently displaying
			setSelectedDate(m_iYear, m_iMonth, m_iDay);
		}

		if (m_cOnDateSelectedListener != null) m_cOnDateSelectedListener.onDateSelected(m_iSelectedYear, m_iSelectedMonth, m_iSelectedDay);
		ClxDatePickerDialog.this.dismiss();
	}
	
	private void onNoDueDate()
	{
		// Year -1 tells the listener that no date was chosen; month and day are 0 and carry no
		// meaning.
		if (m_cOnDateSelectedListener != null) m_cOnDateSelectedListener.onDateSelected(-1, 0, 0);
		ClxDatePickerDialog.this.dismiss();
	}	

	/***
	 * Use this to specify that we want dots added to each day on the
	 * month showing which days have tasks. This will also query the database for Tasks.
	 * @param bInclude
	 */
	public void setIncludeTaskDots(boolean bInclude)
	{
		m_bIncludeTaskDots = bInclude;
		// Before onCreate only the flag is stored; initializeMonth fills the dots once the month
		// view exists.
		if (m_cMonthInfo != null && m_cMonthView != null) 
		{
			m_cMonthView.m_bUseDots = bInclude;
			
			// If we set true, immediately fill our task dots
			if (bInclude == true) fillTaskDots();
		}
	}
	
	/***
	 * Queries the database and fills in the dots under the months days
	 */
	private void fillTaskDots()
	{
		// If m_bIncludeTaskDots is not set this will not do anything
		if (m_bIncludeTaskDots == true && m_cMonthView != null && App.DB != null)
		{
			Log.d(TAG, "fillTaskDots()");
			// The query spans the first to the last cell of the grid, so tasks in the leading and
			// trailing days of nearby months are included.
			long iStartTimeUtc = m_cMonthView.m_cMonthInfo.m_cDaysOfMonth[0].getTimeUTC();
			long iEndTimeUtc = m_cMonthView.m_cMonthInfo.m_cDaysOfMonth[m_cMonthView.m_cMonthInfo.m_cDaysOfMonth.length - 1].getTimeUTC();

			int iNoCategoryColor = App.DB.getNoCategoryColor();
			Calendar cCalTemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cCalTemp.setTimeInMillis(iEndTimeUtc);
			// Taking the end bound one day after the last cell's start lets tasks later on that
			// last day fall inside the half-open range.
			cCalTemp.add(Calendar.DAY_OF_MONTH, 1);			// Add some fudge to make sure we don't miss things
			
			long iEndTimeLocal = cCalTemp.getTimeInMillis();			

			String[] asProjection = new String[] {"startDate2", "startTimestamp", "multiCategory"};
			// A task matches if either its startTimestamp or its startDate2 falls in the range and
			// clxdeleted is 0; the values are bound as strings.
			String whereClause = "((startTimestamp>=? AND startTimestamp<?) OR (startDate2>=? AND startDate2<?)) AND clxdeleted=?";
			String[] asWhereArgs = new String[] {Long.toString(iStartTimeUtc), Long.toString(iEndTimeLocal), Long.toString(iStartTimeUtc), Long.toString(iEndTimeLocal), "0"};
			Cursor cCursor = null;
			
			try
			{
				m_cMonthView.m_bUseDots = true;
				cCursor = App.DB.getTasks(asProjection, whereClause, asWhereArgs, null);
				if (cCursor != null && cCursor.moveToFirst() == true)
				{
					do
					{
						try
						{
							long iDueDateUTC = cCursor.getLong(0);
							long iDueDateLocal = cCursor.getLong(1);
							String sCategory = cCursor.getString(2);
							
							// startTimestamp (column 1) takes precedence over startDate2 (column
							// 0). Both are read through the UTC calendar, so the day is the UTC
							// calendar day of that instant.
							int iYear = 0, iMonth = 0, iDay = 0;
							if (iDueDateLocal > 0)
							{
								cCalTemp.setTimeInMillis(iDueDateLocal);
								iYear = cCalTemp.get(Calendar.YEAR);
								iMonth = cCalTemp.get(Calendar.MONTH);
								iDay = cCalTemp.get(Calendar.DAY_OF_MONTH);
							}
							else if (iDueDateUTC > 0)
							{
								cCalTemp.setTimeInMillis(iDueDateUTC);
								iYear = cCalTemp.get(Calendar.YEAR);
								iMonth = cCalTemp.get(Calendar.MONTH);
								iDay = cCalTemp.get(Calendar.DAY_OF_MONTH);
							}
							else continue;

							// Only the first entry of the multiCategory list sets the dot color;
							// an empty or null entry gets the no-category color.
							sCategory = CL_Tables.getFirstEntryInList(sCategory);
							int iColor = iNoCategoryColor;
							if (sCategory != null && sCategory.isEmpty() == false) iColor = App.DB.getCategoryColor(3, sCategory);
							
							// getDay returns null for a date outside the grid, and that task then
							// adds no dot.
							DayOfMonthInfo cDay = m_cMonthView.m_cMonthInfo.getDay(iYear, iMonth, iDay);
							if (cDay != null) cDay.m_listDotColors.add(iColor);
						}
						catch (Exception e)
						{
							// A bad row is logged and the loop moves on, so one row can't stop the
							// rest from being drawn.
							Log.e(TAG, "fillTaskDots() cursor loop", e);				
						}
					}
					while (cCursor.moveToNext() == true);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "fillTaskDots()", e);
			}
			finally
			{
				// The cursor is closed on every path, including when the query or loop throws.
				if (cCursor != null) cCursor.close();
			}
		}
	}

	/*** Used as a callback so the parent activity will know when the user has selected a date */
	public interface OnDateSelectedListener
	{
		/**
		 * iMonth is a 0-based Calendar month; a year of -1 comes from the no-due-date button and
		 * means no date was chosen.
		 */
		public void onDateSelected(int iYear, int iMonth, int iDay);
	}
}
