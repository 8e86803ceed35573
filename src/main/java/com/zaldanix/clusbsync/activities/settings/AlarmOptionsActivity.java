/*
 * Settings screen for alarm behaviour. initializeView builds the spinners and wires their
 * listeners, and loadSettings fills the controls from App preferences. saveSettings writes the
 * values back to both the App preference store and App.AlarmDB inside one App.DB transaction, then
 * cancels or rebuilds scheduled alarms when the ring mode, the persistent-alarm flag or the
 * notification style changed. Alarm lead times are held in minutes and snooze times in
 * milliseconds, and both lists end in a -2 custom entry whose selection opens a CustomAlarmDialog;
 * accepted custom durations are stored through App.DB and merged back in sorted order by the
 * static getAlarmOptions and getSnoozeOptions. On API 33 and later, choosing a ring mode with
 * calendarAlarmRing on first requests POST_NOTIFICATIONS and falls back to a non-notifying mode if
 * that is refused.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.AlarmBroadcast;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.EventAlarm;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.TaskAlarm;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.dialogs.CustomAlarmDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.helpers.Utility.SpinnerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Provides options to configure alarms
 */
public class AlarmOptionsActivity extends BaseOptionsActivity {
	/**
	 * Values of the ring-mode spinner. saveSettings splits the chosen value into the two flags
	 * ringAlarmInNative and calendarAlarmRing, and loadSettings maps the flag pair back, so 3
	 * means both flags are 1 and 0 means both are 0.
	 */
	protected static final int ALARM_RING_NEVER       = 0; // Never ring
	protected static final int ALARM_RING_DEJAOFFICE  = 1; // Ring in DejaOffice only
	protected static final int ALARM_RING_NATIVE      = 2; // Ring in native alarm only
	protected static final int ALARM_RING_BOTH        = 3; // Ring in native alarm and DejaOffice

	/**
	 * Ids passed to showDialog; onCreateDialog builds a CustomAlarmDialog for each and
	 * onPrepareDialog seeds it with the value held before the custom pick.
	 */
	public static final int DIALOG_CUSTOM_ALARM  = 1;
	public static final int DIALOG_CUSTOM_SNOOZE = 2;

	private SettingsCheckBox        m_checkVibrate                           = null;
	private SettingsCheckBox        m_checkPlaySound                         = null;
	private SettingsCheckBox        m_checkPersistent                        = null;
	private SettingsCheckBox        m_checkNoAlarmSoundDuringMeetings        = null;
	private SettingsCheckBox        m_checkAlwaysUseDefaultAlarmSound        = null;
	private SettingsSpinner         m_spinnerAlarms                          = null;
	private SettingsSpinner         m_spinnerSnooze                          = null;
	private SettingsSpinner         m_spinnerPersistent                      = null;
	private SettingsSpinner         m_spinnerAlarmDefault                    = null;
	private SettingsSpinner         m_spinnerAlarmAlldayDefault              = null;
	private SettingsSpinner         m_spinnerNotificationStyle 	             = null;
	private SettingsSpinner         m_spinnerSnoozeNotification               = null;
	private SettingsClickable       m_clickableAlarmSoundEvent               = null;
	private SettingsClickable       m_clickableAlarmSoundTask                = null;
	private SettingsClickable       m_clickableSoundAndVibrateSettings       = null;
	private SettingsClickable       m_clickableVolumeDefault                 = null;
	private SettingsClickable       m_clickableVolumeCustom                  = null;
	private SettingsClickable       m_clickableClearCustomAlarmDurations     = null;

	/**
	 * Previous and current alarm-default values in minutes, updated by the spinner listener. A
	 * previous value of -1 means nothing was selected before, so onPrepareDialog leaves the dialog
	 * unseeded and a cancelled dialog selects the -1 none entry.
	 */
	protected long                  m_lLastAlarmMins                         = -1;
	protected long                  m_lAlarmMins                             = 0;
	/**
	 * The same pair for snooze, in milliseconds; the -1 start value keeps onPrepareDialog from
	 * seeding the dialog and keeps a cancelled dialog from restoring anything.
	 */
	protected long                  m_lLastSnoozeMilliseconds                = -1;
	protected long                  m_lSnoozeMilliseconds                    = 0;
	protected boolean               m_bRingAlarm                             = false;
	/**
	 * calendarAlarmInsistent as first loaded, -1 until then; saveSettings compares it with the
	 * checkbox to decide whether scheduled alarms must be rebuilt.
	 */
	protected long		            m_lPersistentAlarmsOriginal              = -1;
	protected boolean               m_bAlarmTimeAdjustmentOriginal           = false;
	
	/**
	 * Chosen sounds for events and tasks, where null stands for the default sound; saveSettings
	 * also turns the system default ringtone or notification URI into null before storing.
	 */
	protected Uri                   m_uriAlarmSoundEvent                     = null;
	protected Uri                   m_uriAlarmSoundTask                      = null;

	/**
	 * Counts refused POST_NOTIFICATIONS requests for the life of this activity; from the second
	 * refusal on, each further refusal opens the app's notification settings.
	 */
	private int                     m_iAlarmEnableFailureCount               = 0;

	/**
	 * Inflates the layout, fills each spinner with its fixed options and wires the listeners that
	 * keep dependent controls enabled or open dialogs and pickers; no stored value is applied
	 * here.
	 */
	@Override
	protected void initializeView()
	{
		super.initializeView();

		// Used only to format the all-day alarm labels in the user's time format; calendar is
		// scratch, and only its hour fields matter.
		ClxSimpleDateFormat sTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
		Calendar calendar = Calendar.getInstance();

		// requestWindowFeature must come before setContentView or the platform throws; the visible
		// title bar is added by TitleBarHelper instead.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_options);

		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 37);

		m_spinnerAlarms              = (SettingsSpinner)findViewById(R.id.SettingsSpinnerAlarms);
		m_checkVibrate               = (SettingsCheckBox)findViewById(R.id.CheckBoxVibrate);
		m_checkPlaySound             = (SettingsCheckBox)findViewById(R.id.CheckBoxPlaySound);
		m_checkPersistent            = (SettingsCheckBox)findViewById(R.id.CheckBoxPersistent);
        m_checkNoAlarmSoundDuringMeetings = (SettingsCheckBox)findViewById(R.id.CheckBoxNoAlarmSoundDuringMeetings);
		m_clickableAlarmSoundEvent   = (SettingsClickable)findViewById(R.id.SettingsClickableAlarmSoundEvent);
        m_clickableAlarmSoundTask    = (SettingsClickable)findViewById(R.id.SettingsClickableAlarmSoundTask);
        m_clickableSoundAndVibrateSettings = (SettingsClickable)findViewById(R.id.SettingsClickableSoundAndVibrateSettings);
        m_checkAlwaysUseDefaultAlarmSound = (SettingsCheckBox)findViewById(R.id.CheckBoxAlwaysUseDefaultAlarmSound);
        m_clickableVolumeDefault     = (SettingsClickable)findViewById(R.id.SettingsClickableVolumeDefault);
        m_clickableVolumeCustom      = (SettingsClickable)findViewById(R.id.SettingsClickableVolumeCustom);
        m_clickableClearCustomAlarmDurations = (SettingsClickable)findViewById(R.id.SettingsClickableClearCustomAlarmDurations);

		m_spinnerAlarms.addOption(getString(R.string.never_ring), ALARM_RING_NEVER);
		m_spinnerAlarms.addOption(getString(R.string.ring_in_dejaoffice), ALARM_RING_DEJAOFFICE);
		m_spinnerAlarms.addOption(getString(R.string.ring_in_native), ALARM_RING_NATIVE);
		m_spinnerAlarms.addOption(getString(R.string.ring_in_both), ALARM_RING_BOTH);

		m_spinnerAlarms.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onRingAlarmChanged();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// The listener reads m_spinnerPersistent, which is assigned just below; this works because
		// the listener only runs on later check changes.
		m_checkPersistent.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				m_spinnerPersistent.setEnabled(checked);
			}
		});

		m_spinnerPersistent = (SettingsSpinner)findViewById(R.id.SpinnerPersistent);
		// Interval ids are milliseconds, e.g. 5 minutes is 1000*60*5 = 300000; loadSettings falls
		// back to 60000, the first entry, when nothing is stored.
		m_spinnerPersistent.addOption(getString(R.string.time_option_1min), 1000*60*1);
        m_spinnerPersistent.addOption(getString(R.string.time_option_5min), 1000*60*5);
		m_spinnerPersistent.addOption(getString(R.string.time_option_10min), 1000*60*10);
        m_spinnerPersistent.addOption(getString(R.string.time_option_15min), 1000*60*15);
		m_spinnerPersistent.addOption(getString(R.string.time_option_30min), 1000*60*30);

		// These calls assign m_spinnerSnooze and m_spinnerAlarmDefault, so they must run before
		// those fields get listeners below.
		fillDefaultSnoozeOptions();
		fillDefaultAlarmOptions();

		// Remembers the previous value before taking the new one, so a cancelled custom dialog can
		// restore it; picking the -2 entry opens the custom-duration dialog.
		m_spinnerAlarmDefault.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				m_lLastAlarmMins = m_lAlarmMins;
				m_lAlarmMins = m_spinnerAlarmDefault.getItemLong(position);
				if(m_lAlarmMins == -2) // custom value
					showDialog(DIALOG_CUSTOM_ALARM);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Midnight base, so each label shows a whole hour. The stored id is minutes after
		// midnight, e.g. 7:00 is 60*7 = 420.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		m_spinnerAlarmAlldayDefault = (SettingsSpinner)findViewById(R.id.SpinnerAlarmAlldayDefault);
		// -1 means no all-day alarm, which is also loadSettings' default.
		m_spinnerAlarmAlldayDefault.addOption(getString(R.string.alarm_none), -1);

		calendar.set(Calendar.HOUR_OF_DAY, 7);
		m_spinnerAlarmAlldayDefault.addOption(sTimeFormat.format(calendar.getTimeInMillis()), 60*7); // 7:00AM - number is minutes from 12AM

		calendar.set(Calendar.HOUR_OF_DAY, 8);
		m_spinnerAlarmAlldayDefault.addOption(sTimeFormat.format(calendar.getTimeInMillis()), 60*8); // 8:00AM

		calendar.set(Calendar.HOUR_OF_DAY, 9);
		m_spinnerAlarmAlldayDefault.addOption(sTimeFormat.format(calendar.getTimeInMillis()), 60*9); // 9:00AM

		calendar.set(Calendar.HOUR_OF_DAY, 10);
		m_spinnerAlarmAlldayDefault.addOption(sTimeFormat.format(calendar.getTimeInMillis()), 60*10); // 10:00AM

		calendar.set(Calendar.HOUR_OF_DAY, 11);
		m_spinnerAlarmAlldayDefault.addOption(sTimeFormat.format(calendar.getTimeInMillis()), 60*11); // 11:00AM

		calendar.set(Calendar.HOUR_OF_DAY, 12);
		m_spinnerAlarmAlldayDefault.addOption(sTimeFormat.format(calendar.getTimeInMillis()), 60*12); // 12:00PM

		// Mirrors the alarm-default listener, but the values are milliseconds.
		m_spinnerSnooze.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
				m_lSnoozeMilliseconds = m_spinnerSnooze.getItemLong(position);
				if(m_lSnoozeMilliseconds == -2) // custom value
					showDialog(DIALOG_CUSTOM_SNOOZE);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// 2 and 3 are the record types that onAlarmSound and onAlarmPicker use to choose between
		// the event sound and the task sound.
		m_clickableAlarmSoundEvent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAlarmSound(2); // event
			}
		});

        m_clickableAlarmSoundTask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAlarmSound(3); // task
            }
        });

		// Channel settings exist only from API 26, so on older versions a tap does nothing.
		m_clickableSoundAndVibrateSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if(App.GetSdkVersion() >= 26)
					onSoundAndVibrateSettings();
			}
		});

		// A long press offers recreating the notification channels or opening one channel's
		// settings; returning false leaves the event unconsumed.
		m_clickableSoundAndVibrateSettings.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				onSoundAndVibrateSettingsLongClick();
				return false;
			}
		});

		// The sound pickers only apply while sound is on, so their enabled state follows this
		// checkbox.
		m_checkPlaySound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				m_clickableAlarmSoundEvent.setEnabled(isChecked);
				m_clickableAlarmSoundTask.setEnabled(isChecked);
			}
		});

		// The layout may lack this spinner, hence the null checks here and wherever it is used.
		// Option 2 is offered only from API 21, and the whole control is hidden below API 16.
		m_spinnerNotificationStyle = (SettingsSpinner)findViewById(R.id.SettingsSpinnerNotificationStyle);
		if(m_spinnerNotificationStyle != null) {
			m_spinnerNotificationStyle.addOption(getString(R.string.notification_style_old), 0);
			m_spinnerNotificationStyle.addOption(getString(R.string.notification_style_new), 1);
			if(App.GetSdkVersion() >= 21)
				m_spinnerNotificationStyle.addOption(getString(R.string.notification_style_80), 2);

			// If the SDK version is lower than 16 then hide these settings
			if(App.GetSdkVersion() < 16)
				m_spinnerNotificationStyle.setVisibility(View.GONE);
		}

        // 0 and 1 are the values stored under snoozeNotification.
        m_spinnerSnoozeNotification = (SettingsSpinner)findViewById(R.id.SpinnerSnoozeNotification);
        m_spinnerSnoozeNotification.addOption(getString(R.string.option_automatic), 0);
        m_spinnerSnoozeNotification.addOption(getString(R.string.option_prompt), 1);

        // API 26 and later show one settings group and older versions the other. The click
        // handlers also re-check the version, so a tap on an older device does nothing.
        if(App.GetSdkVersion() >= 26) {
            findViewById(R.id.linearLayoutAlarmSettings80).setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayoutAlarmSettingsOlderThan80).setVisibility(View.GONE);
        } else {
            findViewById(R.id.linearLayoutAlarmSettings80).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutAlarmSettingsOlderThan80).setVisibility(View.VISIBLE);
        }

        m_clickableVolumeDefault.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(App.GetSdkVersion() >= 26)
                    onVolumeDefault();
            }
        });

        m_clickableVolumeCustom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(App.GetSdkVersion() >= 26)
                    onVolumeCustom();
            }
        });

        // Asks for confirmation before stored custom durations are dropped.
        m_clickableClearCustomAlarmDurations.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                onClearCustomAlarmDurationsPrompt();
            }
        });
	}

	/**
	 * Writes every control back to preferences, then decides whether scheduled alarms must be
	 * cancelled or rebuilt.
	 */
	@Override
	protected void saveSettings() {
		super.saveSettings();

		long lItemId;
		int iCancelAlarms = 0;
		// Nothing is saved without App.DB. App.AlarmDB is opened on demand, and if it still cannot
		// be opened nothing is saved either.
		if(App.DB==null)return;
		if(App.AlarmDB == null)
			App.openAlarmDatabase(getContext());
		if(App.AlarmDB==null)return;
		// iCancelAlarms becomes 1 when the persistent checkbox differs from the first-loaded
		// value, e.g. loaded 0 and now checked gives (false != true), which is true.
		if(m_lPersistentAlarmsOriginal == 1 != m_checkPersistent.isChecked())
			iCancelAlarms = 1;
		
		// Every preference write below is grouped in one App.DB transaction, closed by
		// endTransaction and checkCommitPrefs further down.
		App.DB.beginTransaction("AlarmOptionsActivity.saveSettings()");

		App.setPrefLong(getContext(), "calendarAlarmVibrate",           m_checkVibrate.isChecked() ? 1 : 0);
		App.setPrefLong(getContext(), "calendarAlarmSound",             m_checkPlaySound.isChecked() ? 1 : 0);
		App.setPrefLong(getContext(), "calendarAlarmInsistent",         m_checkPersistent.isChecked() ? 1 : 0);
		App.setPrefLong(getContext(), "calendarAlarmInsistentInterval", m_spinnerPersistent.getSelectedItemLong());
		App.setPrefLong(getContext(), "snoozeTime",                     m_spinnerSnooze.getSelectedItemLong());
		App.setPrefLong(getContext(), "alarmDefault",                   m_spinnerAlarmDefault.getSelectedItemLong());
		App.setPrefLong(getContext(), "alarmAlldayDefault",             m_spinnerAlarmAlldayDefault.getSelectedItemLong());
		if(m_checkNoAlarmSoundDuringMeetings != null)
			App.setPrefLong(getContext(), "noAlarmSoundDuringMeetings", m_checkNoAlarmSoundDuringMeetings.isChecked() ? 1 : 0);

		// The same values are mirrored into App.AlarmDB's own preferences; the ring-mode flags,
		// sound URIs and notification settings below go only to the App preferences.
		App.AlarmDB.setPrefLong("calendarAlarmVibrate",           m_checkVibrate.isChecked() ? 1 : 0);
		App.AlarmDB.setPrefLong("calendarAlarmSound",             m_checkPlaySound.isChecked() ? 1 : 0);
		App.AlarmDB.setPrefLong("calendarAlarmInsistent",         m_checkPersistent.isChecked() ? 1 : 0);
		App.AlarmDB.setPrefLong("calendarAlarmInsistentInterval", m_spinnerPersistent.getSelectedItemLong());
		App.AlarmDB.setPrefLong("snoozeTime",                     m_spinnerSnooze.getSelectedItemLong());
		App.AlarmDB.setPrefLong("alarmDefault",                   m_spinnerAlarmDefault.getSelectedItemLong());
		App.AlarmDB.setPrefLong("alarmAlldayDefault",             m_spinnerAlarmAlldayDefault.getSelectedItemLong());
		if(m_checkNoAlarmSoundDuringMeetings != null)
			App.AlarmDB.setPrefLong("noAlarmSoundDuringMeetings", m_checkNoAlarmSoundDuringMeetings.isChecked() ? 1 : 0);
		
		lItemId = m_spinnerAlarms.getSelectedItemLong();

		boolean bRingNative = false;
		boolean bRingDejaOffice = false;

		// ALARM_RING_NEVER, and any value outside 0 to 3, match no case and leave both flags
		// false. For example, ALARM_RING_NATIVE (2) stores ringAlarmInNative = 1 and
		// calendarAlarmRing = 0.
		switch((int)lItemId)
		{
			case ALARM_RING_BOTH:
				bRingNative = true;
				bRingDejaOffice = true;
				break;
			case ALARM_RING_DEJAOFFICE:
				bRingNative = false;
				bRingDejaOffice = true;
				break;
			case ALARM_RING_NATIVE:
				bRingNative = true;
				bRingDejaOffice = false;
				break;
		}

		App.setPrefLong(getContext(), "ringAlarmInNative",    bRingNative ? 1 : 0);
		App.setPrefLong(getContext(), "calendarAlarmRing",    bRingDejaOffice ? 1 : 0);

        // A URI equal to the system default ringtone or notification URI is stored as null, so
        // "default" is kept as an absent value; loadSettings then shows the default-alarm label.
        if(m_uriAlarmSoundEvent != null && (m_uriAlarmSoundEvent.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0 || m_uriAlarmSoundEvent.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0))
            m_uriAlarmSoundEvent = null;

        if(m_uriAlarmSoundTask != null && (m_uriAlarmSoundTask.compareTo(Settings.System.DEFAULT_RINGTONE_URI)  == 0 || m_uriAlarmSoundTask.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI)  == 0))
            m_uriAlarmSoundTask = null;

		App.setPrefStr(getContext(), "alarmSoundUriEvent", m_uriAlarmSoundEvent == null ? null : m_uriAlarmSoundEvent.toString());
        App.setPrefStr(getContext(), "alarmSoundUriTask", m_uriAlarmSoundTask == null ? null : m_uriAlarmSoundTask.toString());

		// The style is read before the new value is written, so the check after the commit can
		// tell whether it changed and which style the existing notifications used.
		boolean bNotificationStyle41 = AlarmBroadcast.isNotification41Style(getContext());
		if(m_spinnerNotificationStyle != null) {
			App.setPrefLong(getContext(), "notificationStyle41", m_spinnerNotificationStyle.getSelectedItemLong());

			// Force the style setting to be re-read
			AlarmBroadcast.isNotification41Style(getContext(), true);
		}

        App.setPrefLong(getContext(), "snoozeNotification", m_spinnerSnoozeNotification.getSelectedItemLong());

        App.setPrefBool(getContext(), "alarmAlwaysUseDefaultSound", m_checkAlwaysUseDefaultAlarmSound.isChecked());
		
		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);
		
		// If the notification style changes we want to force a rebuild
		if(bNotificationStyle41 != AlarmBroadcast.isNotification41Style(getContext()))
			iCancelAlarms = 1;

		// With calendarAlarmRing off, every scheduled alarm is cancelled whatever else changed;
		// otherwise alarms are rebuilt only when iCancelAlarms was set.
		if(bRingDejaOffice == false)
		{
			AlarmDatabase.cancelAlarms(getContext());
		}else
		{
			if(iCancelAlarms == 1)
			{
                Log.d(TAG, "Rebuilding alarms due to settings changes");
				AlarmDatabase.cancelAlarms(getContext());

                // Notifications are dismissed using bNotificationStyle41, the style captured
                // before the save; setNextAlarm then schedules again from the new settings.
                if(bNotificationStyle41)
                    AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
                else {
                    EventAlarm.dismissNotificationMgr(getContext(), 0);
                    TaskAlarm.dismissNotificationMgr(getContext(), 0);
                }

                if(App.AlarmDB != null)
					App.AlarmDB.setNextAlarm();
			}
		}
	}

	/**
	 * Reads the stored preferences into the controls, with defaults for absent keys: vibrate on,
	 * sound off, persistent on, calendarAlarmRing on, native off, snooze 300000 ms (5 minutes),
	 * alarm 15 minutes, no all-day alarm.
	 */
	@Override
	protected void loadSettings()
	{
		super.loadSettings();
		if(App.DB==null)return;

        m_bRingAlarm = App.getPrefLong("calendarAlarmRing", 1) == 1;

		long lItemId;
        long lCalendarAlarmVibrate;
        long lCalendarAlarmSound;
        long lCalendarAlarmInsistent;
		long lCalendarAlarmRing;
        long lRingAlarmInNative;
        long lNoAlarmSoundDuringMeetings;

        lCalendarAlarmVibrate = App.getPrefLong("calendarAlarmVibrate", 1);
        lCalendarAlarmSound = App.getPrefLong("calendarAlarmSound", 0);
        lCalendarAlarmInsistent = App.getPrefLong("calendarAlarmInsistent", 1);
		lCalendarAlarmRing = App.getPrefLong("calendarAlarmRing", 1);
		lRingAlarmInNative = App.getPrefLong("ringAlarmInNative", 0);
		lNoAlarmSoundDuringMeetings = App.getPrefLong("noAlarmSoundDuringMeetings", 0);
		
		// Only the first load records the original, so a reload after the user toggles the
		// checkbox does not move the baseline that saveSettings compares against.
		if(m_lPersistentAlarmsOriginal == -1)
			m_lPersistentAlarmsOriginal = lCalendarAlarmInsistent;// Keep track of the original setting

		// A flag pair other than 0 and 1 values matches no branch and leaves the spinner
		// unchanged.
		if(lCalendarAlarmRing == 0 && lRingAlarmInNative == 0)
			m_spinnerAlarms.setOption(ALARM_RING_NEVER);
		else if(lCalendarAlarmRing == 1 && lRingAlarmInNative == 0)
			m_spinnerAlarms.setOption(ALARM_RING_DEJAOFFICE);
		else if(lCalendarAlarmRing == 0 && lRingAlarmInNative == 1)
			m_spinnerAlarms.setOption(ALARM_RING_NATIVE);
		else if(lCalendarAlarmRing == 1 && lRingAlarmInNative == 1)
			m_spinnerAlarms.setOption(ALARM_RING_BOTH);

		m_checkVibrate.setChecked(lCalendarAlarmVibrate == 1);
		m_checkPlaySound.setChecked(lCalendarAlarmSound == 1);
		m_checkPersistent.setChecked(lCalendarAlarmInsistent == 1);
		if(m_checkNoAlarmSoundDuringMeetings != null)
			m_checkNoAlarmSoundDuringMeetings.setChecked(lNoAlarmSoundDuringMeetings == 1);

		// Applies the enabled states for the loaded ring mode. On API 33 and later this may also
		// request POST_NOTIFICATIONS if the stored mode has calendarAlarmRing on.
		onRingAlarmChanged();

		m_spinnerPersistent.setEnabled(lCalendarAlarmInsistent == 1);

		// A default of 60000 ms selects the 1-minute interval.
		long lId = App.getPrefLong("calendarAlarmInsistentInterval", 1000 * 60);

		m_spinnerPersistent.setOption(lId);

		setSnoozeMilliseconds((int)App.getPrefLong("snoozeTime", 300000));
		// Values of -2 or below become -1 (none), so loading never selects the custom entry, which
		// the listener treats as a request to open the custom dialog.
		lItemId = App.getPrefLong("alarmDefault", 15);
		if(lItemId <= -2)
			lItemId = -1;
		
		setAlarmMins((int)lItemId);
		lItemId = App.getPrefLong("alarmAlldayDefault", -1);
		m_spinnerAlarmAlldayDefault.setOption(lItemId);

		if(lCalendarAlarmSound == 0)
		{
			m_clickableAlarmSoundEvent.setEnabled(false);
			m_clickableAlarmSoundTask.setEnabled(false);
		}

		if(m_spinnerNotificationStyle != null)
			m_spinnerNotificationStyle.setOption(AlarmBroadcast.getNotificationStyle(getContext(), true));

        m_spinnerSnoozeNotification.setOption(App.getPrefLong("snoozeNotification", 0));

        // A stored URI is kept only if RingtoneManager resolves it; otherwise the field goes back
        // to null and the label to the default alarm. An exception also leaves the default label.
        try {
            String sEventUri = App.getPrefStr("alarmSoundUriEvent", null);
            String sName = getString(R.string.default_alarm);

            if(sEventUri != null && sEventUri.length() > 0) {
                m_uriAlarmSoundEvent = Uri.parse(sEventUri);

                Ringtone ringtone = RingtoneManager.getRingtone(getContext(), m_uriAlarmSoundEvent);
                if (ringtone != null)
                    sName = ringtone.getTitle(getContext());
                else
                    m_uriAlarmSoundEvent = null;
            }
            m_clickableAlarmSoundEvent.setDescription(sName);
        } catch (Exception ex) {
            Log.e(TAG, "loadSettings() Notification sound lookup exception (event)", ex);
            m_clickableAlarmSoundEvent.setDescription(getString(R.string.default_alarm));
        }

        // The same lookup and fallback for the task sound.
        try {
            String sTaskUri = App.getPrefStr("alarmSoundUriTask", null);
            String sName = getString(R.string.default_alarm);

            if(sTaskUri != null && sTaskUri.length() > 0) {
                m_uriAlarmSoundTask = Uri.parse(sTaskUri);

                Ringtone ringtone = RingtoneManager.getRingtone(getContext(), m_uriAlarmSoundTask);
                if (ringtone != null)
                    sName = ringtone.getTitle(getContext());
                else
                    m_uriAlarmSoundTask = null;
            }
            m_clickableAlarmSoundTask.setDescription(sName);
        } catch (Exception ex) {
            Log.e(TAG, "loadSettings() Notification sound lookup exception (task)", ex);
            m_clickableAlarmSoundTask.setDescription(getString(R.string.default_alarm));
        }

        // Hands the checkbox state after a tap to onPlaySoundChecked, which may raise muted
        // volumes.
        m_checkPlaySound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onPlaySoundChecked(((SettingsCheckBox)v).isChecked());
			}
		});

        m_checkAlwaysUseDefaultAlarmSound.setChecked(App.getPrefBool("alarmAlwaysUseDefaultSound"));
	}

	/**
	 * Enables or disables the alarm controls for the selected ring mode; only modes 1 and 3, the
	 * ones with calendarAlarmRing on, enable them.
	 */
	protected void onRingAlarmChanged()
	{
		final long lItemId = m_spinnerAlarms.getSelectedItemLong();
		// On API 33 and later, a mode with calendarAlarmRing on needs POST_NOTIFICATIONS. Without
		// it the method requests the permission and returns, leaving the control states to the
		// callbacks.
		if(App.GetSdkVersion() >= 33 && !hasPermission("android.permission.POST_NOTIFICATIONS") && (lItemId == ALARM_RING_DEJAOFFICE || lItemId == ALARM_RING_BOTH)) {
			requestPermission("android.permission.POST_NOTIFICATIONS", new Runnable() {
				@Override
				public void run() {
					// Granted: the re-run now passes the permission check and applies the enabled
					// states, then the chosen mode is selected again, e.g. 3 gives flags 1 and 1
					// and selects ALARM_RING_BOTH.
					onRingAlarmChanged();

					long lCalendarAlarmRing = (lItemId == ALARM_RING_DEJAOFFICE || lItemId == ALARM_RING_BOTH) ? 1 : 0;
					long lRingAlarmInNative = (lItemId == ALARM_RING_NATIVE || lItemId == ALARM_RING_BOTH) ? 1 : 0;
					if(lCalendarAlarmRing == 0 && lRingAlarmInNative == 0)
						m_spinnerAlarms.setOption(ALARM_RING_NEVER);
					else if(lCalendarAlarmRing == 1 && lRingAlarmInNative == 0)
						m_spinnerAlarms.setOption(ALARM_RING_DEJAOFFICE);
					else if(lCalendarAlarmRing == 0 && lRingAlarmInNative == 1)
						m_spinnerAlarms.setOption(ALARM_RING_NATIVE);
					else if(lCalendarAlarmRing == 1 && lRingAlarmInNative == 1)
						m_spinnerAlarms.setOption(ALARM_RING_BOTH);
				}
			}, new Runnable() {
				@Override
				public void run() {
					// Refused: the selection falls back to the stored ringAlarmInNative flag
					// alone, where 1 selects ALARM_RING_NATIVE and 0 selects ALARM_RING_NEVER.
					m_iAlarmEnableFailureCount++;

					// Reset the value to what it was previously
					long lRingAlarmInNative = App.getPrefLong("ringAlarmInNative", 0);
					if(lRingAlarmInNative == 0)
						m_spinnerAlarms.setOption(ALARM_RING_NEVER);
					else if(lRingAlarmInNative == 1)
						m_spinnerAlarms.setOption(ALARM_RING_NATIVE);

					// If we failed twice show the app notification settings
					if(m_iAlarmEnableFailureCount >= 2) {
						Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
						startActivity(intent);
					}
				}
			});

			return;
		}

		boolean bEnabled = (lItemId == ALARM_RING_DEJAOFFICE || lItemId == ALARM_RING_BOTH);

		m_checkVibrate.setEnabled(bEnabled);
		m_checkPlaySound.setEnabled(bEnabled);
		m_checkPersistent.setEnabled(bEnabled);
		m_spinnerSnooze.setEnabled(bEnabled);
		m_spinnerAlarmDefault.setEnabled(bEnabled);

		if(m_checkNoAlarmSoundDuringMeetings != null)
			m_checkNoAlarmSoundDuringMeetings.setEnabled(bEnabled);

		m_spinnerAlarmAlldayDefault.setEnabled(bEnabled);
		// The interval spinner needs both an enabling ring mode and a checked persistent checkbox.
		bEnabled &= m_checkPersistent.isChecked();
		m_spinnerPersistent.setEnabled(bEnabled);
	}

	/**
	 * Snooze options with ids in milliseconds, including the -2 custom entry.
	 */
	public static SpinnerItem[] getSnoozeOptions(Context context)
    {
		return getSnoozeOptions(context, true);
	}

    /**
     * lCustomValue -1 adds no extra entry.
     */
    public static SpinnerItem[] getSnoozeOptions(Context context, boolean bAllowCustom)
    {
		return getSnoozeOptions(context, bAllowCustom, -1);
	}

    /**
     * Builds the fixed list in ascending order with the optional -2 custom entry last. It then
     * merges in lCustomValue when positive and every custom time stored in App.DB; each merge
     * keeps ascending order and skips duplicates.
     */
    public static SpinnerItem[] getSnoozeOptions(Context context, boolean bAllowCustom, long lCustomValue)
    {
        ArrayList<SpinnerItem> array = new ArrayList<SpinnerItem>();

        array.add(new SpinnerItem(context.getString(R.string.time_option_1min), 60000));
        array.add(new SpinnerItem(context.getString(R.string.time_option_2min), 120000));
        array.add(new SpinnerItem(context.getString(R.string.time_option_3min), 180000));
        array.add(new SpinnerItem(context.getString(R.string.time_option_5min), 300000));
        array.add(new SpinnerItem(context.getString(R.string.time_option_10min), 600000));
        array.add(new SpinnerItem(context.getString(R.string.time_option_15min), 900000));
        array.add(new SpinnerItem(context.getString(R.string.time_option_20min), 1200000));
        array.add(new SpinnerItem(context.getString(R.string.time_option_30min), 1800000));
        array.add(new SpinnerItem(context.getString(R.string.time_option_1hour), 3600000));
        array.add(new SpinnerItem(context.getString(R.string.time_option_2hours), 7200000));
        array.add(new SpinnerItem(context.getString(R.string.time_day_1), 86400000));
        array.add(new SpinnerItem(context.getString(R.string.time_day_2), 172800000));
        if(bAllowCustom)
            array.add(new SpinnerItem(context.getString(R.string.custom_snooze), -2));

        if(lCustomValue > 0)
            addCustomSnoozeOption(context, array, bAllowCustom, lCustomValue);

        // Add stored custom values
        if(App.DB != null) {
            ArrayList<Long> customSnoozeTimes = App.DB.getCustomSnoozeTimes();
            if(customSnoozeTimes != null && customSnoozeTimes.size() > 0) {
                for(Long customSnoozeTime : customSnoozeTimes) {
                    addCustomSnoozeOption(context, array, bAllowCustom, customSnoozeTime);
                }
            }
        }

        return array.toArray(new SpinnerItem[array.size()]);
    }

    /**
     * Inserts before the first entry whose id is larger, e.g. 1500000 (25 minutes) lands before
     * 1800000 (30 minutes); -2 is below any positive value, so it is never that entry. A value
     * above all others goes just before the last entry when custom is allowed, e.g. 259200000 (3
     * days) before -2, and is appended otherwise. Values of zero or less are ignored.
     */
    private static void addCustomSnoozeOption(Context context, ArrayList<SpinnerItem> array, boolean bAllowCustom, long lCustomValueMilliseconds)
    {
        if(lCustomValueMilliseconds <= 0)
            return;

        int i;
        int index = -1;
        int iLen = array.size();

        // Do not allow duplicate values
        boolean bDuplicate = false;

        // The label comes from whole minutes while the id keeps the full milliseconds, so a value
        // that is not a whole minute gets a label rounded down.
        int minutes = (int)(lCustomValueMilliseconds/60000);
        String sName = Utility.getDuration(context, minutes);

        // Determine whether to insert a new value at the top, bottom or middle
        for(i=0;i<iLen;i++) {
            if (lCustomValueMilliseconds == array.get(i).m_lId) {
                bDuplicate = true;
                index = -2;
                break;
            } else if (lCustomValueMilliseconds < array.get(i).m_lId) {
                index = i;
                break;
            }
        }

        if(!bDuplicate) {
            // The value is the highest, keep it before the custom option
            if (index == -1 && bAllowCustom)
                index = iLen - 1;

            if (index >= 0)
                array.add(index, new SpinnerItem(sName, lCustomValueMilliseconds));
            else
                array.add(new SpinnerItem(sName, lCustomValueMilliseconds));
        }
    }

    /**
     * Alarm lead times in minutes: -1 is none, 10080 is one week and -2 is the custom entry kept
     * last. Custom times stored in App.DB are merged in.
     */
    public static SpinnerItem[] getAlarmOptions(Context context)
    {
        ArrayList<SpinnerItem> array = new ArrayList<SpinnerItem>();
        array.add(new SpinnerItem(context.getString(R.string.alarm_none), -1));
        array.add(new SpinnerItem(context.getString(R.string.time_minute_0), 0));
        array.add(new SpinnerItem(context.getString(R.string.time_minute_5), 5));
        array.add(new SpinnerItem(context.getString(R.string.time_minute_10), 10));
        array.add(new SpinnerItem(context.getString(R.string.time_minute_15), 15));
        array.add(new SpinnerItem(context.getString(R.string.time_minute_30), 30));
        array.add(new SpinnerItem(context.getString(R.string.time_minute_45), 45));
        array.add(new SpinnerItem(context.getString(R.string.time_hour_1), 60));
        array.add(new SpinnerItem(context.getString(R.string.time_hour_2), 120));
        array.add(new SpinnerItem(context.getString(R.string.time_hour_3), 180));
        array.add(new SpinnerItem(context.getString(R.string.time_hour_12), 720));
        array.add(new SpinnerItem(context.getString(R.string.time_day_1), 1440));
        array.add(new SpinnerItem(context.getString(R.string.time_day_2), 2880));
        array.add(new SpinnerItem(context.getString(R.string.time_week_1), 10080));
        array.add(new SpinnerItem(context.getString(R.string.custom_alarm), -2));

        // Add stored custom values
        if(App.DB != null) {
            ArrayList<Long> customAlarmTimes = App.DB.getCustomAlarmTimes();
            if(customAlarmTimes != null && customAlarmTimes.size() > 0) {
                for(Long customSnoozeTime : customAlarmTimes) {
                    addCustomAlarmOption(context, array, customSnoozeTime);
                }
            }
        }

        return array.toArray(new SpinnerItem[array.size()]);
    }

    /**
     * Custom alarm times are stored in milliseconds but this list uses minutes, so the value is
     * divided by 60000 first, e.g. 1200000 becomes 20 and goes before the 30 entry. A value under
     * 60000 becomes 0 and is dropped as a duplicate of the 0-minute entry. With nothing larger,
     * the value goes before the last entry, the -2 custom option.
     */
    private static void addCustomAlarmOption(Context context, ArrayList<SpinnerItem> array, long lCustomValueMilliseconds)
    {
        if(lCustomValueMilliseconds <= 0)
            return;

        int i;
        int index = -1;
        int iLen = array.size();

        // Do not allow duplicate values
        boolean bDuplicate = false;

        int minutes = (int)(lCustomValueMilliseconds/60000);
        String sName = Utility.getDuration(context, minutes);

        // Determine whether to insert a new value at the top, bottom or middle
        for(i=0;i<iLen;i++) {
            if (minutes == array.get(i).m_lId) {
                bDuplicate = true;
                index = -2;
                break;
            } else if (minutes < array.get(i).m_lId) {
                index = i;
                break;
            }
        }

        if(!bDuplicate) {
            // The value is the highest, keep it before the custom option
            if (index == -1)
                index = iLen - 1;

            if (index >= 0)
                array.add(index, new SpinnerItem(sName, minutes));
            else
                array.add(new SpinnerItem(sName, minutes));
        }
    }

    /**
     * Builds the two custom-duration dialogs by id; their dismiss listeners apply the result.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = super.onCreateDialog(id);

		switch (id)
		{
			case DIALOG_CUSTOM_ALARM:
				CustomAlarmDialog dlgAlarm = new CustomAlarmDialog(getContext());

				dlgAlarm.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						CustomAlarmDialog d = (CustomAlarmDialog)dialog;
						// Accepted: the minutes are selected, added as a new entry if needed, and
						// stored through App.DB in milliseconds, e.g. 20 minutes as 1200000.
						// Cancelled: the value held before the custom pick is selected again.
						if(!d.m_bCanceled) {
							setAlarmMins(d.m_iAlarmMinutes);
                            App.DB.updateCustomAlarmTimes(d.m_iAlarmMinutes * 60000);
                        }
						else
							setAlarmMins((int)m_lLastAlarmMins);
					}
				});

				dlg = dlgAlarm;
				break;

            case DIALOG_CUSTOM_SNOOZE:
                CustomAlarmDialog dlgSnooze = new CustomAlarmDialog(getContext());

                dlgSnooze.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        CustomAlarmDialog d = (CustomAlarmDialog)dialog;
                        // Accepted values arrive in minutes and are converted to milliseconds;
                        // after a cancel, only a positive previous value is restored.
                        if(!d.m_bCanceled) {
                            setSnoozeMilliseconds(d.m_iAlarmMinutes * 60000);
                            App.DB.updateCustomSnoozeTimes(d.m_iAlarmMinutes * 60000);
                        }
                        else if(m_lLastSnoozeMilliseconds > 0)
                            setSnoozeMilliseconds(m_lLastSnoozeMilliseconds);
                    }
                });

                dlg = dlgSnooze;
                break;
		}

		return(dlg);
	}

	/**
	 * Seeds the dialog with the value held before the custom pick. m_iAlarmMinutes is in minutes,
	 * so the snooze milliseconds are divided by 60000, e.g. 300000 gives 5; a negative previous
	 * value leaves the dialog's own value.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);
		switch (id)
		{
			case DIALOG_CUSTOM_ALARM:
				CustomAlarmDialog dlgCustomAlarm = ((CustomAlarmDialog)dlg);
				if(m_lLastAlarmMins >= 0)
				{
					dlgCustomAlarm.m_iAlarmMinutes = (int)m_lLastAlarmMins;
				}
				break;

			case DIALOG_CUSTOM_SNOOZE:
                CustomAlarmDialog dlgCustomSnooze = ((CustomAlarmDialog)dlg);
                if(m_lLastSnoozeMilliseconds >= 0)
                {
                    dlgCustomSnooze.m_iAlarmMinutes = (int)m_lLastSnoozeMilliseconds/60000;
                }
                break;
		}
	}

	protected void setAlarmMins(int value)
	{
		setSpinnerTime(value, m_spinnerAlarmDefault, 1); // 1 minute per option
	}

	/**
	 * Values arrive in milliseconds, and the divisor lets setSpinnerTime build minute-based
	 * labels.
	 */
	protected void setSnoozeMilliseconds(long lValue)
	{
		setSpinnerTime((int)lValue, m_spinnerSnooze, 60000); // 60000 milliseconds per option
	}

	/**
	 * Selects the entry whose id equals iValue, or else appends one labelled in the largest unit
	 * that divides evenly. iValue/iDivisor gives minutes: 20160 gives 2 weeks, 4320 gives 3 days,
	 * 180 gives 3 hours, and 90 stays 90 minutes.
	 */
	protected void setSpinnerTime(int iValue, SettingsSpinner spinner, int iDivisor)
	{
		int iItem = -1;
		long lValue;
		int iCount;
		boolean b = false;
		
		iCount = spinner.getCount();
		// The loop runs to the end, so with repeated ids the last match wins.
		for(int i=0;i<iCount;i++)
		{
			lValue = spinner.getItemLong(i);
			if(lValue == iValue)
			{
				iItem = i;
				b = true;
			}
		}
		if(b==false)
		{
			int iSetValue = iValue/iDivisor;
			int iFactor = 1;
			String sName;
			if(iSetValue%(60 * 24 * 7) == 0)
			{
				iFactor = 60 * 24 * 7;
				sName = getContext().getString(R.string.time_week_x);
			}else if(iSetValue%(60 * 24) == 0)
			{
				iFactor = 60 * 24;
				sName = getContext().getString(R.string.time_day_x);
			}else if(iSetValue%(60) == 0)
			{
				iFactor = 60;
				sName = getContext().getString(R.string.time_hour_x);
			}else
			{
				sName = getContext().getString(R.string.time_minute_x);
			}
			
			iSetValue /= iFactor;
			
			// The chosen label string carries a %d placeholder that is replaced by the count.
			sName = sName.replace("%d", Integer.toString(iSetValue));
			// The id keeps the original unit (minutes or milliseconds), not the divided count, so
			// saveSettings stores the same unit the spinner was built with.
			spinner.addOption(sName, iValue);
			
			iItem = spinner.getCount()-1;
		}
		
		if(iItem>=0)
			spinner.setSelection(iItem);
	}

	/**
	 * Type 2 edits the event sound and any other value edits the task sound; the picker result is
	 * routed to onAlarmPicker with the same type.
	 */
	protected void onAlarmSound(final int iRecordType)
	{
        Uri uri = (iRecordType == 2) ? m_uriAlarmSoundEvent : m_uriAlarmSoundTask;
		showAlarmPicker(uri, new BaseActivity.ShowAlarmPickerCallback() {
			@Override
			public void onShowAlarmPicker(Uri uri) {
				onAlarmPicker(uri, iRecordType);
			}
		});
	}

	/**
	 * A null URI changes nothing. The system default URIs store a null preference and show the
	 * default label. Any other URI is stored as a string at once, before saveSettings runs, and
	 * its title is shown if RingtoneManager resolves it; otherwise the label stays as it was.
	 */
	protected void onAlarmPicker(final Uri uri, int iRecordType)
	{
		String key = "alarmSoundUriTask";

		if(iRecordType == 2)
			key = "alarmSoundUriEvent";

        if(uri != null) {
			String sName = null;
			
			if(uri.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0 || uri.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0) {
				sName = getString(R.string.default_alarm);
				App.setPrefStr(key, null);
			} else {
				Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
				if(ringtone != null) {
					sName = ringtone.getTitle(getContext());
				}
				App.setPrefStr(key, uri.toString());
			}

			if(sName != null) {
				if(iRecordType == 2)
					m_clickableAlarmSoundEvent.setDescription(sName);
				else
					m_clickableAlarmSoundTask.setDescription(sName);
			}

            // The field may hold a system default URI; saveSettings maps that back to null before
            // storing.
            if(iRecordType == 2) {
                m_uriAlarmSoundEvent = uri;
            } else {
                m_uriAlarmSoundTask = uri;
            }
        }
	}
	
	/**
	 * When sound is switched on, any muted alarm, ring or notification stream is raised to half
	 * its maximum using integer division, e.g. a maximum of 7 gives 3; flag 0 shows no volume
	 * panel. Unchecking changes nothing, and volumes are logged before and after.
	 */
	protected void onPlaySoundChecked(boolean bChecked)
	{
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if(bChecked)
		{
			logVolumes(audio);
			
			// If a volume is muted then set it to 50%
			try
			{
				// setStreamVolume can throw, e.g. a SecurityException when Do Not Disturb blocks
				// the change, so the whole block is guarded and the failure only logged.
				if(audio.getStreamVolume(AudioManager.STREAM_ALARM) == 0)
					audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2, 0);
				if(audio.getStreamVolume(AudioManager.STREAM_RING) == 0)
					audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, 0);
                if(audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0)
                    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2, 0);
			}catch(Exception ex)
			{
				Log.e(TAG, "onPlaySoundChecked()", ex);
			}
			
			logVolumes(audio);
		}
	}

	/**
	 * Log all volumes to console
	 */
	protected void logVolumes(AudioManager audio)
	{
		Log.d(TAG, "logVolumes()");
		logVolume(AudioManager.STREAM_ALARM, audio);
		logVolume(AudioManager.STREAM_MUSIC, audio);
        logVolume(AudioManager.STREAM_NOTIFICATION, audio);
        logVolume(AudioManager.STREAM_RING, audio);
        logVolume(AudioManager.STREAM_SYSTEM, audio);
        logVolume(AudioManager.STREAM_VOICE_CALL, audio);
	}

	/**
	 * Log the volume of a given stream type to console
	 */
	protected void logVolume(final int iStreamType, AudioManager audio)
	{
		try
		{
			String sType;
			
			// Stream types other than the six listed are labelled Other.
			switch(iStreamType)
			{
			case AudioManager.STREAM_ALARM:
				sType = "Alarm";
				break;
			case AudioManager.STREAM_MUSIC:
				sType = "Music";
				break;
			case AudioManager.STREAM_NOTIFICATION:
				sType = "Notification";
				break;
			case AudioManager.STREAM_RING:
				sType = "Ring";
				break;
			case AudioManager.STREAM_SYSTEM:
				sType = "System";
				break;
			case AudioManager.STREAM_VOICE_CALL:
				sType = "Voice";
				break;
			default:
				sType = "Other";
				break;
			}

			Log.d(TAG, "logVolume(" + sType + "): " + audio.getStreamVolume(iStreamType) + " of " + audio.getStreamMaxVolume(iStreamType));
		}catch(Exception ex)
		{
			Log.e(TAG, "logVolume(" + iStreamType + ")", ex);
		}
	}

	/**
	 * Opens the system notification settings for this package; the caller invokes it only on API
	 * 26 and later.
	 */
	protected void onSoundAndVibrateSettings()
	{
		Log.d(TAG, "onSoundAndVibrateSettings()");
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

		startActivity(intent);
	}

	/**
	 * Entry 0 recreates the notification channels. Further entries get ids counting up from 1 and
	 * carry the id of a channel that has a sound, so the handler can open that channel's settings.
	 */
	protected void onSoundAndVibrateSettingsLongClick()
	{
		ArrayList<GenericOptionList.GenericOption> array = new ArrayList<GenericOptionList.GenericOption>();
		long lId = 1;

		array.add(new GenericOptionList.GenericOption(0, getString(R.string.recreate_notification_channels)));
		// Notification channels exist only from API 26, so older versions list just the recreate
		// entry.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager nm = getContext().getSystemService(NotificationManager.class);
			List<NotificationChannel> list = nm.getNotificationChannels();
			for(NotificationChannel channel : list) {
				if(channel.getSound() != null)
					array.add(new GenericOptionList.GenericOption(lId++, Utility.getString(getString(R.string.channel_settings), channel.getName().toString()), channel.getId()));
			}
		}

		showGenericSelection(array, null, false, new BaseActivity.SelectionDlgCallback() {
			@Override
			public void onResult(ArrayList<Object> list, boolean[] checked, int which) {
				if(list != null && list.size() > 0)
				{
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption) list.get(0);
					if(option != null)
					{
						// A non-zero id marks a channel entry, whose object is the channel id
						// string.
						if((int) option.m_lID != 0) {
							openNotificationSettingsForChannel((String)option.m_oObject);
						} else {
							if(App.GetSdkVersion() >= 26)
								AlarmBroadcast.createNotificationChannel(getContext(), true);
						}
					}
				}
			}
			public void onCancel()
			{
			}
		});
	}

	/**
	 * Open the notification settings dialog for a given notification channel
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void openNotificationSettingsForChannel(String sChannelId)
	{
		if(sChannelId == null || sChannelId.length() == 0)
		{
			Log.e(TAG, "openNotificationSettingsForChannel() invalid channel id");
			return;
		}

		// The version check keeps the API 26 channel settings action away from older systems.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			openNotificationSettingsForChannel26(sChannelId);
	}

	/**
	 * Open the notification settings dialog for a given notification channel
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void openNotificationSettingsForChannel26(String sChannelId)
	{
		if(sChannelId == null || sChannelId.length() == 0)
		{
			Log.e(TAG, "openNotificationSettingsForChannel26() invalid channel id");
			return;
		}

		Log.d(TAG, "openNotificationSettingsForChannel26(" + sChannelId + ")");

		try
		{
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_CHANNEL_ID, sChannelId);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
			// startActivity can throw ActivityNotFoundException when no settings screen handles
			// the action, so the call is caught and logged.
			startActivity(intent);
		}catch(Exception ex)
		{
			Log.e(TAG, "openNotificationSettingsForChannel26(" + sChannelId + ")");
		}
	}

    /**
     * Sets the notification stream to its current level with FLAG_SHOW_UI, which leaves the volume
     * unchanged and only brings up the system volume panel for that stream.
     */
    private void onVolumeDefault()
    {
        try {
            AudioManager audio = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
            int iVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

            audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, iVolume, AudioManager.FLAG_SHOW_UI);
        } catch(Exception ex) {
            Log.e(TAG, "onVolumeDefault()", ex);
        }
    }

    /**
     * The same approach for the alarm stream.
     */
    private void onVolumeCustom()
    {
        try {
            AudioManager audio = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
            int iVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);

            audio.setStreamVolume(AudioManager.STREAM_ALARM, iVolume, AudioManager.FLAG_SHOW_UI);
        } catch(Exception ex) {
            Log.e(TAG, "onVolumeCustom()");
        }
    }

    /**
     * Clears and refills the alarm-default spinner from getAlarmOptions, so it also picks up
     * custom times stored in App.DB. It assigns m_spinnerAlarmDefault, which initializeView relies
     * on before adding its listener.
     */
    private void fillDefaultAlarmOptions()
    {
        m_spinnerAlarmDefault = (SettingsSpinner)findViewById(R.id.SpinnerAlarmDefault);
        m_spinnerAlarmDefault.clearOptions();

        // Add options from array
        SpinnerItem[] options = getAlarmOptions(this);

        for(int i = 0;i < options.length;i++) {
            m_spinnerAlarmDefault.addOption(options[i].m_sName, options[i].m_lId);
        }
    }

    /**
     * The same for the snooze spinner; getSnoozeOptions(this) includes the -2 custom entry and the
     * stored custom times.
     */
    private void fillDefaultSnoozeOptions()
    {
        m_spinnerSnooze = (SettingsSpinner)findViewById(R.id.SpinnerSnooze);
        m_spinnerSnooze.clearOptions();

        // Add options from array
        SpinnerItem[] options = getSnoozeOptions(this);

        for(int i = 0;i < options.length;i++) {
            m_spinnerSnooze.addOption(options[i].m_sName, options[i].m_lId);
        }
    }

    /**
     * Only Yes clears the durations; No has no listener and just closes the dialog.
     */
    private void onClearCustomAlarmDurationsPrompt()
    {
        Log.d(TAG, "onClearCustomAlarmDurationsPrompt()");

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle(R.string.app_name);
        alert.setMessage(R.string.clear_custom_alarm_durations_verify);

        alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                onClearCustomAlarmDurations();
            }
        });

        alert.setNegativeButton(R.string.No, null);
        alert.show();
    }

    /**
     * Writes 0 into four alarm slots and four snooze slots, then rebuilds both spinners from the
     * stored lists; the add methods skip values of zero or less.
     */
    private void onClearCustomAlarmDurations()
    {
        Log.d(TAG, "onClearCustomAlarmDurations()");

        for(int i = 0;i < 4;i++)
            App.setPrefLong(getContext(), CLPreferences.PREF_KEY_CUSTOM_ALARM_VALUE_X(i), 0);

        for(int i = 0;i < 4;i++)
            App.setPrefLong(getContext(), CLPreferences.PREF_KEY_CUSTOM_SNOOZE_VALUE_X(i), 0);

        // Refresh values
        fillDefaultAlarmOptions();
        fillDefaultSnoozeOptions();
    }
}
