/*
 * A debug settings screen. initializeView loads the layout, fills each spinner with label and
 * value pairs, and attaches handlers for the maintenance actions. onResume calls loadSettings to
 * copy stored preferences into the controls, and onPause calls saveSettings to write them back, so
 * the spinner options must exist before loadSettings selects an option by value. loadSettings also
 * records a baseline in member flags for logging, local storage and alarm time compensation.
 * saveSettings compares against that baseline to decide whether to clear the logging prefs, move
 * app storage or rebuild alarms. The maintenance actions purge or reset data, show record counts
 * and device info, and delete stale categories in batched transactions.
 */
package com.zaldanix.clusbsync.activities.other;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.zaldanix.clusbsync.AlarmBroadcast;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.EventAlarm;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.TaskAlarm;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.ClassReflectionDump;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;
import com.zaldanix.clusbsync.sync.MountUsbManager;

import java.util.ArrayList;

public class DebugOptionsActivity extends BaseActivity 
{
	public static final String TAG = "DebugOptionsActivity";
	/**
	 * Set by the keep-logging checkbox listener once the box differs from the state loaded in
	 * loadSettings, and not cleared if the box is toggled back. saveSettings uses it so that an
	 * unchecked box resets the logging prefs only after the user has touched it in this session.
	 */
	protected boolean           m_bKeepLoggingOnChanged    = false;
	/**
	 * The loaded keep-logging state. It is true only when logging is enabled and its end time lies
	 * more than a year ahead.
	 */
	protected boolean           m_bKeepLoggingOn           = false;
	/**
	 * A snapshot of the local-storage setting taken at load time. saveSettings compares it with
	 * the value it has just written to detect a change that needs a storage move.
	 */
	protected boolean           m_bLocalStorage            = false;
	/**
	 * A snapshot of the alarm time compensation setting taken at load time. A difference at save
	 * time triggers rebuildAlarms.
	 */
	private   boolean           m_bAlarmTimeAdjustmentOriginal = false;
	/**
	 * Held as a field so the quota dialog's result callback can refresh the shown description
	 * after a new value is stored.
	 */
	private   SettingsClickable Setting_PlacesAPIQuota     = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    initializeView();
	}
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		setContentView(R.layout.debug_options);
		
		// This title is kept when the package lookup throws, because the empty catch below
		// swallows the failure.
		String szTitle = "Debug Options";
		try
		{
		    PackageManager packageManager = getContext().getPackageManager();
		    PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
	        szTitle = "Debug Options - Version " + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
		}
        catch (Exception e)
        { }
	        
		setTitle(szTitle);
		
		findViewById(R.id.LinearLayoutResetDatabase).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				onResetDatabase();
			}
		});
		
		findViewById(R.id.LinearLayoutPurgeContacts).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				onPurgeContacts();
			}
		});
		
		findViewById(R.id.LinearLayoutPurgeCalendar).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				onPurgeCalendar();
			}
		});
		
		findViewById(R.id.LinearLayoutRecordCounts).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				onRecordCounts();
			}
		});
		
		findViewById(R.id.LinearLayoutDumpMountClass).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				onDumpMountClass();
			}
		});
		
		// Hides the mount-class dump row when the device check returns true. Its click handler
		// stays attached but cannot be reached.
		if (App.isBlackBerry(getContext()) == true)
    		findViewById(R.id.LinearLayoutDumpMountClass).setVisibility(View.GONE);
		
		findViewById(R.id.LinearLayoutInfo).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				onInfo();
			}
		});
		
		((SettingsCheckBox)findViewById(R.id.CheckBoxKeepLoggingOn)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean bChecked) 
			{
				// The listener compares with the loaded state rather than the previous click.
				// Toggling the box away and back therefore still leaves the change flag set until
				// the next loadSettings.
				if (m_bKeepLoggingOn != bChecked)
					m_bKeepLoggingOnChanged = true;
			}
		});
		
		// The long values are what setOption selects by and what getSelectedItemLong returns for
		// saving. The labels are only for display.
		SettingsSpinner Setting_MtpSyncMode = (SettingsSpinner)findViewById(R.id.SpinnerMtpSyncMode);
		Setting_MtpSyncMode.addOption("Automatic", (long)0);
		Setting_MtpSyncMode.addOption("On", (long)1);
		Setting_MtpSyncMode.addOption("Off", (long)2);
		
		SettingsSpinner Setting_DayWeekCache = (SettingsSpinner)findViewById(R.id.SpinnerDayWeekCache);
		Setting_DayWeekCache.addOption("Automatic", (long)0);
		Setting_DayWeekCache.addOption("5 weeks", (long)5);
		Setting_DayWeekCache.addOption("10 weeks", (long)10);
		Setting_DayWeekCache.addOption("15 weeks", (long)15);
		Setting_DayWeekCache.addOption("20 weeks", (long)20);
		
		final SettingsSpinner Setting_CloudURL = (SettingsSpinner)findViewById(R.id.SpinnerCloudURL);
		Setting_CloudURL.addOption("Main Server", (long)0);
		Setting_CloudURL.addOption("Temp Server", (long)1);
		
		// The selected value is stored in the alarmSoundType pref. The default option's value of
		// 10 is stored as -1 by saveSettings, and loadSettings maps -1 back to 10.
		SettingsSpinner Spinner_AlarmSoundType = (SettingsSpinner)findViewById(R.id.SpinnerAlarmSoundType);
		Spinner_AlarmSoundType.addOption("Notification Event (default)", (long)10);
		Spinner_AlarmSoundType.addOption("Alarm", (long)4);
		Spinner_AlarmSoundType.addOption("Media", (long)1);
		Spinner_AlarmSoundType.addOption("Notification", (long)5);
		Spinner_AlarmSoundType.addOption("Notification Ringtone", (long)6);
		Spinner_AlarmSoundType.addOption("Unknown", (long)0);
		Spinner_AlarmSoundType.addOption("Game", (long)14);

		// Applies an alarm sound change as soon as it is selected instead of waiting for onPause.
		// onAlarmSoundTypeChanged does nothing when the value already matches the pref.
		Spinner_AlarmSoundType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
            {
     		    // Reads the option value, not the position. For example, selecting "Alarm" at
     		    // position 1 yields 4.
     		    SettingsSpinner spinner = (SettingsSpinner)findViewById(R.id.SpinnerAlarmSoundType);
                onAlarmSoundTypeChanged(spinner.getSelectedItemLong());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) 
            { 
            }
        });
		
		Setting_PlacesAPIQuota = (SettingsClickable)findViewById(R.id.SettingsClickablePlacesAPIQuota);
		// The description shows the quota currently stored in preferences and is refreshed only
		// after a valid entry.
		Setting_PlacesAPIQuota.setDescription(Long.toString(App.getPrefLong("placesAPIUsageQuota")));
		Setting_PlacesAPIQuota.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final TextInputDialog dlg = new TextInputDialog(getContext());
				dlg.setTitle(R.string.app_name);
				dlg.setMessage("Quota");
				dlg.setInput(Long.toString(App.getPrefLong("placesAPIUsageQuota")));
				dlg.setOnTextInputResult(new TextInputDialog.OnTextInputListener() 
				{
					@Override
					public void onResult(String szInput, boolean bCancelled, GenericOptionList.GenericOption option)
					{
						// Null or empty input leaves the pref unchanged. So does text that
						// Long.parseLong rejects (caught below) and any zero or negative number.
						// For example, "250" stores 250, while "0", "-5" or "abc" are ignored.
						if (szInput != null && szInput.length() > 0)
						{
							try
							{
								long nNewValue = Long.parseLong(szInput);
								if (nNewValue > 0)
								{
									App.setPrefLong("placesAPIUsageQuota", nNewValue);
									
									// Update the display
									Setting_PlacesAPIQuota.setDescription(Long.toString(nNewValue));
								}
							}
							catch (Exception e)
							{ }
						}
					}
				});
				dlg.show();
			}
		});
		
		findViewById(R.id.SettingsClickableClearStaleCategories).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				onClearStaleCategories();
			}
		});
		
		SettingsSpinner Setting_ContactSyncFileAsFormat = (SettingsSpinner)findViewById(R.id.SpinnerContactSyncFileAsFormat);
		Setting_ContactSyncFileAsFormat.addOption("Default", (long)0);
		Setting_ContactSyncFileAsFormat.addOption("Last, First", (long)1);
		Setting_ContactSyncFileAsFormat.addOption("First Last", (long)2);
	}

	/**
	 * Asks for confirmation before recreating the database. The "No" button does nothing.
	 */
	protected void onResetDatabase()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		
		dlg.setTitle("Reset Database");
		dlg.setMessage("Are you sure you want to reset the database?");
        dlg.setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	// The database may not be open, so recreateDb is called only when App.DB exists.
            	if (App.DB != null)
            		App.DB.recreateDb();
            }
        });

        dlg.setNegativeButton("No", new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            { 
            }
        });
        
        dlg.create().show();
	}
	
	@Override
    protected void onPause()
	{
		super.onPause();
		
		// Saving on every pause persists changes even though the screen has no explicit save
		// button.
		saveSettings();
	}
	
	@Override
    protected void onResume()
	{
		super.onResume();
		
		// Reloading on every resume refreshes the controls and the baseline flags that
		// saveSettings compares against.
		loadSettings();
	}
	
	protected void loadSettings()
	{
		SettingsCheckBox Setting_WifiOptions = (SettingsCheckBox)findViewById(R.id.CheckBoxWifiOptions);
		SettingsCheckBox Setting_KeepLoggingOn = (SettingsCheckBox)findViewById(R.id.CheckBoxKeepLoggingOn);
		SettingsCheckBox Setting_ShowMoreFonts = (SettingsCheckBox)findViewById(R.id.CheckBoxShowMoreFonts);
		SettingsSpinner  Setting_MtpSyncMode   = (SettingsSpinner)findViewById(R.id.SpinnerMtpSyncMode);
		SettingsSpinner  Setting_CloudURL      = (SettingsSpinner)findViewById(R.id.SpinnerCloudURL);
		SettingsCheckBox Setting_AddDJOGroup   = (SettingsCheckBox)findViewById(R.id.CheckBoxAddDJOGroup);
		SettingsCheckBox Setting_LocalStorage  = (SettingsCheckBox)findViewById(R.id.CheckBoxLocalStorage);
		SettingsCheckBox Setting_AlarmTime     = (SettingsCheckBox)findViewById(R.id.CheckBoxAlarmTimeCompensation);
		SettingsSpinner  Setting_DayWeekCache  = (SettingsSpinner)findViewById(R.id.SpinnerDayWeekCache);
		SettingsSpinner  Setting_AlarmSoundType  = (SettingsSpinner)findViewById(R.id.SpinnerAlarmSoundType);
		SettingsCheckBox Setting_AllowDeletes  = (SettingsCheckBox)findViewById(R.id.CheckBoxAllowDeletesFromNativeDJOAccount);
		SettingsCheckBox Setting_AppSpecificSDLocation = (SettingsCheckBox)findViewById(R.id.CheckBoxAppSpecificSDLocation);
		SettingsSpinner  Setting_ContactSyncFileAsFormat = (SettingsSpinner)findViewById(R.id.SpinnerContactSyncFileAsFormat);
		
		// Boolean settings are stored as long 1 or 0. Here the default 0 leaves the box unchecked
		// when the pref has never been set.
		Setting_WifiOptions.setChecked(App.getPrefLong("debugShowMore", 0) == 1);
		Setting_ShowMoreFonts.setChecked(App.getPrefLong("showMoreFonts", 0) == 1);
		Setting_MtpSyncMode.setOption(App.getPrefLong("mtpSyncMode", 0));
		// The default of 1 means this box starts checked when the pref has never been written.
		Setting_AddDJOGroup.setChecked(App.getPrefLong("addContactsToDJOGroup", 1) == 1);
		Setting_LocalStorage.setChecked(App.useLocalStorageForApp(getContext()));
		Setting_AlarmTime.setChecked(App.getPrefLong("alarmTimeCompensation") == 1);
		Setting_DayWeekCache.setOption(App.getPrefLong("calendarDayWeekCache"));
		Setting_AllowDeletes.setChecked(App.getPrefBool("syncAllowDeletesFromNativeDJOAccount"));
		Setting_AppSpecificSDLocation.setChecked(App.usingAppSpecificSDCardLocation());
		Setting_ContactSyncFileAsFormat.setOption(App.getPrefLong("contactSyncFileAsFormat"));

		long nAlarmSoundType = App.getPrefLong("alarmSoundType");
		// A stored -1 marks the default sound type. It is mapped to 10 so the "Notification Event
		// (default)" option is selected.
		if (nAlarmSoundType == -1)
			nAlarmSoundType = 10;
		Setting_AlarmSoundType.setOption(nAlarmSoundType);
		
		// The pref is read directly rather than from the checkbox, so the baseline matches what is
		// stored.
		m_bAlarmTimeAdjustmentOriginal = (App.getPrefLong("alarmTimeCompensation") == 1);
		
		m_bLocalStorage = App.useLocalStorageForApp(getContext());

        long nLoggingEnabled    = App.getPrefLong("logging", 0);
        long nLoggingEndTime    = App.getPrefLong("logEndTime", 0);

        // Keep-logging counts as on only when the end time is more than 365 days away.
        // saveSettings sets it two years ahead, so the box reads back as checked for about a year
        // after the last save. Logging enabled with a shorter end time shows as unchecked.
        if (nLoggingEnabled > 0 && nLoggingEndTime > System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365)
        {
            m_bKeepLoggingOn = true;
            Setting_KeepLoggingOn.setChecked(true);
        }
        else
        {
            m_bKeepLoggingOn = false;
            Setting_KeepLoggingOn.setChecked(false);
        }

        // Reset after the setChecked calls above, so that any change the checkbox listener records
        // during loading is discarded.
        m_bKeepLoggingOnChanged = false;

        // A missing pref falls back to the main server URL and so selects option 0. Any other
        // stored value, compared case-insensitively, selects option 1.
        String szCloudSyncUrl = App.getPrefStr("cloudSyncUrl", "https://sync.dejacloudsync.com");
        if (szCloudSyncUrl != null && (szCloudSyncUrl.equalsIgnoreCase("https://sync.dejacloudsync.com") == true))
            Setting_CloudURL.setOption((long)0);
        else
            Setting_CloudURL.setOption((long)1);
        
        // Listen for the changes to the App Location
        Setting_AppSpecificSDLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                // The listener is registered after setChecked at 296, so loading the stored state
                // does not trigger a permission request. The Runnable passed here unchecks the box
                // again.
                requestPermissionForDBMove(null, new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        SettingsCheckBox Setting_AppSpecificSDLocation = (SettingsCheckBox)findViewById(R.id.CheckBoxAppSpecificSDLocation);
                        Setting_AppSpecificSDLocation.setChecked(false);
                    }
                });
            }
        });        
	}
	
	protected void saveSettings()
	{
		SettingsCheckBox Setting_WifiOptions = (SettingsCheckBox)findViewById(R.id.CheckBoxWifiOptions);
        SettingsCheckBox Setting_KeepLoggingOn = (SettingsCheckBox)findViewById(R.id.CheckBoxKeepLoggingOn);
        SettingsCheckBox Setting_ShowMoreFonts = (SettingsCheckBox)findViewById(R.id.CheckBoxShowMoreFonts);
        SettingsSpinner  Setting_MtpSyncMode   = (SettingsSpinner)findViewById(R.id.SpinnerMtpSyncMode);
        SettingsSpinner  Setting_CloudURL      = (SettingsSpinner)findViewById(R.id.SpinnerCloudURL);
		SettingsCheckBox Setting_AddDJOGroup   = (SettingsCheckBox)findViewById(R.id.CheckBoxAddDJOGroup);
		SettingsCheckBox Setting_LocalStorage  = (SettingsCheckBox)findViewById(R.id.CheckBoxLocalStorage);
		SettingsCheckBox Setting_AlarmTime     = (SettingsCheckBox)findViewById(R.id.CheckBoxAlarmTimeCompensation);
		SettingsSpinner  Setting_DayWeekCache  = (SettingsSpinner)findViewById(R.id.SpinnerDayWeekCache);
		SettingsSpinner  Setting_AlarmSoundType  = (SettingsSpinner)findViewById(R.id.SpinnerAlarmSoundType);
		SettingsCheckBox Setting_AllowDeletes  = (SettingsCheckBox)findViewById(R.id.CheckBoxAllowDeletesFromNativeDJOAccount);
		SettingsCheckBox Setting_AppSpecificSDLocation = (SettingsCheckBox)findViewById(R.id.CheckBoxAppSpecificSDLocation);
		SettingsSpinner  Setting_ContactSyncFileAsFormat = (SettingsSpinner)findViewById(R.id.SpinnerContactSyncFileAsFormat);

		// Checkbox states are written as long 1 or 0 to match the comparisons in loadSettings.
		App.setPrefLong("debugShowMore", Setting_WifiOptions.isChecked() == true ? 1 : 0);
		App.setPrefLong("showMoreFonts", Setting_ShowMoreFonts.isChecked() == true ? 1 : 0);
		App.setPrefLong("mtpSyncMode", Setting_MtpSyncMode.getSelectedItemLong());
		App.setPrefLong("addContactsToDJOGroup", Setting_AddDJOGroup.isChecked() == true ? 1 : 0);
		// Local storage is written with setLocalSetting rather than a pref. It must be written
		// before the comparison at 419, which reads it back through useLocalStorageForApp.
		App.setLocalSetting(getContext(), "localStorage", Setting_LocalStorage.isChecked() == true ? 1 : 0);
		// Compensation is written both to the app prefs and, when the alarm database exists, to
		// its own prefs, so alarm scheduling code that reads either source sees the same value.
		App.setPrefLong(getContext(), "alarmTimeCompensation", Setting_AlarmTime.isChecked() == true ? 1 : 0);
		if (App.AlarmDB != null)
		{
			App.AlarmDB.setPrefLong("alarmTimeCompensation", Setting_AlarmTime.isChecked() == true ? 1 : 0);
		}
		App.setPrefLong("calendarDayWeekCache", Setting_DayWeekCache.getSelectedItemLong());
		App.setPrefBool("syncAllowDeletesFromNativeDJOAccount", Setting_AllowDeletes.isChecked());
		App.setPrefLong("contactSyncFileAsFormat", Setting_ContactSyncFileAsFormat.getSelectedItemLong());
		
        boolean bSetNotificationChannels = false;
		// The old value is read before it is overwritten at 387 so a change can be detected.
		long nAlarmSoundTypeOld = App.getPrefLong("alarmSoundType");
        long nAlarmSoundTypeNew = Setting_AlarmSoundType.getSelectedItemLong();
		
		// The options from the drop down has a default of 10 but we want -1
		if (nAlarmSoundTypeNew == 10)
		    nAlarmSoundTypeNew = -1;
		
		App.setPrefLong("alarmSoundType", nAlarmSoundTypeNew);
		// If the user changed the alarm sound type we will need to re-set these notification categories and then rebuild the notification.
        if (nAlarmSoundTypeOld != nAlarmSoundTypeNew && App.GetSdkVersion() >= 26)
        {
            AlarmBroadcast.createNotificationChannel(getContext(), true);
            bSetNotificationChannels = true;
            AlarmBroadcast.logNotificationChannels(getContext());
        }
		
		// A checked box rewrites logging level 50, an end time two years ahead and the nologclear
		// flag on every save, so the end time moves forward each time. An unchecked box zeroes all
		// three only if the user toggled it this session.
		if (Setting_KeepLoggingOn.isChecked() == true)
        {
            // 1000L * 60 * 60 * 24 * 365 * 2 is 63,072,000,000 ms. The L suffix keeps the product
            // in long arithmetic, because it is far above the int limit of about 2.1 billion.
            long nTwoYears = System.currentTimeMillis() + 1000L*60*60*24*365*2;

            App.setPrefLong("logging", 50);
            App.setPrefLong("logEndTime", nTwoYears);
            App.setPrefLong("nologclear", 1);
        }
        else if (m_bKeepLoggingOnChanged == true)
        {
            App.setPrefLong("logging", 0);
            App.setPrefLong("logEndTime", 0);
            App.setPrefLong("nologclear", 0);
        }

        DejaLink.isWPDSupported(true);

        // Option 0 stores the main server URL and any other option stores the second server URL.
        // loadSettings maps these back to the same options.
        if (Setting_CloudURL.getSelectedItemLong() == 0)
        	App.setPrefStr("cloudSyncUrl", "https://sync.dejacloudsync.com");
        else
        	App.setPrefStr("cloudSyncUrl", "https://sync2.dejacloudsync.com");
        
        // The rebuild flag starts from the channel change and is also set by the compensation
        // check below.
        boolean bRebuildAlarms = bSetNotificationChannels;
		// Compares the snapshot from load time with the value just written at 369, so it detects a
		// toggle made on this screen.
		if (m_bLocalStorage != App.useLocalStorageForApp(getContext()))
        {
            // Any open database transaction is ended before the storage move, which moves the
            // app's data.
            if(App.DB != null && App.DB.inTransaction())
                App.DB.endTransaction();
            
			if (App.useLocalStorageForApp(getContext()) == true)
				App.moveAppToLocalStorage(getContext());
			else
				App.moveAppToSDCardStorage(getContext());
        }
		else if (Setting_AppSpecificSDLocation.isChecked() != App.usingAppSpecificSDCardLocation())
		{
			App.moveAppToSDCardStorage(getContext(), Setting_AppSpecificSDLocation.isChecked());
		}
		
		// Rebuilds alarms only when compensation differs from the value loaded at resume.
		if (Setting_AlarmTime != null && m_bAlarmTimeAdjustmentOriginal != Setting_AlarmTime.isChecked())
			bRebuildAlarms = true;
		
		if (bRebuildAlarms == true)
		    rebuildAlarms();
	}
	
	/**
	 * Offers three choices. The positive button purges the device's contact records on a
	 * background thread with a progress dialog, the neutral button deletes the internal contacts
	 * table, and "None" closes the dialog.
	 */
	protected void onPurgeContacts()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		String szDeviceContactTitle = "Android Data";
		
		if (App.isBlackBerry(getContext()) == true)
			szDeviceContactTitle = "BlackBerry Data";
		
		dlg.setTitle("Reset Database");
		dlg.setMessage("Delete which contact data?");
        dlg.setPositiveButton(szDeviceContactTitle, new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	// A single sync instance is shared by the worker thread and the progress dialog's
            	// cancel callback, so cancel acts on the purge in progress.
            	final ContactsSyncInterface sync = ContactsSync.newInstance(DebugOptionsActivity.this, null);
            	
            	Thread threadDeleteAll = new Thread() 
                {
                    public void run() 
                    {
                    	Log.d(TAG, "onPurgeContacts() thread start");

                        ContentValues values = new ContentValues();
                        ContactsSync.DeleteCallback callback = new ContactsSync.DeleteCallback() 
                        {
                            @Override
                            public void OnDelete(final int nDeleted, final int nTotal, final int nFailReasons)
                            {
                                // Delete callbacks arrive on the worker thread, so progress
                                // updates are posted to the UI thread.
                                runOnUiThread(new Runnable()
                                {
                                    public void run() 
                                    {
                                        // Failed records count toward progress as processed. For
                                        // example, 30 deleted plus 2 failed of 64 gives 100 * 32 /
                                        // 64 = 50 percent.
                                        int nProgress = (100 * (nDeleted + nFailReasons)) / nTotal;
                                        String szMessage = "Deleting record " + nDeleted + " of " + nTotal;
                                        if (nFailReasons > 0)
                                            szMessage += " (" + nFailReasons +" failed)";
                                        
                                        updateGenericProgress(szMessage, nProgress);
                                    }
                                });
                            }

                            @Override
                            public void OnComplete() 
                            {
                                runOnUiThread(new Runnable()
                                {
                                    public void run() 
                                    {
                                        // m_dlgGenericProgress is checked for null before
                                        // dismissing, since the dialog may already be gone.
                                        if (m_dlgGenericProgress != null)
                                            m_dlgGenericProgress.dismiss();
                                    }
                                });
                            }
                        };
                        
                        // Delete all our contact records
                        sync.debugPurgeAllContacts(callback);

                        // Clear the id on all internal contacts
                        values.put("id", "");
                        
                        // This runs on the worker thread after debugPurgeAllContacts returns. It
                        // is skipped when the database is not open.
                        if (App.DB != null)
                            App.DB.updateContact(null, null, values);

                        // Reset any settings used for syncing
                        App.setPrefLong("lastSync_PcTime", 0);
                        // These sync timestamps are zeroed along with lastSync_PcTime.
                        App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
                        App.setPrefLong("lastSyncToAndroid", 0);
                        
                        Log.d(TAG, "onPurgeContacts() thread end");
                    }
                };
                
                // Delete on a background thread
                threadDeleteAll.start();
                
                // The progress dialog is shown right after the thread starts. Cancelling it calls
                // sync.cancel rather than stopping the thread.
                showGenericProgress("Deleting records", 0, new ProgressCancelCallback() 
                {
                    @Override
                    public void onCancel() 
                    {
                        sync.cancel();
                    }
                });
            }
        });
        
        // Deletes only the internal contacts table and resets its tracking timestamp. The device's
        // contacts are left untouched.
        dlg.setNeutralButton("DJO Data", new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	if (App.DB != null)
            		App.DB.delete(ClxContacts.CONTENT_URI, null, null);
            	
            	App.setPrefLong("lastTrackCheck_PreTime_Contacts", 0);
            	
            	toastMessage("Deleted internal contact database");
            }
        });
        
        dlg.setNegativeButton("None", null);
        
        dlg.show();
	}
	
	/**
	 * Follows the same pattern as onPurgeContacts, except that the device purge runs directly in
	 * the click handler, with no worker thread or progress dialog.
	 */
	protected void onPurgeCalendar()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		String szDeviceContactTitle = "Android Data";
		
		if (App.isBlackBerry(getContext()) == true)
			szDeviceContactTitle = "BlackBerry Data";
		
		dlg.setTitle("Reset Database");
		dlg.setMessage("Delete which calendar data?");
        dlg.setPositiveButton(szDeviceContactTitle, new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	CalendarSync sync = new CalendarSync(DebugOptionsActivity.this, null);

            	ContentValues values = new ContentValues();

            	// Delete all our calendar records
				sync.debugPurgeAllRecords();
				
            	// Clear the id on all internal events
            	values.put("id", "");
            	
            	// Internal events keep their rows but lose their stored id. This is skipped when
            	// the database is not open.
            	if (App.DB != null)
            		App.DB.updateEvent(null, null, values);
            	
            	// Reset any settings used for syncing
            	App.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);
            	App.setPrefLong("lastSyncToAndroidEvents", 0);
            	
            	toastMessage("Deleted all android calendar");
            }
        });
        
        dlg.setNeutralButton("DJO Data", new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	// Recorded in the alarm log because rebuilding internal events affects the alarms
            	// scheduled from them.
            	AlarmDatabase.logAlarm("DebugOptionsActivity", "Rebuilding internal events due to debug delete calendar command");
            	if (App.DB != null)
            	{
            		// The events table is cleared first, and then rebuildInternalEvents
            		// regenerates internal event data in the same guarded block.
            		App.DB.delete(Events.CONTENT_URI, null, null);
            		App.DB.rebuildInternalEvents(getContext());
            	}
            	App.setPrefLong("lastTrackCheck_PreTime_Events", 0);
            	
            	toastMessage("Deleted internal calendar database");
            }
        });
        
        dlg.setNegativeButton(getString(R.string.No), null);
        
        dlg.show();
	}

	/**
	 * Shows the message with Toast.LENGTH_LONG. Used as feedback by every action on this screen.
	 */
	public void toastMessage(String szMessage)
	{
		Toast.makeText(this, szMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Dumps classes to the log via ClassReflectionDump.
	 */
	protected void dumpClasses()
	{
		// Shows a toast after the dump regardless of what was logged.
		ClassReflectionDump.dumpClasses();
		
		toastMessage("Dumped class");
	}
	
	/**
	 * This will give a report of the number of the records currently in the database
	 * as well as the number of records in the phone's contacts and events.
	 * 
	 */
	protected void onRecordCounts()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		String szMessage = "";
		long   nContactCount = 0;
		long   nEventCount = 0;
		long   nTaskCount = 0;
		long   nMemoCount = 0;
		ContactsSyncInterface   contactSync = ContactsSync.newInstance(this, null);
		CalendarSync            calendarSync = new CalendarSync(this, null);
		
		if (App.DB != null)
		{
			nContactCount = App.DB.getRecordCount("contacts", "clxdeleted=?", new String[]{"0"});
			nEventCount   = App.DB.getRecordCount("calendar", "clxdeleted=?", new String[]{"0"});
			nTaskCount    = App.DB.getRecordCount("tasks", "clxdeleted=?", new String[]{"0"});
			nMemoCount    = App.DB.getRecordCount("memos", "clxdeleted=?", new String[]{"0"});
		}

		long nCountContacts = contactSync.getAndroidCount();
		long nCountEvents   = calendarSync.getAndroidCount();
		
		szMessage = "DejaOffice Record Counts\n";
		szMessage += "  Contacts: " + nContactCount + "\n";
		szMessage += "  Events: " + nEventCount + "\n";
		szMessage += "  Tasks: " + nTaskCount + "\n";
		szMessage += "  Memos: " + nMemoCount + "\n";
		szMessage += "\n";
		
		if (App.isBlackBerry(getContext()) == true)
			szMessage += "BlackBerry Record Counts\n";
		else
			szMessage += "Android Record Counts\n";
			
		szMessage += "  Contacts: " + nCountContacts + "\n";
		szMessage += "  Events: " + nCountEvents + "\n";
		
		dlg.setTitle("Record Counts");
		dlg.setMessage(szMessage);
		dlg.setPositiveButton(R.string.ok, null);
		dlg.show();
	}
	
	protected void onDumpMountClass()
	{
		// The class is logged and dumped, and the toast reports whether a class was found.
		Class mountClass = MountUsbManager.getMountServiceClass();
		
		if (mountClass != null)
			Log.d(TAG, "MountServiceClass: " + mountClass.toString());
		else
			Log.d(TAG, "MountServiceClass: <unknown>");
			
		ClassReflectionDump.dumpClass(mountClass);

		if (mountClass != null)
			toastMessage("Dumped " + mountClass.toString());
		else
			toastMessage("Unable to find mount service class");
	}
	
	/**
	 * Builds a plain text summary of SDK level, build brand, device, model and storage location
	 * for a single OK dialog.
	 */
	protected void onInfo()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		String szMessage = "";
		
		szMessage = "DejaLink Info\n";
		szMessage += "  SDK Version: " + App.GetSdkVersion() + "\n";
		szMessage += "  Brand: " + Build.BRAND + "\n";
		szMessage += "  Device: " + Build.DEVICE + "\n";
		szMessage += "  Model: " + Build.MODEL + "\n";
		
		szMessage += "  Storage: " + App.getStorageLocation() + "\n";
		
		dlg.setTitle("DejaLink Info");
		dlg.setMessage(szMessage);
		dlg.setPositiveButton(R.string.ok, null);
		dlg.show();
	}

	/**
	 * Cancels every scheduled alarm and dismisses existing alarm notifications using the style the
	 * device uses. setNextAlarm then schedules again from the alarm database, so stale alarms do
	 * not remain alongside the rebuilt ones.
	 */
	protected void rebuildAlarms()
	{
        Log.d(TAG, "Rebuilding alarms due to settings changes");
        
        AlarmDatabase.cancelAlarms(getContext());
        if (AlarmBroadcast.isNotification41Style(getContext()) == true)
            AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
        else
        {
            EventAlarm.dismissNotificationMgr(getContext(), 0);
            TaskAlarm.dismissNotificationMgr(getContext(), 0);
        }
        if (App.AlarmDB != null)
            App.AlarmDB.setNextAlarm();	    
	}
	
	protected void onAlarmSoundTypeChanged(long nNewAlarmSoundType)
	{
		// Because this writes the pref immediately, a later saveSettings sees old and new as equal
		// for the same choice. For example, choosing "Alarm" stores 4 here, and save then finds 4
		// == 4 and skips the rebuild.
		if (nNewAlarmSoundType != App.getPrefLong("alarmSoundType"))
		{
			App.setPrefLong("alarmSoundType", nNewAlarmSoundType);
			
			// Channels are recreated only on SDK 26 and above. Alarms are rebuilt on every
			// version.
			if (App.GetSdkVersion() >= 26)
	        {
	            AlarmBroadcast.createNotificationChannel(getContext(), true);
                AlarmBroadcast.logNotificationChannels(getContext());
	        }
			
			rebuildAlarms();
		}
	}
	
    /**
     * Clear out categories we think may be stale, i.e. those whose 'modifiedHH' is 0.
     * 
     * To ensure mistakes are unlikely we will confirm with the user.
     */
    private void onClearStaleCategories()
    {
    	// Collects the ids first from column 0 of the cursor and asks for confirmation. Deletion
    	// happens only if the user confirms.
    	Log.d(TAG, "onClearStaleCategories()");
        if (App.DB != null)
        {
            try
            {
                final ArrayList<Long> listIds = new ArrayList<Long>();
                Cursor cursor = App.DB.getCategoryCursor("modifiedHH=?", new String []{ "0" });
                if (cursor != null)
                {
                    // Walks every row: moveToFirst returns false on an empty cursor, so the loop
                    // body never runs and the "none found" toast is shown.
                    for (boolean bFound = cursor.moveToFirst(); bFound == true; bFound = cursor.moveToNext())
                        listIds.add(cursor.getLong(0));
                    
                    Log.d(TAG, "onClearStaleCategories() Found " + listIds.size() + " categories");
                    
                    // If we have some ...
                    if (listIds.size() > 0)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        
                        builder.setTitle(R.string.app_name);
                        builder.setMessage("Clear " + listIds.size() + " categories?");
        
                        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The list is final so the anonymous listener can pass it to the
                                // overload that does the deletion.
                                onClearStaleCategories(listIds);
                            }
                        });
        
                        builder.setNegativeButton(R.string.No, null);
                        builder.show();
                    }
                    else
                        toastMessage("No stale categories found");
                }
            }
            catch (Exception e)
            {
            	Log.e(TAG, "onClearStaleCategories()", e);
            }
        }
    }
    
    /**
     * Mass delete the categories we know are stale.
     * 
     * @param listIds list of ID's we want to remove.
     */
    private void onClearStaleCategories(ArrayList<Long> listIds)
    {
        // A null or empty list returns before any transaction is opened.
        if (listIds == null || listIds.size() <= 0)
            return;

        Log.d(TAG, "onClearStaleCategories() clearing " + listIds.size() + " categories");

        try
        {
            // Deletes run in batches. nBatch reaches 51 before the transaction is ended, so each
            // transaction covers 51 deletes. For example, 120 ids give batches of 51, 51 and 18.
            int nBatch = 0;
            for (Long nCategoryId : listIds)
            {
                if (nBatch == 0)
                    App.DB.beginTransaction("onClearStaleCategories()");
                
                nBatch++;
                App.DB.deleteCategory(nCategoryId);
                
                if (nBatch > 50)
                {
                	App.DB.endTransaction();
                	nBatch = 0;
                }
            }
            
            // Ends the final partial batch. It is skipped when the count was an exact multiple of
            // 51, because the loop has already ended that transaction.
            if (nBatch > 0)
            	App.DB.endTransaction();
            
            toastMessage("Stale categories have been cleared");
        }
        catch (Exception e) 
        {
        	Log.e(TAG, "onClearStaleCategories(list)", e);
        }
    }
}
