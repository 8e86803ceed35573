/*
 * Settings screen for alarm behaviour: ring mode, vibrate, sound, persistent repeat, snooze,
 * default reminder times and notification style. initializeView must run first because it looks up
 * every widget and fills the spinners that loadSettings and saveSettings read. loadSettings fills
 * the widgets from stored preferences; saveSettings writes them back to the app preferences and
 * mirrors most of them into the alarm database. Choosing the custom entry (id -2) in the snooze or
 * default-alarm spinner opens a duration dialog; its result is selected through setSpinnerTime and
 * stored as a custom time, so later option lists include it. After saving, alarms are cancelled
 * when in-app ringing is off, or rebuilt when an alarm-affecting preference changed.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.Utility.SpinnerItem;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Keeps each sound URI and the last spinner values in fields, so a cancelled custom dialog can
 * restore the previous choice and a save can compare against what was loaded.
 */
public class AlarmOptionsActivity extends BaseOptionsActivity {
	// Dialog Ids
	public static final int DIALOG_CUSTOM_ALARM = 1;
	/**
	 * Ids passed to showDialog, and switched on in onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_CUSTOM_SNOOZE = 2;
	
	/**
	 * Item ids of the ring-mode spinner; saveSettings maps each to the pair of preferences
	 * calendarAlarmRing and ringAlarmInNative, and loadSettings maps the pair back.
	 */
	protected static final int ALARM_RING_NEVER = 0;
	protected static final int ALARM_RING_DEJAOFFICE = 1;
	protected static final int ALARM_RING_NATIVE = 2;
	protected static final int ALARM_RING_BOTH = 3;
	
	private SettingsCheckBox m_checkVibrate = null;
	private SettingsCheckBox m_checkPlaySound = null;
	private SettingsCheckBox m_checkPersistent = null;
	private SettingsCheckBox m_checkNoAlarmSoundDuringMeetings = null;
	private SettingsCheckBox m_checkAlwaysUseDefaultAlarmSound = null;
	
	private SettingsSpinner  m_spinnerAlarms = null;
	private SettingsSpinner  m_spinnerSnooze = null;
	private SettingsSpinner  m_spinnerPersistent = null;
	private SettingsSpinner  m_spinnerAlarmDefault = null;
	private SettingsSpinner  m_spinnerAlarmAlldayDefault = null;
	private SettingsSpinner  m_spinnerNotificationStyle = null;
	private SettingsSpinner  m_spinnerSnoozeNotification = null;
	
	private SettingsClickable m_clickableAlarmSoundEvent = null;
	private SettingsClickable m_clickableAlarmSoundTask = null;
	private SettingsClickable m_clickableSoundAndVibrateSettings = null;

	/**
	 * Previous default-alarm value in minutes, saved before each selection so a cancelled custom
	 * dialog can restore it; -1 until the first selection.
	 */
	protected long    m_lLastAlarmMins = -1;
	/**
	 * Current default-alarm selection in minutes; -2 while the custom entry is chosen.
	 */
	protected long    m_lAlarmMins = 0;
	/**
	 * Previous snooze value in milliseconds, for the same restore; -1 until the first selection,
	 * and only a value above zero is restored.
	 */
	protected long    m_lLastSnoozeMilliseconds = -1;
	protected long    m_lSnoozeMilliseconds = 0;
	protected boolean m_bRingAlarm = false;
	/**
	 * Persistent flag as first loaded, with -1 meaning not loaded yet; saveSettings compares the
	 * check box against it to decide whether alarms need rebuilding.
	 */
	protected long    m_lPersistentAlarmsOriginal = -1;
	protected boolean m_bAlarmTimeAdjustmentOriginal = false;
	/**
	 * Chosen event and task sounds; null stands for the default sound and is what gets stored.
	 */
	protected Uri     m_uriAlarmSoundEvent = null;
	protected Uri     m_uriAlarmSoundTask = null;

	@Override
	protected void initializeView() {
        super.initializeView();
		
        ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(this.getContext());
        Calendar            calendar = Calendar.getInstance();
        
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alarm_options);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 37);

		m_spinnerAlarms = (SettingsSpinner)findViewById(R.id.SettingsSpinnerAlarms);

		m_checkVibrate = (SettingsCheckBox)findViewById(R.id.CheckBoxVibrate);
		
		m_checkPlaySound = (SettingsCheckBox)findViewById(R.id.CheckBoxPlaySound);
		
		m_checkPersistent = (SettingsCheckBox)findViewById(R.id.CheckBoxPersistent);
		
		m_checkNoAlarmSoundDuringMeetings = (SettingsCheckBox)findViewById(R.id.CheckBoxNoAlarmSoundDuringMeetings);
		
		m_clickableAlarmSoundEvent = (SettingsClickable)findViewById(R.id.SettingsClickableAlarmSoundEvent);
		m_clickableAlarmSoundTask = (SettingsClickable)findViewById(R.id.SettingsClickableAlarmSoundTask);
		
		m_clickableSoundAndVibrateSettings = (SettingsClickable)findViewById(R.id.SettingsClickableSoundAndVibrateSettings);
		
		m_checkAlwaysUseDefaultAlarmSound = (SettingsCheckBox)findViewById(R.id.CheckBoxAlwaysUseDefaultAlarmSound);
		
		// Add items to spinner
	    m_spinnerAlarms.addOption(this.getString(R.string.never_ring), (long)ALARM_RING_NEVER);
	    // Option ids are the ALARM_RING constants, so getSelectedItemLong can be switched on
	    // directly in saveSettings.
	    m_spinnerAlarms.addOption(this.getString(R.string.ring_in_dejaoffice), (long)ALARM_RING_DEJAOFFICE);
	    m_spinnerAlarms.addOption(this.getString(R.string.ring_in_native), (long)ALARM_RING_NATIVE);
	    m_spinnerAlarms.addOption(this.getString(R.string.ring_in_both), (long)ALARM_RING_BOTH);
	    
	    m_spinnerAlarms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    		// Enables or disables the dependent controls each time the ring mode changes.
	    		onRingAlarmChanged();
	    	}
	    	public void onNothingSelected(AdapterView<?> parent) {
	    	}
	    });
	    
	    m_checkPersistent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	    		// m_spinnerPersistent is only read when the box changes, by which time it has been
	    		// assigned a few lines below.
	    		m_spinnerPersistent.setEnabled(isChecked);
	    	}
	    });
	    
	    m_spinnerPersistent = (SettingsSpinner)findViewById(R.id.SpinnerPersistent);
	    // Persistent repeat intervals are stored in milliseconds, for example 5 minutes is
	    // 1000*60*5 = 300000.
	    m_spinnerPersistent.addOption(this.getString(R.string.time_option_1min), (long)(1000*60));
	    m_spinnerPersistent.addOption(this.getString(R.string.time_option_5min), (long)(1000*60*5));
	    m_spinnerPersistent.addOption(this.getString(R.string.time_option_10min), (long)(1000*60*10));
	    m_spinnerPersistent.addOption(this.getString(R.string.time_option_15min), (long)(1000*60*15));
	    m_spinnerPersistent.addOption(this.getString(R.string.time_option_30min), (long)(1000*60*30));
	    
	    m_spinnerSnooze = (SettingsSpinner)findViewById(R.id.SpinnerSnooze);
	    // Includes the custom entry plus any custom snooze times stored in the database, sorted
	    // among the fixed ones.
	    SpinnerItem[] spinnerItems = getSnoozeOptions(AlarmOptionsActivity.this);
	    for (int i = 0; i < spinnerItems.length; i++) {
	    	m_spinnerSnooze.addOption(spinnerItems[i].m_sName, spinnerItems[i].m_lId);
	    }
	    
	    m_spinnerAlarmDefault = (SettingsSpinner)findViewById(R.id.SpinnerAlarmDefault);
	    spinnerItems = getAlarmOptions(AlarmOptionsActivity.this);
	    for (int i = 0; i < spinnerItems.length; i++) {
	    	m_spinnerAlarmDefault.addOption(spinnerItems[i].m_sName, spinnerItems[i].m_lId);
	    }
	    
	    m_spinnerAlarmDefault.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    		// Remembers the outgoing value before it is replaced, so the custom dialog can
	    		// restore it on cancel and prefill from it.
	    		m_lLastAlarmMins = m_lAlarmMins;
	    		long iAlarm = m_spinnerAlarmDefault.getItemLong(pos);
	    		// -2 is the custom entry; the dialog's dismiss listener later selects the real
	    		// value through setAlarmMins.
	    		if (iAlarm == -2)
	    			showDialog(DIALOG_CUSTOM_ALARM);
	    		
	    		m_lAlarmMins = iAlarm;
	    	}
	    	public void onNothingSelected(AdapterView<?> parent) {
	    	}
	    });
	    
	    // Options for the all day alarm time, 7:00 through 12:00
	    calendar.set(Calendar.HOUR_OF_DAY,0);
	    // Zeroing minute, second and millisecond leaves only the hour set below, so each label
	    // reads as a whole hour in the user's time format.
	    calendar.set(Calendar.MINUTE,0);
	    calendar.set(Calendar.SECOND,0);
	    calendar.set(Calendar.MILLISECOND,0);
	    
	    m_spinnerAlarmAlldayDefault = (SettingsSpinner)findViewById(R.id.SpinnerAlarmAlldayDefault);
	    // -1 stands for no all-day alarm; the other ids are minutes after midnight, for example
	    // 7:00 is 60*7 = 420.
	    m_spinnerAlarmAlldayDefault.addOption(this.getString(R.string.alarm_none), -1);
	    
	    calendar.set(Calendar.HOUR_OF_DAY,7);
	    m_spinnerAlarmAlldayDefault.addOption(timeFormat.format(calendar.getTimeInMillis()), (long)(60*7));
	    
	    calendar.set(Calendar.HOUR_OF_DAY,8);
	    m_spinnerAlarmAlldayDefault.addOption(timeFormat.format(calendar.getTimeInMillis()), (long)(60*8));
	    
	    calendar.set(Calendar.HOUR_OF_DAY,9);
	    m_spinnerAlarmAlldayDefault.addOption(timeFormat.format(calendar.getTimeInMillis()), (long)(60*9));
	    
	    calendar.set(Calendar.HOUR_OF_DAY,10);
	    m_spinnerAlarmAlldayDefault.addOption(timeFormat.format(calendar.getTimeInMillis()), (long)(60*10));

	    calendar.set(Calendar.HOUR_OF_DAY,11);
	    m_spinnerAlarmAlldayDefault.addOption(timeFormat.format(calendar.getTimeInMillis()), (long)(60*11));

	    calendar.set(Calendar.HOUR_OF_DAY,12);
	    m_spinnerAlarmAlldayDefault.addOption(timeFormat.format(calendar.getTimeInMillis()), (long)(60*12));
	    
	    m_spinnerSnooze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    		m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
	    		long iSnooze = m_spinnerSnooze.getItemLong(pos);
	    		// Same custom-entry handling as the default-alarm spinner, with values in
	    		// milliseconds.
	    		if (iSnooze == -2)
	    			showDialog(DIALOG_CUSTOM_SNOOZE);
	    		
	    		m_lSnoozeMilliseconds = iSnooze;
	    	}
	    	public void onNothingSelected(AdapterView<?> parent) {
	    	}
	    });
	    
	    m_clickableAlarmSoundEvent.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
	    		// Record type 2 selects the event sound; onAlarmSound treats any other value, here
	    		// 3, as the task sound.
	    		onAlarmSound(2);
	    	}
	    });

	    m_clickableAlarmSoundTask.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
	    		onAlarmSound(3);
	    	}
	    });

	    m_clickableSoundAndVibrateSettings.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
	    		// The notification-settings screen opened here only exists from API 26, where this
	    		// control's layout group is shown.
	    		if (App.GetSdkVersion() >= 26)
	    			onSoundAndVibrateSettings();
	    	}
	    });
	    
	    m_checkPlaySound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// Sound pickers are usable only while sound is enabled; loadSettings also disables
				// them when sound starts off.
				m_clickableAlarmSoundEvent.setEnabled(isChecked);
				m_clickableAlarmSoundTask.setEnabled(isChecked);
			}
	    });
	    
	    // Lookup 4.1 notification style spinner
	    m_spinnerNotificationStyle = (SettingsSpinner)findViewById(R.id.SettingsSpinnerNotificationStyle);
	    // The layout may not contain this spinner, so it and every later use are null-checked.
	    if (m_spinnerNotificationStyle != null) {
	    	m_spinnerNotificationStyle.addOption(this.getString(R.string.notification_style_old), 0);
	    	m_spinnerNotificationStyle.addOption(this.getString(R.string.notification_style_new), 1);
	    	// The third style is offered from API 21 and the whole spinner is hidden below API 16.
	    	if (App.GetSdkVersion() >= 21)
	    		m_spinnerNotificationStyle.addOption(this.getString(R.string.notification_style_80), 2);
	    	
	    	if (App.GetSdkVersion() < 16)
	    		m_spinnerNotificationStyle.setVisibility(View.GONE);
	    }
	    
	    // Lookup snooze alert notification style spinner
	    m_spinnerSnoozeNotification = (SettingsSpinner)findViewById(R.id.SpinnerSnoozeNotification);
	    m_spinnerSnoozeNotification.addOption(this.getString(R.string.option_automatic), 0);
	    m_spinnerSnoozeNotification.addOption(this.getString(R.string.option_prompt), 1);
	    
	    // API 26 and later show one group of alarm settings and hide the other; older versions get
	    // the reverse.
	    if (App.GetSdkVersion() >= 26) {
		    findViewById(R.id.linearLayoutAlarmSettings80).setVisibility(View.VISIBLE);
		    findViewById(R.id.linearLayoutAlarmSettingsOlderThan80).setVisibility(View.GONE);
	    }
	    else {
		    findViewById(R.id.linearLayoutAlarmSettings80).setVisibility(View.GONE);
		    findViewById(R.id.linearLayoutAlarmSettingsOlderThan80).setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
	protected void saveSettings() {
		super.saveSettings();
		
		// Without the main database nothing is saved; the alarm database is opened on demand and
		// the save stops if that fails.
		if (App.DB == null)
			return;
		
		if (App.AlarmDB == null)
			App.openAlarmDatabase(getContext());
		
		if (App.AlarmDB == null)
			return;
		
		// True when the persistent setting differs from the loaded value; a change of notification
		// style also sets it after the commit.
		boolean bAlarmPreferencesChanged = (m_lPersistentAlarmsOriginal == 1) != m_checkPersistent.isChecked();
		String sTemp;
		// Set by the ring-mode switch below; 0 means the app itself does not ring, which cancels
		// its alarms after saving.
		int iAlarm = Integer.MIN_VALUE;
		
		// Groups the preference writes; the transaction is ended and the preferences committed
		// after the last write below.
		App.DB.beginTransaction("AlarmOptionsActivity.saveSettings()");

		// Store vibrate
		App.setPrefLong(getContext(), "calendarAlarmVibrate", (m_checkVibrate.isChecked() == true) ? 1 : 0);
		
		// Store alarm sound
		App.setPrefLong(getContext(), "calendarAlarmSound", (m_checkPlaySound.isChecked() == true) ? 1 : 0);

		// Store persistent alarm
		App.setPrefLong(getContext(), "calendarAlarmInsistent", (m_checkPersistent.isChecked() == true) ? 1 : 0);
		
		// Store number of milliseconds to repeat persistent alarm
		App.setPrefLong(getContext(), "calendarAlarmInsistentInterval", m_spinnerPersistent.getSelectedItemLong());
		
		// Snooze and default-alarm values are the selected item ids: milliseconds for snooze,
		// minutes for the default alarm, minutes after midnight for the all-day default.
		App.setPrefLong(getContext(), "snoozeTime", m_spinnerSnooze.getSelectedItemLong());

		App.setPrefLong(getContext(), "alarmDefault", m_spinnerAlarmDefault.getSelectedItemLong());

		App.setPrefLong(getContext(), "alarmAlldayDefault", m_spinnerAlarmAlldayDefault.getSelectedItemLong());
		
		if (m_checkNoAlarmSoundDuringMeetings != null)
			App.setPrefLong(getContext(), "noAlarmSoundDuringMeetings", (m_checkNoAlarmSoundDuringMeetings.isChecked() == true) ? 1 : 0);

		// Mirror the settings in the alarm database
		App.AlarmDB.setPrefLong("calendarAlarmVibrate", (m_checkVibrate.isChecked() == true) ? 1 : 0);
		// The alarm database gets the same values as the preferences above, except the ring mode,
		// sound URIs and notification settings.
		App.AlarmDB.setPrefLong("calendarAlarmSound", (m_checkPlaySound.isChecked() == true) ? 1 : 0);
		App.AlarmDB.setPrefLong("calendarAlarmInsistent", (m_checkPersistent.isChecked() == true) ? 1 : 0);
		App.AlarmDB.setPrefLong("calendarAlarmInsistentInterval", m_spinnerPersistent.getSelectedItemLong());
		App.AlarmDB.setPrefLong("snoozeTime", m_spinnerSnooze.getSelectedItemLong());
		App.AlarmDB.setPrefLong("alarmDefault", m_spinnerAlarmDefault.getSelectedItemLong());
		App.AlarmDB.setPrefLong("alarmAlldayDefault", m_spinnerAlarmAlldayDefault.getSelectedItemLong());

		if (m_checkNoAlarmSoundDuringMeetings != null)
			App.AlarmDB.setPrefLong("noAlarmSoundDuringMeetings", (m_checkNoAlarmSoundDuringMeetings.isChecked() == true) ? 1 : 0);

		// Ring mode splits into two flags: NEVER stores 0 and 0, DEJAOFFICE 1 and 0, NATIVE 0 and
		// 1, BOTH 1 and 1; any other id is treated as NEVER.
		switch ((int)m_spinnerAlarms.getSelectedItemLong()) {
		case ALARM_RING_NEVER:
			iAlarm = 0;
			App.setPrefLong(getContext(), "calendarAlarmRing", iAlarm);
			App.setPrefLong(getContext(), "ringAlarmInNative", 0);
			break;
		case ALARM_RING_DEJAOFFICE:
			iAlarm = 1;
			App.setPrefLong(getContext(), "calendarAlarmRing", iAlarm);
			App.setPrefLong(getContext(), "ringAlarmInNative", 0);
			break;
		case ALARM_RING_NATIVE:
			iAlarm = 0;
			App.setPrefLong(getContext(), "calendarAlarmRing", iAlarm);
			App.setPrefLong(getContext(), "ringAlarmInNative", 1);
			break;
		case ALARM_RING_BOTH:
			iAlarm = 1;
			App.setPrefLong(getContext(), "calendarAlarmRing", iAlarm);
			App.setPrefLong(getContext(), "ringAlarmInNative", 1);
			break;
		default:
			iAlarm = 0;
			App.setPrefLong(getContext(), "calendarAlarmRing", iAlarm);
			App.setPrefLong(getContext(), "ringAlarmInNative", 0);
			break;
		}
		
		// Default sounds are stored as no uri
		if (m_uriAlarmSoundEvent != null && (
			m_uriAlarmSoundEvent.compareTo(android.provider.Settings.System.DEFAULT_RINGTONE_URI) == 0 ||
			m_uriAlarmSoundEvent.compareTo(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI) == 0)) {
			// Storing null keeps a default sound as "no uri", which loadSettings and onAlarmPicker
			// also read as the default alarm.
			m_uriAlarmSoundEvent = null;
		}
		if (m_uriAlarmSoundTask != null && (
				m_uriAlarmSoundTask.compareTo(android.provider.Settings.System.DEFAULT_RINGTONE_URI) == 0 ||
				m_uriAlarmSoundTask.compareTo(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI) == 0)) {
				m_uriAlarmSoundTask = null;
		}
		// A null URI is written as a null preference string rather than the text of the URI.
		sTemp = m_uriAlarmSoundEvent == null ? null : m_uriAlarmSoundEvent.toString();
		App.setPrefStr(getContext(), "alarmSoundUriEvent", sTemp);
		sTemp = m_uriAlarmSoundTask == null ? null : m_uriAlarmSoundTask.toString();
		App.setPrefStr(getContext(), "alarmSoundUriTask", sTemp);
		
		// Read before the new style is stored, so a style change can be detected after the commit
		// and the old style's notifications dismissed.
		boolean bPrevious41Notification = AlarmBroadcast.isNotification41Style(getContext());
		if (m_spinnerNotificationStyle != null) {
			App.setPrefLong(getContext(), "notificationStyle41", m_spinnerNotificationStyle.getSelectedItemLong());
			AlarmBroadcast.isNotification41Style(getContext(), true);
		}
		
		App.setPrefLong(getContext(), "snoozeNotification", m_spinnerSnoozeNotification.getSelectedItemLong());
		
		App.setPrefBool(getContext(), "alarmAlwaysUseDefaultSound", m_checkAlwaysUseDefaultAlarmSound.isChecked());
		
		App.DB.endTransaction();
		// Re-reading the style only after the commit lets the comparison see the newly saved
		// value.
		App.DB.checkCommitPrefs(true);
		if (bPrevious41Notification != AlarmBroadcast.isNotification41Style(getContext()))
			bAlarmPreferencesChanged = true;

		// With in-app ringing off, pending alarms are cancelled whether or not other settings
		// changed.
		if (iAlarm == 0) {
			AlarmDatabase.cancelAlarms(getContext());
		}
		else if (bAlarmPreferencesChanged == true) {
			Log.d("BaseOptionsActivity","Rebuilding alarms due to settings changes");
			AlarmDatabase.cancelAlarms(getContext());
			// Notifications are dismissed through the mechanism of the style that was active
			// before the save, since that is the style they were posted with.
			if (bPrevious41Notification == true)
				AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
			else {
				EventAlarm.dismissNotificationMgr(getContext(), 0);
				TaskAlarm.dismissNotificationMgr(getContext(), 0);
			}
			
			// Schedules the next alarm again after the cancel above.
			if (App.AlarmDB != null)
				App.AlarmDB.setNextAlarm();
		}
	}

	@Override
	protected void loadSettings() {
		// Nothing is read without the main database; defaults below apply when a preference is
		// absent: vibrate on, sound off, persistent on, in-app ringing on, native ringing off.
		super.loadSettings();

		if (App.DB == null)
			return;
		
		boolean bVibrate = (App.getPrefLong("calendarAlarmVibrate", 1) == 1) ? true : false;
		boolean bSound = (App.getPrefLong("calendarAlarmSound", 0) == 1) ? true : false;
		long lPersistent = App.getPrefLong("calendarAlarmInsistent", 1);
		boolean bPersistent = (lPersistent == 1) ? true : false;
		
		m_bRingAlarm = (App.getPrefLong("calendarAlarmRing", 1) == 1) ? true : false;
		
		boolean bAlarmRing = (App.getPrefLong("calendarAlarmRing", 1) == 1) ? true : false;
		boolean bRingInNative = (App.getPrefLong("ringAlarmInNative", 0) == 1) ? true : false;
		boolean bNoAlarmSoundDuringMeetings = (App.getPrefLong("noAlarmSoundDuringMeetings", 0) == 1) ? true : false;

		// Only the first load records the baseline, so later reloads do not hide a change from
		// saveSettings.
		if (m_lPersistentAlarmsOriginal == -1) {
			m_lPersistentAlarmsOriginal = lPersistent;
		}
		
		// Set what options should be shown for ringing the alarm based on our 2 current settings
		if (bAlarmRing == false && bRingInNative == false)
			m_spinnerAlarms.setOption(ALARM_RING_NEVER);
		else if (bAlarmRing == true && bRingInNative == false)
			m_spinnerAlarms.setOption(ALARM_RING_DEJAOFFICE);
		else if (bAlarmRing == false && bRingInNative == true)
			m_spinnerAlarms.setOption(ALARM_RING_NATIVE);
		else if (bAlarmRing == true && bRingInNative == true)
			m_spinnerAlarms.setOption(ALARM_RING_BOTH);
		
		m_checkVibrate.setChecked(bVibrate);
		m_checkPlaySound.setChecked(bSound);
		m_checkPersistent.setChecked(bPersistent);
		if (m_checkNoAlarmSoundDuringMeetings != null)
			m_checkNoAlarmSoundDuringMeetings.setChecked(bNoAlarmSoundDuringMeetings);

		// Runs after the check boxes are set because it reads the persistent box to enable the
		// interval spinner.
		onRingAlarmChanged();
		
		// Here the interval spinner follows the persistent flag alone, overriding the ring-mode
		// rule applied just above.
		m_spinnerPersistent.setEnabled(bPersistent==true);
		long lPersistentInterval = App.getPrefLong("calendarAlarmInsistentInterval", (long)(60*1000));
		m_spinnerPersistent.setOption(lPersistentInterval);
		
		// Defaults are a 5 minute snooze (300000 ms) and a 15 minute reminder; both go through
		// setSpinnerTime so a stored value that is not listed is added as a new item.
		setSnoozeMilliseconds(App.getPrefLong("snoozeTime", (long)(60*1000*5)));
		setAlarmMins((int)App.getPrefLong("alarmDefault", 15));

		// Default -1 selects the no-alarm entry.
		m_spinnerAlarmAlldayDefault.setOption(App.getPrefLong("alarmAlldayDefault", -1));
		
		if (bSound==false) {
			m_clickableAlarmSoundEvent.setEnabled(false);
			m_clickableAlarmSoundTask.setEnabled(false);
		}
		
		if (m_spinnerNotificationStyle != null)
			m_spinnerNotificationStyle.setOption(AlarmBroadcast.getNotificationStyle(getContext()));
		
		m_spinnerSnoozeNotification.setOption(App.getPrefLong("snoozeNotification", 0));
		
		try {
			String sUri = App.getPrefStr("alarmSoundUriEvent", null);
			String sDescription = this.getString(R.string.default_alarm);
			// An empty or missing URI keeps the default description; a URI whose ringtone cannot
			// be found is dropped, so the next save stores the default.
			if (sUri != null && sUri.length() > 0) {
				m_uriAlarmSoundEvent = Uri.parse(sUri);
				Ringtone ringtone = RingtoneManager.getRingtone(getContext(), m_uriAlarmSoundEvent);
				if (ringtone != null)
					sDescription = ringtone.getTitle(getContext());
				else
					m_uriAlarmSoundEvent = null;
			}
				
			m_clickableAlarmSoundEvent.setDescription(sDescription);
		}
		catch(Exception ex) {	
			Log.e("BaseOptionsActivity", "loadSettings() Notification sound lookup exception (event)", ex);
			m_clickableAlarmSoundEvent.setDescription(this.getString(R.string.default_alarm));
		}
		
		try {
			String sUri = App.getPrefStr("alarmSoundUriTask", null);
			String sDescription = this.getString(R.string.default_alarm);
			// Same lookup as for the event sound, for the task sound.
			if (sUri != null && sUri.length() > 0) {
				m_uriAlarmSoundTask = Uri.parse(sUri);
				Ringtone ringtone = RingtoneManager.getRingtone(getContext(), m_uriAlarmSoundTask);
				if (ringtone != null)
					sDescription = ringtone.getTitle(getContext());
				else
					m_uriAlarmSoundTask = null;
			}
				
			m_clickableAlarmSoundTask.setDescription(sDescription);
		}
		catch(Exception ex) {	
			Log.e("BaseOptionsActivity", "loadSettings() Notification sound lookup exception (task)", ex);
			m_clickableAlarmSoundTask.setDescription(this.getString(R.string.default_alarm));
		}
		
	    m_checkPlaySound.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
	    		// Fires on user clicks, unlike the setChecked calls above, so volume adjustment
	    		// runs only when the user turns sound on.
	    		onPlaySoundChecked(((SettingsCheckBox)view).isChecked());
	    	}
	    });
	    
	    m_checkAlwaysUseDefaultAlarmSound.setChecked(App.getPrefBool("alarmAlwaysUseDefaultSound"));
	}

	/**
	 * Controls that only affect in-app ringing are enabled only for DEJAOFFICE or BOTH; the
	 * persistent interval spinner also needs the persistent box checked.
	 */
	protected void onRingAlarmChanged() {
		boolean bEnable = false;
		
		if (m_spinnerAlarms.getSelectedItemLong() == ALARM_RING_DEJAOFFICE ||
			m_spinnerAlarms.getSelectedItemLong() == ALARM_RING_BOTH)
			bEnable = true;
		
		m_checkVibrate.setEnabled(bEnable);
		m_checkPlaySound.setEnabled(bEnable);
		m_checkPersistent.setEnabled(bEnable);
		m_spinnerSnooze.setEnabled(bEnable);
		m_spinnerAlarmDefault.setEnabled(bEnable);
		if (m_checkNoAlarmSoundDuringMeetings != null)
			m_checkNoAlarmSoundDuringMeetings.setEnabled(bEnable);
		m_spinnerAlarmAlldayDefault.setEnabled(bEnable);

		if (m_checkPersistent.isChecked() == false)
			bEnable = false;
		
		m_spinnerPersistent.setEnabled(bEnable);
	}
	
	public static SpinnerItem[] getSnoozeOptions(Context context) {
		// Overloads default to including the custom entry and no extra current value.
		return getSnoozeOptions(context, true);
	}
	
	public static SpinnerItem[] getSnoozeOptions(Context context, boolean addCustomSnooze) {
		return getSnoozeOptions(context, addCustomSnooze, -1);
	}
	
	/**
	 * Fixed snooze options in milliseconds, then the optional custom entry (-2) at the end, then
	 * the current value and database custom times inserted in sorted position; values at or below
	 * zero are not added.
	 */
	public static SpinnerItem[] getSnoozeOptions(Context context, boolean addCustomSnooze, long lCurrentSnoozeValue) {
		ArrayList<SpinnerItem> listItems = new ArrayList<SpinnerItem>();
		
		listItems.add(new SpinnerItem(context.getString(R.string.time_option_1min), (long)1000*60));
		listItems.add(new SpinnerItem(context.getString(R.string.time_option_2min), (long)1000*60*2));
		listItems.add(new SpinnerItem(context.getString(R.string.time_option_3min), (long)1000*60*3));
		listItems.add(new SpinnerItem(context.getString(R.string.time_option_5min), (long)1000*60*5));
		listItems.add(new SpinnerItem(context.getString(R.string.time_option_10min), (long)1000*60*10));
		listItems.add(new SpinnerItem(context.getString(R.string.time_option_15min), (long)1000*60*15));
		listItems.add(new SpinnerItem(context.getString(R.string.time_option_20min), (long)1000*60*20));
		listItems.add(new SpinnerItem(context.getString(R.string.time_option_30min), (long)1000*60*30));
		listItems.add(new SpinnerItem(context.getString(R.string.time_option_1hour), (long)1000*60*60));
		listItems.add(new SpinnerItem(context.getString(R.string.time_option_2hours), (long)1000*60*60*2));
		listItems.add(new SpinnerItem(context.getString(R.string.time_day_1), (long)1000*60*60*24));
		listItems.add(new SpinnerItem(context.getString(R.string.time_day_2), (long)1000*60*60*24*2));
		// The custom entry has to be appended before the extra values so they can be placed ahead
		// of it.
		if (addCustomSnooze == true)
			listItems.add(new SpinnerItem(context.getString(R.string.custom_snooze), -2L));
		
		if (lCurrentSnoozeValue > 0)
			addCustomSnoozeOption(context, listItems, addCustomSnooze, lCurrentSnoozeValue);
		
		if (App.DB != null) {
			ArrayList<Long> arrCustom = App.DB.getCustomSnoozeTimes();
			if (arrCustom != null && arrCustom.size() > 0) {
				for (long lSnoozeMd : arrCustom)
					addCustomSnoozeOption(context, listItems, addCustomSnooze, lSnoozeMd);
			}
		}
		
		return (SpinnerItem[])listItems.toArray(new SpinnerItem[listItems.size()]);
	}
	
	/**
	 * lSnoozeMd is in milliseconds and compared directly with the item ids; the label is built
	 * from whole minutes, so 90000 ms reads as 1 minute.
	 */
	private static void addCustomSnoozeOption(Context context, ArrayList<SpinnerItem> listItems, boolean addCustomSnooze, long lSnoozeMd) {
		if (lSnoozeMd > 0) {
			int iCount = listItems.size();
			String sName = Utility.getDuration(context, (int)(lSnoozeMd/(1000*60)));
			int iInsertPosition = -1;

			// Find the sorted insert position, -2 if the value is already listed
			for (int i=0;i<iCount;i++) {
				if (lSnoozeMd == listItems.get(i).m_lId) {
					iInsertPosition = -2;
					break;
				}
				
				if (lSnoozeMd < listItems.get(i).m_lId) {
					iInsertPosition = i;
					break;
				}
			}

			if (iInsertPosition != -2) {
				// When the value exceeds every id, it goes before the last item (the custom entry)
				// if that entry was added, otherwise it is appended at the end.
				if (iInsertPosition == -1 && addCustomSnooze == true) {
					iInsertPosition = iCount - 1;
				}
				
				if (iInsertPosition >= 0)
					listItems.add(iInsertPosition, new SpinnerItem(sName, lSnoozeMd));
				else 
					listItems.add(new SpinnerItem(sName, lSnoozeMd));
			}
		}
	}

	/**
	 * Fixed default-alarm options in minutes, with -1 for none and -2 for the custom entry at the
	 * end; custom times from the database are inserted in sorted order.
	 */
	public static SpinnerItem[] getAlarmOptions(Context context) {
		ArrayList<SpinnerItem> listItems = new ArrayList<SpinnerItem>();
		
		listItems.add(new SpinnerItem(context.getString(R.string.alarm_none), -1));
		listItems.add(new SpinnerItem(context.getString(R.string.time_minute_0), (long)0));
		listItems.add(new SpinnerItem(context.getString(R.string.time_minute_5), (long)5));
		listItems.add(new SpinnerItem(context.getString(R.string.time_minute_10), (long)10));
		listItems.add(new SpinnerItem(context.getString(R.string.time_minute_15), (long)15));
		listItems.add(new SpinnerItem(context.getString(R.string.time_minute_30), (long)30));
		listItems.add(new SpinnerItem(context.getString(R.string.time_minute_45), (long)45));
		listItems.add(new SpinnerItem(context.getString(R.string.time_hour_1), (long)60));
		listItems.add(new SpinnerItem(context.getString(R.string.time_hour_2), (long)60*2));
		listItems.add(new SpinnerItem(context.getString(R.string.time_hour_3), (long)60*3));
		listItems.add(new SpinnerItem(context.getString(R.string.time_hour_12), (long)60*12));
		listItems.add(new SpinnerItem(context.getString(R.string.time_day_1), (long)1440));
		listItems.add(new SpinnerItem(context.getString(R.string.time_day_2), (long)1440*2));
		listItems.add(new SpinnerItem(context.getString(R.string.time_week_1), (long)1440*7));
		listItems.add(new SpinnerItem(context.getString(R.string.custom_alarm), -2L));

		if (App.DB != null) {
			ArrayList<Long> arrCustom = App.DB.getCustomAlarmTimes();
			if (arrCustom != null && arrCustom.size() > 0) {
				for (long lAlarm : arrCustom)
					addCustomAlarmOption(context, listItems, lAlarm);
			}
		}
		
		return (SpinnerItem[])listItems.toArray(new SpinnerItem[listItems.size()]);
	}
	
	/**
	 * Custom alarm times are stored in milliseconds (the dialog stores minutes*1000*60) but items
	 * hold minutes, so the value is converted first; for example 5400000 ms is 90 minutes.
	 */
	private static void addCustomAlarmOption(Context context, ArrayList<SpinnerItem> listItems, long lAlarmMd) {
		if (lAlarmMd > 0) {
			int iCount = listItems.size();
			int iAlarmMinutes = (int)(lAlarmMd/(1000*60));
			String sName = Utility.getDuration(context, iAlarmMinutes);
			int iInsertPosition = -1;

			// Find the sorted insert position, -2 if the value is already listed
			for (int i=0;i<iCount;i++) {
				// 90 minutes passes every id up to 60 and is inserted before the 2 hour item at
				// index 8; a value above one week goes before the custom entry at the end.
				if (iAlarmMinutes == listItems.get(i).m_lId) {
					iInsertPosition = -2;
					break;
				}
				
				if (iAlarmMinutes < listItems.get(i).m_lId) {
					iInsertPosition = i;
					break;
				}
			}

			if (iInsertPosition != -2) {
				if (iInsertPosition == -1)
					iInsertPosition = iCount - 1;
				
				if (iInsertPosition >= 0)
					listItems.add(iInsertPosition, new SpinnerItem(sName, iAlarmMinutes));
				else 
					listItems.add(new SpinnerItem(sName, iAlarmMinutes));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Both custom dialogs reuse one dialog class holding a minute count; the dismiss listener
		// reads it and a cancel flag.
		Dialog dialog = super.onCreateDialog(id);
		
	    switch (id) {
	    case DIALOG_CUSTOM_ALARM:
	    	CustomAlarmDialog dialogAlarm;
	    	dialog = dialogAlarm = new CustomAlarmDialog(this.getContext());
	        
	    	// Create callback that will set the new duration
	    	dialogAlarm.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					CustomAlarmDialog dialogAlarm = (CustomAlarmDialog)dialog;
					
					if (dialogAlarm.m_bCanceled == false) {
						// A custom reminder was selected, remember it in the custom alarm times
						setAlarmMins(dialogAlarm.m_iAlarmMinutes);
						// The custom time is stored in milliseconds so getAlarmOptions can list it
						// next time.
						App.DB.updateCustomAlarmTimes(dialogAlarm.m_iAlarmMinutes*1000*60);
					}
					else
						setAlarmMins((int)m_lLastAlarmMins);
				}
	    	});
	        break;
	    case DIALOG_CUSTOM_SNOOZE:
	    	CustomAlarmDialog dialogSnooze;
	    	dialog = dialogSnooze = new CustomAlarmDialog(this.getContext());
	        
	    	// Create callback that will set the new duration
	    	dialogSnooze.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					CustomAlarmDialog dialogSnooze = (CustomAlarmDialog)dialog;
					
					if (dialogSnooze.m_bCanceled == false) {
						// A custom snooze was selected, remember it in the custom snooze times
						setSnoozeMilliseconds(dialogSnooze.m_iAlarmMinutes*1000*60);
						// Stored in milliseconds so getSnoozeOptions can list it next time.
						App.DB.updateCustomSnoozeTimes(dialogSnooze.m_iAlarmMinutes*1000*60);
					}
					else if (m_lLastSnoozeMilliseconds > 0)
						setSnoozeMilliseconds(m_lLastSnoozeMilliseconds);
				}
	    	});
	        break;
	    }
	    
	    return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each display of a dialog, so reopening shows the value that was selected
		// before the custom entry.
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
		case DIALOG_CUSTOM_ALARM:
			// (Re) Initialize the dialog displays with correct values
	    	CustomAlarmDialog dialogAlarm;
			dialogAlarm = (CustomAlarmDialog)dialog;
			// Skipped while the previous value is still -1, which leaves the dialog's own minutes
			// in place.
			if (m_lLastAlarmMins >= 0)
				dialogAlarm.m_iAlarmMinutes = (int)m_lLastAlarmMins;
			break;
		case DIALOG_CUSTOM_SNOOZE:
			// (Re) Initialize the dialog displays with correct values
	    	CustomAlarmDialog dialogSnooze;
			dialogSnooze = (CustomAlarmDialog)dialog;
			if (m_lLastSnoozeMilliseconds >= 0)
				dialogSnooze.m_iAlarmMinutes = (int)m_lLastSnoozeMilliseconds/(1000*60);
			break;
		}
	}

	/**********************************************************
	 * @param   iMinutes Number of minutes that the default alarm should be set to
	**********************************************************/
	protected void setAlarmMins(int iMinutes) {
		// Alarm items hold minutes directly, so the divisor to minutes is 1.
		setSpinnerTime(iMinutes, m_spinnerAlarmDefault, 1);
	}

	/**********************************************************
	 * @param   lMilliseconds Number of milliseconds that the snooze should be set to
	**********************************************************/
	protected void setSnoozeMilliseconds(long lMilliseconds) {
		// The int cast covers values up to Integer.MAX_VALUE milliseconds, about 24.8 days; the
		// largest fixed snooze, 2 days, is 172800000.
		setSpinnerTime((int)lMilliseconds, m_spinnerSnooze, 1000*60);
	}

	
	/**********************************************************
	 * Selects the spinner item with the given value, adding it first if it is not listed
	 * @param   iNewTime Value of the item to select
	 * @param   spinner Spinner to update
	 * @param   iConvertMilliseconds Divisor that turns the value into minutes
	**********************************************************/
	protected void setSpinnerTime(int iNewTime, SettingsSpinner spinner, int iConvertMilliseconds) {
		int iItemFound = -1;
		boolean bFound = false;
		int iItemCount = spinner.getCount();
		// The scan does not stop at a match, so if an id appears twice the last one is selected.
		for (int i=0;i<iItemCount;i++) {
			if (spinner.getItemLong(i) == iNewTime) {
				iItemFound = i;
				bFound = true;
			}
		}
		
		if (bFound == false) {
			String sName;
			int    iReminderTime;

			// Converts the value to minutes, then checks weeks first, then days, then hours, so
			// 10080 reads as 1 week, 2880 as 2 days, 120 as 2 hours and 90 as 90 minutes.
			iReminderTime = iNewTime / iConvertMilliseconds;
			
			// Is it a number of weeks?
			if (iReminderTime % (60*24*7) == 0) {
				sName = getContext().getString(R.string.time_week_x);
				iReminderTime /= 60*24*7;
			}
			// Is it a number of days?
			else if (iReminderTime % (60*24) == 0) {
				sName = getContext().getString(R.string.time_day_x);
				iReminderTime /= 60*24;
			}
			// Is it a number of hours?
			else if (iReminderTime % (60) == 0) {
				sName = getContext().getString(R.string.time_hour_x);
				iReminderTime /= 60;
			}
			else {
				sName = getContext().getString(R.string.time_minute_x);
			}
			
			// The localized template is expected to contain %d, which is replaced by the count.
			sName = sName.replace("%d", Integer.toString(iReminderTime));
			
			// The new item is appended at the end, not in sorted order, and becomes the selection.
			spinner.addOption(sName, iNewTime);
			iItemFound = spinner.getCount() - 1;
		}
			
		if (iItemFound >= 0)
			spinner.setSelection(iItemFound);
	}
	
	/**********************************************************
	* @param    iRecordType  2 for the event sound, otherwise the task sound
	**********************************************************/
	protected void onAlarmSound(int iRecordType) {
		final int iRecordTypeFinal = iRecordType;
		
		// The picker starts from the sound currently held for that record type and reports the
		// chosen URI back through onAlarmPicker.
		showAlarmPicker((iRecordType == 2) ? m_uriAlarmSoundEvent : m_uriAlarmSoundTask, new ShowAlarmPickerCallback() {
			public void onShowAlarmPicker(Uri uri) {
				onAlarmPicker(uri, iRecordTypeFinal);
				return;
			}
		});
	}
	
	/**********************************************************
	* @param    uri          Picked sound
	* @param    iRecordType  2 for the event sound, otherwise the task sound
	**********************************************************/
	protected void onAlarmPicker(Uri uri, int iRecordType) {
		// A null URI from the picker leaves the preference, description and field unchanged.
		String sTemp = "";
		String sPrefValueName;
		
		if (iRecordType == 2)
			sPrefValueName = "alarmSoundUriEvent";
		else
			sPrefValueName = "alarmSoundUriTask";

		if (uri != null) {
			// Choosing a system default stores null, the same "no uri" form saveSettings uses.
			if (uri.compareTo(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI) == 0 ||
				uri.compareTo(android.provider.Settings.System.DEFAULT_RINGTONE_URI) == 0) {
				sTemp = getString(R.string.default_alarm);
				// The preference is written right away, and saveSettings writes it again from the
				// field.
				App.setPrefStr(sPrefValueName, null);
			}
			else {
				Ringtone ringtone;
				
				ringtone = RingtoneManager.getRingtone(getContext(), uri);
				// When the ringtone cannot be resolved the description stays as it was, but the
				// URI is still stored.
				if (ringtone != null)
					sTemp = ringtone.getTitle(getContext());
				else
					sTemp = null;
				
				App.setPrefStr(sPrefValueName, uri.toString());
			}
			
			if (sTemp != null) {
				if (iRecordType == 2)
					m_clickableAlarmSoundEvent.setDescription(sTemp);
				else
					m_clickableAlarmSoundTask.setDescription(sTemp);
			}
			
			// The field keeps the picked URI even for a default one; saveSettings turns defaults
			// into null when it stores them.
			if (iRecordType == 2)
				m_uriAlarmSoundEvent = uri;
			else
				m_uriAlarmSoundTask = uri;
		}
	}
		
	/**
	 * Turning sound on raises only streams muted at 0; for a stream maximum of 7 the new volume is
	 * 7 / 2 = 3, and a flag value of 0 changes it without showing the volume panel.
	 */
	protected void onPlaySoundChecked(boolean newState) {
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		if (newState == true) {
			logVolumes(audioManager);
			
			/*
			 * Make sure the sound can be heard: any of these streams
			 * that is turned all the way down is raised to its midpoint
			 */
			
			// Turn alarm volume up to midpoint
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0)
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2, 0);

			// Turn ringer volume up to midpoint
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0)
				audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, 0);
			
			// Turn notification volume up to midpoint
			if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0)
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2, 0);
			
			// Logs again so the before and after volumes can be compared.
			logVolumes(audioManager);
		}
	}
	
	/**
	 * Logs the current and maximum volume of six audio streams, for diagnosing silent alarms.
	 */
	protected void logVolumes(AudioManager audioManager) {
		Log.d("BaseOptionsActivity", "logVolumes()");
		
		logVolume(AudioManager.STREAM_ALARM, audioManager);
		logVolume(AudioManager.STREAM_MUSIC, audioManager);
		logVolume(AudioManager.STREAM_NOTIFICATION, audioManager);
		logVolume(AudioManager.STREAM_RING, audioManager);
		logVolume(AudioManager.STREAM_SYSTEM, audioManager);
		logVolume(AudioManager.STREAM_VOICE_CALL, audioManager);
	}	
	
	/**
	 * Stream types not in the switch are logged as "Other"; a failure while reading a volume is
	 * logged instead of thrown.
	 */
	protected void logVolume(int streamType, AudioManager audioManager) {
		try {
			String sName = "Other";
			
			switch(streamType) {
			case AudioManager.STREAM_VOICE_CALL:
				sName = "Voice";
				break;
			case AudioManager.STREAM_SYSTEM:
				sName = "System";
				break;
			case AudioManager.STREAM_RING:
				sName = "Ring";
				break;
			case AudioManager.STREAM_MUSIC:
				sName = "Music";
				break;
			case AudioManager.STREAM_ALARM:
				sName = "Alarm";
				break;
			case AudioManager.STREAM_NOTIFICATION:
				sName = "Notification";
				break;
			}
			
			Log.d("BaseOptionsActivity", "logVolume(" + sName + "): " + audioManager.getStreamVolume(streamType) + " of " + audioManager.getStreamMaxVolume(streamType));
		}
		catch(Exception ex) {
			Log.e("BaseOptionsActivity", "logVolume(" + streamType + ")", ex);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	protected void onSoundAndVibrateSettings() {
		Log.d("BaseOptionsActivity", "onSoundAndVibrateSettings()");

		// Opens the system's notification settings page for this app's package, where sound and
		// vibration are set from API 26.
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		startActivity(intent);
	}
}
