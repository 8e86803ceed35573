/*
 * Shows a grid of twelve years around an anchor year and returns the year the user taps, or the
 * current year via Today, in a YearPickerResult. The anchor m_iSelectedYear fixes the visible
 * range, from five years before it to six after. The previous and next arrows move the anchor by
 * 12, then rebuild the grid list and the header text. onStart creates a fresh result whose Result
 * stays false unless a year is chosen, and callers read getResult() after the dialog is dismissed.
 * Each grid cell is drawn by an inner adapter, which highlights the current year and colours the
 * other cells by theme.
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

public class YearPickerDialog extends Dialog
{
    public static final String  TAG = "YearPickerDialog";
    private YearPickerResult    m_result = null;
    /**
     * -1 means "not set", and onCreate replaces it with the current year; the value then serves as
     * the anchor of the visible page, not just the final choice.
     */
    private int                 m_iSelectedYear = -1;
    /**
     * Only used to choose the text colour of cells other than the current year.
     */
    private int                 m_iThemeID = R.style.CLTheme_White;

    public static class YearPickerResult
    {
        public boolean      Result = false;
        public int          Year = 0;
    }

    private static class GridYear
    {
        public int      Year = 0;
        public String   Name = null;
    }

    /**
     * Serves the year list to the grid; each item's id is the year itself, so the click handler
     * receives the year directly as its id.
     */
    private class GridYearAdapter extends BaseAdapter
    {
        private ArrayList<GridYear>         m_arrayYears = null;
        /**
         * Captured once when the adapter is built, so the highlighted cell is the year current at
         * that moment.
         */
        private int                         m_iTodayYear = 0;
        private ClxSimpleDateFormat         m_dtFmt = new ClxSimpleDateFormat("yyyy");

        public GridYearAdapter(ArrayList<GridYear> arrayYears)
        {
            super();
            m_arrayYears = arrayYears;

            Calendar calendarCurrent = Calendar.getInstance();
            m_iTodayYear = calendarCurrent.get(Calendar.YEAR);
        }

        /**
         * Only swaps the list; the caller must then call notifyDataSetChanged, as refreshGrid
         * does.
         */
        public void setYears(ArrayList<GridYear> arrayYears)
        {
            m_arrayYears = arrayYears;
        }

        @Override
        public int getCount()
        {
            if(m_arrayYears!=null)
                return m_arrayYears.size();
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            if(m_arrayYears!=null && position>=0 && position<m_arrayYears.size())
                return m_arrayYears.get(position);
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            GridYear year = (GridYear)getItem(position);
            if(year!=null)
                return year.Year;
            // Positions outside the list give an id of 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            GridYear year = (GridYear)getItem(position);
            // The font is set only when a cell is first inflated; recycled cells keep it.
            if(convertView==null)
            {
                convertView = View.inflate(getContext(), R.layout.year_picker_year_entry, null);
                BaseActivity.updateFont((TextView) convertView.findViewById(R.id.textViewYear));
            }

            // Background and text colour are set on every call, because a recycled view may
            // previously have shown the current year's highlight.
            if(year.Year==m_iTodayYear)
            {
                convertView.setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext()));
                ((TextView) convertView.findViewById(R.id.textViewYear)).setTextColor(ColorSettings.isColorDark(App.Colors.ColorTodayBackground) ? Color.WHITE : Color.BLACK);
            }
            else
            {
                convertView.setBackgroundResource(R.drawable.border_weekday_themewhite_selector);
                ((TextView)convertView.findViewById(R.id.textViewYear)).setTextColor(BaseActivity.isThemeBlack(m_iThemeID) ? Color.WHITE : Color.BLACK);
            }
            ((TextView)convertView.findViewById(R.id.textViewYear)).setText(year.Name);
            return convertView;
        }
    }

    public YearPickerDialog(Context context, int theme)
    {
        super(context, theme);
    }

    public YearPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    public YearPickerDialog(Context context)
    {
        super(context);
    }

    /**
     * Only the year is kept; it shapes the grid built in onCreate or on a later page change.
     */
    public void setSelectedDate(int iYear)
    {
        m_iSelectedYear = iYear;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.year_picker_dialog);

        if(m_iSelectedYear==-1)
        {
            Calendar calendarCurrent = Calendar.getInstance();
            m_iSelectedYear = calendarCurrent.get(Calendar.YEAR);
        }

        // Pick a readable font color for the header background
        ((TextView) findViewById(R.id.textViewYearRange)).setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? Color.WHITE : Color.BLACK);

        updateYearRangeText();
        GridView gridView = findViewById(R.id.gridViewYears);
        gridView.setAdapter(createGridYearAdapter());
        // Twelve years fill a grid of 3 columns by 4 rows in portrait, or 4 columns by 3 rows in
        // landscape.
        gridView.setNumColumns(App.isLandscape(getContext()) ? 4 : 3);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The id is the year value returned by getItemId.
                onYearSelected(id);
            }
        });

        findViewById(R.id.imageViewPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onPreviousYears();
            }
        });

        findViewById(R.id.imageViewNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onNextYears();
            }
        });

        findViewById(R.id.buttonToday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onToday();
            }
        });
        
        // Update the font of the today button and the year range text
        BaseActivity.updateFont((Button) findViewById(R.id.buttonToday));
        BaseActivity.updateFont((TextView) findViewById(R.id.textViewYearRange));
        
        // Use the theme color for the colored background of the year range
        findViewById(R.id.linearLayoutYearRange).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A fresh result on each start keeps an earlier selection from carrying over into a later
        // showing.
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

    /**
     * Builds one entry per year from the range minimum to the maximum inclusive; for an anchor of
     * 2020 that is 2015 through 2026, twelve entries.
     */
    private ArrayList<GridYear> getGridYears()
    {
        ArrayList<GridYear> arrayYears = new ArrayList<GridYear>();

        Calendar calendarCurrent = Calendar.getInstance();
        ClxSimpleDateFormat dtFmt = new ClxSimpleDateFormat("yyyy");
        // Start from a fixed date so only the year changes for each entry
        calendarCurrent.set(Calendar.YEAR, 2016);
        calendarCurrent.set(Calendar.MONTH, Calendar.JANUARY);
        calendarCurrent.set(Calendar.DATE, 1);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        for(int iYear=getYearRangeMin(); iYear<=getYearRangeMax(); iYear++)
        {
            GridYear year = new GridYear();

            year.Year = iYear;
            calendarCurrent.set(Calendar.YEAR, iYear);
            year.Name = dtFmt.format(calendarCurrent);
            arrayYears.add(year);
        }

        return arrayYears;
    }

    /**
     * Narrows the id to an int, stores it as both the anchor and the result, then closes the
     * dialog.
     */
    private void onYearSelected(long iYear)
    {
        m_iSelectedYear = (int)iYear;

        m_result.Result = true;
        m_result.Year = m_iSelectedYear;
        dismiss();
    }

    public YearPickerResult getResult()
    {
        return m_result;
    }

    private int getYearRangeMin()
    {
        // Together with getYearRangeMax this gives an inclusive span of 12 years, with the anchor
        // sixth; an anchor of 2020 gives 2015.
        return m_iSelectedYear-5;
    }

    private int getYearRangeMax()
    {
        // An anchor of 2020 gives 2026 as the last year shown.
        return m_iSelectedYear+6;
    }

    private void updateYearRangeText()
    {
        // Only the year fields of the two calendars are changed, and the "yyyy" pattern shows
        // nothing else, so the header reads like "2015 - 2026".
        ClxSimpleDateFormat fmt = new ClxSimpleDateFormat("yyyy");
        String sText = "";

        Calendar calendarBegin = Calendar.getInstance(),
                 calendarEnd = Calendar.getInstance();

        calendarBegin.set(Calendar.YEAR, getYearRangeMin());
        calendarEnd.set(Calendar.YEAR, getYearRangeMax());

        sText = fmt.format(calendarBegin) + " - " + fmt.format(calendarEnd);
        ((TextView)findViewById(R.id.textViewYearRange)).setText(sText);
    }

    private void onPreviousYears()
    {
        // Moving the anchor by a whole page keeps its offset in the range; 2015–2026 becomes
        // 2003–2014.
        m_iSelectedYear-=12;
        refreshGrid();
        updateYearRangeText();
    }

    private void onNextYears()
    {
        m_iSelectedYear+=12;
        refreshGrid();
        updateYearRangeText();
    }

    /**
     * Picks the current year and closes at once rather than only moving the page to it.
     */
    private void onToday()
    {
        Calendar calendarCurrent = Calendar.getInstance();
        m_iSelectedYear = calendarCurrent.get(Calendar.YEAR);
        onYearSelected(m_iSelectedYear);
    }

    private void refreshGrid()
    {
        // Keeps the existing adapter and replaces its list, so the grid's scroll state and
        // listeners are kept.
        ArrayList<GridYear> arrayYears = getGridYears();
        GridView gridView = findViewById(R.id.gridViewYears);
        ((GridYearAdapter)gridView.getAdapter()).setYears(arrayYears);
        ((GridYearAdapter)gridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Takes effect the next time cells are drawn, through the text colour chosen in getView.
     */
    public void setThemeID(int iThemeID)
    {
        m_iThemeID = iThemeID;
    }
}
