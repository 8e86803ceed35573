/*
 * Debug options screen that mirrors stored preferences into checkboxes and spinners on resume and
 * writes them back on pause. It also offers one-off maintenance actions: resetting the database,
 * purging contact or calendar data, showing record counts, dumping class details to the log and
 * showing device info. loadSettings records several load-time baselines in fields, and
 * saveSettings compares against them to decide whether to clear logging, move app storage or
 * rebuild alarms. Because of this, loadSettings must run before saveSettings. The onResume/onPause
 * pairing provides that order.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;

public class DebugOptionsActivity extends BaseActivity {
	public static final String TAG = "DebugOptionsActivity";
	
	/**
	 * Set by the keep-logging checkbox listener when the box moves away from its loaded state. It
	 * stays true even if the user toggles back, so saveSettings treats any touch of the box as a
	 * change.
	 */
	protected boolean m_bKeepLoggingOnChanged = false;
	/**
	 * Whether long-term logging was judged on when settings were last loaded; this is the baseline
	 * the checkbox listener compares against.
	 */
	protected boolean m_bKeepLoggingOn = false;
	/**
	 * Storage location as loaded; saveSettings compares it with the current value to decide
	 * whether to move the app between local and SD card storage.
	 */
	protected boolean m_bLocalStorage = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeView();
	}
	/**
	 * Alarm time compensation as loaded; a difference at save time triggers cancelling and
	 * rescheduling alarms.
	 */
	private boolean m_bAlarmTimeAdjustmentOriginal = false;
	
	/** Sets up the view, its click handlers and spinner options. */
	@Override
	protected void initializeView() {
		super.initializeView();
		setContentView(R.layout.debug_options);
		
		String strName = "Debug Options";
		// If the package lookup throws for any reason, the title keeps the plain "Debug Options"
		// text without version details.
		try {
			PackageInfo info = getContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			strName = "Debug Options" + " - Version " + info.versionName + " (" + info.versionCode + ")";
		} catch (Exception e) {}
		
		setTitle(strName);
		
		findViewById(R.id.LinearLayoutResetDatabase).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { onResetDatabase(); }
		});
		findViewById(R.id.LinearLayoutPurgeContacts).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { onPurgeContacts(); }
		});
		findViewById(R.id.LinearLayoutPurgeCalendar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { onPurgeCalendar(); }
		});
		findViewById(R.id.LinearLayoutRecordCounts).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { onRecordCounts(); }
		});
		findViewById(R.id.LinearLayoutDumpMountClass).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { onDumpMountClass(); }
		});
		
		// The mount-class dump row is still wired above but hidden on BlackBerry devices.
		if (App.isBlackBerry(getContext()))
			findViewById(R.id.LinearLayoutDumpMountClass).setVisibility(View.GONE);
		
		findViewById(R.id.LinearLayoutInfo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { onInfo(); }
		});
		
		final SettingsCheckBox lkeepLoggingOnCheckBox = (SettingsCheckBox) findViewById(R.id.CheckBoxKeepLoggingOn);
		lkeepLoggingOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The listener only raises the flag and never lowers it; loadSettings clears it
				// after setting the box programmatically.
				if (m_bKeepLoggingOn != isChecked)
					m_bKeepLoggingOnChanged = true;
			}
		});
		
		SettingsSpinner sSpinner = (SettingsSpinner) findViewById(R.id.SpinnerMtpSyncMode);
		// Option values are the longs stored in the mtpSyncMode preference: 0 automatic, 1 on, 2
		// off.
		sSpinner.addOption("Automatic", 0);
		sSpinner.addOption("On", 1);
		sSpinner.addOption("Off", 2);
		
		sSpinner = (SettingsSpinner) findViewById(R.id.SpinnerDayWeekCache);
		// Values are week counts saved to calendarDayWeekCache, with 0 meaning automatic.
		sSpinner.addOption("Automatic", 0);
		sSpinner.addOption("5 weeks", 5);
		sSpinner.addOption("10 weeks", 10);
		sSpinner.addOption("15 weeks", 15);
		sSpinner.addOption("20 weeks", 20);
	}
	
	/** Asks for confirmation and recreates the database. */
	protected void onResetDatabase() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Reset Database");
		builder.setMessage("Are you sure you want to reset the database?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Recreating is skipped when no database is open. "No" simply closes the dialog.
				if (App.DB != null)
					App.DB.recreateDb();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}
	
	/** Save the selected settings. */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Settings are persisted every time the screen leaves the foreground, not only when it is
		// closed.
		saveSettings();
	}
	
	/** Loads the last used settings. */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloading on every resume also refreshes the baseline fields, so changes are always
		// judged against the stored state.
		loadSettings();
	}
	
	protected void loadSettings() {
		final SettingsCheckBox wifiOptionsCheckBox = (SettingsCheckBox) findViewById(R.id.CheckBoxWifiOptions);
		final SettingsCheckBox lkeepLoggingOnCheckBox = (SettingsCheckBox) findViewById(R.id.CheckBoxKeepLoggingOn);
		final SettingsCheckBox showMoreFontsCheckBox = (SettingsCheckBox) findViewById(R.id.CheckBoxShowMoreFonts);
		final SettingsSpinner mtpSyncSpinner = (SettingsSpinner) findViewById(R.id.SpinnerMtpSyncMode);
		final SettingsCheckBox cloudSyncUrlCheckBox = (SettingsCheckBox) findViewById(R.id.CheckBoxCloudUrl);
		final SettingsCheckBox lEnableAddContactsToDataOnTheGoGroup = (SettingsCheckBox) findViewById(R.id.CheckBoxAddDJOGroup);
		final SettingsCheckBox localStorageCheckBox = (SettingsCheckBox) findViewById(R.id.CheckBoxLocalStorage);
		final SettingsCheckBox alarmTimeCompensation = (SettingsCheckBox) findViewById(R.id.CheckBoxAlarmTimeCompensation);
		final SettingsSpinner dayWeekCacheSpinner = (SettingsSpinner)findViewById(R.id.SpinnerDayWeekCache);

		// Boolean options are stored as longs, with 1 meaning checked. addContactsToDJOGroup
		// defaults to 1, so it shows as checked when never set.
		wifiOptionsCheckBox.setChecked(App.getPrefLong("debugShowMore", 0) == 1);
		showMoreFontsCheckBox.setChecked(App.getPrefLong("showMoreFonts", 0) == 1);
		mtpSyncSpinner.setOption(App.getPrefLong("mtpSyncMode", 0));
		lEnableAddContactsToDataOnTheGoGroup.setChecked(App.getPrefLong("addContactsToDJOGroup", 1) == 1);
		localStorageCheckBox.setChecked(App.useLocalStorageForApp(getContext()));
		alarmTimeCompensation.setChecked(App.getPrefLong("alarmTimeCompensation") == 1);
		dayWeekCacheSpinner.setOption(App.getPrefLong("calendarDayWeekCache"));
		
		// Captured separately from the checkbox so saveSettings can tell whether the user flipped
		// it.
		m_bAlarmTimeAdjustmentOriginal = App.getPrefLong("alarmTimeCompensation") == 1;
		
		m_bLocalStorage = App.useLocalStorageForApp(getContext());
		
		// Logging counts as kept on only if it is enabled and its end time lies more than a year
		// ahead. saveSettings sets the end two years ahead, so if it was saved at month 0,
		// reloading at month 13 leaves 11 months and the box shows unchecked.
		if (App.getPrefLong("logging", 0) > 0 && App.getPrefLong("logEndTime", 0) > System.currentTimeMillis() + 1000L*60*60*24*365) {
			m_bKeepLoggingOn = true;
			
			lkeepLoggingOnCheckBox.setChecked(true);
		} else {
			m_bKeepLoggingOn = false;
			
			lkeepLoggingOnCheckBox.setChecked(false);
		}
		
		// Any flag raised by the programmatic setChecked above is cleared, so only user actions
		// count as changes.
		m_bKeepLoggingOnChanged = false;
		
		// Checked means the stored URL equals the https URL. The default is that same URL, so an
		// unset preference shows as checked.
		cloudSyncUrlCheckBox.setChecked(App.getPrefStr("cloudSyncUrl", "https://data.service.example").contentEquals("https://data.service.example"));
	}
	
	protected void saveSettings() {
		final SettingsCheckBox wifiOptionsCheckBox = (SettingsCheckBox) findViewById(R.id.CheckBoxWifiOptions);
		final SettingsCheckBox lkeepLoggingOnCheckBox = (SettingsCheckBox) findViewById(R.id.CheckBoxKeepLoggingOn);
		final SettingsCheckBox showMoreFontsCheckBox = (SettingsCheckBox) findViewById(R.id.CheckBoxShowMoreFonts);
		final SettingsSpinner mtpSyncSpinner = (SettingsSpinner) findViewById(R.id.SpinnerMtpSyncMode);
		final SettingsCheckBox cloudSyncUrlCheckBox = (SettingsCheckBox) findViewById(R.id.CheckBoxCloudUrl);
		final SettingsCheckBox lEnableAddContactsToDataOnTheGoGroup = (SettingsCheckBox) findViewById(R.id.CheckBoxAddDJOGroup);
		final SettingsCheckBox localStorageCheckBox = (SettingsCheckBox) findViewById(R.id.CheckBoxLocalStorage);
		final SettingsCheckBox alarmTimeCompensationCheckBox = (SettingsCheckBox) findViewById(R.id.CheckBoxAlarmTimeCompensation);
		final SettingsSpinner dayWeekCacheSpinner = (SettingsSpinner)findViewById(R.id.SpinnerDayWeekCache);

		App.setPrefLong("debugShowMore", wifiOptionsCheckBox.isChecked() ? 1 : 0);
		App.setPrefLong("showMoreFonts", showMoreFontsCheckBox.isChecked() ? 1 : 0);
		App.setPrefLong("mtpSyncMode", mtpSyncSpinner.getSelectedItemLong());
		App.setPrefLong("addContactsToDJOGroup", lEnableAddContactsToDataOnTheGoGroup.isChecked() ? 1 : 0);
		// Local storage goes through setLocalSetting rather than the general preference store used
		// by the other options.
		App.setLocalSetting(getContext(), "localStorage", localStorageCheckBox.isChecked() ? 1 : 0);
		// Alarm compensation is written both to the app preferences and to the alarm database's
		// own preferences.
		App.setPrefLong(getContext(), "alarmTimeCompensation", alarmTimeCompensationCheckBox.isChecked() ? 1 : 0);
		App.AlarmDB.setPrefLong("alarmTimeCompensation", alarmTimeCompensationCheckBox.isChecked() ? 1 : 0);
		App.setPrefLong("calendarDayWeekCache", dayWeekCacheSpinner.getSelectedItemLong());
		
		// Keeping logging on sets level 50, an end time two years out and nologclear to 1.
		if (lkeepLoggingOnCheckBox.isChecked()) {
			// Keep logging set for 2 years so we don't turn it off
			long lEndTime = System.currentTimeMillis() + 1000L*60*60*24*365*2;
			
			App.setPrefLong("logging", 50);
			App.setPrefLong("logEndTime", lEndTime);
			App.setPrefLong("nologclear", 1);
		} else if (m_bKeepLoggingOnChanged) {
			// Only clear logging if the checkbox changed
			App.setPrefLong("logging", 0);
			App.setPrefLong("logEndTime", 0);
			App.setPrefLong("nologclear", 0);
		}
		
		DejaLink.isWPDSupported(true);
		
		// When checked, the https URL is rewritten only if a non-empty value is already stored.
		// When unchecked, the same URL is stored with its scheme swapped to http.
		if (cloudSyncUrlCheckBox.isChecked()) {
			// Only write if it has a value
			if (App.getPrefStr("cloudSyncUrl", "").length() > 0) {
				App.setPrefStr("cloudSyncUrl", "https://data.service.example");
			}
		} else {
			App.setPrefStr("cloudSyncUrl", "https://data.service.example".replace("https://", "http://"));
		}
		
		// The load-time value is compared with what useLocalStorageForApp returns now, after the
		// write above. An open transaction is ended before the app data is moved in either
		// direction.
		if (m_bLocalStorage != App.useLocalStorageForApp(getContext())) {
			if (App.DB != null) {
				if (App.DB.inTransaction()) {
					App.DB.endTransaction();
				}
			}
			
			if (App.useLocalStorageForApp(getContext())) {
				App.moveAppToLocalStorage(getContext());
			} else {
				App.moveAppToSDCardStorage(getContext());
			}
		}
		
		// Alarms are rebuilt only when compensation differs from its load-time value. Existing
		// alarms are cancelled and notifications dismissed in the style the device uses, then the
		// next alarm is scheduled again.
		boolean bRecreateAlarms = alarmTimeCompensationCheckBox != null && m_bAlarmTimeAdjustmentOriginal != alarmTimeCompensationCheckBox.isChecked();
		if (bRecreateAlarms) {
			Log.d(TAG, "Rebuilding alarms due to settings changes");
			AlarmDatabase.cancelAlarms(getContext());
			
			if (AlarmBroadcast.isNotification41Style(getContext())) {
				AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
			} else {
				EventAlarm.dismissNotificationMgr(getContext(), 0);
				TaskAlarm.dismissNotificationMgr(getContext(), 0);
			}
			
			if (App.AlarmDB != null)
				App.AlarmDB.setNextAlarm();
		}
		
	}

	/** Asks which contact data to delete and deletes it. */
	protected void onPurgeContacts() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final String sPlatform;
		
		// The purge button is labelled for the platform, but both labels run the same purge.
		if (App.isBlackBerry(getContext())) {
			sPlatform = "BlackBerry Data";
		} else {
			sPlatform = "Android Data";
		}
		
		builder.setTitle("Reset Database");
		builder.setMessage("Delete which contact data?");
		builder.setPositiveButton(sPlatform, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Created on the UI thread so the worker thread and the progress dialog's cancel
				// callback share one instance.
				final ContactsSyncInterface sync = ContactsSync.newInstance(DebugOptionsActivity.this, null);

				Thread thread = new Thread() {
					@Override
					public void run() {
						Log.d(TAG, "onPurgeContacts() thread start");
						ContentValues map = new ContentValues();
						ContactsSync.DeleteCallback callback = new ContactsSync.DeleteCallback() {
							@Override
							public void OnDelete(final int iOnDelete, final int iRecordCount, final int iDeleteFailures) {
								Runnable r = new Runnable () {
									@Override
									public void run() {
										// The multiplication happens before the division so
										// integer math keeps precision. For example, 30 deleted
										// plus 5 failed out of 140 gives 3500/140 = 25 percent.
										int iPercent = (iOnDelete + iDeleteFailures) * 100 / iRecordCount;
										String sMessage = "Deleting record " + iOnDelete + " of " + iRecordCount;
										if (iDeleteFailures > 0) {
											sMessage += " (" + iDeleteFailures + " failed)";
										}
										updateGenericProgress(sMessage, iPercent);
									}
								};
								// OnDelete is called from the worker thread, so the progress
								// update is posted to the UI thread.
								runOnUiThread(r);
							}

							/** Called when the purge finishes. */
							@Override
							public void OnComplete() {
								Runnable r = new Runnable() {
									@Override
									public void run() {
										// The dialog is only dismissed if showGenericProgress has
										// created it.
										if (m_dlgGenericProgress != null)
											m_dlgGenericProgress.dismiss();
									}
								};
								runOnUiThread(r);
							}
						};

						// The purge blocks this worker thread until done or cancelled. Afterwards,
						// empty sync ids and zeroed sync timestamps make the next sync treat every
						// contact as new.
						sync.debugPurgeAllContacts(callback);
						
						// Clear the sync ids in the contacts table so that everything gets sync'd in the future
						map.put("id", "");
						
						if (App.DB != null)
							App.DB.updateContact(null, null, map);

						App.setPrefLong("lastSync_PcTime", 0);
						App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
						App.setPrefLong("lastSyncToAndroid", 0);
						Log.d(TAG, "onPurgeContacts() thread end");
					}
				};
				thread.start();
				
				// Display a generic progress dialog which contains a cancel button
				showGenericProgress("Deleting records", 0, new ProgressCancelCallback() {
					public void onCancel() {
						sync.cancel();
					}
				});
			}
		});
		builder.setNeutralButton("DJO Data", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Deletes every row of the internal contacts table and resets its change-tracking
				// time. The Android contacts are left in place.
				if (App.DB != null)
					App.DB.delete(ClxContacts.CONTENT_URI, null, null);
				
				App.setPrefLong("lastTrackCheck_PreTime_Contacts", 0);

				toastMessage("Deleted internal contact database");
			}
		});
		builder.setNegativeButton("None", null);
		builder.show();
	}

	/** Asks which calendar data to delete and deletes it. */
	protected void onPurgeCalendar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final String sPlatform;
		
		if (App.isBlackBerry(getContext())) {
			sPlatform = "BlackBerry Data";
		} else {
			sPlatform = "Android Data";
		}
		
		builder.setTitle("Reset Database");
		builder.setMessage("Delete which calendar data?");
		builder.setPositiveButton(sPlatform, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Unlike the contacts purge, this runs synchronously on the UI thread with no
				// progress dialog or cancel option.
				CalendarSync sync = new CalendarSync(DebugOptionsActivity.this, null);
				
				ContentValues map = new ContentValues();
				
				// After the purge, sync ids are cleared and the event sync timestamps are zeroed
				// so all events sync again.
				sync.debugPurgeAllRecords();
				
				// Clear the sync ids in the calendar table so that everything gets sync'd in the future
				map.put("id", "");
				
				if (App.DB != null)
					App.DB.updateEvent(null, null, map);

				App.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);
				App.setPrefLong("lastSyncToAndroidEvents", 0);

				toastMessage("Deleted all android calendar");
			}
		});
		builder.setNeutralButton("DJO Data", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Internal events are deleted and then rebuilt from the database, and the events
				// tracking time is reset.
				AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to debug delete calendar command");
				if (App.DB != null)
					App.DB.delete(Events.CONTENT_URI, null, null);
				
				if (App.DB != null)
					App.DB.rebuildInternalEvents(getContext());

				App.setPrefLong("lastTrackCheck_PreTime_Events", 0);

				toastMessage("Deleted internal calendar database");
			}
		});
		builder.setNegativeButton(getString(R.string.No), null);
		builder.show();
	}

	/** Displays a toast message for a long period of time
	 * @param sMessage the message to show */
	public void toastMessage(String sMessage) {
		// 1 is the value of Toast.LENGTH_LONG.
		final int iDurationLong = 1;
		
		Toast.makeText(this, sMessage, iDurationLong).show();
	}

	/** Writes information about all the classes to the log.
	 */
	protected void dumpClasses() {
		ClassReflectionDump.dumpClasses();
		toastMessage("Dumped class");
	}
	
	/** Display a dialog showing the record counts both in DJO and android. */
	protected void onRecordCounts() {
		// Counts run on the UI thread. Internal counts include only rows whose clxdeleted is 0 and
		// stay 0 when no database is open. The Android counts come from the sync helpers.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		long lDejaContactCount = 0;
		long lDejaEventCount = 0;
		long lDejaTaskCount = 0;
		long lDejaMemoCount = 0;
		long lAndroidContactCount = 0;
		long lAndroidEventsCount = 0;
		
		ContactsSyncInterface contactsSync = ContactsSync.newInstance(this, null);
		CalendarSync calendarSync = new CalendarSync(this, null);
		
		if (App.DB != null) {
			lDejaContactCount = App.DB.getRecordCount("contacts", "clxdeleted=?", new String[] { "0" });
			lDejaEventCount = App.DB.getRecordCount("calendar", "clxdeleted=?", new String[] { "0" });
			lDejaTaskCount = App.DB.getRecordCount("tasks", "clxdeleted=?", new String[] { "0" });
			lDejaMemoCount = App.DB.getRecordCount("memos", "clxdeleted=?", new String[] { "0" });
		}
		
		lAndroidContactCount = contactsSync.getAndroidCount();
		lAndroidEventsCount = calendarSync.getAndroidCount();
		
		String sMessage = "";
		sMessage += "DejaOffice Record Counts\n";
		sMessage += "  Contacts: " + lDejaContactCount + "\n";
		sMessage += "  Events: " + lDejaEventCount + "\n";
		sMessage += "  Tasks: " + lDejaTaskCount + "\n";
		sMessage += "  Memos: " + lDejaMemoCount + "\n";
		sMessage += "\n";
		// Only the heading changes by platform; the counts come from the same helpers.
		if (App.isBlackBerry(getContext())) {
			sMessage += "BlackBerry Record Counts\n";
		} else {
			sMessage += "Android Record Counts\n";
		}
		sMessage += "  Contacts: " + lAndroidContactCount + "\n";
		sMessage += "  Events: " + lAndroidEventsCount + "\n";
		
		builder.setTitle("Record Counts");
		builder.setMessage(sMessage);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
	
	protected void onDumpMountClass() {
		// A null result is still passed to dumpClass; only the log text and the toast differ for
		// the unknown case.
		Class mountServiceClass = MountUsbManager.getMountServiceClass();
		
		if (mountServiceClass != null)
			Log.d(TAG, "MountServiceClass: " + mountServiceClass.toString());
		else
			Log.d(TAG, "MountServiceClass: <unknown>");
			
		
		// Write out details about the class
		ClassReflectionDump.dumpClass(mountServiceClass);
		
		if (mountServiceClass != null) {
			toastMessage("Dumped " + mountServiceClass.toString());
		} else {
			toastMessage("Unable to find mount service class");
		}
	}

	/** Display a dialog containing various debug info.
	 */
	protected void onInfo() {
		// Collects the SDK level, build brand, device, model and storage location into one
		// read-only dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String sMessage = "";
		sMessage += "DejaLink Info\n";
		sMessage += "  SDK Version: " + App.GetSdkVersion() + "\n";
		sMessage += "  Brand: " + android.os.Build.BRAND + "\n";
		sMessage += "  Device: " + android.os.Build.DEVICE + "\n";
		sMessage += "  Model: " + android.os.Build.MODEL + "\n";
		sMessage += "  Storage: " + App.getStorageLocation() + "\n";
		
		builder.setTitle("DejaLink Info");
		builder.setMessage(sMessage);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
}
