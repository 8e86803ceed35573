/*
 * Calendar event settings screen: initializeView finds each control and fills its option list,
 * loadSettings copies stored preferences into them, and saveSettings writes them back inside one
 * database transaction. saveSettings deletes or rebuilds holiday, birthday and anniversary
 * internal events only when a choice differs from the stored or loaded state. Maintenance rows
 * start a full rebuild, a duplicate search and merge that run on worker threads with progress
 * posted back, and a wipe of events up to a chosen date. Birthday and anniversary alarm offsets
 * use managed picker dialogs, while custom durations and the emoji list are stored as soon as
 * their dialogs close.
 */
package com.zaldanix.clusbsync.activities.settings;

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

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsMultiSelect;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.controls.SettingsSpinner.Option;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.ClSqlDatabase.DuplicateRecord;
import com.zaldanix.clusbsync.database.ClSqlDatabase.HolidayListInfo;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.dialogs.ClxDateTimePickerDialog;
import com.zaldanix.clusbsync.dialogs.CustomAlarmDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.dialogs.WipeRecordsDialog;
import com.zaldanix.clusbsync.dialogs.WipeRecordsDialog.WipeResults;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.EmojiHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.RecurringHelper;
import com.zaldanix.clusbsync.helpers.TimeZoneEntry;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;

public class EventsOptionsActivity extends BaseOptionsActivity {
    // Dialog ids for the birthday and anniversary alarm pickers
    public final static int                  DIALOG_DAYOFFSET_BIRTHDAY                  = 10000;
    /**
     * Both dialog ids are also passed as the argument to
     * deleteAllContactBirthdayAnnviersaryInternalEvents in saveSettings when the matching show
     * checkbox was toggled, so changing either value changes that call as well.
     */
    public final static int                  DIALOG_DAYOFFSET_ANNIVERSARY               = 10001;

    private SettingsSpinner                  m_spinnerDayOfWeek                         = null;
    private SettingsSpinner                  m_spinnerDayOfWeekEventGridView            = null;
    private SettingsSpinner                  m_spinnerTimeLock                          = null;
    private SettingsSpinner                  m_spinnerTimePickerInterval                = null;
    private SettingsSpinner                  m_spinnerSearch                            = null;
    private SettingsSpinner                  m_spinnerDaysPerWeek                       = null;
    private SettingsSpinner                  m_spinnerDaysInDayView                     = null;
    private SettingsSpinner                  m_spinnerAlldayRows                        = null;
    private SettingsSpinner                  m_spinnerDayViewShowStartTime              = null;
    private SettingsSpinner                  m_spinnerDefaultDuration                   = null;
    private SettingsSpinner                  m_spinnerWeekendColor                      = null;
    private SettingsSpinner                  m_spinnerExportFormat                      = null;
    private SettingsSpinner                  m_spinnerDefaultCategory                   = null;
    private SettingsSpinner                  m_spinnerWeekGridMode                      = null;
    private SettingsSpinner                  m_spinnerDayViewEventHeight                = null;
    private SettingsSpinner                  m_spinnerMonthViewCategoryColors           = null;
    private SettingsSpinner                  m_spinnerDefaultTimeZone                   = null;
    private SettingsCheckBox                 m_checkDayViewExtraPanel                   = null;
    private SettingsCheckBox                 m_checkboxShowWeekNumber                   = null;
    private SettingsCheckBox                 m_checkLaunchInSearch                      = null;
    private SettingsCheckBox                 m_checkShowBirthdays                       = null;
    private SettingsCheckBox                 m_checkShowAnniversaries                   = null;
    private SettingsCheckBox                 m_checkContactLookupInSubject              = null;
    private SettingsCheckBox                 m_checkMonthViewShowAllday                 = null;
    private SettingsCheckBox                 m_checkDayWeekHighResFontSize              = null;
    private SettingsCheckBox                 m_checkShowEmojis                          = null;
    private SettingsCheckBox                 m_checkAlwaysShowMore                      = null;
    private SettingsCheckBox                 m_checkShowYearDots                        = null;
    private SettingsCheckBox                 m_checkMultiSelectForLinkedContacts        = null;
    private SettingsCheckBox                 m_checkOpenEditOnSelection                 = null;
    private SettingsCheckBox                 m_checkShowEmptyDateHeaders                = null;

    private SettingsClickable                m_clickableDeduplicate                     = null;
    private SettingsClickable                m_clickableRebuildEvents                   = null;
    private SettingsClickable                m_clickableWipeDejaOfficeRecords           = null;
    private SettingsClickable                m_clickableDayViewDetails                  = null;
    private SettingsClickable                m_clickableBirthdayAlarms                  = null;
    private SettingsClickable                m_clickableAnniversaryAlarms               = null;
    private SettingsClickable                m_clickableCalendarColors                  = null;
    private SettingsClickable                m_clickableCustomEventDuration             = null;
    private SettingsClickable                m_clickableCustomEventDuration2            = null;
    private SettingsMultiSelect              m_multiHolidays                            = null;
    private SettingsClickable                m_clickableWidgetCategory                  = null;
    private SettingsClickable                m_clickableEmojis                          = null;

    /**
     * Categories chosen for the month widget; set by loadSettings and by the category dialog, and
     * written to the preference only in saveSettings.
     */
    private String                           m_sWidgetCategories                        = null;

    /**
     * Set by the progress dialog's cancel callback and read by the dedupe and merge progress
     * callbacks; reset to false before each search or merge so an earlier cancel does not stop the
     * next run.
     */
    protected boolean                        m_bCancelDedupe                            = false;
    /**
     * Orientation captured in loadSettings; saveSettings uses it to pick which tablet
     * days-in-day-view key to write, without re-reading the orientation at save time.
     */
    private boolean                          m_bLandscapeMode                           = false;
    /**
     * Show-birthdays and show-anniversaries states as loaded; saveSettings compares them with the
     * checkboxes to decide whether existing internal events of that kind must be deleted.
     */
    protected boolean                        m_bShowBirthdaysOld                        = false;
    protected boolean                        m_bShowAnniversariesOld                    = false;
    /**
     * Alarm offsets in milliseconds as loaded, -1 meaning none; a difference from the clickable's
     * current value at save time triggers a birthday and anniversary event rebuild.
     */
    protected long                           m_lBirthdayAlarmsOld                       = 0;
    protected long                           m_lAnniversaryAlarmsOld                    = 0;
    /**
     * Bit set of day view details: 1 contacts, 2 notes, 4 location, as used by
     * onClickDayViewDetails and updateDayViewDetailsDisplay; for example 5 means contacts and
     * location.
     */
    protected int                            m_iDayViewDetails                          = 0;

    /**
     * Holiday lists from the database; each list's index is the id of its multi-select option, and
     * that id stays valid after the options are sorted by name.
     */
    private ArrayList<HolidayListInfo>       m_listHolidays                             = null;
    /**
     * Time zones offered by the default time zone spinner; an option id of i refers to
     * m_TimeZones[i], and -1 means the phone's own zone.
     */
    private TimeZoneEntry[]                  m_TimeZones                                = null;

    /**
     * Builds every control and its option list; selections are set later by loadSettings. Controls
     * guarded by a null check may be absent from the layout, while the unguarded ones are used
     * directly and must exist.
     */
    @Override
    protected void initializeView() {
        ClxSimpleDateFormat objTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
        Calendar            objCalendar = Calendar.getInstance();

        // The base setup runs before the no-title request and setContentView; Android requires
        // requestWindowFeature to be called before content is set, so this order must stay.
        super.initializeView();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.events_options);

        TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 7);
        
        // Add the options to the start day of the week
        m_spinnerDayOfWeek = (SettingsSpinner)findViewById(R.id.SpinnerDayOfWeek);
        // Ids match the java.util.Calendar day constants (SUNDAY 1, MONDAY 2, SATURDAY 7) and are
        // stored as firstDayOfWeek; the grid view spinner below uses the same ids.
        m_spinnerDayOfWeek.addOption(getString(R.string.Sunday), 1);
        m_spinnerDayOfWeek.addOption(getString(R.string.Monday), 2);
        m_spinnerDayOfWeek.addOption(getString(R.string.Saturday), 7);
        
        m_spinnerDayOfWeekEventGridView = (SettingsSpinner)findViewById(R.id.SpinnerDayOfWeekEventGridView);
        m_spinnerDayOfWeekEventGridView.addOption(getString(R.string.Sunday), 1);
        m_spinnerDayOfWeekEventGridView.addOption(getString(R.string.Monday), 2);
        m_spinnerDayOfWeekEventGridView.addOption(getString(R.string.Saturday), 7);

        // Since the hour does not change and we know which order we create the time values in
        // we know which values are 7AM, 8AM, and 9AM
        objCalendar.set(Calendar.HOUR_OF_DAY, 7);
        // Clearing minutes, seconds and milliseconds makes the three labels read exactly on the
        // hour in the user's time format; only the hour changes afterwards.
        objCalendar.set(Calendar.MINUTE, 0);
        objCalendar.set(Calendar.SECOND, 0);
        objCalendar.set(Calendar.MILLISECOND, 0);
        final long l7 = objCalendar.getTimeInMillis();
        objCalendar.set(Calendar.HOUR_OF_DAY, 8);
        final long l8 = objCalendar.getTimeInMillis();
        objCalendar.set(Calendar.HOUR_OF_DAY, 9);
        final long l9 = objCalendar.getTimeInMillis();

        m_spinnerTimeLock = (SettingsSpinner) findViewById(R.id.SpinnerEventTimeLock);
        if (m_spinnerTimeLock != null) {
            // Ids are not in display order: current time 0, 7 AM 3, 8 AM 1, 9 AM 2, all day 4. The
            // id, not the position, is what eventTimeLock stores, so new entries need fresh ids
            // rather than renumbering the existing ones.
            m_spinnerTimeLock.addOption(getContext().getString(R.string.current_time), 0);
            m_spinnerTimeLock.addOption(objTimeFormat.format(l7), 3);
            m_spinnerTimeLock.addOption(objTimeFormat.format(l8), 1);
            m_spinnerTimeLock.addOption(objTimeFormat.format(l9), 2);
            m_spinnerTimeLock.addOption(getString(R.string.all_day), 4);
        }
        
        m_spinnerTimePickerInterval =  (SettingsSpinner)findViewById(R.id.SpinnerTimePickerInterval);
        // Ids are minutes between picker steps; the saved timePickerInterval value also sets the
        // step of the alarm picker in onCreateDialog, with 5 as the default.
        m_spinnerTimePickerInterval.addOption(getContext().getString(R.string.time_option_1min), 1);        
        m_spinnerTimePickerInterval.addOption(getContext().getString(R.string.time_option_5min), 5);
        m_spinnerTimePickerInterval.addOption(getContext().getString(R.string.time_option_10min), 10);
        m_spinnerTimePickerInterval.addOption(getContext().getString(R.string.time_option_15min), 15);

        m_spinnerSearch = (SettingsSpinner)findViewById(R.id.SpinnerSearch);
        if (m_spinnerSearch != null) {
            // Ids 0 to 3 are saved as calendarSortOptions; loadSettings defaults to 1, the
            // subject-and-notes option.
            m_spinnerSearch.addOption(getString(R.string.Search_Subject), 0);
            m_spinnerSearch.addOption(getString(R.string.SearchSubjectAndNotes), 1);
            m_spinnerSearch.addOption(getString(R.string.search_contacts_all_fields), 2);
            m_spinnerSearch.addOption(getString(R.string.search_contacts_all_fields_except_notes), 3);
        }

        m_checkboxShowWeekNumber = (SettingsCheckBox) findViewById(R.id.CheckBoxShowWeekNumber);
        m_checkDayViewExtraPanel = (SettingsCheckBox) findViewById(R.id.CheckBoxDayViewExtraPanel);
        
        m_spinnerDaysPerWeek = (SettingsSpinner)findViewById(R.id.SpinnerDaysPerWeek);
        if (m_spinnerDaysPerWeek != null) {
            // Ids equal the number of days shown per week, 5 through 9; loadSettings defaults to
            // 7.
            m_spinnerDaysPerWeek.addOption(getString(R.string.time_day_5), 5);        
            m_spinnerDaysPerWeek.addOption(getString(R.string.time_day_6), 6);
            m_spinnerDaysPerWeek.addOption(getString(R.string.time_day_7), 7);
            m_spinnerDaysPerWeek.addOption(getString(R.string.time_day_8), 8);
            m_spinnerDaysPerWeek.addOption(getString(R.string.time_day_9), 9);
        }
                
        m_spinnerDaysInDayView = (SettingsSpinner)findViewById(R.id.SpinnerDaysInDayView);
        if (m_spinnerDaysInDayView != null) {
            // Id 0 is the full option and ids 1 to 3 are day counts; the chosen id is stored under
            // one of three keys depending on tablet mode and orientation.
            m_spinnerDaysInDayView.addOption(getString(R.string.full), 0);        
            m_spinnerDaysInDayView.addOption(getString(R.string.time_day_1), 1);
            m_spinnerDaysInDayView.addOption(getString(R.string.time_day_2), 2);
            m_spinnerDaysInDayView.addOption(getString(R.string.time_day_3), 3);
        }
        
        m_spinnerAlldayRows = (SettingsSpinner)findViewById(R.id.SpinnerAlldayRows);
        if (m_spinnerAlldayRows != null) {
            m_spinnerAlldayRows.addOption("1", 1);        
            m_spinnerAlldayRows.addOption("2", 2);
            m_spinnerAlldayRows.addOption("3", 3);
        }
        
        m_spinnerDayViewShowStartTime = (SettingsSpinner)findViewById(R.id.SpinnerDayViewShowStartTime);
        if (m_spinnerDayViewShowStartTime != null) {
            // Ids are again not in display order: show always is 2 although listed last, and fit
            // on one line is 3.
            m_spinnerDayViewShowStartTime.addOption(getString(R.string.Never), 0);
            m_spinnerDayViewShowStartTime.addOption(getString(R.string.when_minutes_not_zero), 1);
            m_spinnerDayViewShowStartTime.addOption(getString(R.string.fit_on_one_line), 3);
            m_spinnerDayViewShowStartTime.addOption(getString(R.string.show_always), 2);
        }
        
        m_clickableRebuildEvents = (SettingsClickable)findViewById(R.id.SettingsClickableRebuildEvents);
        m_clickableRebuildEvents.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRebuildEventsVerify();
            }
        });

        // The interval spinner and its separator are forced visible whatever visibility the layout
        // gives them.
        m_spinnerTimePickerInterval.setVisibility(View.VISIBLE);
        findViewById(R.id.ViewTimePickerSeperator).setVisibility(View.VISIBLE);
        
        m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
        m_clickableDeduplicate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDeduplicate();
            }
        });

        m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
        m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onWipeDejaOfficeRecords();
            }
        });
        
        m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);

        m_spinnerDefaultDuration = (SettingsSpinner)findViewById(R.id.SpinnerDefaultDuration);
        // Ids are durations in minutes and become defaultDuration; loadSettings selects 60 when
        // nothing is stored.
        m_spinnerDefaultDuration.addOption(getString(R.string.time_option_0min), 0);
        m_spinnerDefaultDuration.addOption(getString(R.string.time_option_5min), 5);
        m_spinnerDefaultDuration.addOption(getString(R.string.time_option_10min), 10);
        m_spinnerDefaultDuration.addOption(getString(R.string.time_option_15min), 15);
        m_spinnerDefaultDuration.addOption(getString(R.string.time_option_20min), 20);
        m_spinnerDefaultDuration.addOption(getString(R.string.time_option_30min), 30);
        m_spinnerDefaultDuration.addOption(getString(R.string.time_option_40min), 40);
        m_spinnerDefaultDuration.addOption(getString(R.string.time_option_45min), 45);
        m_spinnerDefaultDuration.addOption(getString(R.string.time_option_1hour), 60);
        m_spinnerDefaultDuration.addOption(getString(R.string.time_option_2hours), 120);
        // Both stored custom durations are merged into the list in ascending minute order; zero or
        // negative values, including the -1 that onCustomEventDuration stores for none, are
        // skipped.
        addDefaultDurationOption(m_spinnerDefaultDuration, (int)App.getPrefLong("eventsCustomDurationMinutes"));
        addDefaultDurationOption(m_spinnerDefaultDuration, (int)App.getPrefLong("eventsCustomDurationMinutes2"));
        
        m_spinnerWeekendColor = (SettingsSpinner)findViewById(R.id.SpinnerWeekendColor);
        if (m_spinnerWeekendColor != null) {
            m_spinnerWeekendColor.addOption(getString(R.string.None), 0);
            m_spinnerWeekendColor.addOption(getString(R.string.colorscheme_light), 1);
            m_spinnerWeekendColor.addOption(getString(R.string.colorscheme_dark), 2);
        }
        // On the V4-or-higher interface only the weekend color row is hidden; the spinner is still
        // filled, and loadSettings and saveSettings still read and write it.
        if (App.useInterfaceV4OrHigher(getContext()) == true) 
            findViewById(R.id.linearLayoutWeekendColor).setVisibility(View.GONE);
        
        m_spinnerExportFormat = (SettingsSpinner)findViewById(R.id.SpinnerExportFormat);
        // Id 1 is vCalendar and 2 is iCalendar; loadSettings falls back to 2.
        m_spinnerExportFormat.addOption(getString(R.string.vcal), 1);
        m_spinnerExportFormat.addOption(getString(R.string.ical), 2);
        
        m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
        if (m_spinnerDefaultCategory != null)
            fillDefaultCategorySpinner(m_spinnerDefaultCategory);
        
        m_spinnerWeekGridMode = (SettingsSpinner)findViewById(R.id.SpinnerWeekGridMode);
        if (m_spinnerWeekGridMode != null) {
            m_spinnerWeekGridMode.addOption(getString(R.string.horizontal), 0);
            m_spinnerWeekGridMode.addOption(getString(R.string.vertical), 1);
        }
        
        m_spinnerDayViewEventHeight = (SettingsSpinner)findViewById(R.id.SpinnerDayViewEventHeight);
        if (m_spinnerDayViewEventHeight != null) {
            // Automatic has id 4 and is listed first; ids 0 to 3 are the four minute-based
            // heights. loadSettings defaults eventMinHeight to 4.
            m_spinnerDayViewEventHeight.addOption(getString(R.string.option_automatic), 4);
            m_spinnerDayViewEventHeight.addOption(getString(R.string.time_option_10min), 0);
            m_spinnerDayViewEventHeight.addOption(getString(R.string.time_option_15min), 1);
            m_spinnerDayViewEventHeight.addOption(getString(R.string.time_option_20min), 2);
            m_spinnerDayViewEventHeight.addOption(getString(R.string.time_option_30min), 3);
        }
        
        m_checkShowBirthdays = (SettingsCheckBox) findViewById(R.id.CheckBoxShowBirthdays);
        m_checkShowAnniversaries = (SettingsCheckBox) findViewById(R.id.CheckBoxShowAnniversaries);
        
        m_clickableDayViewDetails = (SettingsClickable)findViewById(R.id.ClickableDayViewDetails);
        if (m_clickableDayViewDetails != null) {
            m_clickableDayViewDetails.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickDayViewDetails();
                }
            });
        }
        
        m_clickableBirthdayAlarms = (SettingsClickable)findViewById(R.id.ClickableBirthdayAlarms);
        m_clickableBirthdayAlarms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBirthdayAlarms();
            }
        });

        m_clickableAnniversaryAlarms = (SettingsClickable)findViewById(R.id.ClickableAnniversaryAlarms);
        m_clickableAnniversaryAlarms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAnniversaryAlarms();
            }
        });

        // Each alarm row is enabled only while its show checkbox is ticked; updateBirthdayAlarmsUI
        // and updateAnniversaryAlarmsUI apply the same rule when values are loaded.
        m_checkShowBirthdays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_clickableBirthdayAlarms.setEnabled(isChecked);
            }
        });

        m_checkShowAnniversaries.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_clickableAnniversaryAlarms.setEnabled(isChecked);
            }
        });

        m_spinnerMonthViewCategoryColors = (SettingsSpinner)findViewById(R.id.SpinnerMonthViewCategoryColors);
        m_spinnerMonthViewCategoryColors.addOption(getString(R.string.month_view_category_colors_on_background), 0);
        m_spinnerMonthViewCategoryColors.addOption(getString(R.string.month_view_category_colors_on_text), 1);

        m_clickableCalendarColors = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColors);
        if (m_clickableCalendarColors != null) {
            m_clickableCalendarColors.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onCalendarColors();
                }
            });
        }
        
        m_checkContactLookupInSubject = (SettingsCheckBox) findViewById(R.id.CheckBoxContactLookupInSubject);
        m_checkMonthViewShowAllday = (SettingsCheckBox) findViewById(R.id.CheckBoxMonthViewShowAllday);
        m_checkDayWeekHighResFontSize = (SettingsCheckBox) findViewById(R.id.CheckBoxDayWeekHighResFontSize);
        
        m_multiHolidays = (SettingsMultiSelect)findViewById(R.id.SettingsMultiSelectHolidays);

        // Load the list of holidays we support
        if (App.DB != null)
            m_listHolidays = App.DB.getHolidayListInfo();
        // Each option's id is its index in m_listHolidays; without a database the list stays null
        // and the control is left empty.
        if (m_listHolidays != null) {
            final int iCount = m_listHolidays.size();
            for (int i = 0; i < iCount; i++) {
                HolidayListInfo info = m_listHolidays.get(i);
                m_multiHolidays.addOption(new GenericOption(i, info.DisplayName));
            }
        }
        // Sorting by label, ignoring case, reorders the options, so code must map them by option
        // id, as saveSettings does, rather than by position.
        m_multiHolidays.sortOptions(new Comparator<GenericOption>() {
            @Override
            public int compare(GenericOption object1, GenericOption object2) {
                return object1.m_sLabel.compareToIgnoreCase(object2.m_sLabel);
            }
        });        

        m_clickableWidgetCategory = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarMonthWidgetCategory);
        m_clickableWidgetCategory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onWidgetCategory();
            }
        });

        m_checkShowEmojis = (SettingsCheckBox) findViewById(R.id.SettingsCheckBoxShowEmojis);
        
        m_clickableEmojis = (SettingsClickable)findViewById(R.id.ClickableEmojis);
        m_clickableEmojis.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onEmojis();
            }
        });

        // Shows the stored emoji list as entered; onEmojis replaces this description after
        // editing.
        m_clickableEmojis.setDescription(App.getPrefStr("emojiCustomList"));
        
        m_checkAlwaysShowMore = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxAlwaysShowMore);
        
        m_spinnerDefaultTimeZone = (SettingsSpinner)findViewById(R.id.SpinnerDefaultTimeZone);

        // The spinner gets the phone-zone entry with id -1 followed by one entry per zone; if
        // getAll returns null the spinner stays empty.
        m_TimeZones = TimeZoneEntry.getAll(getContext());
        if (m_TimeZones != null) {
            m_spinnerDefaultTimeZone.addOption(getString(R.string.use_phone_timezone), -1);
            final int iCount = m_TimeZones.length;
            for (int i = 0; i < iCount; i++) {
                // Offset in milliseconds to minutes, then hours and minutes: 19,800,000 ms gives
                // 330 minutes, hour 5 and minute 30, shown as GMT+5:30; an offset of 0 shows
                // GMT+0:00.
                final int iOffsetMinutes = (int)(m_TimeZones[i].m_lOffset / 60000);
                final int iHour = iOffsetMinutes / 60;
                final int iMinutes = iOffsetMinutes % 60;
                String sGMT = String.format("GMT%+d:%02d", iHour, iMinutes); 

                // Zones without daylight saving time get the no-daylight-saving note after their
                // offset text.
                if (m_TimeZones[i].m_bHasDST == false)
                    sGMT += " " + getString(R.string.no_daylight_savings_time);
                // Two-line entry, the display name with the offset text beneath, shown by
                // multi-line mode; the id i indexes m_TimeZones in loadSettings and saveSettings.
                m_spinnerDefaultTimeZone.addOption(m_TimeZones[i].m_sDisplayName, sGMT, i);
            }
            m_spinnerDefaultTimeZone.setMultiLineMode(true);
        }
        
        m_checkShowYearDots = (SettingsCheckBox) findViewById(R.id.SettingsCheckBoxShowYearDots);
        m_checkMultiSelectForLinkedContacts = (SettingsCheckBox) findViewById(R.id.SettingsCheckBoxMultiSelectForLinkedContacts); 

        m_checkOpenEditOnSelection = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxOpenEditOnSelection);

        m_clickableCustomEventDuration = (SettingsClickable)findViewById(R.id.ClickableCustomEventDuration);
        m_clickableCustomEventDuration2 = (SettingsClickable)findViewById(R.id.ClickableCustomEventDuration2);
        // Index 1 or 2 selects which custom duration slot, description and preference the dialog
        // result updates.
        m_clickableCustomEventDuration.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCustomEventDuration(1);
            }
        });

        m_clickableCustomEventDuration2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCustomEventDuration(2);
            }
        });

        m_checkShowEmptyDateHeaders = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxShowEmptyDateHeaders); 
    }

    /**
     * Saves the birthday and anniversary flags, then updates the local times and rebuilds the internal events
     */
    public void UpdateInternalEventsTable(boolean bRebuild) {
        // Runs synchronously on the caller's thread and does nothing without a database; unlike
        // the rebuild confirmed in onRebuildEventsVerify, it neither cleans fake events nor clears
        // contact next actions.
        if (App.DB != null) {
            AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to UpdateInternalEventsTable() being called");
            App.setPrefLong("showBirthdays", m_checkShowBirthdays.isChecked() == false ? 0 : 1);
            App.setPrefLong("showAnnviersaries", m_checkShowAnniversaries.isChecked() == false ? 0 : 1);        
            App.DB.updateEventLocalTimes();
            App.DB.rebuildInternalEvents(getContext());
        }
    }

    @Override
    protected void saveSettings() {
        // Base class settings are saved first; with no database nothing of this screen is written,
        // and the transaction is begun only after that check so the early exit leaves none open.
        super.saveSettings();
        
        if (App.DB == null)
            return;
        App.DB.beginTransaction("EventsOptionsActivity.saveSettings()");
        
        // Spinners store the selected option's id, not its position, so saved values match the ids
        // given in initializeView.
        App.setPrefLong(getContext(), "firstDayOfWeek", m_spinnerDayOfWeek.getSelectedItemLong());
        App.setPrefLong(getContext(), "firstDayOfWeekEventGridView", m_spinnerDayOfWeekEventGridView.getSelectedItemLong());
        if (m_spinnerTimeLock != null)
            App.setPrefLong(getContext(), "eventTimeLock", m_spinnerTimeLock.getSelectedItemLong());
        App.setPrefLong(getContext(), "timePickerInterval", m_spinnerTimePickerInterval.getSelectedItemLong());
        if (m_checkboxShowWeekNumber != null)
            App.setPrefLong(getContext(), "weekNumber", m_checkboxShowWeekNumber.isChecked() == true ? 1 : 0);
        if (m_spinnerSearch != null)
            App.setPrefLong(getContext(), "calendarSortOptions", m_spinnerSearch.getSelectedItemLong());
        if (m_spinnerDaysPerWeek != null)
            App.setPrefLong(getContext(), "calendarDaysPerWeek", m_spinnerDaysPerWeek.getSelectedItemLong());
        if (m_spinnerDaysInDayView != null) {
            // The day-view day count has three keys: tablet landscape, tablet portrait and phone;
            // orientation is the m_bLandscapeMode value captured in loadSettings.
            if (DejaLink.isTabletMode(getContext()) == true) {
                if (m_bLandscapeMode == true)
                    App.setPrefLong(getContext(), "calendarDaysPerWeekDayviewTabletLandscape", m_spinnerDaysInDayView.getSelectedItemLong());
                else
                    App.setPrefLong(getContext(), "calendarDaysPerWeekDayviewTabletPortrait", m_spinnerDaysInDayView.getSelectedItemLong());    
            } else
                App.setPrefLong(getContext(), "calendarDaysPerWeekDayview", m_spinnerDaysInDayView.getSelectedItemLong());
        }
        if (m_spinnerAlldayRows != null)
            App.setPrefLong(getContext(), "alldayRows", m_spinnerAlldayRows.getSelectedItemLong());
        if (m_spinnerDayViewShowStartTime != null)
            App.setPrefLong(getContext(), "dayViewShowStartTime", m_spinnerDayViewShowStartTime.getSelectedItemLong());
        if (m_checkLaunchInSearch != null)
            App.setPrefLong(getContext(), "launchInSearchCalendar", m_checkLaunchInSearch.isChecked() == true ? 1 : 0);
        App.setPrefLong(getContext(), "calendarDayViewTabletExtraPanel", m_checkDayViewExtraPanel.isChecked() == true ? 1 : 0);
        App.setPrefLong(getContext(), "defaultDuration", m_spinnerDefaultDuration.getSelectedItemLong());
        if (m_spinnerWeekendColor != null) {
            // Weekend color is stored per theme; with any theme other than the two handled here
            // the choice is not saved.
            switch (App.loadTheme(getContext(), App.THEME_KEY_ALL)) {
            case R.style.CLTheme_Black:
                App.setPrefLong(getContext(), "weekendColorThemeBlack", m_spinnerWeekendColor.getSelectedItemLong());
                break;
            case R.style.CLTheme_White:
                App.setPrefLong(getContext(), "weekendColorThemeWhite", m_spinnerWeekendColor.getSelectedItemLong());
                break;
            }
        }
        App.setPrefLong(getContext(), "calendarExportFormat", m_spinnerExportFormat.getSelectedItemLong());
        if (m_spinnerDefaultCategory != null)
            App.setPrefStr(getContext(), "defaultCategoryCalendar", (String)m_spinnerDefaultCategory.getSelectedItemObject());
        if (m_spinnerWeekGridMode != null)
            App.setPrefLong(getContext(), "weekGridMode", m_spinnerWeekGridMode.getSelectedItemLong());
        if (m_spinnerDayViewEventHeight != null)
            App.setPrefLong(getContext(), "eventMinHeight", m_spinnerDayViewEventHeight.getSelectedItemLong());
        App.setPrefLong(getContext(), "calendarMonthViewCategoryColors", m_spinnerMonthViewCategoryColors.getSelectedItemLong());
        App.setPrefLong(getContext(), "showBirthdays", m_checkShowBirthdays.isChecked() == true ? 1 : 0);
        App.setPrefLong(getContext(), "showAnnviersaries", m_checkShowAnniversaries.isChecked() == true ? 1 : 0);

        // Toggling either show flag deletes that kind's internal events and resets builtBirthdays
        // or builtAnniversaries to 0; no rebuild happens here for a toggle.
        if (m_bShowBirthdaysOld != m_checkShowBirthdays.isChecked()) {
            App.DB.deleteAllContactBirthdayAnnviersaryInternalEvents(DIALOG_DAYOFFSET_BIRTHDAY);
            App.setPrefLong(getContext(), "builtBirthdays", 0);
        }
        if (m_bShowAnniversariesOld != m_checkShowAnniversaries.isChecked()) {
            App.DB.deleteAllContactBirthdayAnnviersaryInternalEvents(DIALOG_DAYOFFSET_ANNIVERSARY);
            App.setPrefLong(getContext(), "builtAnniversaries", 0);
        }

        // Bit set from the details dialog, written whether or not it changed.
        App.setPrefLong(getContext(), "calendarDayViewDetails", m_iDayViewDetails);
        if (m_checkContactLookupInSubject != null)
            App.setPrefLong(getContext(), "contactLookupInSubject", m_checkContactLookupInSubject.isChecked() == true ? 1 : 0);
        if (m_checkMonthViewShowAllday != null)
            App.setPrefLong(getContext(), "monthViewShowAllday", m_checkMonthViewShowAllday.isChecked() == true ? 1 : 0);
        if (m_checkDayWeekHighResFontSize != null)
            App.setPrefLong(getContext(), "dayWeekViewHighResFont", m_checkDayWeekHighResFontSize.isChecked() == true ? 1 : 0);

        // Each holiday option's id indexes m_listHolidays, because sorting changed the positions.
        // Its checked state is written to that list's own preference, and any difference from the
        // stored value marks a rebuild.
        boolean bRebuild = false;
        for(GenericOption option : m_multiHolidays.getOptions()) {
            boolean bNewState = option.m_bChecked;
            HolidayListInfo info = m_listHolidays.get((int)option.m_lID);
            boolean bOldState = (App.getPrefLong(info.Preference) == 1);
            App.setPrefLong(getContext(), info.Preference, option.m_bChecked == true ? 1 : 0);
            if (bOldState != bNewState)
                bRebuild = true;
        }
        
        // showHolidays is 1 when any holiday list is selected; switching between none and some
        // also forces a rebuild, e.g. unticking the last list turns 1 into 0. Holiday events are
        // rebuilt at most once however many lists changed.
        long lOldShowHolidays = App.getPrefLong(getContext(), "showHolidays");
        long lNewShowHolidays = 0;
        if (m_multiHolidays.getSelectedOptions().size() > 0)
            lNewShowHolidays = 1;
        App.setPrefLong(getContext(), "showHolidays", lNewShowHolidays);
        if (lNewShowHolidays != lOldShowHolidays)
            bRebuild = true;
        if (bRebuild == true)
            App.DB.rebuildHolidayInternalEvents();

        // Alarm offsets are saved only when the clickable holds a value. One contact event rebuild
        // follows if the birthday offset differs from its load-time snapshot, or else if the
        // anniversary offset does, so both changing still gives a single rebuild.
        if (m_clickableBirthdayAlarms != null)
            if (m_clickableBirthdayAlarms.m_oValue != null)
                App.setPrefLong(getContext(), "birthdayReminder", (Long)m_clickableBirthdayAlarms.m_oValue);
        
        if (m_clickableAnniversaryAlarms != null)
            if (m_clickableAnniversaryAlarms.m_oValue != null)
                App.setPrefLong(getContext(), "anniversaryReminder", (Long)m_clickableAnniversaryAlarms.m_oValue);

        // If the birthday or anniversary reminders changed rebuild the birthday and anniversary events
        if ((m_clickableBirthdayAlarms != null) && (m_clickableBirthdayAlarms.m_oValue != null) && (m_lBirthdayAlarmsOld != (Long)m_clickableBirthdayAlarms.m_oValue))
            App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
        else if ((m_clickableAnniversaryAlarms != null) && (m_clickableAnniversaryAlarms.m_oValue != null) && (m_lAnniversaryAlarmsOld != (Long)m_clickableAnniversaryAlarms.m_oValue))
            App.DB.rebuildContactBirthdayAnniversaryInternalEvents();

        // Written from the field that the category dialog updates, not from the control itself.
        if (m_clickableWidgetCategory != null)
            App.setPrefStr("widgetCategoryCalendarMonth", m_sWidgetCategories);
        if (m_checkShowEmojis != null)
            App.setPrefBool("calendarShowEmoji", m_checkShowEmojis.isChecked());
        if (m_checkAlwaysShowMore != null)
            App.setPrefBool("eventShowMoreByDefault", m_checkAlwaysShowMore.isChecked());
        // Index -1, the phone-zone option, is saved as an empty string; otherwise the zone's id
        // string is saved, which loadSettings matches ignoring case.
        if (m_spinnerDefaultTimeZone != null) {
            final int iIndex = (int)m_spinnerDefaultTimeZone.getSelectedItemLong();
            if (iIndex < 0)
                App.setPrefStr("eventDefaultTimezone", "");
            else
                App.setPrefStr("eventDefaultTimezone", m_TimeZones[iIndex].m_sTimeZoneID);
        }
        if (m_checkShowYearDots != null)
            App.setPrefBool("eventsShowYearDots", m_checkShowYearDots.isChecked());
        if (m_checkMultiSelectForLinkedContacts != null)
            App.setPrefBool("contactPickerMultiSelect", m_checkMultiSelectForLinkedContacts.isChecked());
        // The checkbox means the opposite of the preference: ticked saves eventOpenViewOnSelection
        // as false, and loadSettings inverts it back.
        if (m_checkOpenEditOnSelection != null)
            App.setPrefBool("eventOpenViewOnSelection", m_checkOpenEditOnSelection.isChecked() == false);
        if (m_checkShowEmptyDateHeaders != null)
            App.setPrefBool("eventsShowEmptyDateHeaders", m_checkShowEmptyDateHeaders.isChecked());
        
        // Closes the transaction begun above, then commits preferences, refreshes widgets and
        // reinitializes colors.
        App.DB.endTransaction();
        App.DB.checkCommitPrefs(true);
        WidgetHelper.updateWidgets(getContext(), false);
        App.Colors.initializeColors(getContext());
    }

    @Override
    protected void loadSettings() {
        // Every value is loaded only with a database present; otherwise the controls keep the
        // state initializeView left.
        super.loadSettings();
        
        if (App.DB != null) {
            // Orientation is read once here and reused by saveSettings for the day-view key.
            m_bLandscapeMode = App.isLandscape(getContext());
            
            // The second argument is the default for an unset key, e.g. Sunday (1) for the first
            // day of the week.
            m_spinnerDayOfWeek.setOption(App.getPrefLong("firstDayOfWeek", 1));
            m_spinnerDayOfWeekEventGridView.setOption(App.getPrefLong("firstDayOfWeekEventGridView"));
            if (m_spinnerTimeLock != null)
                m_spinnerTimeLock.setOption(App.getPrefLong("eventTimeLock", 0));
            m_spinnerTimePickerInterval.setOption(App.getPrefLong("timePickerInterval", 5));
            if (m_spinnerAlldayRows != null)
                m_spinnerAlldayRows.setOption(App.getPrefLong("alldayRows", 1));
            if (m_checkboxShowWeekNumber != null)
                m_checkboxShowWeekNumber.setChecked(App.getPrefLong("weekNumber", 0) == 1);
            // The default of 100 never equals 1, so an unset key leaves the extra panel unchecked.
            m_checkDayViewExtraPanel.setChecked(App.getPrefLong("calendarDayViewTabletExtraPanel", 100) == 1);

            if (m_spinnerSearch != null) {
                long lSortOptions = App.getPrefLong("calendarSortOptions", 1);
                m_spinnerSearch.setOption(lSortOptions);
            }
            if (m_spinnerDaysPerWeek != null)
                m_spinnerDaysPerWeek.setOption(App.getPrefLong("calendarDaysPerWeek", 7));
            // Defaults differ per key: 3 days for tablet landscape, 1 for tablet portrait and 1
            // for phones.
            if (m_spinnerDaysInDayView != null) {
                if (DejaLink.isTabletMode(getContext()) == true) {
                    if (m_bLandscapeMode == true)
                        m_spinnerDaysInDayView.setOption(App.getPrefLong("calendarDaysPerWeekDayviewTabletLandscape", 3));
                    else
                        m_spinnerDaysInDayView.setOption(App.getPrefLong("calendarDaysPerWeekDayviewTabletPortrait", 1));                        
                } else
                    m_spinnerDaysInDayView.setOption(App.getPrefLong("calendarDaysPerWeekDayview", 1));
            }
            if (m_spinnerDayViewShowStartTime != null)
                m_spinnerDayViewShowStartTime.setOption(App.getPrefLong("dayViewShowStartTime", 1));
            if (m_checkLaunchInSearch != null)
                m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchCalendar", 0) == 1);
            m_spinnerDefaultDuration.setOption(App.getPrefLong("defaultDuration", 60));
            if (m_spinnerWeekendColor != null) {
                switch (App.loadTheme(getContext(), App.THEME_KEY_ALL)) {
                case R.style.CLTheme_Black:
                    m_spinnerWeekendColor.setOption(App.getPrefLong("weekendColorThemeBlack", 2));
                    break;
                    
                case R.style.CLTheme_White:
                    m_spinnerWeekendColor.setOption(App.getPrefLong("weekendColorThemeWhite", 2));
                    break;
                }
            }            
            m_spinnerExportFormat.setOption(App.getPrefLong("calendarExportFormat", 2));
            // Matches the stored category string against the option objects; an unset preference
            // looks for an empty-string option.
            if (m_spinnerDefaultCategory != null)
                m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryCalendar", ""));
            if (m_spinnerWeekGridMode != null)
                m_spinnerWeekGridMode.setOption(App.getPrefLong("weekGridMode", 1));
            if (m_spinnerDayViewEventHeight != null)
                m_spinnerDayViewEventHeight.setOption(App.getPrefLong("eventMinHeight", 4));
            m_spinnerMonthViewCategoryColors.setOption(App.getPrefLong("calendarMonthViewCategoryColors"));
            // Snapshots come from the same preferences as the checkboxes so saveSettings can
            // detect a toggle.
            m_checkShowBirthdays.setChecked(App.getPrefLong("showBirthdays") == 1);
            m_checkShowAnniversaries.setChecked(App.getPrefLong("showAnnviersaries") == 1);
            m_bShowBirthdaysOld = (App.getPrefLong("showBirthdays") == 1);                
            m_bShowAnniversariesOld = (App.getPrefLong("showAnnviersaries") == 1);                
            if (m_checkContactLookupInSubject != null)
                m_checkContactLookupInSubject.setChecked(App.getPrefLong("contactLookupInSubject") == 1);
            if (m_checkMonthViewShowAllday != null)
                m_checkMonthViewShowAllday.setChecked(App.getPrefLong("monthViewShowAllday") == 1);
            if (m_checkDayWeekHighResFontSize != null)
                m_checkDayWeekHighResFontSize.setChecked(App.getPrefLong("dayWeekViewHighResFont") == 1);
            
            // Loaded as an int bit set and shown immediately as text.
            m_iDayViewDetails = (int)App.getPrefLong("calendarDayViewDetails");
            updateDayViewDetailsDisplay();        
    
            int iCount;
                        
            iCount = 0;
            if (m_listHolidays != null)
                iCount = m_listHolidays.size();          
            // Index i is both the list index and the id each holiday option was created with in
            // initializeView; each list's own preference decides its checked state.
            for (int i = 0; i < iCount; i++) {
                HolidayListInfo info = m_listHolidays.get(i);
                m_multiHolidays.selectOption(i, App.getPrefLong(info.Preference) == 1);
            }
            
            // Long values are boxed into m_oValue; the UI updates describe them and enable the
            // rows according to the show checkboxes, which were set just above.
            m_clickableBirthdayAlarms.m_oValue = App.getPrefLong("birthdayReminder");
            m_clickableAnniversaryAlarms.m_oValue = App.getPrefLong("anniversaryReminder");
            updateBirthdayAlarmsUI();
            updateAnniversaryAlarmsUI();
            
            // Snapshots for the change test in saveSettings, unboxed from the values just stored.
            m_lBirthdayAlarmsOld = (Long)m_clickableBirthdayAlarms.m_oValue;
            m_lAnniversaryAlarmsOld = (Long)m_clickableAnniversaryAlarms.m_oValue;
            
            if (m_clickableWidgetCategory != null) {
                m_sWidgetCategories = App.getPrefStr("widgetCategoryCalendarMonth");
                m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));                
            }
            if (m_checkShowEmojis != null)
                m_checkShowEmojis.setChecked(App.getPrefBool(getContext(), "calendarShowEmoji"));
            if (m_checkAlwaysShowMore != null)
                m_checkAlwaysShowMore.setChecked(App.getPrefBool(getContext(), "eventShowMoreByDefault"));
            if (m_spinnerDefaultTimeZone != null) {
                // Starts at -1, the phone-zone option, and stays there for an empty preference or
                // an id no entry matches; otherwise the first zone whose id matches ignoring case
                // is selected.
                int iTimeZone = -1;
                String sEventDefaultTimezone = App.getPrefStr("eventDefaultTimezone");
                if ((sEventDefaultTimezone != null) && (sEventDefaultTimezone.length() > 0)) {
                    iCount = m_TimeZones.length;
                    for (int i = 0; i < iCount; i++) {
                        if ((m_TimeZones[i].m_sTimeZoneID != null) && (m_TimeZones[i].m_sTimeZoneID.equalsIgnoreCase(sEventDefaultTimezone))) {
                            iTimeZone = i;
                            break;
                        }
                    }
                }
                m_spinnerDefaultTimeZone.setOption(iTimeZone);
            }        
            if (m_checkShowYearDots != null)
                m_checkShowYearDots.setChecked(App.getPrefBool("eventsShowYearDots"));        
            if (m_checkMultiSelectForLinkedContacts != null)
                m_checkMultiSelectForLinkedContacts.setChecked(App.getPrefBool("contactPickerMultiSelect"));        
            if (m_checkOpenEditOnSelection != null)
                m_checkOpenEditOnSelection.setChecked(App.getPrefBool("eventOpenViewOnSelection") == false);        
            
            // Descriptions show None for zero or negative minutes, otherwise the formatted
            // duration.
            m_clickableCustomEventDuration.setDescription(getCustomDuration((int)App.getPrefLong("eventsCustomDurationMinutes")));
            m_clickableCustomEventDuration2.setDescription(getCustomDuration((int)App.getPrefLong("eventsCustomDurationMinutes2")));
            
            if (m_checkShowEmptyDateHeaders != null)
                m_checkShowEmptyDateHeaders.setChecked(App.getPrefBool("eventsShowEmptyDateHeaders"));        
        }
    }
    
    /** 
     * Called to have the user verify they want to proceed
     * with the rebuilding of the calendar
     */
    protected void onRebuildEventsVerify() {
        // Asks for confirmation; only Yes starts the rebuild, and No just closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.calendar_rebuild));
        alert.setMessage(getString(R.string.calendar_rebuild_confirmation));
        alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Progress is shown before the thread starts and dismissed from the thread through
                // runOnUiThread when the work ends, since Android views must be handled on the UI
                // thread.
                showGenericProgress(getString(R.string.retrieving_calendar_data), -1);
                // Worker order: save the current show flags, remove fake events, update local
                // times, rebuild internal events, then clear contact next actions. Without a
                // database the steps are skipped but the dialog is still dismissed.
                new Thread() {
                    public void run() {
                        Log.d(TAG, "onRebuildEventsVerify() thread start");
                        if (App.DB != null) {
                            AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to onRebuildEventsVerify() being called");
                            App.setPrefLong("showBirthdays", m_checkShowBirthdays.isChecked() == false ? 0 : 1);
                            App.setPrefLong("showAnnviersaries", m_checkShowAnniversaries.isChecked() == false ? 0 : 1);        
                            App.DB.cleanFakeEvents();                // Clean out any of our fake events before rebuilding
                            App.DB.updateEventLocalTimes();
                            App.DB.rebuildInternalEvents(EventsOptionsActivity.this);
                            App.DB.clearContactNextAction();
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (m_dlgGenericProgress != null)
                                    m_dlgGenericProgress.dismiss();
                            }
                        });
                        Log.d(TAG, "onRebuildEventsVerify() thread end");
                    }
                }.start();
            }
        });
        alert.setNegativeButton(R.string.No, null);
        alert.show();
    }	

    /**
     * Two phases: after confirmation a worker thread searches for duplicates with cancellable
     * progress, then the result is posted through m_handler to onDeduplicateConfirmMerge for a
     * second confirmation.
     */
    protected void onDeduplicate() {
        if (App.DB == null)
            return;
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.app_name);
        alert.setMessage(R.string.merge_duplicates_confirmation);
        alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                m_bCancelDedupe = false;
                // Progress callback passed to the search: each report posts a label update with
                // the percentage through m_handler, its return value is the cancel signal, and
                // onComplete dismisses the dialog.
                final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
                    @Override
                    public boolean onProgress(String sStatus, final int iPercent, int iRecord, int iTotal) {
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_calendar), Integer.toString(iPercent)), iPercent);
                            }
                        });
                        // Returns false once m_bCancelDedupe is set, which is the only cancel
                        // signal findDuplicateEvents receives.
                        return (m_bCancelDedupe == false);
                    }

                    @Override
                    public void onComplete() {
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissGenericProgress();
                            }
                        });
                    }
                };

                // Progress starts at 0 with the reading-calendar label; its cancel button only
                // sets the flag, and the worker ends on its own.
                showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_calendar), "0"), 0, new BaseActivity.ProgressCancelCallback() {
                    @Override
                    public void onCancel() {
                        m_bCancelDedupe = true;
                    }
                });
                new Thread() {
                    @Override
                    public void run() {
                        // The duplicate groups are handed to the confirm step even when the search
                        // was cancelled; that step decides what to show.
                        final ArrayList<DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateEvents(callback);
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDeduplicateConfirmMerge(arrayDuplicateRecords);
                            }
                        });
                    }
                }.start();
            }
        });
        alert.setNegativeButton(R.string.No, null);
        alert.show();
    }

    /**
     * Shows the merge prompt when any duplicate groups exist, otherwise a no-duplicates notice
     * unless the search was cancelled.
     */
    protected void onDeduplicateConfirmMerge(final ArrayList<DuplicateRecord> arrayDuplicateRecords) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        if ((arrayDuplicateRecords != null) && (arrayDuplicateRecords.size() > 0)) {
            int iTotalRecords = (int)App.DB.getRecordCount("calendar");
            int iTotalDuplicates = 0;
            for (DuplicateRecord record : arrayDuplicateRecords) {
                // Each group keeps one record, so it adds its size minus one: groups of 3 and 2
                // ids give 2 + 1 = 3 duplicates. The total count is read from the calendar table
                // for the message.
                iTotalDuplicates += (record.DuplicateIds.size() - 1);
            }
    
            
            alert.setTitle(R.string.app_name);
            alert.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(iTotalRecords), Integer.toString(iTotalDuplicates)));
            alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    onDeduplicateMerge(arrayDuplicateRecords);
                }
            });
            alert.setNegativeButton(R.string.No, null);
            alert.show();
        } else {
            // A cancelled search returns quietly without the no-duplicates message.
            if (m_bCancelDedupe == false) {
                alert.setTitle(R.string.app_name);
                alert.setMessage(getString(R.string.no_duplicates_found));
                alert.setPositiveButton(R.string.ok, null);
                alert.show();
            }                
        }
    }
    
    /**
     * Backs up the database, then merges on a worker thread with cancellable progress; the backup
     * runs on the calling thread before any merging starts.
     */
    protected void onDeduplicateMerge(final ArrayList<DuplicateRecord> arrayDuplicateRecords) {
        final ClxSimpleDateFormat        dateFormat = new ClxSimpleDateFormat("yyyy-MM-dd");
        
        if (App.DB == null)
            return;
            
        // Backup name: the base database name, '-dedupe-', today's date as yyyy-MM-dd, '_enc' when
        // the database is encrypted, then '.db'.
        String sFilename = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + dateFormat.format(System.currentTimeMillis());
        if (App.DB.isEncrypted() == true)
            sFilename += "_enc";
        sFilename += ".db";
        
        File fullFilename = new File(App.getStorageLocationBackups(getContext()) + sFilename);
        // An existing file with today's name is kept and not overwritten, so a second merge on the
        // same day relies on the first backup.
        if (fullFilename.exists() == false)
            BackupHelper.backupDatabase(getContext(), sFilename);        
        
        m_bCancelDedupe = false;
        final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
            @Override
            public boolean onProgress(String sStatus, final int iPercent, int iRecord, int iTotal) {
                // Merge progress mirrors the search callback: label updates posted through
                // m_handler, false returned after cancel, and completion dismisses the dialog.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateGenericProgress(getString(R.string.merging_records), iPercent);
                    }
                });
                return (m_bCancelDedupe == false);
            }

            @Override
            public void onComplete() {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissGenericProgress();
                    }
                });
            }
        };

        showGenericProgress(getString(R.string.merging_records), 0, new BaseActivity.ProgressCancelCallback() {
            @Override
            public void onCancel() {
                m_bCancelDedupe = true;
            }
        });
        new Thread() {
            @Override
            public void run() {
                // The merge call drives the progress callbacks; this thread does nothing after it
                // returns.
                App.DB.mergeDuplicateEvents(arrayDuplicateRecords, callback);                        
            }
        }.start();
    }
    
    /**
     * Builds the prompt with the calendar name and acts only in the dismiss listener, so closing
     * the dialog without a wipe result does nothing.
     */
    protected void onWipeDejaOfficeRecords() {
        String sTitle = getContext().getString(R.string.app_name);
        String sMessage = getContext().getString(R.string.wipe_records_confirmation_prompt);
        sMessage = Utility.getString(sMessage, getContext().getString(R.string.calendar));
        WipeRecordsDialog dlgWipe = new WipeRecordsDialog(getContext());
        dlgWipe.setTitle(sTitle);
        dlgWipe.setMessage(sMessage);
        dlgWipe.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                WipeResults results = ((WipeRecordsDialog)dialog).getResults();
                if ((results != null) &&
                    (results.Wipe == true)) {
                    // All, or a year of 0, means delete everything; otherwise the chosen date
                    // becomes the cutoff.
                    if ((results.All == true) || 
                        (results.Year == 0))
                        onWipeDejaOfficeRecordsConfirmed();
                    else
                        onWipeDejaOfficeRecordsConfirmed(results.Year, results.Month, results.Day);
                }
            }
        });
        dlgWipe.show();                
    }

    /**
     * Year 0 selects the delete-everything branch of the three-argument overload.
     */
    protected void onWipeDejaOfficeRecordsConfirmed() {
        onWipeDejaOfficeRecordsConfirmed(0, 0, 0);
    }

    /**
     * Runs on the calling thread and deletes at once; both branches end by rebuilding internal
     * events and showing the wipe-complete toast, and without a database nothing happens.
     */
    protected void onWipeDejaOfficeRecordsConfirmed(int iYear, int iMonth, int iDay) {
        Log.d(TAG, "onWipeDejaOfficeRecordsConfirmed(" + iYear + ", " + iMonth + ", " + iDay + ")");
        
        if (App.DB != null) {
            // Year 0 removes every event row, with no selection.
            if (iYear == 0) {
                App.DB.delete(Events.CONTENT_URI, null, null);
            } else {
                ArrayList<String> arrayWhereArgs = new ArrayList<String>();
                Calendar calendar = Calendar.getInstance();
                Cursor cursor;
                
                // Recurring events whose recurrence ended before the given date
                ArrayList<Long> arrayRecurringToDelete = new ArrayList<Long>();
                
                calendar.set(Calendar.YEAR, iYear);
                // Calendar.MONTH is zero-based in java.util.Calendar, so iMonth must already be 0
                // for January; the cutoff is local midnight at the start of that day.
                calendar.set(Calendar.MONTH, iMonth);
                calendar.set(Calendar.DATE, iDay);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND , 0);
                // The cutoff in milliseconds is compared against startTimestampUTC, and the <=
                // test also removes events starting exactly at that midnight.
                long lMaxMillis = calendar.getTimeInMillis();
                arrayWhereArgs.add(Long.toString(lMaxMillis));

                // Delete all non-recurring events up to the given date
                int iCount = App.DB.delete(Events.CONTENT_URI, "startTimestampUTC<=? AND (rrule ISNULL OR NOT length(rrule)>0)", arrayWhereArgs.toArray(new String[arrayWhereArgs.size()]));
                // Non-recurring rows, with no or an empty rrule, up to the cutoff were deleted
                // just above; recurring ones are checked one by one below.
                Log.d(TAG, "Deleting: startTimestampUTC<=? AND (rrule ISNULL OR NOT length(rrule)>0), " + arrayWhereArgs.toString() + " (Deleted " + iCount + ")");
                
                // Recurring events are deleted only when their recurrence has an end date before
                // the cutoff.
                cursor = App.DB.getEvents(Events.Fields.FIELDS_ALL, "rrule NOT NULL AND length(rrule)>0", null, null);
                if (cursor != null) {
                    String sRRULE;
                    long lStartTime;
    
                    for (boolean bNotEOF = cursor.moveToFirst(); bNotEOF == true; bNotEOF = cursor.moveToNext()) {
                        // Column positions come from Events.Fields.FIELDS_ALL: 11 is read as the
                        // rule, 3 as the start time and 0 as the id, so reordering that field list
                        // changes what this loop reads.
                        sRRULE = cursor.getString(11);
                        lStartTime = cursor.getLong(3);
                        RecurringHelper helper = new RecurringHelper(sRRULE, lStartTime);                    
                        // An end date of -1 means no end, so open-ended series are kept; others go
                        // only when they ended before the cutoff.
                        if ((helper.m_lRecurrenceEndDate != -1) &&
                            (helper.m_lRecurrenceEndDate < lMaxMillis)) {
                            arrayRecurringToDelete.add(cursor.getLong(0));
                        }
                    }
                    cursor.close();
                }

                Log.d(TAG, "Deleting " + arrayRecurringToDelete.size() + " recurring events");
                if (arrayRecurringToDelete.size() > 0) {
                    // Deletes run in transactions of up to 100: at i = 0 the fresh transaction is
                    // closed and reopened at once, then again at 100, 200 and so on. For 250
                    // events that gives batches 0-99, 100-199 and 200-249, the last closed after
                    // the loop.
                    App.DB.beginTransaction("onWipeDejaOfficeRecordsConfirmed()");
                    final int iCountRecurringToDelete = arrayRecurringToDelete.size();
                    for (int i = 0; i < iCountRecurringToDelete; i++) {
                        if ((i % 100) == 0) {
                            App.DB.endTransaction();
                            App.DB.beginTransaction("onWipeDejaOfficeRecordsConfirmed()");
                        }
                        App.DB.deleteEvent(arrayRecurringToDelete.get(i));
                    }
                    App.DB.endTransaction();
                }
            }
            // Internal events are rebuilt after either kind of wipe.
            App.DB.rebuildInternalEvents(getContext());
            Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
        }
    }

    /** 
     * Called when the user clicks the day view details
     */
    protected void onClickDayViewDetails() {
        // Option ids are the bit values of m_iDayViewDetails, listed contacts, location, notes;
        // each option is pre-checked when its bit is set.
        ArrayList<GenericOption> options = new ArrayList<GenericOption>();
        boolean bChecked[];

        options.add(new GenericOption(1, getString(R.string.contacts)));
        options.add(new GenericOption(4, getString(R.string.Location)));
        options.add(new GenericOption(2, getString(R.string.notes)));
        final int iCount = options.size();
        bChecked = new boolean[iCount];
        for (int i = 0; i < iCount; i++) {
            GenericOption option = options.get(i);
            if ((m_iDayViewDetails & (int)option.m_lID) != 0)
                bChecked[i] = true;
            else
                bChecked[i] = false;
            option.m_bChecked = bChecked[i];
        }
        showGenericSelection(options, bChecked, true, new BaseActivity.SelectionDlgCallback() {
            @Override
            public void onResult(ArrayList<Object> arrayObjects, boolean[] aFlagState, int iObjectIndex) {
                // The result replaces the whole bit set: ids of the returned options are ORed, so
                // picking contacts and notes gives 1 | 2 = 3, and nothing picked gives 0. The
                // value is persisted only by saveSettings.
                m_iDayViewDetails = 0;
                if ((arrayObjects != null) && (arrayObjects.size() > 0)) {
                    // Some option selected so determine what was selected and change the persistent flags
                    int iCount = arrayObjects.size();
                    for (int i = 0; i < iCount; i++) {
                        GenericOption option = (GenericOption)arrayObjects.get(i);
                        m_iDayViewDetails |= (int)option.m_lID;
                    }
                } else
                    m_iDayViewDetails = 0;
                
                updateDayViewDetailsDisplay();
            }
            
            @Override
            public void onCancel() {
                // Nothing to do since the user canceled the dialog
            }
        });
    }

    /** 
     * Sets the UI for whats currently selected (shows None if nothing is selected)
     */
    protected void updateDayViewDetailsDisplay() {
        // Labels follow bit order, contacts, notes, location, rather than the dialog's order; 6
        // shows notes and location, and 0 shows None.
        ArrayList<String> arrayStrings = new ArrayList<String>();
        if ((m_iDayViewDetails & 0x0001) != 0)
            arrayStrings.add(getString(R.string.contacts));
        if ((m_iDayViewDetails & 0x0002) != 0)
            arrayStrings.add(getString(R.string.notes));
        if ((m_iDayViewDetails & 0x0004) != 0)
            arrayStrings.add(getString(R.string.Location));
        if (arrayStrings.size() == 0)
            arrayStrings.add(getString(R.string.None));
        String sDetails = "";
        for (String sDetail : arrayStrings) {
            if (sDetails.length() > 0)
                sDetails += ", ";
            sDetails += sDetail;
        }

        if (m_clickableDayViewDetails != null)
            m_clickableDayViewDetails.setDescription(sDetails);
    }

    /**
     * Managed dialog: onCreateDialog builds the picker for this id, and onPrepareDialog loads the
     * current offset each time it opens.
     */
    protected void onBirthdayAlarms() {
        // Open the dialog to set the time
        showDialog(DIALOG_DAYOFFSET_BIRTHDAY);
    }

    protected void onAnniversaryAlarms() {
        // Open the dialog to set the time
        showDialog(DIALOG_DAYOFFSET_ANNIVERSARY);
    }

    /**
     * Turns an offset in milliseconds into a day phrase plus a time of day. 120,600,000 ms is
     * 2,010 minutes, that is 33 hours 30 minutes, that is 1 day 9 hours 30 minutes, giving the
     * day-before text followed by 9:30 in the user's time format.
     */
    protected String getBirthdayAnniversaryAlarmUIText(long lAlarmSetting) {
        final ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
        final Calendar prefCalendar = Calendar.getInstance();        
        long lMinutes, lHours, lDays;
        String sDescription = "";
        
        lMinutes = lAlarmSetting / 60000;
        
        lHours = lMinutes / 60;
        lMinutes = lMinutes % 60;
        lDays = lHours / 24;
        lHours = lHours % 24;

        // -1 means no alarm and shows None without a time.
        if (lAlarmSetting == -1)
            sDescription = getString(R.string.None);
        else {
            // Offsets of 0 to 7 days have their own text; 8 or more fall to Other, still followed
            // by the time.
            switch ((int)lDays) {
            case 0: // Day of
                sDescription = getString(R.string.day_of);
                break;
                
            case 1: // One day before
                sDescription = getString(R.string.day_before);
                break;

            case 2: // 2 days before
                sDescription = getString(R.string.day_before_2);
                break;

            case 3: // 3 days before
                sDescription = getString(R.string.day_before_3);
                break;

            case 4: // 4 days before
                sDescription = getString(R.string.day_before_4);
                break;

            case 5: // 5 days before
                sDescription = getString(R.string.day_before_5);
                break;

            case 6: // 6 days before
                sDescription = getString(R.string.day_before_6);
                break;

            case 7: // 1 week before
                sDescription = getString(R.string.day_before_7);
                break;
                
            default: // Other
                sDescription = getString(R.string.Other);
                break;
            }
            
            // Only hour and minute are set on the current calendar; just the time part is
            // formatted.
            prefCalendar.set(Calendar.HOUR_OF_DAY, (int)lHours);
            prefCalendar.set(Calendar.MINUTE, (int)lMinutes);
            sDescription = sDescription + ", " + timeFormat.format(prefCalendar);
        }
        
        return sDescription;
    }

    /**
     * Update the UI for the birthday alarm settings
     */
    protected void updateBirthdayAlarmsUI() {
        // -1 is used when no value is held, which shows None; the enabled state follows the
        // show-birthdays checkbox.
        long lAlarmSetting = -1;
        if (m_clickableBirthdayAlarms.m_oValue != null)
            lAlarmSetting = (Long)m_clickableBirthdayAlarms.m_oValue;
        m_clickableBirthdayAlarms.setDescription(getBirthdayAnniversaryAlarmUIText(lAlarmSetting));
        m_clickableBirthdayAlarms.setEnabled(m_checkShowBirthdays.isChecked());
    }

    /**
     * Update the UI for the anniversary alarm settings
     */
    protected void updateAnniversaryAlarmsUI() {
        // Same as the birthday version, driven by the anniversary clickable and checkbox.
        long lAlarmSetting = -1;
        if (m_clickableAnniversaryAlarms.m_oValue != null)
            lAlarmSetting = (Long)m_clickableAnniversaryAlarms.m_oValue;
        m_clickableAnniversaryAlarms.setDescription(getBirthdayAnniversaryAlarmUIText(lAlarmSetting));
        m_clickableAnniversaryAlarms.setEnabled(m_checkShowAnniversaries.isChecked());        
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The base dialog is built first and returned for any id not handled here; both alarm ids
        // get a new picker with day offsets enabled instead.
        final Dialog dlg = super.onCreateDialog(id);

        // Setup the dialog
        switch(id) {
        case DIALOG_DAYOFFSET_BIRTHDAY:
        case DIALOG_DAYOFFSET_ANNIVERSARY:
            final ClxDateTimePickerDialog dateTime = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
            // The picker step follows the saved interval preference, not the spinner, so an
            // unsaved interval change has no effect here.
            dateTime.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
            dateTime.setIncludeDayOffset(true);
            dateTime.setOnDateTimeOffsetSelectedListener(new ClxDateTimePickerDialog.OnDateTimeOffsetSelectedListener() {
                @Override
                public void onDateTimeOffsetSelected(int iDayOffset, int iHours, int iMinutes) {
                    long lData;
                    if (iDayOffset == ClxDateTimePickerDialog.DAY_OFFSET_NONE)
                        lData = -1;
                    else {
                        // Offset in milliseconds: day 1, 9 hours, 30 minutes gives 86,400,000 +
                        // 32,400,000 + 1,800,000 = 120,600,000, the inverse of the split in
                        // onPrepareDialog and getBirthdayAnniversaryAlarmUIText. DAY_OFFSET_NONE
                        // stores -1 instead.
                        lData = ((long)(iDayOffset * 24 * 60 * 60 * 1000) + 
                                (iHours * 60 * 60 * 1000)) + (iMinutes * 60 * 1000);
                    }
                    
                    // The captured id routes the result to the birthday or anniversary row; the
                    // value stays in m_oValue until saveSettings writes it.
                    if (id == DIALOG_DAYOFFSET_BIRTHDAY) {                        
                        m_clickableBirthdayAlarms.m_oValue = lData;
                        updateBirthdayAlarmsUI();
                    } else if (id == DIALOG_DAYOFFSET_ANNIVERSARY) {
                        m_clickableAnniversaryAlarms.m_oValue = lData;
                        updateAnniversaryAlarmsUI();
                    }
                }
            });

            return dateTime;
        }
        return dlg;
    }
    
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        // Runs each time the dialog is shown, after the base class, so the picker starts from the
        // row's current value.
        super.onPrepareDialog(id, dialog);
        
        switch(id) {
        case DIALOG_DAYOFFSET_BIRTHDAY:
        case DIALOG_DAYOFFSET_ANNIVERSARY:
            final ClxDateTimePickerDialog dateTime = (ClxDateTimePickerDialog)dialog;
            long lData;
            
            // Use 0 when no value is set; no alarm (-1) starts at 12:00 on the day of the event
            if ((m_clickableBirthdayAlarms.m_oValue != null) &&
                (id == DIALOG_DAYOFFSET_BIRTHDAY))
                lData = (Long)m_clickableBirthdayAlarms.m_oValue;
            else if ((m_clickableAnniversaryAlarms.m_oValue != null) &&
                     (id == DIALOG_DAYOFFSET_ANNIVERSARY))
                lData = (Long)m_clickableAnniversaryAlarms.m_oValue;
            else                
                lData = 0;
            
            long lMinutes, lHours, lDays;
            // Same split as getBirthdayAnniversaryAlarmUIText: 120,600,000 ms starts the picker at
            // day 1, 9:30.
            if (lData != -1) {
                lMinutes = lData / 60000;
                
                lHours = lMinutes / 60;
                lMinutes = lMinutes % 60;
                lDays = lHours / 24;
                lHours = lHours % 24;
            } else {
                lDays = 0;
                lHours = 12;
                lMinutes = 0;
            }
            
            dateTime.initialize((int)lDays, (int)lHours, (int)lMinutes);
            break;
        }
    }

    /**
     * Called when user selects to set the calendar colors
     */
    protected void onCalendarColors() {
        // Event colors are edited on their own screen; nothing here is saved for them.
        startActivity(new Intent(getContext(), EventColorOptionsActivity.class));
    }
    
    /**
     * Called when user selects to set the widget category
     */
    protected void onWidgetCategory() {
        // The current selection is passed in; the result only updates the field and its
        // description, and saveSettings stores it later.
        showCategorySelectDialog(m_sWidgetCategories, new BaseActivity.CategorySelectDialogCallback() {
            public void onResult(String sCategories) {
                m_sWidgetCategories = sCategories;
                m_clickableWidgetCategory.setDescription(WidgetHelper.getCategoryDisplayName(getContext(), m_sWidgetCategories));
            }
        });        
    }

    /**
     * Called when user selects emoji list
     */
    protected void onEmojis() {
        // The emoji list falls back to EMOJI_DEFAULT when the stored value is null or empty, both
        // for the starting text and for an empty reply.
        String sExisting = App.getPrefStr("emojiCustomList");
        final String EMOJI_DEFAULT = "\uD83D\uDCC5\uD83D\uDCDE\uD83E\uDD1D\u2611" +
                "\uD83D\uDC36\uD83D\uDC31\u2708\uFE0F\uD83D\uDE98\u2601\uD83C\uDFDB\uD83D\uDD6F\uFE0F" +
                "\uD83D\uDE0E\uD83C\uDF42\uD83D\uDC69\uD83D\uDC68\uD83D\uDC6A\uD83C\uDF82\uD83C\uDF55" +
                "\uD83C\uDF34\uD83C\uDFD6\uFE0F\u26BD\uD83C\uDFC8\u2600\uFE0F\uD83D\uDCB2" +
                "\uD83D\uDCB3\uD83D\uDCC8";
        // Emojis that always start the saved list
        final String EMOJI_REQUIRED = "\uD83D\uDCC5\uD83D\uDCDE\uD83E\uDD1D\u2611";

        if (Utility.isNullOrEmpty(sExisting))
            sExisting = EMOJI_DEFAULT;
        
        Log.d(TAG, "onEmojis() Existing: " + sExisting);
        
        TextInputDialog inputDialog = new TextInputDialog(getContext());
        inputDialog.setMessage(getString(R.string.emojis));
        inputDialog.setTitle(getString(R.string.app_name));
        inputDialog.setInput(sExisting);
        inputDialog.setMaxLines(5);
        inputDialog.setOnTextInputResult(new TextInputDialog.OnTextInputListener() {
            @Override
            public void onResult(String sNotes, boolean bInsertDateTime, GenericOption objCategory) {
                Log.d(TAG, "onEmojis() Input result: " + sNotes);
                if (Utility.isNullOrEmpty(sNotes))
                    sNotes = EMOJI_DEFAULT;
                
                // The saved list starts with every emoji of EMOJI_REQUIRED, then each emoji from
                // the input not already present is appended in input order, so repeats are
                // dropped.
                String sUnique = "";
                Iterator<String> itEmojis = EmojiHelper.getAllEmojis(EMOJI_REQUIRED).iterator();
                while (itEmojis.hasNext()) {
                    sUnique += itEmojis.next();
                }
                
                itEmojis = EmojiHelper.getAllEmojis(sNotes).iterator();
                while (itEmojis.hasNext()) {
                    String sEmoji = itEmojis.next();
                    if (sUnique.contains(sEmoji) == false) {
                        sUnique += sEmoji;
                    } else {
                        // Required emojis repeated in the input are dropped without logging; other
                        // repeats are logged.
                        if (EMOJI_REQUIRED.contains(sEmoji) == false)
                            Log.d(TAG, "Emoji ignored, already on list: " + sEmoji);
                    }
                }
    
                Log.d(TAG, "onEmojis() Saving as: " + sUnique);
                // Stored at once, independent of saveSettings.
                App.setPrefStr("emojiCustomList", sUnique);                        
                m_clickableEmojis.setDescription(sUnique);
            }
        });
        inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "onEmojis() onDismiss()");
            }
        });
        inputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "onEmojis() onCancel()");
            }
        });
        inputDialog.show();
    }

    /**
     * The result is read in the dismiss listener; a cancelled dialog leaves both slots unchanged.
     */
    private void onCustomEventDuration(final int iIndex) {
        CustomAlarmDialog dlgCustomAlarm = new CustomAlarmDialog(getContext(), getString(R.string.custom_duration));
        dlgCustomAlarm.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CustomAlarmDialog dlgCustomAlarm = (CustomAlarmDialog)dialog;

                if (dlgCustomAlarm.m_bCanceled == false) {
                    String sDuration;
                    int iMinutes = dlgCustomAlarm.m_iAlarmMinutes;
                    // Zero or negative minutes are stored as -1 and shown as None;
                    // addDefaultDurationOption then ignores them.
                    if (iMinutes <= 0)
                        iMinutes = -1;
                    sDuration = getCustomDuration(iMinutes);

                    switch (iIndex) {
                    case 1:
                        m_clickableCustomEventDuration.setDescription(sDuration);
                        // Custom durations are stored immediately, not in saveSettings.
                        App.setPrefLong("eventsCustomDurationMinutes", iMinutes);
                        break;

                    case 2:
                        m_clickableCustomEventDuration2.setDescription(sDuration);
                        App.setPrefLong("eventsCustomDurationMinutes2", iMinutes);
                        break;
                    }

                    // Add the custom value to the duration list if it isn't there yet
                    addDefaultDurationOption(m_spinnerDefaultDuration, iMinutes);
                }
            }
        });
        dlgCustomAlarm.show();                
    }

    /**
     * Zero or negative minutes mean none; positive ones use Utility.getDuration with its third
     * argument true, whereas addDefaultDurationOption passes false.
     */
    private String getCustomDuration(int iMinutes) {
        String sDuration;                    
        if (iMinutes <= 0)
            sDuration = getString(R.string.None);
        else
            sDuration = Utility.getDuration(getContext(), iMinutes, true);
        return sDuration;
    }

    /**
     * Inserts a positive minute value before the first option whose id is larger, keeping
     * ascending order; with the ten stock options 90 goes at position 9, before 120, and 150 is
     * appended at the end. A null spinner or non-positive value adds nothing.
     */
    private void addDefaultDurationOption(SettingsSpinner dropDownDuration, int iMinutes) {
        if (dropDownDuration != null) {
            if (iMinutes > 0) {
                int iInsertPosition = -1;
                int iCount = dropDownDuration.getCount();
                for (int i = 0; i < iCount; i++) {
                    Option option = (Option) dropDownDuration.getItemAtPosition(i);
                    if (option.m_id == iMinutes)
                        break;
                    // Only the first larger id is kept as the position, so later larger ids do not
                    // move it.
                    if ((option.m_id > iMinutes) && (iInsertPosition < 0))
                        iInsertPosition = i;
                }
                if (iInsertPosition >= 0)
                    dropDownDuration.insertOption(iInsertPosition, Utility.getDuration(getContext(), iMinutes, false), iMinutes);
                else
                    dropDownDuration.addOption(Utility.getDuration(getContext(), iMinutes, false), iMinutes);
            }
        }
    }

    @Override
    protected int getRecordType() {
        // Fixed record type value returned to the base options activity.
        return 2;
    }
}
