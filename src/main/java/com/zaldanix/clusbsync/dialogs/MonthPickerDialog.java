/*
 * Shows a dialog with twelve month names in a grid for one year, where the arrows step the year,
 * tapping the year opens a YearPickerDialog, and Today jumps to the current month. The caller may
 * set a starting year and month with setSelectedDate before showing; otherwise onCreate uses the
 * current month. Tapping a month or Today writes the chosen month and the year on screen into a
 * MonthPickerResult and dismisses the dialog. A dismiss listener then reads getResult(). The grid
 * highlights today's month only while the year on screen is the current year, so every year change
 * redraws the grid.
 */
package com.zaldanix.clusbsync.dialogs;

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

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.ColorSettings;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthPickerDialog extends Dialog
{
	@SuppressWarnings("unused")
	public static final String TAG = "MonthPickerDialog";
	/**
	 * Created fresh in onStart, so Result stays false unless a month was picked during the current
	 * showing. It is null before the first showing.
	 */
	private MonthPickerResult   m_result          = null;
	/**
	 * -1 means not set; onCreate replaces either value that is still -1 with the current month and
	 * year.
	 */
	private int                 m_iSelectedMonth  = -1; // 0 thru 11
	private int                 m_iSelectedYear   = -1;
	/**
	 * Used for the text colour of cells that are not today's month, and passed on to the year
	 * picker.
	 */
	private int                 m_iThemeID        = R.style.CLTheme_White;
	
	public MonthPickerDialog(Context context)
	{
		super(context);
	}

	public MonthPickerDialog(Context context, int theme)
	{
		super(context, theme);
	}
	
	public MonthPickerDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}
	
	/**
	 * Month is 0-based like Calendar.MONTH. It only takes effect before the first showing, because
	 * the defaults are applied in onCreate.
	 */
	public void setSelectedDate(int year, int month)
	{
		m_iSelectedYear  = year;
		m_iSelectedMonth = month;
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Calendar cal = null;
        
        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.month_picker_dialog);
        
        // Default to the current month if no date was selected
        if (m_iSelectedMonth == -1 || m_iSelectedYear == -1)
        {
	        cal = Calendar.getInstance();
	        m_iSelectedMonth = cal.get(Calendar.MONTH);
	        m_iSelectedYear  = cal.get(Calendar.YEAR);
        }
        
        TextView textView = (TextView)findViewById(R.id.textViewYear);
        
        // Pick a year text color that contrasts with the header background
        textView.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground)?Color.WHITE:Color.BLACK);
        
        updateYearText();
        
        // Create the list of month names
        GridView gridViewMonths = (GridView) findViewById(R.id.gridViewMonths);
        gridViewMonths.setAdapter(createGridMonthAdapter());
        // Twelve months fill 3 rows of 4 in landscape, or 4 rows of 3 otherwise.
        gridViewMonths.setNumColumns(App.isLandscape(getContext())?4:3);
        gridViewMonths.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The id comes from getItemId, which returns the month index stored in GridMonth
				// rather than the grid position.
				onMonthSelected(id);
			}
        });
        
        // Listen for the previous button click
        findViewById(R.id.imageViewPrevious).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				onPreviousYear();
			}
        });

        // Listen for the next button click
        findViewById(R.id.imageViewNext).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				onNextYear();
			}
        });
        
        // Listen for the today button click
        findViewById(R.id.buttonToday).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				onToday();
			}
        });

        // Listen for the year click
        findViewById(R.id.textViewYear).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				onYearSelection();
			}
        });
        
        // Update the font size and face of the views
        BaseActivity.updateFont((Button)     findViewById(R.id.buttonToday));
        BaseActivity.updateFont((TextView)   findViewById(R.id.textViewYear));
        
        // Update the background colors
        findViewById(R.id.linearLayoutYear).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A new result on every showing keeps a pick from an earlier showing from being reported
		// again.
		m_result = new MonthPickerResult();
        updateYearText();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	protected GridMonthAdapter createGridMonthAdapter()
    {
    	ArrayList<GridMonth> arrayMonths = new ArrayList<GridMonth>();
        Calendar            time     = Calendar.getInstance();
        GridMonth           gridMonth   = null;
		ClxSimpleDateFormat sdf      = new ClxSimpleDateFormat("MMM");
    	
        // Set the time to the first of the year
        time.set(Calendar.YEAR,  2016);
        time.set(Calendar.MONTH, 0);
        time.set(Calendar.DATE,  1);
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE,      0);
        time.set(Calendar.SECOND,      0);
        time.set(Calendar.MILLISECOND, 0);
        
    	for(int i = 0; i < 12; i++)
    	{
    		gridMonth = new GridMonth();
    		gridMonth.Month = i;
    		time.set(Calendar.MONTH, gridMonth.Month);
    		gridMonth.Name = sdf.format(time);
    		
    		arrayMonths.add(gridMonth);
    	}    	

    	return new GridMonthAdapter(arrayMonths);
    }

	/**
	 * Takes the year currently shown, which may have been changed with the arrows or the year
	 * picker. Dismissing lets the caller's dismiss listener read the filled result.
	 */
	private void onMonthSelected(long id)
	{
		m_iSelectedMonth  = (int)id;
		m_result.Result   = true;
		m_result.Month    = m_iSelectedMonth;
		m_result.Year     = m_iSelectedYear;
		dismiss();
	}
	
	public MonthPickerResult getResult()
	{
		return m_result;
	}
	
	/**
	 * Only the YEAR field is changed, so the text is just the shown year formatted with the yyyy
	 * pattern.
	 */
	private void updateYearText()
	{
		ClxSimpleDateFormat sdf  = new ClxSimpleDateFormat("yyyy");
        Calendar            time = Calendar.getInstance();
        time.set(Calendar.YEAR, m_iSelectedYear);
        ((TextView)findViewById(R.id.textViewYear)).setText(sdf.format(time));
	}
	
	private void onPreviousYear()
	{
		m_iSelectedYear--;
		// Redraws the grid because the today highlight in getView depends on m_iSelectedYear.
		refreshGrid();
		updateYearText();
	}

	private void onNextYear()
	{
		m_iSelectedYear++;
		refreshGrid();
		updateYearText();
	}

	private void onToday()
	{
		Calendar cal = Calendar.getInstance();
		m_iSelectedYear  = cal.get(Calendar.YEAR);
		m_iSelectedMonth = cal.get(Calendar.MONTH);
		// Today both selects and closes, returning the current month and year.
		onMonthSelected(m_iSelectedMonth);
	}

	private void refreshGrid()
	{
		BaseAdapter gridAdapter = (BaseAdapter) ((GridView)findViewById(R.id.gridViewMonths)).getAdapter();
		// notifyDataSetChanged makes the GridView call getView again, which rechecks each cell
		// against the new year.
		gridAdapter.notifyDataSetChanged();
	}

	private void onYearSelection()
	{
		YearPickerDialog dlgYearPicker = new YearPickerDialog(getContext());
		dlgYearPicker.setSelectedDate(m_iSelectedYear);
		dlgYearPicker.setThemeID(m_iThemeID);
		// Only a confirmed pick changes the year. This dialog stays open either way.
		dlgYearPicker.setOnDismissListener(new OnDismissListener()
		{	
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				YearPickerDialog.YearPickerResult result = ((YearPickerDialog)dialog).getResult();
				if (result != null && result.Result == true)
				{
					m_iSelectedYear = result.Year;
					refreshGrid();
					updateYearText();
				}
			}
		});
		dlgYearPicker.show();
	}

	public void setThemeID(int iThemeID)
	{
		m_iThemeID = iThemeID;
	}

	public static class MonthPickerResult
	{
		public boolean Result = false;
		public int     Month  = 0;
		public int     Year   = 0;
	}
	
    private class GridMonthAdapter extends BaseAdapter
    {
    	private ArrayList<GridMonth>  m_arrayMonths  = null;
    	/**
    	 * Today's year and month are captured once, when the adapter is built in onCreate.
    	 */
    	private int                   m_iTodayYear   = 0;
    	private int                   m_iTodayMonth  = 0;
    	
		public GridMonthAdapter(ArrayList<GridMonth> arrayMonths)
    	{
    		m_arrayMonths = arrayMonths;
    		Calendar cal = Calendar.getInstance();
    		m_iTodayYear  = cal.get(Calendar.YEAR);
    		m_iTodayMonth = cal.get(Calendar.MONTH);
    	}
    	
		@Override
		public int getCount()
		{
			return m_arrayMonths != null?m_arrayMonths.size():0;
		}

		@Override
		public Object getItem(int position)
		{
			if (m_arrayMonths != null && position >= 0 && position < m_arrayMonths.size())
				return m_arrayMonths.get(position);
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			GridMonth gridMonth = (GridMonth)getItem(position);
			// Yields -1 for a position outside the list.
			return gridMonth!=null?gridMonth.Month:-1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			GridMonth gridMonth = (GridMonth)getItem(position);
			
			// Recycled cells keep their font, so it is only applied when a cell is first inflated.
			if (convertView == null)
			{
				convertView = View.inflate(getContext(), R.layout.month_picker_month_entry, null);
				BaseActivity.updateFont((TextView)convertView.findViewById(R.id.textViewMonthName));
			}
			
			// Both colours are set on every call, because a recycled cell may still carry the
			// other style.
			if (gridMonth.Month == m_iTodayMonth && m_iSelectedYear == m_iTodayYear)
			{
				convertView.setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext()));
				((TextView)convertView.findViewById(R.id.textViewMonthName)).setTextColor(ColorSettings.isColorDark(App.Colors.ColorTodayBackground)?Color.WHITE:Color.BLACK);
			}
			else
			{
				convertView.setBackgroundResource(R.drawable.border_weekday_themewhite_selector);
				((TextView)convertView.findViewById(R.id.textViewMonthName)).setTextColor(BaseActivity.isThemeBlack(m_iThemeID)?Color.WHITE:Color.BLACK);
			}
				
			((TextView)convertView.findViewById(R.id.textViewMonthName)).setText(gridMonth.Name);
			
			return convertView;
		}
    }
	
	/**
	 * Pairs a 0-based month index with its formatted short name.
	 */
	private static class GridMonth
	{
		public int    Month = 0;
		public String Name  = null;
	}
}
