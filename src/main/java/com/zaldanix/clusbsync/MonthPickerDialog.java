/*
 * Dialog that lets the user pick a month and year from a grid of twelve month names. The left and
 * right arrows, or a nested year picker, change the year; each change refreshes the grid so the
 * highlight for the current month follows the year shown. Tapping a month, or pressing Today,
 * fills the result object and dismisses the dialog. Callers read getResult in a dismiss listener;
 * its Result field stays false unless a month was chosen. Selection and theme need to be set
 * before the dialog is shown, because onCreate and the adapter read them.
 */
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

public class MonthPickerDialog extends Dialog {
	final public static String TAG = "MonthPickerDialog";

	private MonthPickerResult m_result = null;
	/**
	 * -1 means "not set". Months use Calendar numbering, from 0 to 11.
	 */
	private int m_iSelectedMonth = -1;
	private int m_iSelectedYear = -1;
	private int m_iThemeID = R.style.CLTheme_White;
	
    public MonthPickerDialog(Context context) {
        super(context);
    }

    public MonthPickerDialog(Context context, boolean bCancelable, OnCancelListener cancelListener) {
    	super(context, bCancelable, cancelListener);
    }
    
    public MonthPickerDialog(Context context, int theme) {
    	super(context, theme);
    }

    /**
     * Call before show(). If either value is left at -1, onCreate replaces both with the current
     * month and year.
     */
    public void setSelectedDate(int iYear, int iMonth) {
    	this.m_iSelectedYear = iYear;
    	this.m_iSelectedMonth = iMonth;
    }
    
    @Override
    protected void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Hide the title; must be called before the content view is set
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.month_picker_dialog);

    	// Set starting month and year to be the current one
    	if ((m_iSelectedMonth == -1) || (m_iSelectedYear == -1)) {
	    	Calendar calendar = Calendar.getInstance();
	    	m_iSelectedMonth = calendar.get(Calendar.MONTH);
	    	m_iSelectedYear = calendar.get(Calendar.YEAR);    	    		
    	}

        TextView textViewYear = (TextView) findViewById(R.id.textViewYear);
        // The year text is white on a dark header color and black on a light one, so it stays
        // readable.
        textViewYear.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? Color.WHITE : Color.BLACK);
        updateYearText();
    	
    	GridView gridView = (GridView) findViewById(R.id.gridViewMonths);
    	gridView.setAdapter(createGridMonthAdapter());
    	// Landscape shows 4 columns (3 rows of months) and portrait shows 3 columns (4 rows).
    	if (App.isLandscape(getContext()))
    		gridView.setNumColumns(4);
    	else
    		gridView.setNumColumns(3);
    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// The adapter's getItemId returns the month number, so the id is already the month
    			// from 0 to 11.
    			onMonthSelected(id);
    		}
    	});
    	
    	findViewById(R.id.imageViewPrevious).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			onPreviousYear();
    		}
    	});
    	findViewById(R.id.imageViewNext).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			onNextYear();
    		}
    	});
    	findViewById(R.id.buttonToday).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			onToday();
    		}
    	});
    	findViewById(R.id.textViewYear).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			onYearSelection();
    		}
    	});
    	
    	BaseActivity.updateFont((Button) findViewById(R.id.buttonToday));
      BaseActivity.updateFont((TextView) findViewById(R.id.textViewYear));
    	
      findViewById(R.id.linearLayoutYear).setBackgroundColor(App.Colors.ColorDayHeaderBackground);    	
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// A new result is created on each start, so a month chosen in an earlier showing is not
    	// reported again; Result stays false until a month is tapped.
    	m_result = new MonthPickerResult();
        updateYearText();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    /**
     * Builds twelve entries for months 0 to 11; the calendar is used only to produce the short
     * localized month names.
     */
    protected GridMonthAdapter createGridMonthAdapter() {
    	ArrayList<GridMonth> arrayMonths = new ArrayList<GridMonth>();

    	int iStartMonth = 0;
    	Calendar calendar = Calendar.getInstance();
      	ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("MMM");
      	
	    calendar.set(Calendar.YEAR, 2016);
    	calendar.set(Calendar.MONTH, iStartMonth);
    	// Day 1 is set so that changing the month cannot roll over. For example, day 31 set to
    	// month 1 (February) would otherwise move a lenient Calendar into March and give a wrong
    	// name.
    	calendar.set(Calendar.DAY_OF_MONTH, 1);
    	calendar.set(Calendar.HOUR_OF_DAY, 0);
    	calendar.set(Calendar.MINUTE, 0);
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MILLISECOND, 0);

    	for (int iMonth=0; iMonth < 12; iMonth++) {
    		GridMonth gridMonth = new GridMonth();
    		gridMonth.Month = (iStartMonth + iMonth);
    		
    		calendar.set(Calendar.MONTH, gridMonth.Month);
    		gridMonth.Name = dateFormat.format(calendar);
    		arrayMonths.add(gridMonth);
    	}
    	
    	return new GridMonthAdapter(arrayMonths);
    }
    
    private class GridMonthAdapter extends BaseAdapter {
    	private ArrayList<GridMonth> m_arrayMonths = null;
    	/**
    	 * Today's year and month are read once, when the adapter is created, and are used to mark
    	 * the current month.
    	 */
    	private int m_iTodayYear = 0;
    	private int m_iTodayMonth = 0;

    	public GridMonthAdapter(ArrayList<GridMonth> arrayMonths) {
    		m_arrayMonths = arrayMonths;

    		Calendar calendar = Calendar.getInstance();
    		
    		m_iTodayYear = calendar.get(Calendar.YEAR);
    		m_iTodayMonth = calendar.get(Calendar.MONTH);    		    		
    	}
    	
		@Override
		public int getCount() {
			return (m_arrayMonths != null) ? m_arrayMonths.size() : 0;
		}

		@Override
		public Object getItem(int iPosition) {
			if (m_arrayMonths == null || iPosition < 0 || iPosition >= m_arrayMonths.size())
				return null;

			return m_arrayMonths.get(iPosition);
		}

		@Override
		public long getItemId(int iPosition) {
			GridMonth gridMonth = (GridMonth) getItem(iPosition);
			// Out-of-range positions give -1 because getItem returns null for them.
			return (gridMonth != null) ? gridMonth.Month : -1;
		}

		@Override
		public View getView(int iPosition, View convertView, ViewGroup arg2) {	
			final GridMonth gridMonth = (GridMonth) getItem(iPosition);

			// A view is inflated, and its font set, only when there is no recycled view to reuse.
			if(convertView == null) {
				convertView = View.inflate(MonthPickerDialog.this.getContext(), R.layout.month_picker_month_entry, null);
				BaseActivity.updateFont((TextView) convertView.findViewById(R.id.textViewMonthName));
			}

        	// The month is highlighted only when the year shown is the current year.
        	// m_iSelectedYear is read from the dialog, so a refreshGrid after a year change moves
        	// or removes the highlight.
        	if (gridMonth.Month == m_iTodayMonth && m_iSelectedYear == m_iTodayYear) {
        		convertView.setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext()));
        		((TextView) convertView.findViewById(R.id.textViewMonthName)).setTextColor(ColorSettings.isColorDark(App.Colors.ColorTodayBackground) ? Color.WHITE: Color.BLACK);
        	}
        	else {
        		// Recycled views may still carry the today style, so the normal background and
        		// text color are set again on every call.
        		convertView.setBackgroundResource(R.drawable.border_weekday_themewhite_selector);
        		((TextView) convertView.findViewById(R.id.textViewMonthName)).setTextColor(BaseActivity.isThemeBlack(m_iThemeID) ? Color.WHITE: Color.BLACK);
        	}
        	
			((TextView) convertView.findViewById(R.id.textViewMonthName)).setText(gridMonth.Name);
			return convertView;
		}    	
    }
    
    private static class GridMonth {
    	public int Month = 0;
    	public String Name = null;
    }
    
    /**
     * onMonthSelected
     *   Function is called when the user selects the month
     *   Stores the result and dismisses the dialog
     */
    private void onMonthSelected(long id) {
    	// Stores the chosen month together with the year currently shown, then dismisses the
    	// dialog so that dismiss listeners can read the result.
    	m_iSelectedMonth = (int) id;

    	m_result.Result = true;
    	m_result.Month = m_iSelectedMonth;
    	m_result.Year = m_iSelectedYear;
    	
    	dismiss();
    }

    public MonthPickerResult getResult() {
    	return m_result;
    }
    
    public static class MonthPickerResult {
    	public boolean Result = false;
    	public int Month = 0;
    	public int Year = 0;
    }
    
    /**
     * The text is formatted from a Calendar set to the selected year, so the shown year follows
     * the yyyy pattern.
     */
    private void updateYearText() {        	
  		ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyy");
  		Calendar calendar = Calendar.getInstance();

  		calendar.set(Calendar.YEAR, m_iSelectedYear);
  		String sYear = dateFormat.format(calendar); 
  		((TextView)MonthPickerDialog.this.findViewById(R.id.textViewYear)).setText(sYear);
    }
    
    private void onPreviousYear() {
    	// The year has no lower or upper limit.
    	m_iSelectedYear--;
    	refreshGrid();
    	updateYearText();
    }

    private void onNextYear() {
    	m_iSelectedYear++;
    	refreshGrid();
    	updateYearText();
    }

    /**
     * Today selects the current month and year at once and closes the dialog, with no second tap.
     */
    private void onToday() {
    	Calendar calendar = Calendar.getInstance();
    	m_iSelectedYear = calendar.get(Calendar.YEAR);
    	m_iSelectedMonth = calendar.get(Calendar.MONTH);
    	
    	onMonthSelected(m_iSelectedMonth);    	
    }

    /**
     * Only redraws the grid: the month list does not change, but the today highlight depends on
     * the year shown.
     */
    private void refreshGrid() {
    	GridView gridView = (GridView) findViewById(R.id.gridViewMonths);
    	BaseAdapter baseAdapter = (BaseAdapter) gridView.getAdapter();
    	baseAdapter.notifyDataSetChanged(); 
    }
    
    private void onYearSelection() {
    	YearPickerDialog dialog = new YearPickerDialog(getContext());
    	dialog.setSelectedDate(m_iSelectedYear);
    	dialog.setThemeID(m_iThemeID);
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				YearPickerDialog.YearPickerResult yearPickerResult = ((YearPickerDialog)dialog).getResult();
								
				// Only a confirmed year is applied; if the year picker was closed any other way,
				// the current year stays.
				if (yearPickerResult != null && yearPickerResult.Result) {
					m_iSelectedYear = yearPickerResult.Year;
					refreshGrid();
					updateYearText();
				}
			}
    	});
    	
    	dialog.show();    	
    }
    
    /**
     * The theme only decides the text color of months that are not highlighted; set it before the
     * dialog is shown.
     */
    public void setThemeID(int iThemeID) {
    	m_iThemeID = iThemeID;
    }
}
