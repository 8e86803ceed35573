package com.zaldanix.clusbsync.activities;
import android.app.AlertDialog;
import android.app.SearchableInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Base for activities that can host a search bar. Every search bar helper here does nothing, or
 * returns false, unless useSearchBar() returns true.
 */
public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar {
    // Logging
    public String TAG = "BaseActivity";        
    /**
     * Theme in use. It picks the search text color and is passed to each date picker dialog.
     */
    public int m_iThemeID = 0;
    
    /**
     * True only while the persistent storage prompt is on screen. Both buttons and the dismiss
     * listener reset it, so it cannot stay set after the dialog closes.
     */
    private boolean m_bShowingPersistantStoragePrompt = false;

    /**
     * Holds the positive callback from the last prompt. It is stored here and never run in this
     * class, so it outlives the dialog.
     */
    private Runnable m_runnablePersistentStorage = null;
    
    /**
     * Describes the search bar settings panel. The Include flags and the Filters list decide which
     * controls are built. The fields under "Current settings" are written in place by those
     * controls, so the same instance always holds the latest choices.
     */
    public static class SearchBarOptions {
        public long   RecordType         = 0;
        public String Title              = null;
        public ArrayList<BaseOption<Long>> Filters = new ArrayList<BaseOption<Long>>();
        public boolean IncludeCompleted  = false;
        public boolean IncludeDateRange  = false;
        public boolean IncludeSearchBy   = false;
        
        // Current settings
        public long SelectedFilterValue = 0;
        /**
         * 0 means partial match and 1 means exact match. Any other value leaves both buttons
         * unchecked.
         */
        public long SearchByValue       = 0;
        public boolean Completed        = false;
        public long StartDateFilter     = 0;
        public long EndDateFilter       = 0;
        /**
         * True shows the From/To grid, and false selects "All records".
         */
        public boolean UseDateRange     = true;
        
        public SearchBarOptions(long iRecordType, String sTitle) {
            super();
            RecordType = iRecordType;
            Title      = sTitle;
        }

        /**
         * The title alone does not count as an option. A null or empty Filters list with all
         * Include flags false returns false, and the settings icon is then hidden.
         */
        public boolean hasOptions() {
            if (Filters != null && 
                Filters.size() > 0)
                return true;
            else if (IncludeCompleted ||
                     IncludeDateRange ||
                     IncludeSearchBy)
                return true;
            else
                return false;
        }
    }
    
    /**
     * A label/value pair for one radio button. Value becomes the button's tag and is unboxed when
     * compared, so it must not be null.
     */
    public static class BaseOption<T> {
        public BaseOption(T value, String text) {
            super();
            Value = value;
            Text  = text;
        }
        
        public T Value   = null;
        public String Text = null;
    }
    
    
    
    /**
     * With a null searchableInfo nothing is wired up, and the options panel is not built either.
     */
    protected void initializeSearchBar(SearchableInfo searchableInfo) {
    	if (!useSearchBar())
    		return;
    	
        if (searchableInfo != null) {
            View view = findSearchBar();
            if (view == null)
                return;
                
            final SearchView searchView = (SearchView) view.findViewById(R.id.searchViewSearch);
            searchView.setSearchableInfo(searchableInfo);
            
            // Set the text color
            if (isThemeBlack(m_iThemeID))
                ((EditText) searchView.findViewById(BaseActivity.this.getContext().getResources().getIdentifier("android:id/search_src_text", null, null))).setTextColor(0xffffffff);
            else
                ((EditText) searchView.findViewById(BaseActivity.this.getContext().getResources().getIdentifier("android:id/search_src_text", null, null))).setTextColor(0xff000000);
            
            // Close the search view when it loses focus
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus hides the whole search bar, not just the keyboard.
                    if (!hasFocus) {
                        if (BaseActivity.this.findSearchBar() != null)
                            BaseActivity.this.findSearchBar().setVisibility(View.GONE);
                    }
                }
            });
            
            view.findViewById(R.id.imageViewSearchSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View viewOptions = findSearchBarOptions();
                    if (viewOptions != null)
                        viewOptions.setVisibility(viewOptions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });

            addSearchBarOptions();
        }
    }

    /**
     * Returns true whenever the search bar is in use, whether or not it was visible.
     */
    protected boolean closeSearchBar() {
    	if (!useSearchBar())
    		return false;
    	
        View viewSearch = findSearchBar();
        if (viewSearch.getVisibility() == View.VISIBLE) {
            viewSearch.setVisibility(View.GONE);
            hideKeyboard(viewSearch);
        }
        return true;
    }

    protected boolean isSearchBarVisible() {
    	if (!useSearchBar())
    		return false;
    	
        View viewSearch = findSearchBar();
        if (viewSearch != null &&
            viewSearch.getVisibility() == View.VISIBLE)
            return true;
        return false;
    }

    /**
     * Add the search bar options
     */
    private void addSearchBarOptions() {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null)
            return;

        final SearchBarOptions options = getSearchBarOptions();
        if (options == null)
            return;
        
        // Returns before removeAllViews, so an existing panel is left as it is while the icon is
        // hidden.
        if (!options.hasOptions()) {
            // Disable the options menu
            View view = findSearchBar();
            view.findViewById(R.id.imageViewSearchSettings).setVisibility(View.GONE);
            
            return;
        }
        
        // Clearing first means a repeated call rebuilds the panel instead of adding duplicate
        // controls.
        viewSearchBarOptions.removeAllViews();
        
        // Title
        addSearchBarOptionTitle(options);

        // Add the filter button
        if (options.Filters != null &&
            options.Filters.size() > 0) {
            addSearchBarSeparator();
            addSearchBarOptionFilters(options);
        }

        if (options.IncludeSearchBy) {
            addSearchBarSeparator();
            addSearchBarOptionSearchBy(options);
        }
        
        // The date range and completed controls share one "other filters" header. Both are added
        // when either flag is set.
        if (options.IncludeDateRange ||
            options.IncludeCompleted) {
            addSearchBarSeparator();
            addSearchBarHeader(getString(R.string.other_filters), 1);
            addSearchBarOptionDateRange(options);
            addSearchBarOptionCompleted(options);
        }
    }
    
    private void addSearchBarSeparator() {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null)
            return;

        View viewSep = new View(getContext());
        LinearLayout.LayoutParams paramsSep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The separator is 1 raw pixel high, not 1 dp.
        paramsSep.height = 1;
        viewSep.setLayoutParams(paramsSep);
        viewSep.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
        viewSearchBarOptions.addView(viewSep);
    }

    private void addSearchBarHeader(String sTitle, int iNestLevel) {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null)
            return;

        // Level 0 uses 22sp, level 1 uses 18sp and level 2 uses 16sp. Any other level keeps 22sp.
        int iTextSizeId = 22;
        switch(iNestLevel) {
            case 0:
                iTextSizeId = 22;
                break;
                
            case 1:
                iTextSizeId = 18;
                break;
            
            case 2:
                iTextSizeId = 16;
                break;
        }

        TextView textViewFilter = new TextView(getContext());
        LinearLayout.LayoutParams paramsFilter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (iNestLevel > 1)
        	paramsFilter.leftMargin = (int) (10 * App.getDisplayMetrics(getContext()).density) * (iNestLevel-1);
        textViewFilter.setLayoutParams(paramsFilter);
        textViewFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, iTextSizeId);
        textViewFilter.setText(sTitle);
        viewSearchBarOptions.addView(textViewFilter);
    }
    
    private void addSearchBarOptionTitle(SearchBarOptions options) {
    	addSearchBarHeader(options.Title, 0);    	
    }
    
    private void addSearchBarOptionFilters(final SearchBarOptions options) {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null ||
            options == null ||
            options.Filters == null ||
            options.Filters.size() == 0)
            return;
        
            addSearchBarHeader(getString(R.string.search_filter), 1);
            
            // Add a group
            RadioGroup groupFilters = new RadioGroup(getContext());
            groupFilters.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewSearchBarOptions.addView(groupFilters);
            
            // Add the filter options
            for(BaseOption<Long> filter : options.Filters) {
                RadioButton radioButtonFilter = new RadioButton(getContext());
                radioButtonFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                radioButtonFilter.setText(filter.Text);
                radioButtonFilter.setTag(filter.Value);
                radioButtonFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                groupFilters.addView(radioButtonFilter);

                // The long field and the Long value are compared numerically after unboxing. The
                // match is checked before the listener is attached, so the initial selection does
                // not trigger a requery.
                if (options.SelectedFilterValue == filter.Value)
                    radioButtonFilter.setChecked(true);
                
                // Add listener
                radioButtonFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // A radio group also fires this listener on the button being unchecked.
                        // Only the newly checked button updates the selection and requeries.
                        if (buttonView.isChecked()) {
                            options.SelectedFilterValue = (Long) buttonView.getTag();
                            
                            onSearchBarOptionChanged(options);
                            requerySearchBar();
                        }
                    }
                });
            }
    }
    
    private void addSearchBarOptionSearchBy(final SearchBarOptions options) {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null ||
             options == null)
            return;

        addSearchBarHeader(getString(R.string.search_by), 1);
        
        // Add a group
        RadioGroup groupFilters = new RadioGroup(getContext());
        groupFilters.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewSearchBarOptions.addView(groupFilters);
        
        // Partial match
        RadioButton radioButtonFilter = new RadioButton(getContext());
        radioButtonFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        radioButtonFilter.setText(getString(R.string.partial_match));
        // The tag carries the SearchByValue written back by the listener: 0 for partial match.
        radioButtonFilter.setTag((long) 0);
        radioButtonFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        groupFilters.addView(radioButtonFilter);
        if (options.SearchByValue == 0)
            radioButtonFilter.setChecked(true);
        
        // Add listener
        radioButtonFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    options.SearchByValue = (Long) buttonView.getTag();
                
                    onSearchBarOptionChanged(options);
                    requerySearchBar();
                }
            }
        });
        
        // Exact match
        radioButtonFilter = new RadioButton(getContext());
        radioButtonFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        radioButtonFilter.setText(getString(R.string.exact_match));
        // 1 for exact match.
        radioButtonFilter.setTag((long) 1);
        radioButtonFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        groupFilters.addView(radioButtonFilter);
        if (options.SearchByValue == 1)
            radioButtonFilter.setChecked(true);
        
        // Add listener
        radioButtonFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    options.SearchByValue = (Long) buttonView.getTag();
                
                    onSearchBarOptionChanged(options);
                    requerySearchBar();
                }
            }
        });
    }

    private void addSearchBarOptionDateRange(final SearchBarOptions options) {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null ||
            options == null)
            return;

        // Add a group
        RadioGroup groupFilters = new RadioGroup(getContext());
        groupFilters.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewSearchBarOptions.addView(groupFilters);
        
        // All records
        RadioButton radioButtonFilter = new RadioButton(getContext());
        radioButtonFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        radioButtonFilter.setText(getString(R.string.category_search_all_records));
        radioButtonFilter.setTag((long) 0);
        radioButtonFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        groupFilters.addView(radioButtonFilter);
        // Initial state is set before the listener is attached, so building the panel does not
        // requery.
        radioButtonFilter.setChecked(!options.UseDateRange);

        // Add listener
        radioButtonFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching buttons fires both listeners, one per button. This one inverts the
                // checked state, so both handlers write the same UseDateRange value in either
                // order.
                options.UseDateRange = !buttonView.isChecked();
                onSearchBarOptionChanged(options);
                requerySearchBar();

                // The grid is found through the radio group's tag, set below, because the listener
                // has no other reference to it. The tag is set before the panel can be shown, so
                // it is present on any click.
                GridLayout grid = (GridLayout) ((RadioGroup)buttonView.getParent()).getTag();
                grid.setVisibility(options.UseDateRange ? View.VISIBLE : View.GONE);
            }
        });
        
        // Date range
        radioButtonFilter = new RadioButton(getContext());
        radioButtonFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        radioButtonFilter.setText(getString(R.string.search_date_range));
        radioButtonFilter.setTag((long) 0);
        radioButtonFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        groupFilters.addView(radioButtonFilter);
        radioButtonFilter.setChecked(options.UseDateRange);

        // Add listener
        radioButtonFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                options.UseDateRange = buttonView.isChecked();
                onSearchBarOptionChanged(options);
                requerySearchBar();

                GridLayout grid = (GridLayout) ((RadioGroup)buttonView.getParent()).getTag();
                grid.setVisibility(options.UseDateRange ? View.VISIBLE : View.GONE);
            }
        });
        
        float fDensity = App.getDisplayMetrics(getContext()).density;
        GridLayout gridDateRange = new GridLayout(getContext());
        LinearLayout.LayoutParams paramsDateRange = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The left margin is 10dp truncated to pixels and then multiplied by 4. At density 1.5
        // this gives (int)15*4 = 60px.
        paramsDateRange.leftMargin  = (int)(10 * fDensity) * 4;
        paramsDateRange.rightMargin = (int)(10 * fDensity);
        paramsDateRange.gravity     = Gravity.RIGHT;
        gridDateRange.setLayoutParams(paramsDateRange);
        gridDateRange.setRowCount(2);
        gridDateRange.setColumnCount(2);
        // Links the grid to the group for the listeners above.
        groupFilters.setTag(gridDateRange);
        gridDateRange.setVisibility(options.UseDateRange ? View.VISIBLE : View.GONE);
        
        final ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateFormat(getContext());

        // Add the from text
        TextView textViewFromDate = new TextView(getContext());
        textViewFromDate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textViewFromDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textViewFromDate.setText(getString(R.string.from) + ": ");
        gridDateRange.addView(textViewFromDate);

        final TextView textViewStartDate = new TextView(getContext());
        textViewStartDate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textViewStartDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textViewStartDate.setText(sdf.format(options.StartDateFilter));
        gridDateRange.addView(textViewStartDate);
        textViewStartDate.setBackgroundResource(R.drawable.button_selector);
        
        // Setup the date picker
        textViewStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // The picker opens on the day of the stored start time, in the device's default
                // time zone.
                cal.setTimeInMillis(options.StartDateFilter);

                ClxDatePickerDialog datePicker = new ClxDatePickerDialog(BaseActivity.this.getContext(), m_iThemeID);
                datePicker.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(int year, int month, int day) {
                        Calendar calAfter = Calendar.getInstance();
                        // Calendar.MONTH is zero-based, the same as the value the picker was
                        // initialised with, so no offset is applied.
                        calAfter.set(Calendar.YEAR, year);
                        calAfter.set(Calendar.MONTH, month);
                        calAfter.set(Calendar.DAY_OF_MONTH, day);
                        // The chosen day is stored as its local midnight, so the time of day from
                        // getInstance() does not leak into the filter.
                        calAfter.set(Calendar.HOUR_OF_DAY, 0);
                        calAfter.set(Calendar.MINUTE, 0);
                        calAfter.set(Calendar.SECOND, 0);
                        calAfter.set(Calendar.MILLISECOND, 0);
                        options.StartDateFilter = calAfter.getTimeInMillis();
                        textViewStartDate.setText(sdf.format(options.StartDateFilter));
                        onSearchBarOptionChanged(options);
                        requerySearchBar();
                    }
                });
                datePicker.show();
            }
        });

        // Add the to text
        TextView textViewToDate = new TextView(getContext());
        textViewToDate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textViewToDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textViewToDate.setText(getString(R.string.to) + ": ");
        gridDateRange.addView(textViewToDate);

        final TextView textViewEndDate = new TextView(getContext());
        textViewEndDate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textViewEndDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textViewEndDate.setText(sdf.format(options.EndDateFilter));
        gridDateRange.addView(textViewEndDate);
        textViewEndDate.setBackgroundResource(R.drawable.button_selector);
        
        // Setup the date picker
        textViewEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // The picker opens on the stored end day.
                cal.setTimeInMillis(options.EndDateFilter);

                ClxDatePickerDialog datePicker = new ClxDatePickerDialog(BaseActivity.this.getContext(), m_iThemeID);
                datePicker.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(int year, int month, int day) {
                        Calendar calAfter = Calendar.getInstance();
                        calAfter.set(Calendar.YEAR, year);
                        calAfter.set(Calendar.MONTH, month);
                        calAfter.set(Calendar.DAY_OF_MONTH, day);
                        // The end date is also stored as the start of its day, not the end.
                        calAfter.set(Calendar.HOUR_OF_DAY, 0);
                        calAfter.set(Calendar.MINUTE, 0);
                        calAfter.set(Calendar.SECOND, 0);
                        calAfter.set(Calendar.MILLISECOND, 0);
                        options.EndDateFilter = calAfter.getTimeInMillis();
                        textViewEndDate.setText(sdf.format(options.EndDateFilter));
                        onSearchBarOptionChanged(options);
                        requerySearchBar();
                    }
                });
                datePicker.show();
            }
        });

        viewSearchBarOptions.addView(gridDateRange);
    }
    
    private void addSearchBarOptionCompleted(final SearchBarOptions options) {
        LinearLayout viewSearchBarOptions = findSearchBarOptions();
        if (viewSearchBarOptions == null ||
             options == null)
            return;

        float fDensity = App.getDisplayMetrics(getContext()).density;
        
        CheckBox checkBoxCompleted = new CheckBox(getContext());
        LinearLayout.LayoutParams paramsCompleted = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkBoxCompleted.setLayoutParams(paramsCompleted);
        checkBoxCompleted.setText(R.string.search_completed);
        checkBoxCompleted.setChecked(options.Completed);
        checkBoxCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                options.Completed = buttonView.isChecked();
                onSearchBarOptionChanged(options);
                requerySearchBar();
            }
        });
        viewSearchBarOptions.addView(checkBoxCompleted);
    }

    /**
     * Called when a search bar option changes, or should trigger a re-search
     */
    protected void onSearchBarOptionChanged(final SearchBarOptions options) {
        if (Log.isEnabled() &&
            options != null) {
            String sDateRange = "";
            if (options.IncludeDateRange) {
                ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateFormat(BaseActivity.this.getContext());
                sDateRange = sdf.format(options.StartDateFilter) + " - " + sdf.format(options.EndDateFilter); 
                sDateRange = ", DateRange: " + sDateRange;
            }
            Log.d(TAG, "onSearchBarOptionChanged() SelectedFilterValue: " + options.SelectedFilterValue + ", SearchByValue: " + options.SearchByValue + ", Completed: " + options.Completed + " " + sDateRange);
        }
    }
    
    /**
     * Call when the search bar should be requeried
     */
    protected void requerySearchBar() {
    	if (!useSearchBar())
    		return;
    	
        // Simulate a search
        View searchView = findSearchBar();
        if (searchView != null) {
            final SearchView searchViewSearch   = (SearchView) searchView.findViewById(R.id.searchViewSearch);
            final EditText   editTextViewSearch = (EditText)   searchView.findViewById(R.id.searchTextViewSearch);
            // The search is rerun only while the SearchView is shown. The current query text is
            // set again without submitting it.
            if (searchViewSearch.getVisibility() == View.VISIBLE) {
                searchViewSearch.setQuery(searchViewSearch.getQuery(), false);
            }
        }
    }

    /**
     * Updates the places API usage
     */
    protected void updatePlacesAPIUsage() {
        PlacesAutocomplete.updatePlacesAPIUsage(getContext());
    }

    /**
     * Verify that persistent storage is enabled.
     */
    protected boolean verifyPersistentStorage(boolean bPrompt) {
        return verifyPersistentStorage(bPrompt, null, null, null);
    }
    
    protected boolean verifyPersistentStorage(boolean bPrompt, String sMessage, final Runnable positiveRunnable, final Runnable negativeRunnable) {
        return verifyPersistentStorage(bPrompt, sMessage, positiveRunnable, negativeRunnable, null, null);
    }
    
    /**
     * Returns true only when the saved "backupUri" preference opens as an existing document tree.
     * A missing or empty preference, a null or absent folder, or any exception during parsing or
     * opening all count as failure.
     */
    protected boolean verifyPersistentStorage(boolean bPrompt, String sMessage, final Runnable positiveRunnable, final Runnable negativeRunnable, String sPositiveButtonText, String sNegativeButtonText) {
        boolean bSuccess = false;
    	
    	String backupUri = App.getPrefStr(getContext(), "backupUri");
    	if (backupUri != null &&
    		backupUri.length() > 0) {
    		try {
    			Uri uri = Uri.parse(backupUri);
    			
                // A URI that is not a tree URI can throw here, and the catch below treats that as
                // failure.
                DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), uri);
                if (pickedDir != null &&
                    pickedDir.exists())
                    bSuccess = true;
                else
                    Log.e(TAG, "verifyPersistentStorage() failed to open uri: " + uri);
    		}
    		catch(Exception e) {
    			Log.e(TAG,  "verifyPersistentStorage() failed", e);
    		}
    	}
    	else
    		Log.d(TAG, "verifyPersistentStorage() No uri set");
    	
	    // The prompt is asynchronous. This method still returns false at once, so the return value
	    // never reflects the user's answer.
	    if (!bSuccess &&
	        bPrompt) {
            m_runnablePersistentStorage = positiveRunnable;
	        
	        // A null or empty button label falls back to Yes or No.
	        if (sPositiveButtonText == null ||
	            sPositiveButtonText.length() == 0)
	            sPositiveButtonText = getString(R.string.Yes);

	        if (sNegativeButtonText == null ||
	            sNegativeButtonText.length() == 0)
	            sNegativeButtonText = getString(R.string.No);
	        
	        m_bShowingPersistantStoragePrompt = true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            // The shorter overload passes a null message, so the dialog shows only the title.
            builder.setMessage(sMessage);
            builder.setPositiveButton(sPositiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                    m_bShowingPersistantStoragePrompt = false;
                    // Yes opens the system folder picker. The stored positive callback is not run
                    // here.
                    requestDocumentBackupFolder();
                }
            });
            builder.setNegativeButton(sNegativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                    m_bShowingPersistantStoragePrompt = false;

                    // No runs the negative callback if one was given. A dismiss by back or outside
                    // touch runs only the listener below.
                    if (negativeRunnable != null)
                        negativeRunnable.run();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // Clear our flag when the prompt is dismissed
                    m_bShowingPersistantStoragePrompt = false;
                }
            });
            builder.show();
        }
    	
    	return bSuccess;
    }

    protected void requestDocumentBackupFolder() {
        Log.d(TAG, "requestDocumentBackupFolder()");
        
        // The default folder is optional. When it is null the picker opens at the system's own
        // starting location.
        Uri uri = App.getDefaultPublicBackupFolder(getContext());

        // An existing backup folder found on the device is only shown as a hint in a toast. It is
        // not preselected in the picker.
        String sFoundBackupFolder = BackupHelper.findExistingBackupFolder(getContext());
        if (sFoundBackupFolder != null &&
            sFoundBackupFolder.length() > 0) {
            // Get a user friendly name
            if (sFoundBackupFolder.toLowerCase().startsWith("/storage/emulated/0/"))
                sFoundBackupFolder = sFoundBackupFolder.substring("/storage/emulated/0/".length());
            
            DejaLink.toastMessage(getContext(), Utility.getString(getString(R.string.possible_location), sFoundBackupFolder));
        }
        
        // Ask the user to pick a folder, starting at the default backup folder if there is one
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (uri != null) {
            Log.d(TAG, "requestDocumentBackupFolder() Using uri: " + uri);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        else
            Log.d(TAG, "requestDocumentBackupFolder() Not using a default uri");
        
        // The chosen folder comes back to onActivityResult with request code 12012, so any handler
        // has to match that value.
        startActivityForResult(intent, 12012);
    }
}
