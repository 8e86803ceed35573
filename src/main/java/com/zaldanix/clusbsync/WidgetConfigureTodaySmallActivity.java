/*
 * Configures one instance of the small today widget: initializeView reads the widget ID from the
 * launching intent, closing at once when it is absent, and fills four spinners with labelled
 * option values. loadSettings reads that widget's stored preferences into the spinners, and
 * saveSettings writes the chosen values back. finish pushes a fresh layout to the widget and
 * returns RESULT_OK carrying the widget ID to the caller.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

public class WidgetConfigureTodaySmallActivity extends BaseOptionsActivity
{
	public final static String TAG = "WidgetConfigureTodaySmallActivity";
	
	/**
	 * Stays 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, until initializeView reads a
	 * valid ID from the intent; the save, load and finish paths check it before touching widget
	 * storage.
	 */
	protected int m_iWidgetID = 0;
	
	/**
	 * Filled by loadSettings; while it is null, saveSettings copies no spinner values into it.
	 */
	protected WidgetTodaySmall.WidgetTodaySmallPrefs m_preferences = null;
	
	/** Constructor
	 * 
	 */
	public WidgetConfigureTodaySmallActivity()
	{

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	}

	@Override
	protected void initializeView()
	{
		super.initializeView();
		
	    // Must come before setContentView, since Android rejects window features requested after
	    // content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.widget_configure_today_small);
	    TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 53);
	    
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) 
	    	m_iWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    
	    // A missing extras bundle and a missing ID key both leave the invalid ID, and finish then
	    // still returns RESULT_OK carrying that invalid ID.
	    if (m_iWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID) 
	    	finish();
	    else
	    {
	    	SettingsSpinner spinner = null;
	    	
	    	// Each option pairs a label with the long that saveSettings stores, e.g. choosing the
	    	// third event option stores 2.
	    	spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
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

	    	// Scroll speed in milliseconds
	    	spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
	    	// Choosing the 10-second option saves ScrollSpeed as 10000.
	    	spinner.addOption(getString(R.string.seconds_5), 5000L);
	    	spinner.addOption(getString(R.string.seconds_10), 10000L);

	    	spinner = (SettingsSpinner)findViewById(R.id.SpinnerColorScheme);
	    	// Dark is listed first but stores 1, and light stores 0, so list position does not
	    	// match the stored Theme value.
	    	spinner.addOption(getString(R.string.colorscheme_dark), 1L);
	    	spinner.addOption(getString(R.string.colorscheme_light), 0L);
	    }
	}

	@Override
	protected void saveSettings()
	{
		super.saveSettings();
		
		// Any failure is logged and swallowed, so a bad view or store does not interrupt the
		// caller.
		try
		{
			Log.d(TAG, "saveSettings()");

			SettingsSpinner spinner = null;

			if (m_preferences != null)
			{
				spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
				// Each long option value is narrowed to int for the preference field; every value
				// listed in initializeView fits in an int.
				m_preferences.ScrollEventOptions = (int)spinner.getSelectedItemLong();
				
				spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
				m_preferences.ScrollContentOptions = (int)spinner.getSelectedItemLong();

				spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
				m_preferences.ScrollSpeed = (int)spinner.getSelectedItemLong();

				spinner = (SettingsSpinner)findViewById(R.id.SpinnerColorScheme);
				m_preferences.Theme = (int)spinner.getSelectedItemLong();
			}			
			
			// Preferences are stored per widget ID, so nothing is written for an invalid ID.
			if (m_iWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
				WidgetTodaySmall.WidgetTodaySmallPrefs.saveSettings(getContext(), m_preferences, m_iWidgetID);
		}
		catch (Exception ex)
		{		
			Log.e(TAG, "saveSettings()", ex);
		}
	}

	@Override
	protected void loadSettings()
	{
		super.loadSettings();
		
		// Relies on initializeView having read the widget ID first; otherwise the field is still
		// 0, nothing is loaded and m_preferences stays null.
		if (m_iWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
			m_preferences = WidgetTodaySmall.WidgetTodaySmallPrefs.loadSettings(getContext(), m_iWidgetID);

		if (m_preferences != null)
		{
			SettingsSpinner spinner = null;
			
			spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
	    	spinner.setOption(m_preferences.ScrollEventOptions);
	    	
	    	spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
	    	spinner.setOption(m_preferences.ScrollContentOptions);

	    	spinner = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
	    	spinner.setOption(m_preferences.ScrollSpeed);
	    	
	    	spinner = (SettingsSpinner)findViewById(R.id.SpinnerColorScheme);
	    	spinner.setOption(m_preferences.Theme);
		}
	}

	@Override
	public void finish()
	{
		try
		{
			Log.d(TAG, "finish()");
	
			// Force an update of the widget if we can.
			try
			{
				// A failed update is caught on its own so the result is still set and the activity
				// still closes.
				if (m_iWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
		            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
		            // A fresh RemoteViews from the widget layout makes the host redraw the widget
		            // after the settings change.
		            RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget_today_small);
		            appWidgetManager.updateAppWidget(m_iWidgetID, views);                                   
			    }
			}		
			catch (Exception ex)
			{
				Log.e(TAG, "finish() updating widget", ex);
			}
			
			// Return the result back up the chain
	        Intent intent = new Intent();
	        // The widget host expects a configuration activity to return RESULT_OK with
	        // EXTRA_APPWIDGET_ID before it keeps the widget.
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_iWidgetID);
	        setResult(Activity.RESULT_OK, intent);
	        
	        // Runs after setResult, because a result set after finishing is not delivered.
	        super.finish();
		}
		catch (Exception ex)
		{		
			Log.e(TAG, "finish()", ex);
		}
	}
}
