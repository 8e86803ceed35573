/*
 * Builds the calendar options screen. initializeView finds each setting view in the layout and
 * fills the spinners with label and value pairs. loadSettings copies stored preferences into those
 * views. saveSettings writes them back inside one database transaction and rebuilds derived events
 * where a watched value changed. loadSettings also takes snapshots (birthdays, anniversaries,
 * birthday alarm, orientation) that saveSettings compares against, so load must run before save on
 * the same instance. The maintenance actions (rebuild, find and merge duplicates, wipe by date)
 * each confirm with a dialog, and all but the wipe do their database work on a worker thread that
 * posts progress back to the UI.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

public class EventsOptionsActivity extends BaseOptionsActivity
{
    /**
     * Dialog id for the birthday alarm offset picker. onCreateDialog matches it with the literal
     * 10000, so the constant and that literal must stay equal.
     */
    public static final int 				DIALOG_DAYOFFSET=10000;
	/**
	 * Read by the progress callbacks on worker threads. It is cleared at the start of each search
	 * and each merge. onDeduplicateConfirmMerge also reads it to decide whether an empty result is
	 * reported.
	 */
	protected boolean						m_bCancelDedupe=false;						// Set to true to cancel de-duplication
    // Settings
    private SettingsSpinner 				m_spinnerDayOfWeek=null;
    /**
     * Spinner fields are bound in initializeView. Those used later without a null check (day of
     * week, time picker interval, default duration, export format, month view category colors)
     * must exist in the layout; the others are optional.
     */
    private SettingsSpinner 				m_spinnerTimeLock=null;
    private SettingsSpinner 				m_spinnerTimePickerInterval=null;
    private SettingsSpinner					m_spinnerSearch=null;
    private SettingsSpinner					m_spinnerDaysPerWeek=null;
    private SettingsSpinner					m_spinnerDaysInDayView=null;
    private SettingsSpinner					m_spinnerAlldayRows=null;
    private SettingsSpinner					m_spinnerDayViewShowStartTime=null;
    private SettingsSpinner					m_spinnerDefaultDuration=null;
    private SettingsSpinner					m_spinnerWeekendColor=null;
    private SettingsSpinner					m_spinnerExportFormat=null;
    private SettingsSpinner					m_spinnerDefaultCategory=null;
    private SettingsSpinner					m_spinnerWeekGridMode=null;
    private SettingsSpinner					m_spinnerDayViewEventHeight=null;
    private SettingsSpinner					m_spinnerMonthViewCategoryColors=null;
    
    /**
     * The extra panel, show birthdays and show anniversaries boxes are used without null checks.
     * Every other check box is tested before use.
     */
    private SettingsCheckBox				m_checkDayViewExtraPanel=null;
    private SettingsCheckBox				m_checkboxShowWeekNumber=null;
    private SettingsCheckBox				m_checkLaunchInSearch=null;
    private SettingsCheckBox				m_checkShowBirthdays=null;
    private SettingsCheckBox				m_checkShowAnniversaries=null;
    private SettingsCheckBox				m_checkContactLookupInSubject=null;
    private SettingsCheckBox				m_checkMonthViewShowAllday=null;
    private SettingsCheckBox				m_checkDayWeekHighResFontSize=null;
    private SettingsCheckBox				m_checkShowEmojis=null;

    /**
     * The rebuild, deduplicate, wipe, birthday alarm and widget category rows get their listeners
     * without a null check, so those views must be present.
     */
    private SettingsClickable				m_clickableDeduplicate=null;
    private SettingsClickable				m_clickableRebuildEvents=null;
    private SettingsClickable				m_clickableWipeDejaOfficeRecords=null;
    private SettingsClickable				m_clickableDayViewDetails=null;
    private SettingsClickable				m_clickableBirthdayAlarms=null;
    /**
     * Despite its spinner prefix, this is a clickable row that opens the event color screen.
     */
    private SettingsClickable				m_spinnerCalendarColors=null;
    /**
     * Each option id in this multi-select is an index into m_listHolidays.
     */
    private SettingsMultiSelect				m_multiHolidays=null;
    private SettingsClickable				m_clickableWidgetCategory=null;


    /**
     * Category string picked in the widget category dialog. Edits are held here until saveSettings
     * writes them.
     */
    private String							m_sWidgetCategories=null;
    
    /**
     * Captured in loadSettings. saveSettings uses it to write the day view day count back to the
     * same tablet landscape or portrait key it was read from.
     */
    private boolean							m_bLandscapeMode=false;
    /**
     * Stored show-birthdays state at load time. saveSettings compares the check box with it to
     * decide whether to delete birthday internal events.
     */
    protected boolean						m_bShowBirthdaysOld=false;
    protected boolean						m_bShowAnniversariesOld=false;
    /**
     * Birthday alarm offset as loaded, in milliseconds or -1. If the value differs at save,
     * birthday and anniversary events are rebuilt.
     */
    protected long							m_lBirthdayAlarmsOld=0;
    /**
     * Bit mask for the day view details: 1 is contacts, 2 is notes, 4 is location. Both the
     * selection dialog and the description text use it.
     */
    protected int        					m_iDayViewDetails=0;	
    /**
     * Holiday list info from the database, or null when no database is open. An option's id is its
     * index in this list, and that id survives sorting of the options.
     */
    private ArrayList<ClSqlDatabase.HolidayListInfo>		m_listHolidays=null;

    /**
     * Initialize the view before calling any settings load or save
     */
    @Override
    protected void initializeView()
    {
        // Uses the user's time format, so the fixed lock time labels below follow the locale.
        ClxSimpleDateFormat sdfTime = ClxSimpleDateFormat.getTimeFormat(getContext());
        Calendar cal = Calendar.getInstance();
        
        super.initializeView();

        // The no-title feature has to be requested before setContentView. The title bar is then
        // added into the layout's own title area.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.events_options);

        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 7);

        // First day of the week
        m_spinnerDayOfWeek=(SettingsSpinner) findViewById(R.id.SpinnerDayOfWeek);
        // The stored values match Calendar day numbering, where Sunday is 1 and Monday is 2.
        m_spinnerDayOfWeek.addOption(this.getString(R.string.Sunday),    1);
        m_spinnerDayOfWeek.addOption(this.getString(R.string.Monday),    2);

        // Set the lock times, get the current date for some defaults
        cal.set(Calendar.HOUR_OF_DAY, 7);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Only the hour changes between the three timestamps, so each one is today at an exact
        // hour with zero minutes, seconds and milliseconds.
        long l7am=cal.getTimeInMillis();

        cal.set(Calendar.HOUR_OF_DAY, 8);
        long l8am=cal.getTimeInMillis();

        cal.set(Calendar.HOUR_OF_DAY, 9);
        long l9am=cal.getTimeInMillis();
        m_spinnerTimeLock=(SettingsSpinner) findViewById(R.id.SpinnerEventTimeLock);
        if(m_spinnerTimeLock!=null)
        {
	        // Stored values do not follow display order: current time is 0, 7 am is 3, 8 am is 1
	        // and 9 am is 2. Saved preferences hold these numbers, so reordering the rows must
	        // keep the values.
	        m_spinnerTimeLock.addOption(getContext().getString(R.string.current_time),	0);
	        m_spinnerTimeLock.addOption(sdfTime.format(l7am),							3);
	        m_spinnerTimeLock.addOption(sdfTime.format(l8am),							1);
	        m_spinnerTimeLock.addOption(sdfTime.format(l9am),							2);
        }
        m_spinnerTimePickerInterval=(SettingsSpinner) findViewById(R.id.SpinnerTimePickerInterval);
        // Values are minutes between picker steps. onCreateDialog reads the same preference to set
        // the birthday alarm picker's interval.
        m_spinnerTimePickerInterval.addOption(getContext().getString(R.string.time_option_1min),	1);
        m_spinnerTimePickerInterval.addOption(getContext().getString(R.string.time_option_5min),	5);
        m_spinnerTimePickerInterval.addOption(getContext().getString(R.string.time_option_10min),	10);
        m_spinnerTimePickerInterval.addOption(getContext().getString(R.string.time_option_15min),	15);
        
        m_spinnerSearch=(SettingsSpinner) findViewById(R.id.SpinnerSearch);
        if(m_spinnerSearch!=null)
        {
	        // Values 0 to 3 are stored under calendarSortOptions, and load defaults to 1.
	        m_spinnerSearch.addOption(this.getString(R.string.Search_Subject),                  0);
	        m_spinnerSearch.addOption(this.getString(R.string.SearchSubjectAndNotes),           1);
	        m_spinnerSearch.addOption(this.getString(R.string.search_contacts_all_fields),      2);
	        m_spinnerSearch.addOption(this.getString(R.string.search_contacts_all_fields_except_notes),      3);
	    }

        m_checkboxShowWeekNumber=(SettingsCheckBox) findViewById(R.id.CheckBoxShowWeekNumber);        
        m_checkDayViewExtraPanel=(SettingsCheckBox) findViewById(R.id.CheckBoxDayViewExtraPanel);
        
        m_spinnerDaysPerWeek=(SettingsSpinner) findViewById(R.id.SpinnerDaysPerWeek);
        if(m_spinnerDaysPerWeek!= null)
        {
	        // Values are day counts stored as they are, and load defaults to 7.
	        m_spinnerDaysPerWeek.addOption(this.getString(R.string.time_day_5),	5);
	        m_spinnerDaysPerWeek.addOption(this.getString(R.string.time_day_6),	6);
	        m_spinnerDaysPerWeek.addOption(this.getString(R.string.time_day_7),	7);
	        m_spinnerDaysPerWeek.addOption(this.getString(R.string.time_day_8),	8);
	        m_spinnerDaysPerWeek.addOption(this.getString(R.string.time_day_9),	9);

        }

        m_spinnerDaysInDayView=(SettingsSpinner) findViewById(R.id.SpinnerDaysInDayView);
        if(m_spinnerDaysInDayView!=null)
        {
	        // The full option is stored as 0; 1 to 3 are day counts.
	        m_spinnerDaysInDayView.addOption(this.getString(R.string.full), 	0);
	        m_spinnerDaysInDayView.addOption(this.getString(R.string.time_day_1),	1);
	        m_spinnerDaysInDayView.addOption(this.getString(R.string.time_day_2),	2);
	        m_spinnerDaysInDayView.addOption(this.getString(R.string.time_day_3),	3);
        }
        
        m_spinnerAlldayRows=(SettingsSpinner) findViewById(R.id.SpinnerAlldayRows);
        if(m_spinnerAlldayRows!=null)
        {
	        // Row counts are stored as their own numbers, and load defaults to 1.
	        m_spinnerAlldayRows.addOption("1",	1);
	        m_spinnerAlldayRows.addOption("2",	2);
	        m_spinnerAlldayRows.addOption("3",	3);
        }
        
        m_spinnerDayViewShowStartTime=(SettingsSpinner) findViewById(R.id.SpinnerDayViewShowStartTime);
        if(m_spinnerDayViewShowStartTime!=null)
        {
	        // As with the lock times, values skip display order: fit on one line is 3 and show
	        // always is 2.
	        m_spinnerDayViewShowStartTime.addOption(this.getString(R.string.Never),						0);
	        m_spinnerDayViewShowStartTime.addOption(this.getString(R.string.when_minutes_not_zero),		1);
	        m_spinnerDayViewShowStartTime.addOption(this.getString(R.string.fit_on_one_line),			3);
	        m_spinnerDayViewShowStartTime.addOption(this.getString(R.string.show_always),				2);
        }

        m_clickableRebuildEvents=(SettingsClickable)findViewById(R.id.SettingsClickableRebuildEvents);
        // A click only opens the confirmation dialog; the rebuild itself waits for Yes.
        m_clickableRebuildEvents.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	onRebuildEventsVerify();
            }
        });
        
        {
            // This block has no condition, so the interval row and its separator are always made
            // visible, whatever the layout sets.
            m_spinnerTimePickerInterval.setVisibility(View.VISIBLE);
            findViewById(R.id.ViewTimePickerSeperator).setVisibility(View.VISIBLE);
        }

        m_clickableDeduplicate=(SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
        // Starts the duplicate search. The search and the later merge each need their own Yes.
        m_clickableDeduplicate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	onDeduplicate();
            	
            }
        });

        m_clickableWipeDejaOfficeRecords=(SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
        // Asks for the wipe scope first. The deletes then run on the UI thread after the dialog is
        // dismissed.
        m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	onWipeDejaOfficeRecords();
            	
            }
        });
               
        m_checkLaunchInSearch=(SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);

        m_spinnerDefaultDuration=(SettingsSpinner) findViewById(R.id.SpinnerDefaultDuration);
        // Values are minutes, and load defaults to 60.
        m_spinnerDefaultDuration.addOption(this.getString(R.string.time_option_0min),	0);
        m_spinnerDefaultDuration.addOption(this.getString(R.string.time_option_5min),	5);
        m_spinnerDefaultDuration.addOption(this.getString(R.string.time_option_10min),	10);
        m_spinnerDefaultDuration.addOption(this.getString(R.string.time_option_15min),	15);
        m_spinnerDefaultDuration.addOption(this.getString(R.string.time_option_20min),	20);
        m_spinnerDefaultDuration.addOption(this.getString(R.string.time_option_30min),	30);
        m_spinnerDefaultDuration.addOption(this.getString(R.string.time_option_40min),	40);
        m_spinnerDefaultDuration.addOption(this.getString(R.string.time_option_45min),	45);
        m_spinnerDefaultDuration.addOption(this.getString(R.string.time_option_1hour), 	60);
        m_spinnerDefaultDuration.addOption(this.getString(R.string.time_option_2hours), 	120);
        
        m_spinnerWeekendColor=(SettingsSpinner) findViewById(R.id.SpinnerWeekendColor);
        if(m_spinnerWeekendColor!=null)
        {
	        // 0 means no weekend color. saveSettings stores the value under a key chosen by the
	        // current theme.
	        m_spinnerWeekendColor.addOption(this.getString(R.string.None),					0);
	        m_spinnerWeekendColor.addOption(this.getString(R.string.colorscheme_light),		1);
	        m_spinnerWeekendColor.addOption(this.getString(R.string.colorscheme_dark),		2);
        }
        // On newer interface versions the row is hidden. The spinner is still bound, so load and
        // save still handle its value.
        if(App.useInterfaceV4OrHigher(getContext()))
        {
        	View view;
        	
        	view=findViewById(R.id.linearLayoutWeekendColor);
        	view.setVisibility(View.GONE);
        }
        
        m_spinnerExportFormat=(SettingsSpinner) findViewById(R.id.SpinnerExportFormat);
        // 1 and 2 are the stored format codes, and load defaults to 2.
        m_spinnerExportFormat.addOption(this.getString(R.string.vcal),	1);
        m_spinnerExportFormat.addOption(this.getString(R.string.ical),	2);
        
        m_spinnerDefaultCategory=(SettingsSpinner) findViewById(R.id.SpinnerDefaultCategory);
        // The spinner is filled by the shared base helper; its selected object is saved as a
        // String.
        if(m_spinnerDefaultCategory!= null)
        	fillDefaultCategorySpinner(m_spinnerDefaultCategory);
        
        m_spinnerWeekGridMode=(SettingsSpinner) findViewById(R.id.SpinnerWeekGridMode);
        if(m_spinnerWeekGridMode!=null)
        {
	        m_spinnerWeekGridMode.addOption(this.getString(R.string.horizontal),	0);
	        m_spinnerWeekGridMode.addOption(this.getString(R.string.vertical),		1);
        }

        m_spinnerDayViewEventHeight=(SettingsSpinner) findViewById(R.id.SpinnerDayViewEventHeight);
        if(m_spinnerDayViewEventHeight!=null)
        {
	        // Automatic is listed first but stored as 4, while the fixed heights use 0 to 3. Load
	        // defaults to 4.
	        m_spinnerDayViewEventHeight.addOption(this.getString(R.string.option_automatic),	4);
	        m_spinnerDayViewEventHeight.addOption(this.getString(R.string.time_option_10min),	0);	        
	        m_spinnerDayViewEventHeight.addOption(this.getString(R.string.time_option_15min),	1);
	        m_spinnerDayViewEventHeight.addOption(this.getString(R.string.time_option_20min),	2);
	        m_spinnerDayViewEventHeight.addOption(this.getString(R.string.time_option_30min),	3);
        }
                
        m_checkShowBirthdays=(SettingsCheckBox)findViewById(R.id.CheckBoxShowBirthdays);
        m_checkShowAnniversaries=(SettingsCheckBox)findViewById(R.id.CheckBoxShowAnniversaries);
        
		m_clickableDayViewDetails=(SettingsClickable)findViewById(R.id.ClickableDayViewDetails);
		if(m_clickableDayViewDetails!=null)
			m_clickableDayViewDetails.setOnClickListener(new View.OnClickListener() 
			{
	            public void onClick(View v) 
	            {
	            	onClickDayViewDetails();
	            }
	        });	
		
	    m_clickableBirthdayAlarms=(SettingsClickable)findViewById(R.id.ClickableBirthdayAlarms);
	    m_clickableBirthdayAlarms.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v) 
            {
            	onBirthdayAlarms();
            }
        });	
	    
	    // Keeps the birthday alarm row enabled only while birthdays are shown.
	    // updateBirthdayAlarmsUI applies the same rule after load.
	    m_checkShowBirthdays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_clickableBirthdayAlarms.setEnabled(isChecked);
			}
		});
	    
        m_spinnerMonthViewCategoryColors=(SettingsSpinner) findViewById(R.id.SpinnerMonthViewCategoryColors);
        // 0 puts category colors on the background and 1 on the text.
        m_spinnerMonthViewCategoryColors.addOption(this.getString(R.string.month_view_category_colors_on_background),	0);
        m_spinnerMonthViewCategoryColors.addOption(this.getString(R.string.month_view_category_colors_on_text),	1);

        m_spinnerCalendarColors=(SettingsClickable)findViewById(R.id.SettingsClickableCalendarColors);
        if(m_spinnerCalendarColors!=null)
        {
	        m_spinnerCalendarColors.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	onCalendarColors();
	            }
	        });
        }   	    
        
		m_checkContactLookupInSubject=(SettingsCheckBox)findViewById(R.id.CheckBoxContactLookupInSubject);
		m_checkMonthViewShowAllday=(SettingsCheckBox)findViewById(R.id.CheckBoxMonthViewShowAllday);
		m_checkDayWeekHighResFontSize=(SettingsCheckBox)findViewById(R.id.CheckBoxDayWeekHighResFontSize);
		
		m_multiHolidays=(SettingsMultiSelect) findViewById(R.id.SettingsMultiSelectHolidays);
		// With no database the holiday list stays null, the multi-select gets no options, and the
		// save loop has nothing to walk.
		if(App.DB!=null)
			m_listHolidays=App.DB.getHolidayListInfo();
		if(m_listHolidays!=null)
		{
			GenericOptionList.GenericOption option;
			
			for(int i=0,iCount=m_listHolidays.size();i<iCount;i++)
			{
				ClSqlDatabase.HolidayListInfo info=m_listHolidays.get(i);
				// The id is the list index i. After sorting changes the display order,
				// saveSettings and loadSettings use it to find the matching HolidayListInfo.
				option=new GenericOptionList.GenericOption(i, info.DisplayName);
				m_multiHolidays.addOption(option);
			}				
		}
		// Sorts labels case-insensitively. Only the display order changes; each option keeps its
		// index id.
		m_multiHolidays.sortOptions(new Comparator<GenericOptionList.GenericOption>()
		{
            @Override
            public int compare(GenericOptionList.GenericOption goLeft, GenericOptionList.GenericOption goRight)
            {
                return(goLeft.m_sLabel.compareToIgnoreCase(goRight.m_sLabel));
            }			
		});

        m_clickableWidgetCategory=(SettingsClickable)findViewById(R.id.SettingsClickableCalendarMonthWidgetCategory);
        m_clickableWidgetCategory.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	onWidgetCategory();
            }
        });

        m_checkShowEmojis=(SettingsCheckBox)findViewById(R.id.SettingsCheckBoxShowEmojis);
    }
	/**
	 * Stores the birthday and anniversary settings and rebuilds the internal events on the caller's thread.
	 */
	public void UpdateInternalEventsTable(boolean bRebuild)
	{
        if(App.DB!=null)
        {
			AlarmDatabase.logAlarm("BaseOptionsActivity", "Rebuilding internal events due to UpdateInternalEventsTable() being called");
            // The show flags are written before local times are refreshed and internal events
            // rebuilt, the same order the rebuild action uses.
            App.setPrefLong("showBirthdays", (m_checkShowBirthdays.isChecked() ? 1 : 0));
            App.setPrefLong("showAnnviersaries", (m_checkShowAnniversaries.isChecked() ? 1 : 0));
			App.DB.updateEventLocalTimes();
            App.DB.rebuildInternalEvents(getContext());
        }
		
	}

    /**
     * This is the core member that saves all of the settings to the preferences
     */
    @Override
    protected void saveSettings()
    {
        // The base class saves first. Without a database, nothing below is written.
        super.saveSettings();

        if(App.DB == null)
            return;
        
        // Every write up to the emoji flag is inside this named transaction. endTransaction and
        // checkCommitPrefs(true) then close it.
        App.DB.beginTransaction("EventsOptionsActivity.saveSettings()");
        App.setPrefLong(getContext(), "firstDayOfWeek",   	m_spinnerDayOfWeek.getSelectedItemLong());
        if(m_spinnerTimeLock!=null)
	        App.setPrefLong(getContext(), "eventTimeLock",   	m_spinnerTimeLock.getSelectedItemLong());
        App.setPrefLong(getContext(), "timePickerInterval",   	m_spinnerTimePickerInterval.getSelectedItemLong());
        if(m_checkboxShowWeekNumber!=null)
        	App.setPrefLong(getContext(), "weekNumber",		m_checkboxShowWeekNumber.isChecked() ? 1 : 0);
        if(m_spinnerSearch!=null)
	        App.setPrefLong(getContext(), "calendarSortOptions",    m_spinnerSearch.getSelectedItemLong());
        if(m_spinnerDaysPerWeek!=null)
        	App.setPrefLong(getContext(), "calendarDaysPerWeek",    m_spinnerDaysPerWeek.getSelectedItemLong());
        // The key depends on tablet mode and on the orientation captured at load: tablet
        // landscape, tablet portrait, or one key for other devices.
        if(m_spinnerDaysInDayView!=null)
        {
	        if(DejaLink.isTabletMode(getContext()))
	        {
	        	if(m_bLandscapeMode)
	        		App.setPrefLong(getContext(), "calendarDaysPerWeekDayviewTabletLandscape", m_spinnerDaysInDayView.getSelectedItemLong());
	        	else
	        		App.setPrefLong(getContext(), "calendarDaysPerWeekDayviewTabletPortrait",  m_spinnerDaysInDayView.getSelectedItemLong());
	        }
	        else
	        	App.setPrefLong(getContext(), "calendarDaysPerWeekDayview", m_spinnerDaysInDayView.getSelectedItemLong());
        }
        if(m_spinnerAlldayRows!=null)
        	App.setPrefLong(getContext(), "alldayRows", m_spinnerAlldayRows.getSelectedItemLong());
        if(m_spinnerDayViewShowStartTime!=null)
        	App.setPrefLong(getContext(), "dayViewShowStartTime", m_spinnerDayViewShowStartTime.getSelectedItemLong());
        if(m_checkLaunchInSearch != null)
            App.setPrefLong(getContext(), "launchInSearchCalendar",		m_checkLaunchInSearch.isChecked() ? 1 : 0);
		App.setPrefLong(getContext(), "calendarDayViewTabletExtraPanel",m_checkDayViewExtraPanel.isChecked() ? 1 : 0);

		App.setPrefLong(getContext(), "defaultDuration",   	m_spinnerDefaultDuration.getSelectedItemLong());

        // Only the black and white themes have a key. Under any other theme the weekend selection
        // is not saved.
        if(m_spinnerWeekendColor!=null)
        {
        	int nTheme=App.loadTheme(getContext(),App.THEME_KEY_ALL);
        	
        	if(nTheme==R.style.CLTheme_Black)
        		App.setPrefLong(getContext(), "weekendColorThemeBlack",   	m_spinnerWeekendColor.getSelectedItemLong());
        	else if(nTheme==R.style.CLTheme_White)
        		App.setPrefLong(getContext(), "weekendColorThemeWhite",   	m_spinnerWeekendColor.getSelectedItemLong());
        	// TODO: Add blue and dark blue
        }
        App.setPrefLong(getContext(), "calendarExportFormat",   	m_spinnerExportFormat.getSelectedItemLong());
        if(m_spinnerDefaultCategory!=null)
        	App.setPrefStr(getContext(), "defaultCategoryCalendar",  	(String)m_spinnerDefaultCategory.getSelectedItemObject());
        if(m_spinnerWeekGridMode!=null)
        	App.setPrefLong(getContext(), "weekGridMode", 		m_spinnerWeekGridMode.getSelectedItemLong());
        if(m_spinnerDayViewEventHeight!=null)
        	App.setPrefLong(getContext(), "eventMinHeight", 	m_spinnerDayViewEventHeight.getSelectedItemLong());
        App.setPrefLong(getContext(), "calendarMonthViewCategoryColors", 	m_spinnerMonthViewCategoryColors.getSelectedItemLong());

        App.setPrefLong(getContext(), "showBirthdays", 		(m_checkShowBirthdays.isChecked() ? 1 : 0));
        App.setPrefLong(getContext(), "showAnnviersaries", 	(m_checkShowAnniversaries.isChecked() ? 1 : 0));
        // Compared with the snapshot from loadSettings. A change deletes those internal events
        // with the argument 10000 and resets builtBirthdays to 0.
        boolean bBirthdaysChanged=m_bShowBirthdaysOld!=m_checkShowBirthdays.isChecked() ? true:false;
        if(bBirthdaysChanged)
        {
        	App.DB.deleteAllContactBirthdayAnnviersaryInternalEvents(10000);
        	App.setPrefLong(getContext(), "builtBirthdays", 0);
        }
        // The same check for anniversaries, using the argument 10001 and builtAnniversaries.
        boolean bAnniversariesChanged=m_bShowAnniversariesOld!=m_checkShowAnniversaries.isChecked() ? true:false;
        if(bAnniversariesChanged)
        {
        	App.DB.deleteAllContactBirthdayAnnviersaryInternalEvents(10001);        	
        	App.setPrefLong(getContext(), "builtAnniversaries", 0);
        }
        App.setPrefLong(getContext(), "calendarDayViewDetails", m_iDayViewDetails);
        
        if(m_checkContactLookupInSubject!=null)
        	App.setPrefLong(getContext(), "contactLookupInSubject", m_checkContactLookupInSubject.isChecked() ? 1 : 0);

        if(m_checkMonthViewShowAllday!=null)
        	App.setPrefLong(getContext(), "monthViewShowAllday", m_checkMonthViewShowAllday.isChecked() ? 1 : 0);
        if(m_checkDayWeekHighResFontSize!=null)
        	App.setPrefLong(getContext(), "dayWeekViewHighResFont", m_checkDayWeekHighResFontSize.isChecked() ? 1 : 0);
        
        // Process the multi-select
        boolean bChanged=false;
        boolean bSelected=false;
        // Each option's id indexes m_listHolidays to get that list's own preference key; the new
        // state is written and compared with the stored one. If list A goes from on to off and
        // list B from off to on, showHolidays stays 1 but bChanged is true, so holidays are still
        // rebuilt.
        for (GenericOptionList.GenericOption oGeneric:m_multiHolidays.getOptions())
        {
        	bSelected=oGeneric.m_bChecked;

        	ClSqlDatabase.HolidayListInfo info=m_listHolidays.get((int)oGeneric.m_lID);
        	boolean bOldSelection=App.getPrefLong(info.Preference)==1;
        	App.setPrefLong(getContext(), info.Preference,oGeneric.m_bChecked ? 1 : 0);
        	if(bOldSelection!=oGeneric.m_bChecked)
        	{
        		bChanged=true;
        	}
        }	
        // The master flag is 1 when any list is selected. Holidays are rebuilt when either the
        // flag or any single list changed.
        long dwOld=App.getPrefLong(getContext(), "showHolidays");
        long dw=m_multiHolidays.getSelectedOptions().size()>0 ? 1 : 0;
        App.setPrefLong(getContext(), "showHolidays",dw);
        if(dwOld != dw || bChanged)
        	App.DB.rebuildHolidayInternalEvents();
    		
        // The reminder is written only when a value is set. A value different from the load
        // snapshot also rebuilds birthday and anniversary events.
        if(m_clickableBirthdayAlarms != null && m_clickableBirthdayAlarms.m_oValue != null)
            App.setPrefLong(getContext(), "birthdayReminder", 		(Long)m_clickableBirthdayAlarms.m_oValue);
        if(m_lBirthdayAlarmsOld != (Long)m_clickableBirthdayAlarms.m_oValue)
        {
        	App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
        }

        if(m_clickableWidgetCategory!=null)
        	App.setPrefStr("widgetCategoryCalendarMonth", m_sWidgetCategories);
        
        if(m_checkShowEmojis != null)
        	App.setPrefBool("calendarShowEmoji", m_checkShowEmojis.isChecked());
                
        // The transaction is closed before pending preferences are committed. Widgets are
        // refreshed and the colors reinitialized after that.
        App.DB.endTransaction();
        App.DB.checkCommitPrefs(true);
        
        WidgetHelper.updateWidgets(getContext(),false);
        // Trigger a cache of color scheme
        App.Colors.initializeColors(getContext());
    }
    
    /**
     * This is the core member that loads all of the settings from the preferences
     */
    @Override
    protected void loadSettings()
    {
        super.loadSettings();

        if(App.DB == null)
            return;

        // Saved here so saveSettings writes the day view count back to the key it was loaded from.
        m_bLandscapeMode = App.isLandscape(getContext());

        long lValue=App.getPrefLong("firstDayOfWeek", 	1);
        m_spinnerDayOfWeek.setOption(lValue);
        if(m_spinnerTimeLock!=null)
	        m_spinnerTimeLock.setOption(App.getPrefLong("eventTimeLock", 	0));
        m_spinnerTimePickerInterval.setOption(App.getPrefLong("timePickerInterval", 	5));
        if(m_spinnerAlldayRows != null)
        	m_spinnerAlldayRows.setOption(App.getPrefLong("alldayRows", 1));
        if(m_checkboxShowWeekNumber!=null)
        	m_checkboxShowWeekNumber.setChecked((App.getPrefLong("weekNumber", 	0) == 1));
        
        // The default 100 is neither 0 nor 1, so the box starts unchecked until 1 has been stored.
        m_checkDayViewExtraPanel.setChecked((App.getPrefLong("calendarDayViewTabletExtraPanel", 	100) == 1));
        
        if(m_spinnerSearch!=null)
        {
	        lValue=App.getPrefLong("calendarSortOptions",    	1);
	        m_spinnerSearch.setOption(lValue);
        }
        
        if(m_spinnerDaysPerWeek!=null)
        {
        	lValue=App.getPrefLong("calendarDaysPerWeek",   	7);
        	m_spinnerDaysPerWeek.setOption(lValue);
        }
        if(m_spinnerDaysInDayView!=null)
        {
	        // Uses the same three keys as saveSettings. Defaults are 3 for tablet landscape and 1
	        // for the other two keys.
	        if(DejaLink.isTabletMode(getContext()))
	        {
	        	if(m_bLandscapeMode)
	        		m_spinnerDaysInDayView.setOption(App.getPrefLong("calendarDaysPerWeekDayviewTabletLandscape", 	3));
	        	else
	        		m_spinnerDaysInDayView.setOption(App.getPrefLong("calendarDaysPerWeekDayviewTabletPortrait",  	1));        	
	        }
	        else
	        	m_spinnerDaysInDayView.setOption(App.getPrefLong("calendarDaysPerWeekDayview", 	1));
        }
        
        if(m_spinnerDayViewShowStartTime!=null)
        	m_spinnerDayViewShowStartTime.setOption(App.getPrefLong("dayViewShowStartTime", 1));
        if(m_checkLaunchInSearch != null)
            m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchCalendar", 	0) == 1);
        m_spinnerDefaultDuration.setOption(App.getPrefLong("defaultDuration", 	60));
        
        if(m_spinnerWeekendColor!=null)
        {
	        // Both themed keys default to 2. Under other themes the spinner keeps its initial
	        // selection.
	        int nTheme=App.loadTheme(getContext(),App.THEME_KEY_ALL);
	        if(nTheme==R.style.CLTheme_Black)
	        	m_spinnerWeekendColor.setOption(App.getPrefLong("weekendColorThemeBlack",    2));
	        else if(nTheme==R.style.CLTheme_White)
	        	m_spinnerWeekendColor.setOption(App.getPrefLong("weekendColorThemeWhite",    2));
	        // TODO: Add blue and dark blue
        }
        
        m_spinnerExportFormat.setOption(App.getPrefLong("calendarExportFormat",    2));
        if(m_spinnerDefaultCategory!=null)
        	m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryCalendar", ""));
        if(m_spinnerWeekGridMode!=null)
        	m_spinnerWeekGridMode.setOption(App.getPrefLong("weekGridMode", 1));
        if(m_spinnerDayViewEventHeight!=null)
        	m_spinnerDayViewEventHeight.setOption(App.getPrefLong("eventMinHeight", 4));
        m_spinnerMonthViewCategoryColors.setOption(App.getPrefLong("calendarMonthViewCategoryColors"));
        m_checkShowBirthdays.setChecked((App.getPrefLong("showBirthdays") == 1));
        m_checkShowAnniversaries.setChecked((App.getPrefLong("showAnnviersaries") == 1));
        // The snapshots come from the stored preferences, not the check boxes, and saveSettings
        // diffs against them.
        m_bShowBirthdaysOld=(App.getPrefLong("showBirthdays") == 1);
        m_bShowAnniversariesOld=(App.getPrefLong("showAnnviersaries") == 1);
        
        if(m_checkContactLookupInSubject!=null)
        	m_checkContactLookupInSubject.setChecked(App.getPrefLong("contactLookupInSubject") == 1);

        if(m_checkMonthViewShowAllday!=null)
        	m_checkMonthViewShowAllday.setChecked((App.getPrefLong("monthViewShowAllday") == 1));
        
        if(m_checkDayWeekHighResFontSize!=null)
        	m_checkDayWeekHighResFontSize.setChecked((App.getPrefLong("dayWeekViewHighResFont") == 1));
        
        // The mask is loaded before the description is rebuilt from it.
        m_iDayViewDetails=(int)App.getPrefLong("calendarDayViewDetails");
        updateDayViewDetailsDisplay();        
        
        // Set the holiday options
    	int iCount=0;
		// Option i is matched with holiday list i, the same index used as the option id in
		// initializeView.
		if(m_listHolidays!=null)
			iCount=m_listHolidays.size();
		for(int i=0;i<iCount;i++)
		{
			ClSqlDatabase.HolidayListInfo info=m_listHolidays.get(i);
			m_multiHolidays.selectOption(i, App.getPrefLong(info.Preference)==1);
		}				
		
        // The reminder value is loaded and its description drawn. Only then is the snapshot taken
        // that saveSettings compares against.
        m_clickableBirthdayAlarms.m_oValue=App.getPrefLong("birthdayReminder");
        updateBirthdayAlarmsUI();
        m_lBirthdayAlarmsOld=(Long) m_clickableBirthdayAlarms.m_oValue;
        
        if(m_clickableWidgetCategory!=null)
        {
        	m_sWidgetCategories=App.getPrefStr("widgetCategoryCalendarMonth");
            m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(),m_sWidgetCategories));        	
        }

        if(m_checkShowEmojis != null)
        	m_checkShowEmojis.setChecked(App.getPrefBool(getContext(), "calendarShowEmoji"));
    }
        
    protected void onRebuildEventsVerify()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle    (getString(R.string.calendar_rebuild));
        alertDialog.setMessage  (getString(R.string.calendar_rebuild_confirmation));
        alertDialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // -1 is passed as the progress value. The dialog stays up until the worker posts
                // its dismissal.
                showGenericProgress(getString(R.string.retrieving_calendar_data), -1);

                // Start the thread running
                Thread thread=new Thread()
                {
                    public void run()
                    {
                    	Log.d("BaseOptionsActivity","onRebuildEventsVerify() thread start");
                        if(App.DB!=null)
                        {
                    		AlarmDatabase.logAlarm("BaseOptionsActivity", "Rebuilding internal events due to onRebuildEventsVerify() being called");
                            // The worker writes the check box states, then cleans fake events,
                            // refreshes local times, rebuilds internal events and clears contact
                            // next actions, in that order.
                            App.setPrefLong("showBirthdays", (m_checkShowBirthdays.isChecked() ? 1 : 0));
                            App.setPrefLong("showAnnviersaries", (m_checkShowAnniversaries.isChecked() ? 1 : 0));
                            App.DB.cleanFakeEvents();
                            App.DB.updateEventLocalTimes();
                            App.DB.rebuildInternalEvents(EventsOptionsActivity.this);
                            App.DB.clearContactNextAction();
                        }
                        // Dialogs may only be touched on the UI thread, so the dismissal is posted
                        // there. It runs even when no database is open.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if(m_dlgGenericProgress!=null)
                                    m_dlgGenericProgress.dismiss();
                            }
                        });
                        Log.d("BaseOptionsActivity","onRebuildEventsVerify() thread end");
                    }
                };
                thread.start();
            }
        });

        alertDialog.setNegativeButton(R.string.No, null);

        alertDialog.show();
    }
    
    protected void onDeduplicate()
    {
        if(App.DB == null)
            return;

    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

        alertDialog.setTitle    (R.string.app_name);
        alertDialog.setMessage  (R.string.merge_duplicates_confirmation);
        alertDialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	// Cleared so that a cancel from an earlier run does not stop this search.
            	m_bCancelDedupe=false;
            	// Runs on the worker thread. It posts the percentage to the handler for display
            	// and returns the inverse of the cancel flag to the search.
            	final DejaLink.GenericProgressCallback callback=new DejaLink.GenericProgressCallback()
				{
					@Override
					public boolean onProgress(String sMessage, final int iPercent, final int iTotal, final int iProgress)
					{
		                m_handler.post(new Runnable()
		                {
		                    public void run()
		                    {
		                    	updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_calendar), Integer.toString(iPercent)),iPercent);
		                    }
		                });
						
						return(!m_bCancelDedupe);
					}
					@Override
					public void onComplete()
					{
		                m_handler.post(new Runnable()
		                {
		                    public void run()
		                    {
		                    	dismissGenericProgress();
		                    }
		                });						
					}
				};
				
            	// Progress starts at 0 percent. The cancel button only sets the shared flag; the
            	// callback above reports it.
            	showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_calendar), "0"), 0,new BaseActivity.ProgressCancelCallback()
                {
                    @Override
                    public void onCancel()
                    {
                    	m_bCancelDedupe=true;
                    }
                });
                
                Thread thread=new Thread()
				{
					@Override
				    public void run()
				    {
						// The search runs off the UI thread. Its result, possibly null or empty,
						// goes to onDeduplicateConfirmMerge on the handler's thread.
						final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords=App.DB.findDuplicateEvents(callback);						
						// Update the UI
						m_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								onDeduplicateConfirmMerge(arrayDuplicateRecords);
							}
						});
				    }
				};
				thread.start();
            }
        });
        alertDialog.setNegativeButton(R.string.No, null);
        alertDialog.show();
    }
    
    protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
    {
    	AlertDialog.Builder alertDialog=new AlertDialog.Builder(getContext());
    	long lCalendarRecordCount;
    	int iTotalDupeCount=0;
    	
    	// The merge confirmation appears only when at least one duplicate group came back.
    	if(arrayDuplicateRecords!=null && arrayDuplicateRecords.size()>0)
    	{
	    	lCalendarRecordCount=App.DB.getRecordCount("calendar");
	    	// Each group adds one less than its id count, so groups of 3 and 2 ids give 2 + 1 = 3.
	    	for(ClSqlDatabase.DuplicateRecord record:arrayDuplicateRecords)
	    		iTotalDupeCount+=(record.DuplicateIds.size()-1);
	    	       
        
	        alertDialog.setTitle   (R.string.app_name);
	        // The message fills in the total calendar record count and the duplicate count.
	        alertDialog.setMessage (Utility.getString(getString(R.string.merge_confirm),Integer.toString((int)lCalendarRecordCount),Integer.toString(iTotalDupeCount)));
	        alertDialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	// Kick off the merge
	            	onDeduplicateMerge(arrayDuplicateRecords);
	            }
	        });
	        alertDialog.setNegativeButton(R.string.No, null);
	        alertDialog.show();
    	}
    	else
    	{
	        // If the background processing wasn't cancelled, results came back good but empty
	        if(!m_bCancelDedupe)
	        {
	            // After a cancel, an empty or null result shows nothing; otherwise the user is
	            // told no duplicates were found.
	            alertDialog.setTitle   (R.string.app_name);
	            alertDialog.setMessage (getString(R.string.no_duplicates_found));
	            alertDialog.setPositiveButton(R.string.ok,null);
	            alertDialog.show();
	        }
    	}
    }
    

    protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
    {
    	// Date pattern for the backup file name.
    	ClxSimpleDateFormat sdf=new ClxSimpleDateFormat("yyyy-MM-dd");
        String sDatabaseFilename;
    	String sDatabaseFullFilename;
    	
    	if(App.DB==null)
    		return;

    	// Backup first
        sDatabaseFilename=App.getBaseDatabaseNameNoExtension(getContext());
        // The name is the base database name, then "-dedupe-", the date as yyyy-MM-dd, "_enc" when
        // the database is encrypted, and ".db".
        sDatabaseFilename+="-dedupe-"+sdf.format(System.currentTimeMillis());
        if(App.DB.isEncrypted())
        	sDatabaseFilename+="_enc";
        sDatabaseFilename+=".db";
	    sDatabaseFullFilename=App.getStorageLocationBackups(getContext())+sDatabaseFilename;
	    // The backup is skipped when a file of that name exists, so a second merge on the same day
	    // keeps the first backup. It runs on the UI thread before any progress is shown.
	    if(!(new File(sDatabaseFullFilename)).exists())
	    	App.backupDatabase(getContext(), sDatabaseFilename);
   		        	
        m_bCancelDedupe=false;
        // Same scheme as the search callback, with the merging label. onComplete posts the
        // dismissal of the progress dialog.
        final DejaLink.GenericProgressCallback callback=new DejaLink.GenericProgressCallback()
		{
			@Override
			public boolean onProgress(String sMessage, final int iPercent, final int iTotal, final int iProgress)
			{
                m_handler.post(new Runnable()
                {
                    public void run()
                    {
                    	updateGenericProgress(getString(R.string.merging_records),iPercent);
                    }
                });
				
				return(!m_bCancelDedupe);
			}
			@Override
			public void onComplete()
			{
                m_handler.post(new Runnable()
                {
                    public void run()
                    {
                    	dismissGenericProgress();
                    }
                });						
			}
		};
        
        showGenericProgress(getString(R.string.merging_records), 0,new BaseActivity.ProgressCancelCallback()
        {
            @Override
            public void onCancel()
            {
            	m_bCancelDedupe=true;
            }
        });
        
        // The merge runs on a worker thread. The progress dialog is closed only through the
        // callback's onComplete.
        Thread thread=new Thread()
        {
            public void run()
            {
            	App.DB.mergeDuplicateEvents(arrayDuplicateRecords, callback);
            }
        };
        thread.start();
    }
    
    
    /**
     * Asks which calendar records to wipe and wipes them once confirmed
     */
    protected void onWipeDejaOfficeRecords()
    {
    	String sAppName=getContext().getString(R.string.app_name);
    	String sMessage=getContext().getString(R.string.wipe_records_confirmation_prompt);
    	
    	// Puts the calendar label into the shared wipe prompt.
    	sMessage=Utility.getString(sMessage,getContext().getString(R.string.calendar));
    	WipeRecordsDialog dialog=new WipeRecordsDialog(getContext());
    	dialog.setTitle(sAppName);
    	dialog.setMessage(sMessage);
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface oDialog)
			{
				// A null result or Wipe set to false does nothing. All, or a year of 0, wipes
				// everything; otherwise the chosen date is the cutoff.
				WipeRecordsDialog.WipeResults results=((WipeRecordsDialog)oDialog).getResults();
				if(results!=null && results.Wipe)
				{
					if(results.All || results.Year==0)
						onWipeDejaOfficeRecordsConfirmed();
					else
						onWipeDejaOfficeRecordsConfirmed(results.Year, results.Month, results.Day);
				}
			}
		});
        dialog.show();
    }
    
    protected void onWipeDejaOfficeRecordsConfirmed()
    {
    	// A year of 0 selects the wipe-everything branch of the three-argument form.
    	onWipeDejaOfficeRecordsConfirmed(0,0,0);
    }
    
    /**
     * Runs on the caller's thread, which is the UI thread when reached from the dismiss listener.
     */
    protected void onWipeDejaOfficeRecordsConfirmed(int iYear,int iMonth,int iDay)
    {
    	Log.d("BaseOptionsActivity","onWipeDejaOfficeRecordsConfirmed("+iYear+", "+iMonth+", "+iDay+")");
        if(App.DB != null)
        {
        	// Handle the easy case, nuke all Deja records
        	if(iYear==0)
        	{
        		// A null selection deletes every event row.
        		App.DB.delete(Events.CONTENT_URI, null,null);
        	}
        	else
        	{
            	String 			sSelection;
            	ArrayList<String> arrayWhere=new ArrayList<String>();
            	Calendar cal=Calendar.getInstance();
            	Cursor 			cursor;
            	ArrayList<Long> arrayRecurringDelete=new ArrayList<Long>();
            	
            	// Calendar.MONTH is zero-based, so iMonth must be too. Zeroing the time fields
            	// makes the cutoff midnight at the start of the chosen day.
            	cal.set(Calendar.YEAR,iYear);
            	cal.set(Calendar.MONTH,iMonth);
            	cal.set(Calendar.DATE,iDay);
            	cal.set(Calendar.HOUR_OF_DAY, 0);
            	cal.set(Calendar.MINUTE, 0);
            	cal.set(Calendar.SECOND, 0);
            	cal.set(Calendar.MILLISECOND, 0);
            	long lTimestampDelete=cal.getTimeInMillis();            	
            	
            	// Non-recurring events starting on or before the date
        		sSelection="startTimestampUTC<=? AND (rrule ISNULL OR NOT length(rrule)>0)";
            	// A null or empty rrule counts as non-recurring. The cutoff is bound as a string
            	// argument.
            	arrayWhere.add(Long.toString(lTimestampDelete));
        		int iDeletedCount=App.DB.delete(Events.CONTENT_URI, sSelection,arrayWhere.toArray(new String[arrayWhere.size()]));
            	Log.d("BaseOptionsActivity","Deleting: "+sSelection+", "+arrayWhere.toString()+" (Deleted "+iDeletedCount+")");

            	// Recurring events are checked one by one against their recurrence end date
            	cursor=App.DB.getEvents(Events.EVENTS_FIELDS_ALL, "rrule NOT NULL AND length(rrule)>0", null, null);
            	if(cursor!=null)
            	{
            		for(boolean bValid=cursor.moveToFirst();bValid;bValid=cursor.moveToNext())
            		{
            			// Column 11 is read as the rule, column 3 as the start and column 0 as the
            			// id passed to deleteEvent. These positions depend on the column order of
            			// EVENTS_FIELDS_ALL.
            			String			sRRule=cursor.getString(11);
            			long			lStartTimestampUTC=cursor.getLong(3);
    					RecurringHelper helper=new RecurringHelper(sRRule,lStartTimestampUTC);
    					// Series with an end date of -1 are kept, as are series ending at or after
    					// the cutoff.
    					if(helper.m_lRecurrenceEndDate!=-1 && helper.m_lRecurrenceEndDate<lTimestampDelete)
    						arrayRecurringDelete.add(cursor.getLong(0));
            		}
            		cursor.close();
            	}
            	Log.d("BaseOptionsActivity","Deleting "+arrayRecurringDelete.size()+" recurring events");
            	// Do the delete
            	if(arrayRecurringDelete.size()>0)
            	{
            		App.DB.beginTransaction("onWipeDejaOfficeRecordsConfirmed()");
            		// With i % 100 the transaction is ended and restarted at i = 0, 100, 200 and
            		// so on. For 250 ids the first restart closes an empty transaction, ids 0 to
            		// 199 are committed at the next two restarts, and 200 to 249 at the final
            		// endTransaction.
            		for(int i=0,iCount=arrayRecurringDelete.size();i<iCount;i++)
            		{
            			// Commit every 100 deletes
            			if((i%100)==0)
            			{
            				App.DB.endTransaction();
            				App.DB.beginTransaction("onWipeDejaOfficeRecordsConfirmed()");
            			}
            			App.DB.deleteEvent(arrayRecurringDelete.get(i));
            		}
            		App.DB.endTransaction();
            	}
        	}
        	
        	// Rebuild the internal events
	        App.DB.rebuildInternalEvents(getContext());
	        
	        // Both branches rebuild internal events before this toast is shown.
	        Toast.makeText(getContext(),R.string.wipe_complete,Toast.LENGTH_LONG).show();
        }
    }
    
    protected void onClickDayViewDetails()
    {
    	final ArrayList<GenericOptionList.GenericOption> arrayOptions=new ArrayList<GenericOptionList.GenericOption>();
    	boolean[] abChecked;	
    		
    	// Listed as contacts, location, notes, with ids equal to their bits 1, 4 and 2.
    	arrayOptions.add(new GenericOptionList.GenericOption(1L,getString(R.string.contacts)));
    	arrayOptions.add(new GenericOptionList.GenericOption(4L,getString(R.string.Location)));
    	arrayOptions.add(new GenericOptionList.GenericOption(2L,getString(R.string.notes)));
    		
    	abChecked=new boolean[arrayOptions.size()];
    	for(int i=0,iCount=arrayOptions.size();i<iCount;i++)
    	{
    		GenericOptionList.GenericOption oGeneric=arrayOptions.get(i);
    		
    		// A mask of 5, for example, checks contacts and location and leaves notes unchecked.
    		if((m_iDayViewDetails&(int)oGeneric.m_lID)!=0)
    			abChecked[i]=true;
    		else
    			abChecked[i]=false;
    		oGeneric.m_bChecked=abChecked[i]; 
    		
    	}
    		
    	showGenericSelection(arrayOptions, abChecked, true, new BaseActivity.SelectionDlgCallback()
    	{
			@Override
			public void onCancel()
			{
			}
			@Override
			public void onResult(ArrayList<Object> selections, boolean[] abChecked, int iWhichButton)
			{
				// The mask is rebuilt from scratch by OR-ing the selected ids. Contacts and notes
				// give 1 | 2 = 3, and no selection gives 0.
				m_iDayViewDetails=0;
				if(selections!=null && selections.size()>0)
				{
					GenericOptionList.GenericOption option;
					
					for(int i=0,iCount=selections.size();i<iCount;i++)
					{
						option=(GenericOptionList.GenericOption) selections.get(i);
						m_iDayViewDetails|=(int)option.m_lID;
					}
				}
				else
					m_iDayViewDetails=0;
				updateDayViewDetailsDisplay();
			}
    	});
    }
    
    protected void updateDayViewDetailsDisplay()
    {
    	ArrayList<String> arrayText=new ArrayList<String>();
    	String sText="";
		
    	// 1 = contacts, 2 = notes, 4 = location
    	if((m_iDayViewDetails&1)!=0)
    		arrayText.add(getString(R.string.contacts));
    	if((m_iDayViewDetails&2)!=0)
    		arrayText.add(getString(R.string.notes));
    	if((m_iDayViewDetails&4)!=0)
    		arrayText.add(getString(R.string.Location));
    	// Labels follow bit order: contacts, notes, location. A mask of 5 reads as contacts then
    	// location, and 0 shows the None label.
    	if(arrayText.size()==0)
    		arrayText.add(getString(R.string.None));
    	
		for(String sValue:arrayText)
		{
			if(sText.length()>0)
				sText+=", ";
			sText+=sValue;
		}
		
		if(m_clickableDayViewDetails!=null)
			m_clickableDayViewDetails.setDescription(sText);
    }
    
    protected void onBirthdayAlarms()
    {
    	// Android creates the managed dialog once through onCreateDialog and calls onPrepareDialog
    	// before each showing.
    	showDialog(DIALOG_DAYOFFSET);
    }
    
    protected void updateBirthdayAlarmsUI()
    {
    	String			sValue;
    	ClxSimpleDateFormat	sdfTime=ClxSimpleDateFormat.getTimeFormat(getContext());
    	Calendar		cal=Calendar.getInstance();
    	long			lMediaTime;
    	String			sTime;
    	long			lTemp;
    	long			lHour;
    	long			lDay;
    	long			lMin;
    	
    	// A null value is treated as -1, which shows None.
    	lMediaTime=m_clickableBirthdayAlarms.m_oValue!=null ? (Long)m_clickableBirthdayAlarms.m_oValue : -1;
    	// Splits the milliseconds into days, hours and minutes. For 93600000, that is 1560
    	// minutes, so 26 hours and 0 minutes, which becomes day 1 and hour 2: the day-before
    	// label, 2:00.
    	lTemp=lMediaTime/60000L;
    	lHour=lTemp/60;
    	lMin=lTemp%60;
    	lDay=lHour/24;
    	lHour=lHour%24;
    	if(lMediaTime==-1)
    		sValue=getString(R.string.None);
    	else
    	{
    		// Offsets of more than 7 days show the Other label.
    		switch((int)lDay)
    		{
    		case 0: sValue=getString(R.string.day_of); break;
    		case 1: sValue=getString(R.string.day_before); break;
    		case 2: sValue=getString(R.string.day_before_2); break;
    		case 3: sValue=getString(R.string.day_before_3); break;
    		case 4: sValue=getString(R.string.day_before_4); break;
    		case 5: sValue=getString(R.string.day_before_5); break;
    		case 6: sValue=getString(R.string.day_before_6); break;
    		case 7: sValue=getString(R.string.day_before_7); break;
    		default: sValue=getString(R.string.Other); break;
    		}
    		// The calendar keeps today's date; only the hour and minute matter for the formatted
    		// time.
    		cal.set(Calendar.HOUR_OF_DAY, (int)lHour);
    		cal.set(Calendar.MINUTE, 		(int)lMin);
    		sTime=sdfTime.format(cal);
    		sValue+=", "+sTime;
    	}
    	m_clickableBirthdayAlarms.setDescription(sValue);
    	m_clickableBirthdayAlarms.setEnabled(m_checkShowBirthdays.isChecked());
    	
    }
    
    @Override
	protected Dialog onCreateDialog(int iID)
	{
		// The base class's dialog is kept for other ids. This id replaces it with the day offset
		// picker.
		Dialog dialog=super.onCreateDialog(iID);
    	
    	switch(iID)
    	{
	    	case 10000:
	    		dialog=new ClxDateTimePickerDialog(getContext(),getDialogTheme());
	    		((ClxDateTimePickerDialog)dialog).setTimeInterval((int)App.getPrefLong("timePickerInterval", 	5));
	    		((ClxDateTimePickerDialog)dialog).setIncludeDayOffset(true);
	    		((ClxDateTimePickerDialog)dialog).setOnDateTimeOffsetSelectedListener(new ClxDateTimePickerDialog.OnDateTimeOffsetSelectedListener()
	    		{
					@Override
					public void onDateTimeOffsetSelected(int iDayOffset, int iHour, int iMinute)
					{
						long lMediaTime;
						
						// Days, hours and minutes become milliseconds. An offset of 2 days at 9:30
						// gives 172800000 + 32400000 + 1800000 = 207000000.
						if(iDayOffset==ClxDateTimePickerDialog.DAY_OFFSET_NONE)
							lMediaTime=-1;
						else
						{
							// Offset in milliseconds: days, hours and minutes
							lMediaTime=iDayOffset*86400000;
							lMediaTime+=(iHour*3600000);
							lMediaTime+=(iMinute*60000);
						}
						m_clickableBirthdayAlarms.m_oValue=lMediaTime;
						updateBirthdayAlarmsUI();
					}
				});
	    		break;
    	}		
		
    	return(dialog);
	}
	
	@Override
	protected void onPrepareDialog(int iID, Dialog dialog)
	{
		super.onPrepareDialog(iID, dialog);
		
    	switch(iID)
    	{
	    	case DIALOG_DAYOFFSET:
	    	{
	    		ClxDateTimePickerDialog dlg=(ClxDateTimePickerDialog)dialog;
	    		long lMediaTime=0;
	    		
	    		// Here null maps to 0, which opens at day 0, 0:00. -1 opens at day 0, 12:00. Other
	    		// values are split the same way as in updateBirthdayAlarmsUI.
	    		lMediaTime=m_clickableBirthdayAlarms.m_oValue!=null ? (Long)m_clickableBirthdayAlarms.m_oValue : 0;
    			int iDay=0;
    			int iHour=0;
    			int iMinute=0;
    			if(lMediaTime!=-1)
    			{
	    			long lTemp;
	    			long lHour;
	    			long lMin;
	    			long lDay;
		    		lTemp=lMediaTime/60000L;
		        	lHour=lTemp/60;
		        	lMin=lTemp%60;
		        	lDay=lHour/24;
		        	lHour=lHour%24;
		        	iDay=(int) lDay;
		        	iHour=(int) lHour;
		        	iMinute=(int) lMin;
    			}
    			else
    				iHour=12;
    			dlg.initialize(iDay, iHour, iMinute);
	    		break;    			
	    	}
    	}
	}
	
	protected void onCalendarColors()
	{
		Intent intent=new Intent(getContext(),EventColorOptionsActivity.class);
		
		startActivity(intent);
	}
	
	protected void onWidgetCategory()
	{
		// The dialog result is held in m_sWidgetCategories and shown as the row's description. It
		// is saved only in saveSettings.
		showCategorySelectDialog(m_sWidgetCategories, new BaseActivity.CategorySelectDialogCallback()
		{
			@Override
			public void onResult(String sCategories)
			{
				m_sWidgetCategories=sCategories;
				m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(),m_sWidgetCategories));
			}
		});
	}

	@Override
	protected int getRecordType()
	{
		// Always returns 2 for this screen.
		return(2);
	}
}
