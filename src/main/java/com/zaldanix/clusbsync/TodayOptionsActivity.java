/*
 * Builds the options screen for the Today view, fills its spinners with labelled long values and
 * moves the user's choices between the widgets and App preferences. initializeView inflates the
 * layout and wires the listeners. loadSettings reads each preference with a default and sets the
 * widgets to match. saveSettings writes the values back inside one App.DB transaction, commits it
 * and then refreshes the app widgets. Both load and save stop early when App.DB is null. Listeners
 * make unchecking Calendar or Tasks check the other, and enable the multiple-instances box only
 * when more than zero future days are chosen.
 */
package com.zaldanix.clusbsync;

import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class TodayOptionsActivity extends BaseOptionsActivity
{   public static final String TAG = "TodayOptionsActivity";
	/**
	 * These are kept as fields because initializeView, loadSettings, saveSettings and
	 * onFutureDaysChanged share them; the scroll spinners and the show-completed box are instead
	 * looked up again by id each time.
	 */
	private SettingsCheckBox      m_checkCalendar = null;
	private SettingsCheckBox      m_checkTasks = null;
	private SettingsCheckBox      m_checkContacts = null;
	private SettingsSpinner       m_spinnerFutureDays = null;
	private SettingsCheckBox      m_checkPastEvents = null;
	private SettingsCheckBox      m_checkAllDay = null;
	private SettingsCheckBox      m_checkLaunchInSearch = null; 
	private SettingsCheckBox      m_checkMultipleInstances = null;
	
	@Override
	protected void initializeView() {
		super.initializeView();
        
		// Must come before setContentView; the title bar is added into LinearLayoutTitle by
		// TitleBarHelper instead.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.today_options);
        
        LinearLayout layoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
        TitleBarHelper.addTitleBar(this, layoutTitle, this, 35);
		
		m_checkCalendar = (SettingsCheckBox)findViewById(R.id.CheckBoxCalendar);
		m_checkTasks = (SettingsCheckBox)findViewById(R.id.CheckBoxTasks);
		m_checkContacts = (SettingsCheckBox)findViewById(R.id.CheckBoxContacts);
		m_checkPastEvents = (SettingsCheckBox)findViewById(R.id.CheckBoxPastEvents);
		m_checkAllDay = (SettingsCheckBox)findViewById(R.id.CheckBoxAllDayEvents);

		m_spinnerFutureDays = (SettingsSpinner)findViewById(R.id.SpinnerFutureDays);
		// Each label comes from the time_day_x pattern with %d replaced by the count, except one
		// day, which has its own string. The long stored is the number of days, so the "10" entry
		// saves 10L.
		m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "0"), 0L);
		m_spinnerFutureDays.addOption(getString(R.string.time_day_1), 1L);
		m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "2"), 2L);
		m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "3"), 3L);
		m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "4"), 4L);
		m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "5"), 5L);
		m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "10"), 10L);
		m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "15"), 15L);
		m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "30"), 30L);
		// Each selection re-runs onFutureDaysChanged, so the multiple-instances box follows the
		// spinner.
		m_spinnerFutureDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TodayOptionsActivity.this.onFutureDaysChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		// Unchecking Calendar checks Tasks, and the Tasks listener does the reverse, so the two
		// boxes cannot both be cleared through the UI.
		m_checkCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked==false)
					m_checkTasks.setChecked(true);				
			}
		});
		m_checkTasks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked==false)
					m_checkCalendar.setChecked(true);
			}
		});
		
		// findViewById returns null if the layout lacks this view, which is why load and save
		// check it for null.
		m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);
		
		SettingsSpinner spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
		// The stored values 0 to 3 stand for the options from the next event up to all events
		// today.
		spinner.addOption(getString(R.string.option_next_event_today), 0L);
		spinner.addOption(getString(R.string.option_next_2_events_today), 1L);
		spinner.addOption(getString(R.string.option_next_3_events_today), 2L);
		spinner.addOption(getString(R.string.option_all_events_today), 3L);

		spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
		spinner.addOption(getString(R.string.option_events), 0L);
		spinner.addOption(getString(R.string.option_tasks), 1L);
		spinner.addOption(getString(R.string.option_contacts), 2L);
		spinner.addOption(getString(R.string.option_events_tasks), 3L);
		spinner.addOption(getString(R.string.option_events_tasks_contacts), 4L);

		spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
		// The values are milliseconds, matching the labels: 5000 for five seconds and 10000 for
		// ten.
		spinner.addOption(getString(R.string.seconds_5), 5000L);
		spinner.addOption(getString(R.string.seconds_10), 10000L);
		
		// Option to show each instance of recurring events separately
		m_checkMultipleInstances = (SettingsCheckBox)findViewById(R.id.CheckBoxMultipleInstances);
	}

	@Override
    protected void saveSettings()
    {
		// Base settings are saved first, even when App.DB is null and the rest is skipped.
		super.saveSettings();
		
        if (App.DB==null)
			return;
		
		// Groups the writes below; the transaction is closed by endTransaction before
		// checkCommitPrefs is called.
		App.DB.beginTransaction("TodayOptionsActivity.saveSettings()");
		
		App.setPrefBool("todayShowCalendar", m_checkCalendar.isChecked());		
		App.setPrefBool("todayShowTasks", m_checkTasks.isChecked());
		App.setPrefBool("todayShowContacts", m_checkContacts.isChecked());
		App.setPrefLong("todayFutureDays", m_spinnerFutureDays.getSelectedItemLong());
		App.setPrefBool("todayPastEvents", m_checkPastEvents.isChecked());
		App.setPrefBool("todayAllDayEvents", m_checkAllDay.isChecked());
		if (m_checkLaunchInSearch!=null)
			App.setPrefLong("launchInSearchToday", m_checkLaunchInSearch.isChecked()?1L:0L);
		
		SettingsSpinner spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
		App.setPrefLong("scrollEventOptions", spinner.getSelectedItemLong());

		spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
		App.setPrefLong("scrollContentOptions", spinner.getSelectedItemLong());

		spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
		App.setPrefLong("scrollSpeed", spinner.getSelectedItemLong());

		// Whether or not we should show completed tasks in Today
		SettingsCheckBox check = (SettingsCheckBox)findViewById(R.id.CheckBoxShowCompleted);
		App.setPrefBool("todayShowCompleted", check.isChecked());
		
		// Saved whether or not the box is currently enabled.
		App.setPrefBool("todayShowMultipleInstances", m_checkMultipleInstances.isChecked());
		
		App.DB.endTransaction();
		// Runs before the widget update, so the widgets read the newly saved values.
		App.DB.checkCommitPrefs(true);
		
		// Update any widgets that might be visible
		WidgetHelper.updateWidgets(getContext(), false);
    }
	
	@Override
    protected void loadSettings()
    {
		super.loadSettings();
		
        if (App.DB==null)
			return;
        
        // When a preference is unset, calendar, tasks, contacts and all-day events default to
        // shown, past events to hidden, and future days to 0.
        boolean showCalendar     = App.getPrefBool("todayShowCalendar", true);
        boolean showTasks        = App.getPrefBool("todayShowTasks", true);
        boolean showContacts     = App.getPrefBool("todayShowContacts", true);
        long      futureDays       = App.getPrefLong("todayFutureDays", 0L);
        boolean showPastEvents   = App.getPrefBool("todayPastEvents", false);
        boolean showAllDayEvents = App.getPrefBool("todayAllDayEvents", true);
        
    	m_checkCalendar.setChecked(showCalendar);
        m_checkTasks.setChecked(showTasks);
        m_checkContacts.setChecked(showContacts);
        m_spinnerFutureDays.setOption(futureDays);
        m_checkPastEvents.setChecked(showPastEvents);
        m_checkAllDay.setChecked(showAllDayEvents);
        
		SettingsSpinner spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
		// The defaults choose all events today (3), events, tasks and contacts (4), and a speed of
		// 5000 ms.
		spinner.setOption(App.getPrefLong("scrollEventOptions", 3L));

		spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
		spinner.setOption(App.getPrefLong("scrollContentOptions", 4L));

		spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
		spinner.setOption(App.getPrefLong("scrollSpeed", 5000L));
		
		// Get if this option is enabled and default it to disabled if it's not set
		SettingsCheckBox check = (SettingsCheckBox)findViewById(R.id.CheckBoxShowCompleted);
		check.setChecked(App.getPrefLong("todayShowCompleted", 0L)==1L);
		
		if (m_checkLaunchInSearch!=null)
			m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchToday", 0L)==1L);
		
		// No default is passed here; the box is checked only when the stored value equals 1L.
		m_checkMultipleInstances.setChecked(App.getPrefLong("todayShowMultipleInstances")==1L);
		
		// Sets the enabled state of the multiple-instances box from the future-days value just
		// loaded.
		onFutureDaysChanged();
    }
	
	protected void onFutureDaysChanged()
	{
		if (m_checkMultipleInstances != null)
		{
			// For example, 0 days disables the box and 10 days enables it.
			if (m_spinnerFutureDays.getSelectedItemLong() > 0L)
				m_checkMultipleInstances.setEnabled(true);
			else
				m_checkMultipleInstances.setEnabled(false);
		}
	}
}
