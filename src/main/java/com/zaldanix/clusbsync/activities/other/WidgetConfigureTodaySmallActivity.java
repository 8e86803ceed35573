/*
 * Configures one small "today" home-screen widget whose id arrives in the launch intent, closing
 * at once if no valid id is present. Four spinners are filled with labelled numeric values: event
 * count, content mix, scroll speed and colour scheme. loadSettings reads that widget's stored
 * preferences into the spinners, and saveSettings copies the selections back and stores them under
 * the widget id. Both depend on m_iWidgetID, which only initializeView sets. On finish the widget
 * is redrawn and the id is returned with RESULT_OK.
 */
package com.zaldanix.clusbsync.activities.other;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetTodaySmall;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public class WidgetConfigureTodaySmallActivity extends BaseOptionsActivity {
	public static final String TAG = "WidgetConfigureTodaySmallActivity";
	
	/**
	 * Stays INVALID_APPWIDGET_ID until read from the intent; loading, saving and redrawing are all
	 * skipped while it is invalid.
	 */
	protected int m_iWidgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Per-widget preferences; null until loadSettings finds a valid id.
	 */
	protected WidgetTodaySmall.WidgetTodaySmallPrefs m_preferences = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();
		
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_configure_today_small);

		LinearLayout linTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
		TitleBarHelper.addTitleBar(this, linTitle, this, 53);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) 
			m_iWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// Without a widget id there is nothing to configure, so the activity closes before any
		// spinner is filled.
		if (m_iWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		
		SettingsSpinner spinnerScrollEventOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
		// Stored values 0 to 3 count the events shown today, with 3 meaning all of them.
		spinnerScrollEventOptions.addOption(getString(R.string.option_next_event_today), 0L);
		spinnerScrollEventOptions.addOption(getString(R.string.option_next_2_events_today), 1L);
		spinnerScrollEventOptions.addOption(getString(R.string.option_next_3_events_today), 2L);
		spinnerScrollEventOptions.addOption(getString(R.string.option_all_events_today), 3L);

		SettingsSpinner spinnerScrollContentOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
		spinnerScrollContentOptions.addOption(getString(R.string.option_events), 0L);
		spinnerScrollContentOptions.addOption(getString(R.string.option_tasks), 1L);
		spinnerScrollContentOptions.addOption(getString(R.string.option_contacts), 2L);
		spinnerScrollContentOptions.addOption(getString(R.string.option_events_tasks), 3L);
		spinnerScrollContentOptions.addOption(getString(R.string.option_events_tasks_contacts), 4L);
		
		SettingsSpinner spinnerScrollSpeed = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
		// Values are milliseconds: the "5 seconds" entry stores 5000.
		spinnerScrollSpeed.addOption(getString(R.string.seconds_5), 5000L);
		spinnerScrollSpeed.addOption(getString(R.string.seconds_10), 10000L);
		
		SettingsSpinner spinnerTheme = (SettingsSpinner)findViewById(R.id.SpinnerColorScheme);
		// Dark stores 1 and light stores 0, listed dark first.
		spinnerTheme.addOption(getString(R.string.colorscheme_dark), 1L);
		spinnerTheme.addOption(getString(R.string.colorscheme_light), 0L);
	}
	
	@Override
	protected void saveSettings() {
		super.saveSettings();
		
		try {
			Log.d(TAG, "saveSettings()");
			if (m_preferences != null) {
				SettingsSpinner spinnerScrollEventOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
				// Each selection is cast from long to int, for example 10000L becomes ScrollSpeed
				// 10000.
				m_preferences.ScrollEventOptions = (int)spinnerScrollEventOptions.getSelectedItemLong();
				
				SettingsSpinner spinnerScrollContentOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
				m_preferences.ScrollContentOptions = (int)spinnerScrollContentOptions.getSelectedItemLong();

				SettingsSpinner spinnerScrollSpeed = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
				m_preferences.ScrollSpeed = (int)spinnerScrollSpeed.getSelectedItemLong();

				SettingsSpinner spinnerTheme = (SettingsSpinner)findViewById(R.id.SpinnerColorScheme);
				m_preferences.Theme = (int)spinnerTheme.getSelectedItemLong();
			}
			
			if (m_iWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
				WidgetTodaySmall.WidgetTodaySmallPrefs.saveSettings(getContext(), m_preferences, m_iWidgetID);
			
		} catch(Exception ex) { 
			Log.e(TAG, "saveSettings()", ex);
		}
	}
	
	@Override
	protected void loadSettings() {
		super.loadSettings();
		
		if (m_iWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
			m_preferences = WidgetTodaySmall.WidgetTodaySmallPrefs.loadSettings(getContext(), m_iWidgetID);

		if (m_preferences != null) {
			SettingsSpinner spinnerScrollEventOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
			// Each spinner receives the stored int value for its setting.
			spinnerScrollEventOptions.setOption(m_preferences.ScrollEventOptions);
			
			SettingsSpinner spinnerScrollContentOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
			spinnerScrollContentOptions.setOption(m_preferences.ScrollContentOptions);
			
			SettingsSpinner spinnerScrollSpeed = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
			spinnerScrollSpeed.setOption(m_preferences.ScrollSpeed);

			SettingsSpinner spinnerTheme = (SettingsSpinner)findViewById(R.id.SpinnerColorScheme);
			spinnerTheme.setOption(m_preferences.Theme);
		}
	}
	
	@Override
	public void finish() {
		try {
			Log.d(TAG, "finish()");
			try {
				// The inner try lets a failed redraw still set the result and close the activity.
				if (m_iWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
					// It is the responsibility of the configuration activity to update the app widget
			    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
					// A fresh RemoteViews of the widget layout is pushed so the widget is drawn
					// once configuration ends.
					RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_today_small);
			        appWidgetManager.updateAppWidget(m_iWidgetID, views);
				}
			} catch(Exception ex) { 
				Log.e(TAG, "finish() updating widget", ex);
			}
			
			// RESULT_OK is sent with the widget id even after the early close in initializeView,
			// in which case the id is INVALID_APPWIDGET_ID.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_iWidgetID);
			setResult(RESULT_OK, resultValue);
			super.finish();
		} catch(Exception ex) { 
			Log.e(TAG, "finish()", ex);
		}
	}
}
