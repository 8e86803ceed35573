/*
 * Builds the settings screen for the Today view and its widgets. initializeView inflates the
 * layout, looks up the check boxes and spinners, and fills each spinner with label/value pairs.
 * loadSettings copies stored preferences into those controls, and saveSettings writes them back
 * inside one database transaction and then refreshes the widgets. Both methods use the control
 * fields that initializeView sets, so it has to run first. Listeners stop the calendar and tasks
 * boxes from both being unchecked, and tie the enabled state of the multiple-instances box to the
 * future-days choice.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public class TodayOptionsActivity extends BaseOptionsActivity
{
    public static final String TAG = "TodayOptionsActivity";
    
    /**
     * These fields are null until initializeView assigns them. The scroll spinners and the
     * show-completed box are not kept here; they are looked up by id again wherever they are
     * needed.
     */
    private SettingsCheckBox m_checkCalendar = null;
    private SettingsCheckBox m_checkTasks = null;
    private SettingsCheckBox m_checkContacts = null;
    private SettingsSpinner m_spinnerFutureDays = null;
    private SettingsSpinner m_spinnerWidgetSubjectLines = null;
    private SettingsCheckBox m_checkPastEvents = null;
    private SettingsCheckBox m_checkAllDay = null;
	/**
	 * Both load and save test this box for null before using it, so a layout without that view
	 * does not stop either method.
	 */
	private SettingsCheckBox m_checkLaunchInSearch = null;
	private SettingsCheckBox m_checkMultipleInstances = null;
    
    @Override
    protected void initializeView() 
    {
        super.initializeView();
        
        // Remove the title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.today_options);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 35);
        
        // Set the current settings
        m_checkCalendar = (SettingsCheckBox)findViewById(R.id.CheckBoxCalendar);
        m_checkTasks = (SettingsCheckBox)findViewById(R.id.CheckBoxTasks);
        m_checkContacts = (SettingsCheckBox)findViewById(R.id.CheckBoxContacts);
        m_checkPastEvents = (SettingsCheckBox)findViewById(R.id.CheckBoxPastEvents);
        m_checkAllDay = (SettingsCheckBox)findViewById(R.id.CheckBoxAllDayEvents);
        m_spinnerWidgetSubjectLines = (SettingsSpinner)findViewById(R.id.SpinnerWidgetSubjectLines);
        
        // Populate the spinner for future days
        m_spinnerFutureDays = (SettingsSpinner)findViewById(R.id.SpinnerFutureDays);
        // Each option pairs a label with the day count saved under todayFutureDays. Labels come
        // from time_day_x with its %d replaced by the count (for example, 10 gives the text with
        // "10" in place of %d). One day uses its own time_day_1 string instead.
        m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "0"), 0);
        m_spinnerFutureDays.addOption(getString(R.string.time_day_1), 1);
        m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "2"), 2);
        m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "3"), 3);
        m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "4"), 4);
        m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "5"), 5);
        m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "10"), 10);
        m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "15"), 15);
        m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "30"), 30);
        // Every new selection re-runs onFutureDaysChanged. This listener is attached before
        // m_checkMultipleInstances is looked up at the end of this method, so a selection event
        // raised during setup finds that field still null, and onFutureDaysChanged guards against
        // that.
        m_spinnerFutureDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				onFutureDaysChanged();
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
        });        
        
        // Do not let both check boxes to be unchecked
        m_checkCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(isChecked == false)
					m_checkTasks.setChecked(true);
			}
		});
        m_checkTasks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(isChecked == false)
					m_checkCalendar.setChecked(true);
			}
		});
        
        m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);

        // Values 0 to 3 follow the order of the labels, from the next event today up to all events
        // today; loadSettings falls back to 3.
        SettingsSpinner eventOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
        eventOptions.addOption(getString(R.string.option_next_event_today), 0);
        eventOptions.addOption(getString(R.string.option_next_2_events_today), 1);
        eventOptions.addOption(getString(R.string.option_next_3_events_today), 2);
        eventOptions.addOption(getString(R.string.option_all_events_today), 3);

        // Values 0 to 4 follow the label order, from events alone up to events, tasks and
        // contacts; loadSettings falls back to 4.
        SettingsSpinner scrollOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
        scrollOptions.addOption(getString(R.string.option_events), 0);
        scrollOptions.addOption(getString(R.string.option_tasks), 1);
        scrollOptions.addOption(getString(R.string.option_contacts), 2);
        scrollOptions.addOption(getString(R.string.option_events_tasks), 3);
        scrollOptions.addOption(getString(R.string.option_events_tasks_contacts), 4);

        SettingsSpinner scrollSpeed = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
        // Speeds are stored in milliseconds, so the 5 second option saves 5000 and the 10 second
        // option saves 10000.
        scrollSpeed.addOption(getString(R.string.seconds_5), 5 * 1000);
        scrollSpeed.addOption(getString(R.string.seconds_10), 10 * 1000);

        // Populate the spinner for widget subject lines
        m_spinnerWidgetSubjectLines.addOption(getString(R.string.line1), 1);
        m_spinnerWidgetSubjectLines.addOption(getString(R.string.line2), 2);
        
        m_checkMultipleInstances = (SettingsCheckBox)findViewById(R.id.CheckBoxMultipleInstances);
    }

    @Override
    protected void saveSettings() 
    {
        super.saveSettings();
        
        // Without a database nothing is written and the widgets are not refreshed.
        if(App.DB == null)
            return;
        
        // Every preference write below goes through one transaction labelled with this class's
        // TAG. checkCommitPrefs(true) runs only after endTransaction, once all values are set.
        App.DB.beginTransaction(TAG + ".saveSettings()");
        App.setPrefBool("todayShowCalendar", m_checkCalendar.isChecked());
        App.setPrefBool("todayShowTasks", m_checkTasks.isChecked());
        App.setPrefBool("todayShowContacts", m_checkContacts.isChecked());
        App.setPrefLong("todayFutureDays", m_spinnerFutureDays.getSelectedItemLong());
        App.setPrefBool("todayPastEvents", m_checkPastEvents.isChecked());
        App.setPrefBool("todayAllDayEvents", m_checkAllDay.isChecked());

        if(m_checkLaunchInSearch != null)
            App.setPrefLong("launchInSearchToday", (m_checkLaunchInSearch.isChecked()) ? 1 : 0);
        
        // Save the scrolling options
        SettingsSpinner scrollEvents = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
        App.setPrefLong("scrollEventOptions", scrollEvents.getSelectedItemLong());
        SettingsSpinner scrollContent = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
        App.setPrefLong("scrollContentOptions", scrollContent.getSelectedItemLong());
        SettingsSpinner scrollSpeed = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
        App.setPrefLong("scrollSpeed", scrollSpeed.getSelectedItemLong());
        
        // Save the other todo options
        SettingsCheckBox showCompleted = (SettingsCheckBox)findViewById(R.id.CheckBoxShowCompleted);
        App.setPrefBool("todayShowCompleted", showCompleted.isChecked());
        App.setPrefBool("todayShowMultipleInstances", m_checkMultipleInstances.isChecked());
        
        // Save the widget subject lines
        App.setPrefLong("widgetSubjectLines", m_spinnerWidgetSubjectLines.getSelectedItemLong());
        
        App.DB.endTransaction();
        App.DB.checkCommitPrefs(true);
        
        // Refresh the widgets
        WidgetHelper.updateWidgets(this.getContext(), false);
    }

    @Override
    protected void loadSettings() 
    {
        super.loadSettings();
        
        // With no database the controls keep whatever state the layout gave them.
        if(App.DB == null)
            return;
        
        // The second arguments are the fallback values: calendar, tasks, contacts and all-day
        // events shown, past events hidden, and 0 future days.
        boolean showCalendar = App.getPrefBool("todayShowCalendar", true);
        boolean showTasks = App.getPrefBool("todayShowTasks", true);
        boolean showContacts = App.getPrefBool("todayShowContacts", true);
        long futureDays = App.getPrefLong("todayFutureDays", 0);
        boolean pastEvents = App.getPrefBool("todayPastEvents", false);
        boolean allDay = App.getPrefBool("todayAllDayEvents", true);
        
        // The order matters if both stored values are false and setChecked fires listeners as
        // CompoundButton does. Clearing calendar makes its listener check tasks; tasks is then
        // cleared and its listener checks calendar again. The result is calendar on and tasks off.
        m_checkCalendar.setChecked(showCalendar);
        m_checkTasks.setChecked(showTasks);
        m_checkContacts.setChecked(showContacts);
        m_spinnerFutureDays.setOption(futureDays);
        m_checkPastEvents.setChecked(pastEvents);
        m_checkAllDay.setChecked(allDay);

        SettingsSpinner scrollEvents = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
        // Fallbacks: 3 is the all-events-today option, 4 is events, tasks and contacts, and 5000
        // ms is the 5 second speed.
        scrollEvents.setOption(App.getPrefLong("scrollEventOptions", 3));

        SettingsSpinner scrollContent = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
        scrollContent.setOption(App.getPrefLong("scrollContentOptions", 4));

        SettingsSpinner scrollSpeed = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
        scrollSpeed.setOption(App.getPrefLong("scrollSpeed", 5 * 1000));
        
        SettingsCheckBox showCompleted = (SettingsCheckBox)findViewById(R.id.CheckBoxShowCompleted);
        showCompleted.setChecked((App.getPrefLong("todayShowCompleted", 0) == 1));
        
        if(m_checkLaunchInSearch != null)
            m_checkLaunchInSearch.setChecked((App.getPrefLong("launchInSearchToday", 0) == 1));
        
        m_checkMultipleInstances.setChecked((App.getPrefLong("todayShowMultipleInstances") == 1));
        
        // Load the widget subject lines
        m_spinnerWidgetSubjectLines.setOption(App.getPrefLong("widgetSubjectLines"));
        
        // Called directly so the multiple-instances box matches the loaded day count without
        // relying on the spinner's selection listener.
        onFutureDaysChanged();
    }

    /**
     * Enables the multiple-instances box only when the future-days value is above 0, so with the
     * fallback of 0 it is disabled. The null check covers calls made before initializeView has
     * assigned that box.
     */
    protected void onFutureDaysChanged()
    {
        if (m_checkMultipleInstances != null)
        {
            if (m_spinnerFutureDays.getSelectedItemLong() > 0)
                m_checkMultipleInstances.setEnabled(true);
            else
                m_checkMultipleInstances.setEnabled(false);
        }
    }

}
