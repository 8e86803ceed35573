package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Create and handle a dialog that allows the user to navigate minimonth by year
 */
public class YearPickerDialog extends Dialog {
	public static final String TAG = "YearPickerDialog";
	
	private YearPickerResult m_result = null;
	
	private int m_iSelectedYear = -1;
	
	private int m_iThemeID = R.style.CLTheme_White;
	
	public static class YearPickerResult { // nested class
        public boolean Result = false;    // True if completed successfully, false if cancelled
        public int     Year   = 0;        // The value selected by the user
    }
	
	public YearPickerDialog(Context context) {
		super(context);
	}
	
	public YearPickerDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public YearPickerDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
	
	public void setSelectedDate(int iSelectedYear)
	{
		m_iSelectedYear = iSelectedYear;
	}

    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turn off the Title as it takes up too much room
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        this.setContentView(R.layout.year_picker_dialog);

        // If the selected date has not yet been set, set it to today
    	if (m_iSelectedYear == -1)
    	{
        	Calendar calToday = Calendar.getInstance();
	    	m_iSelectedYear = calToday.get(Calendar.YEAR);
    	}

    	((TextView)findViewById(R.id.textViewYearRange)).setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? Color.WHITE : Color.BLACK);

    	updateYearRangeText();
        
        // Populate the grid with years
    	GridView gridMonths = (GridView) findViewById(R.id.gridViewYears);
    	GridYearAdapter adapterDemoDates = createGridYearAdapter();
    	gridMonths.setAdapter(adapterDemoDates);
    	// Both column counts divide the 12-year range evenly.
    	gridMonths.setNumColumns(App.isLandscape(getContext()) ? 4: 3);
    	gridMonths.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, View v, int position,long id) 
			{
				onYearSelected(id);
			}
		});

    	findViewById(R.id.imageViewPrevious).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onPreviousYears(); }
		});
    	
    	findViewById(R.id.imageViewNext).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onNextYears(); }
		});
    	
    	findViewById(R.id.buttonToday).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onToday(); }
		});
    	BaseActivity.updateFont((Button)findViewById(R.id.buttonToday));
    	
    	BaseActivity.updateFont((TextView)findViewById(R.id.textViewYearRange));
    	
    	findViewById(R.id.linearLayoutYearRange).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
    }
    
    @Override 
    protected void onStart()
    {
    	super.onStart();
    	
    	// A fresh result is made on every show, so it starts with Result false (cancelled). Before
    	// the first show, getResult returns null.
    	m_result = new YearPickerResult();
    	
    	updateYearRangeText();
    }
    
    @Override 
    protected void onStop()
    {
    	super.onStop();
    }
    
    protected GridYearAdapter createGridYearAdapter()
    {
    	return new GridYearAdapter(getGridYears());
    }
    
    private static class GridYear
    {
    	public int Year = 0;
    	public String Name = null;
    }
    
    /**
	 * Adapter for filling in each the years that will be shown in the GridView
	 */
	private class GridYearAdapter extends BaseAdapter
	{
		private ArrayList<GridYear> m_arrayYears = null;
		private int m_iTodayYear = 0;
		
		private ClxSimpleDateFormat m_dtFmt = new ClxSimpleDateFormat("yyyy");
		
		/**
		 * Only Constructor
		 */
		public GridYearAdapter(ArrayList<GridYear> arrayYears)
		{
			m_arrayYears = arrayYears;
			
			// Set Cal to today
			final Calendar calCmp = Calendar.getInstance();
			
			// Today's year is captured once, when the adapter is built.
			m_iTodayYear = calCmp.get(Calendar.YEAR);
		}

		public void setYears(ArrayList<GridYear> arrayyears)
		{
			m_arrayYears = arrayyears;
		}

		@Override
		public int getCount() {
			return m_arrayYears != null ? m_arrayYears.size(): 0;
		}

		@Override
		public Object getItem(int position) {
			return m_arrayYears != null && position>=0 && position<m_arrayYears.size() ? m_arrayYears.get(position): null;
		}

		@Override
		public long getItemId(int position) {
			// The item id is the year itself, so the click listener can pass it straight to
			// onYearSelected. A position out of range gives 0.
			GridYear demoDate = (GridYear)getItem(position);
			return demoDate != null ? demoDate.Year: 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			GridYear gridYear = (GridYear)getItem(position);
			if (v == null)
			{
				v = View.inflate(getContext(), R.layout.year_picker_year_entry, null);
				BaseActivity.updateFont((TextView)v.findViewById(R.id.textViewYear));
			}
			
			// Determine if this is today's year
			if (gridYear.Year == m_iTodayYear)
			{
				// This is today's year
				v.setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext()));
				((TextView)v.findViewById(R.id.textViewYear)).setTextColor(ColorSettings.isColorDark(App.Colors.ColorTodayBackground) ? Color.WHITE : Color.BLACK);
			}
			else
			{
				// Normal Year
				v.setBackgroundResource(R.drawable.border_weekday_themewhite_selector);
				((TextView)v.findViewById(R.id.textViewYear)).setTextColor(BaseActivity.isThemeBlack(m_iThemeID) ? Color.WHITE : Color.BLACK);
			}
			
			((TextView)v.findViewById(R.id.textViewYear)).setText(gridYear.Name);
									
			return v;
		}
		
	}
    
    private ArrayList<GridYear> getGridYears()
	{
		ArrayList<GridYear> arrayYears = new ArrayList<GridYear>();
		
		final Calendar calCmp   = Calendar.getInstance();
		
		ClxSimpleDateFormat dtFmt = new ClxSimpleDateFormat("yyyy");
		// Month, day and time are fixed to January 1 at midnight, so setting YEAR in the loop
		// changes only the year. January 1 exists in every year and cannot roll over.
		calCmp.set(Calendar.YEAR, 2016);
		calCmp.set(Calendar.MONTH, Calendar.JANUARY);
		calCmp.set(Calendar.DAY_OF_MONTH, 1);
		calCmp.set(Calendar.HOUR_OF_DAY, 0);
		calCmp.set(Calendar.MINUTE, 0);
		calCmp.set(Calendar.SECOND, 0);
		calCmp.set(Calendar.MILLISECOND, 0);
		for (int iYear = getYearRangeMin(); iYear <= getYearRangeMax(); iYear++)
		{
			GridYear gridYear = new GridYear();
			gridYear.Year = iYear;
			
			calCmp.set(Calendar.YEAR, iYear);
			
			gridYear.Name = dtFmt.format(calCmp);
			
			arrayYears.add(gridYear);
		}
		
		return arrayYears;
	}
    
    /**
	 * Called when the user selects a year.
	 */
	private void onYearSelected(long iYear) {
		// The id comes from getItemId, which returns the year, so it always fits in an int.
		m_iSelectedYear = (int)iYear;
		
		// Return the selected year to the caller
    	m_result.Result = true;
    	// Year is meaningful only when Result is true.
    	m_result.Year = m_iSelectedYear;
    	YearPickerDialog.this.dismiss();
	}
	
	 /**
     * Called to retrieve the user's selected year.
     * @return The result of the selection
     */
    public YearPickerResult getResult()
    {
    	return m_result;
    }
	
	/**
	 * Get the minimum value for the year range
	 */
	private int getYearRangeMin()
	{
		// The shown range runs from five years before the selected year to six after, 12 years in
		// all. For example, 2020 gives 2015 to 2026. This matches the 12-year paging step and
		// fills the grid exactly: 3 columns by 4 rows, or 4 by 3.
		return m_iSelectedYear - 5;
	}
	
	/**
	 * Get the maximum value for the year range
	 */
	private int getYearRangeMax()
	{
		return m_iSelectedYear + 6;
	}
    
    /**
     * Display the currently shown year range
     */
    private void updateYearRangeText() 
    {
    	final ClxSimpleDateFormat dtFmt = new ClxSimpleDateFormat("yyyy");
    	final Calendar calMin = Calendar.getInstance();
    	final Calendar calMax = Calendar.getInstance();
    	calMin.set(Calendar.YEAR, getYearRangeMin());
    	calMax.set(Calendar.YEAR, getYearRangeMax());
        ((TextView)findViewById(R.id.textViewYearRange)).setText(dtFmt.format(calMin) + " - " + dtFmt.format(calMax));
    }
    
    /**
     * Called when the user presses the Previous button
     */
    private void onPreviousYears() 
    {
    	// Moving by 12, the range size, makes the pages sit next to each other without overlap.
    	// This only shifts the range; the result is set only when a year is tapped.
    	m_iSelectedYear = m_iSelectedYear - 12;
    	
    	refreshGrid();
    	
        updateYearRangeText();
    }
    
    /**
     * Called when the user presses the Next button
     */
    private void onNextYears() 
    {
    	m_iSelectedYear = m_iSelectedYear + 12;
    	
    	refreshGrid();
    	
        updateYearRangeText();
    }
    
    /**
     * Called when the user presses the Today button
     */
    private void onToday() 
    {
    	Calendar calToday = Calendar.getInstance();
    	m_iSelectedYear = calToday.get(Calendar.YEAR); 
    	// Today returns at once and closes the dialog; it does not just move the range.
    	onYearSelected(m_iSelectedYear);
    }
    
    /**
     * Refresh the Year grid
     */
    private void refreshGrid()
    {
    	((GridYearAdapter)((GridView)findViewById(R.id.gridViewYears)).getAdapter()).setYears(getGridYears());
    	((BaseAdapter)((GridView)findViewById(R.id.gridViewYears)).getAdapter()).notifyDataSetChanged();
    }
    
    /**
	 * Set the ID number representing the theme that will be used 
	 * @param iThemeID ID of the theme that will be used (R.style.CLTheme_Black or R.style.CLTheme_White) 
	 */
	public void setThemeID(int iThemeID)
	{
		m_iThemeID = iThemeID;
	}
}
