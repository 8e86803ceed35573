/*
 * Turns scheduled alarm broadcasts for events and tasks into status-bar notifications, and routes
 * actions posted back from those notifications to overridable hooks. onReceive picks a path from
 * the cached notification style. The legacy path checks synchronously that the alarm is due and
 * posts under one fixed id. onReceive41 works on a background thread: it reloads the alarm row,
 * reschedules early alarms and schedules persistent repeats. Both paths end in setNotificationNew
 * or setNotificationOld, which pick a channel on API 26+, attach action intents and post. Shared
 * static state holds tracked notifications with their persistent expiry, the cached style and
 * maximum, and AlarmDatabase.m_lAlarmTimeAdjustment, rewritten whenever alarms arrive early or
 * late.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zaldanix.clusbsync.activities.BaseListActivity;
import com.zaldanix.clusbsync.activities.alarms.AlarmsListActivity;
import com.zaldanix.clusbsync.activities.alarms.AlarmsListActivityTodos;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.other.TransparentActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.sync.CloudSyncService;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Action intents built in setNotificationNew target the class passed as receiverClass, and both
 * receive paths pass this.getClass(). A subclass such as TaskAlarm therefore gets its own snooze,
 * dismiss, delete and complete broadcasts back, and handles them by overriding the empty protected
 * hooks at the end of this class.
 */
public class AlarmBroadcast extends BroadcastReceiver
{
  public static final String TAG = "AlarmBroadcast";
  
  // Alarm extra flags
  public static final String EXTRA_ALARM_TYPE = "extraAlarmType";
  /**
   * In the legacy path sound and vibrate arrive as longs, and only the value 1 turns them on; a
   * non-empty sound URI extra replaces the default sound.
   */
  public static final String EXTRA_ALARM_SOUND = "extraAlarmSound";
  public static final String EXTRA_ALARM_VIBRATE = "extraAlarmVibrate";
  /**
   * Scheduled trigger time in milliseconds. onReceive41 compares it with the clock to detect late
   * delivery, and onAlarmClockCheck compares it to detect early or late delivery of the check
   * alarm.
   */
  public static final String EXTRA_ALARM_TIME = "extraAlarmTime";
  public static final String EXTRA_ALARM_STARTTIME = "extraAlarmStartTime";
  /**
   * Persistent repeat interval in milliseconds; 0 means the alarm fires once. A positive value
   * sets both the tracked expiry and the time of the next repeat in onReceive41.
   */
  public static final String EXTRA_ALARM_PERSISTENT = "extraAlarmPersistent";
  public static final String EXTRA_ALARM_PRIVATE = "extraAlarmPrivate";
  /**
   * Number of alarms grouped in this broadcast. onReceive41 raises values below 1 to 1, and a
   * count above 1 is shown as content info with a large icon.
   */
  public static final String EXTRA_ALARM_COUNT = "extraAlarmCount";
  public static final String EXTRA_ALARM_SOUND_URI = "extraAlarmSoundUri";
  /**
   * After a cast to int, the alarm id doubles as the notification id in the 4.1 path. It is also
   * written into every action intent and appended to the data URI of those intents.
   */
  public static final String EXTRA_ALARM_ID = "extraAlarmID";
  /**
   * In onReceive41 the parent id is the row opened for task alarms and the second parent id is the
   * row opened for event alarms. Both are copied from the show intent into each action intent.
   */
  public static final String EXTRA_ALARM_PARENT_ID = "extraAlarmParentID";
  public static final String EXTRA_ALARM_PARENT_ID2 = "extraAlarmParentID2";
  /**
   * Stamped onto the delete intent with the time the notification was built, so the delete handler
   * receives that time.
   */
  public static final String EXTRA_ALARM_NOTIFICATION_CREATE_TIME = "extraAlarmNotificationCreateTime";

  /**
   * Time the alarm-clock check was scheduled. onAlarmClockCheck schedules a further check when the
   * trigger time was less than 5 seconds after it.
   */
  public static final String EXTRA_ALARM_CREATED_TIME = "extraAlarmCreatedTime";

  /**
   * Set to true on every show intent built here, so the opened activity can tell it was launched
   * from an alarm notification.
   */
  public static final String EXTRA_LAUNCHED_AS_ALARM = "extraLaunchedAsAlarm";

  public static final String ALARM_LIST = "ALARMLIST";
  /**
   * Actions are matched with equalsIgnoreCase. ACTION_COMPLETE is dispatched only by
   * onReceive41Thread, not by the legacy onReceive.
   */
  public static final String ACTION_ALARM = "actionAlarm";
  public static final String ACTION_SNOOZE = "actionSnooze";
  public static final String ACTION_DISMISS = "actionDismiss";
  public static final String ACTION_COMPLETE = "actionComplete";
  public static final String ACTION_DELETE = "actionDelete";
  public static final String ACTION_MAP = "actionMap";
  public static final String ACTION_ALARMCLOCKCHECK = "actionAlarmClockCheck";

  /**
   * Default channels for event and task alarms. A custom sound instead gets its own channel under
   * a random UUID id from findNotificationChannelID.
   */
  public static final String CHANNEL_ID_EVENTS = "com.zaldanix.clusbsync.alarms_events";
  public static final String CHANNEL_ID_TASKS = "com.zaldanix.clusbsync.alarms_tasks";
  /**
   * Channel created with a null sound. It is chosen when the ringer is silent or on vibrate, or
   * when sound is off for the alarm.
   */
  public static final String CHANNEL_ID_SILENT = "com.zaldanix.clusbsync.alarms_silent";

  /**
   * Upper bound that getNotificationMax returns for the newer styles; the legacy style allows only
   * one notification.
   */
  private static final int NOTIFICATION_MAX = 20;

  /**
   * Action intents append the alarm id to this URI as their data. Intents that differ in data are
   * distinct PendingIntents even with request code 0, so FLAG_CANCEL_CURRENT replaces only the
   * earlier intent of the same alarm. Example: alarm 42 uses .../alarm/42 and never cancels the
   * intents of alarm 43.
   */
  public static final Uri ALARM_URI = Uri.parse("content://com.zaldanix.clusb/alarm");
  
  /**
   * Written from the background thread in onReceive41 and read by the static helpers; Hashtable
   * synchronizes each call. A value of 0 marks a one-shot notification. Any positive value is the
   * time after which a persistent notification counts as expired.
   */
  public static Hashtable<Long, Long> m_hashAlarmNotification41 = new Hashtable<Long, Long>();  // key=AlarmID, Value=Persistent alarm expiration time
  
  // Notification building
  private static int NotificationStyle = -1;
  /**
   * Process-wide caches: NotificationStyle -1 and NotificationMax 0 mean not loaded yet. Each is
   * reloaded only on first use or when a caller forces a reload.
   */
  private static int NotificationMax = 0;

  /**
   * Fixed notification id used by the legacy path, so each legacy alarm replaces the one shown
   * before it.
   */
  protected int CL_Usb_ALARM_ID = 9989;
  /**
   * Reset to false at the start of each legacy onReceive. It decides whether the alarm is shown or
   * the schedule is recalculated instead.
   */
  protected boolean m_bAlarmSet = false;  // Internal variable used in legacy alarm handling

  /**
   * Runs on the main thread. Database checks come before any notification work. Action intents are
   * dispatched before the alarm extras are read, because the action intents built in
   * setNotificationNew carry only ids and no type, subject or sound extras.
   */
  @Override
  // First step in handling either a normal alarm or snoozed alarm
  public void onReceive(Context context, Intent intent) 
  {
    // Switch to new notification handling if needed and return
    if(isNotification41Style(context) == true)
    {
      // goAsync and the thread start happen inside onReceive41, so this returns at once and none
      // of the legacy handling below runs.
      onReceive41(context, intent);
      return;
    }
    
    // Standard notification handling
    int nIcon = App.useInterfaceV4OrHigher(context) ? R.drawable.icon_newinterface : R.drawable.icon;

    try
    {
      if(App.DB != null)
      {
        // The database was opened under the other encryption setting. Closing it lets
        // App.initialize below reopen it under the current setting.
        if(App.DB.isEncrypted() != ClSqlDatabase.useEncryption(context))
        {
          Log.d(TAG, "Db encryption different than last time, closing/reopening");
          App.closeDatabase();
        }
      }

      if(App.DB == null)
        Log.d(TAG, "onReceive() - Attempting to open db");
      else
        Log.d(TAG, "onReceive() - DB already open");
      
      m_bAlarmSet = false;            // Default to not set
      // Continues when the database opens, or when encryption is on and the database is reported
      // available. Otherwise nothing is shown and only the END line is logged.
      if(App.initialize(context) == ClSqlDatabase.OpenDatabaseResult.Success || (ClSqlDatabase.useEncryption(context) == true && App.isDBAvailable() == true))
      {
          Log.d(TAG, "onReceive() START");

          // The hooks are empty in this class, so a dispatched action does nothing unless a
          // subclass overrides it. Each action returns before the alarm itself is examined.
          String action = intent.getAction();
          
          // Handle the dismiss, snooze, and delete actions that are sent from the notification pane
          if(action != null && action.equalsIgnoreCase(ACTION_DISMISS) == true)
          {
            onDismiss(context, intent);
            return;
          } else if(action != null && action.equalsIgnoreCase(ACTION_SNOOZE) == true)
          {
            onSnooze(context, intent);
            return;
          } else if(action != null && action.equalsIgnoreCase(ACTION_DELETE) == true)
          {
            onDelete(context, intent);
            return;
          } else if(action != null && action.equalsIgnoreCase(ACTION_MAP) == true)
          {
            onMap(context, intent);
            return;
          } else if(action != null && action.equalsIgnoreCase(ACTION_ALARMCLOCKCHECK) == true)
          {
            onAlarmClockCheck(context, intent);
            return;
          }

          Log.logIntent(intent, "AlarmBroadcast.onReceive()");

          // Type 2 takes the event branches. Any other value, including the default 0 when the
          // extra is missing, reads the "autoid" extra in the main-database check, while the
          // alarm-database check handles only types 2 and 3.
          short nAlarmType = intent.getShortExtra(EXTRA_ALARM_TYPE, (short)0x00);
          
          // Check the intent to see if this Alarm is actually set (valid) in the database
          long lVibrate = intent.getLongExtra(EXTRA_ALARM_VIBRATE, 0);
          // The meeting check further down may set lSound to 0, which turns the notification sound
          // off.
          long lSound = intent.getLongExtra(EXTRA_ALARM_SOUND, 0);
          String sSoundUri = intent.getStringExtra(EXTRA_ALARM_SOUND_URI);
          
          long lRowId;
          // Due-check sources, in order: the main database, then the alarm database. With neither
          // available, the alarm is shown unchecked.
          if(App.DB != null)
          {
            if(nAlarmType == 2)
            {
              // Event rows are looked up by the "_id" extra and task rows by "autoid"; a missing
              // extra gives row 0.
              lRowId = intent.getLongExtra("_id", 0);
              Cursor eventCursor = App.DB.getInternalEvent(lRowId);
              if(eventCursor != null)
              {
                if(eventCursor.moveToFirst() == true)
                {
                  // Column 7 holds the alarm time. A time of 0, or one still in the future, means
                  // the broadcast is not due. Example: alarm time 10:00:05 and now 10:00:00 make
                  // the adjustment 5000 ms, and nothing is shown.
                  long lAlarmTime = eventCursor.getLong(7);
  
                  if(lAlarmTime == 0 || lAlarmTime > System.currentTimeMillis())
                  {
                    Log.d(TAG, "onReceive() found event record, but alarm not set/due (" + lRowId + ")");
                    m_bAlarmSet = false;
                    
                    // Try to adjust to actual alarm time if we received the alarm early
                    if(lAlarmTime > System.currentTimeMillis())
                    {
                      // A positive adjustment records how many milliseconds early this broadcast
                      // arrived.
                      AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime - System.currentTimeMillis();
                      Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
                    }
                  }
                  else
                  {
                    // Only a stored, non-zero alarm time that is already past marks the alarm as
                    // due.
                    m_bAlarmSet = true;
                  }
                } else
                {
                  Log.d(TAG, "onReceive() failed to find event record by id: " + lRowId);
                }
                eventCursor.close();
              } else
              {
                Log.d(TAG, "onReceive() failed to find event record by id(2): " + lRowId);
              }
            } else
            {
              lRowId = intent.getLongExtra("autoid", 0);
              Cursor taskCursor = App.DB.getTask(lRowId);
              if(taskCursor != null)
              {
                if(taskCursor.moveToFirst() == true)
                {
                  long lAlarmTime = taskCursor.getLong(8);
                  if(lAlarmTime == 0 || lAlarmTime > System.currentTimeMillis())
                  {
                    Log.d(TAG, "onReceive() found task record, but alarm not set/due (" + lRowId + ")");
                    m_bAlarmSet = false;

                    // Try to adjust to actual alarm time if we received the alarm early
                    if(lAlarmTime > System.currentTimeMillis())
                    {
                      AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime - System.currentTimeMillis();
                      Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
                    }                
                  }
                  else
                  {
                    m_bAlarmSet = true;
                  }
                } else
                {
                  Log.d(TAG, "onReceive() failed to task find record by id: " + lRowId);
                }
                
                taskCursor.close();
              } else
              {
                Log.d(TAG, "onReceive() failed to task find record by id(2): " + lRowId);
              }
            }
            
            // An alarm that is not due, or whose row could not be found, recalculates the schedule
            // with setNextAlarm instead of showing anything.
            if(m_bAlarmSet == false)
            {
              Log.d(TAG, "bAlarmSet = false, recalculating new alarms");
              if(App.DB != null)
                App.DB.setNextAlarm();
              return;
            }
          } else if(App.AlarmDB != null)
          {
            // Check new style alarm db if old stye DB is not available
            if(nAlarmType == 2)
            {
              lRowId = intent.getLongExtra("_id", 0);

              // Used only when the main database is closed. Rows come from the alarm database,
              // keyed by the event or task id.
              Cursor alarmCursor = App.AlarmDB.getAlarmByInternalEventID(lRowId);
              if(alarmCursor != null)
              {
                if(alarmCursor.moveToFirst() == true)
                {
                  long lAlarmTime = alarmCursor.getLong(3);
  
                  // Besides a zero or future alarm time, a value of 2 in column 8 also marks the
                  // row as not due.
                  if(lAlarmTime == 0 || lAlarmTime > System.currentTimeMillis() || alarmCursor.getInt(8) == 2)
                  {
                    Log.d(TAG, "onReceive() found event record, but alarm not set/due (" + lRowId + ")");
                    m_bAlarmSet = false;
                    
                    // Try to adjust to actual alarm time if we received the alarm early
                    if(lAlarmTime > System.currentTimeMillis())
                    {
                      AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime - System.currentTimeMillis();
                      Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
                    }
                  }
                  else
                  {
                    m_bAlarmSet = true;
                  }
                } else
                {
                  Log.d(TAG, "onReceive() failed to find event record by id(3): " + lRowId);
                }
                alarmCursor.close();
              }
            } else if(nAlarmType == 3)
            {
              lRowId = intent.getLongExtra("autoid", 0);
              
              Cursor alarmCursor = App.AlarmDB.getAlarmByTaskID(lRowId);
              if(alarmCursor != null)
              {
                if(alarmCursor.moveToFirst() == true)
                {
                  long lAlarmTime = alarmCursor.getLong(3);
                  if(lAlarmTime == 0 || lAlarmTime > System.currentTimeMillis() || alarmCursor.getInt(8) == 2)
                  {
                    Log.d(TAG, "onReceive() found task record, but alarm not set/due (" + lRowId + ")");
                    m_bAlarmSet = false;

                    // Try to adjust to actual alarm time if we received the alarm early
                    if(lAlarmTime > System.currentTimeMillis())
                    {
                      AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime - System.currentTimeMillis();
                      Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
                    }                
                  }
                  else
                  {
                    m_bAlarmSet = true;
                  }
                } else
                {
                  Log.d(TAG, "onReceive() failed to find task record by id(3): " + lRowId);
                }
                alarmCursor.close();
              }
              
            } else
            {
              // Other types keep m_bAlarmSet false and return below without notifying. Unlike the
              // main-database branch, this branch does not recalculate the schedule.
              lRowId = 0;
            }
            
          } else
          {
            // Without a database the alarm has to be assumed valid so it is not missed
            m_bAlarmSet = true;
            
            // With neither database open, the row id is still read so the show intent can point at
            // the item.
            if(nAlarmType == 2)
            {
              lRowId = intent.getLongExtra("_id", 0);
            } else
            {
              lRowId = intent.getLongExtra("autoid", 0);
            }
          }
          
          // Reached with false only from the alarm-database branch, including when its cursor was
          // null or empty.
          if(m_bAlarmSet == false)
          {
            return;
          }
          
          String sSubject;
          if(nAlarmType == 2)
            sSubject = intent.getStringExtra("subject");
          else
            sSubject = intent.getStringExtra("subject");
          
          // Use the "Database is locked" string if we didn't have an error message loading and cannot open the database
          if((sSubject == null || sSubject.length() == 0) && App.DB == null && ClSqlDatabase.useEncryption(context) == true)
            sSubject = context.getString(R.string.database_is_locked);
          
          // A missing count reads as 0, which, like 1, opens the single-item view.
          int nAlarmCount;
          if(nAlarmType == 2)
            nAlarmCount = intent.getIntExtra("_count", 0);
          else
            nAlarmCount = intent.getIntExtra("_count", 0);
          String sMap;
          if(nAlarmType == 2)
            sMap = intent.getStringExtra("location");
          else
            sMap = intent.getStringExtra("location");

          // A private alarm opens the list activity even when the count is 1.
          boolean bPrivate = intent.getBooleanExtra(EXTRA_ALARM_PRIVATE, false);
          long lAlarmID = intent.getLongExtra(EXTRA_ALARM_ID, 0);

          Log.d(TAG, "Alarm Count: " + nAlarmCount);
          
          Intent showIntent = null;
          if(nAlarmType == 2)
          {
            // Update event table that we have handled the alarm
            if(App.AlarmDB != null)
              App.AlarmDB.onEventAlarm(lRowId);
            
            // Example: count 1 and not private opens EventViewActivity for this row; count 3 opens
            // AlarmsListActivity.
            if(nAlarmCount <= 1 && bPrivate == false)
              showIntent = new Intent(context, EventViewActivity.class);
            else
              showIntent = new Intent(context, AlarmsListActivity.class);

            showIntent.setAction(Intent.ACTION_MAIN);
            showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The row id appended to the content URI tells the activity which item to open.
            showIntent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lRowId)));
            showIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            showIntent.putExtra(EXTRA_LAUNCHED_AS_ALARM, true);
            showIntent.putExtra(EXTRA_ALARM_ID, lAlarmID);
          } else
          {
            // Update task dismissed flag
            if(App.AlarmDB != null)
              App.AlarmDB.onTaskAlarm(lRowId);
            
            if(nAlarmCount <= 1 && bPrivate == false)
              showIntent = new Intent(context, TaskViewActivity.class);
            else
              showIntent = new Intent(context, AlarmsListActivityTodos.class);

            showIntent.setAction(Intent.ACTION_MAIN);
            showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            showIntent.setData(Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(lRowId)));
            showIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            showIntent.putExtra(EXTRA_LAUNCHED_AS_ALARM, true);
            showIntent.putExtra(EXTRA_ALARM_ID, lAlarmID);
            // Cleared after the show intent is built, so the meeting check below passes 0 for
            // tasks and the event row id for events.
            lRowId = 0;
          }
          
          // Check if we need to silence all alarms
          if(App.DB != null)
          {
            // True only when the stored preference equals 1. An ongoing meeting then sets lSound
            // to 0, which reaches setNotification as no alarm sound.
            if((App.DB.getPrefLong("noAlarmSoundDuringMeetings", 0) != 1) == false)
            {
              boolean bInMeeting = App.DB.isInMeeting(System.currentTimeMillis(), lRowId);
              Log.d(TAG, "bInMeeting = " + bInMeeting);
              if(bInMeeting == true)
                lSound = 0;
            }
          }
          
          // With no start time, sAlarmText stays null. setNotificationNew still posts, but
          // setNotificationOld (API below 16) returns without posting.
          long lStartTime = intent.getLongExtra(EXTRA_ALARM_STARTTIME, 0);
          
          String sAlarmText = null;
          if(lStartTime != 0)
          {
            // Get the default start time from the preferences
            ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getMediumDateFormat(context);
            ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(context);

            // The text is the medium date, a space, then the time, both in the formats
            // ClxSimpleDateFormat returns for this context.
            sAlarmText = dateFormat.format(lStartTime) + " " + timeFormat.format(lStartTime);
          }

          // Setup the notification bar icon and texts
          setNotification(context, CL_Usb_ALARM_ID, sSubject, sAlarmText, nIcon, nAlarmCount, lSound == 1, sSoundUri, lVibrate == 1, showIntent, false, this.getClass(), sMap);
      }
    } catch(Exception ex)
    {
      // Any exception ends the broadcast with a log entry and no notification; the schedule is not
      // recalculated.
      Log.e(TAG, "onReceive()", ex);
    }
    Log.d(TAG, "onReceive() END");
  }
  
  /**
   * Dispatches by API level. Below 16 the old builder path ignores bAlarmClock, receiverClass and
   * sMap, so no action buttons or delete intent are attached there.
   */
  public static void setNotification(
    Context context,
    int CL_Usb_ALARM_ID,
    String sSubject,
    String sAlarmText,
    int nIcon,
    int nAlarmCount,
    boolean bAlarm,
    String sSound,
    boolean bVibrate,
    Intent showIntent,
    boolean bAlarmClock,
    Class<?> receiverClass,
    String sMap)
  {
    if(App.GetSdkVersion() < 16)
      setNotificationOld(context, CL_Usb_ALARM_ID, sSubject, sAlarmText, nIcon, nAlarmCount, bAlarm, sSound, bVibrate, showIntent);
    else
      setNotificationNew(context, CL_Usb_ALARM_ID, sSubject, sAlarmText, nIcon, nAlarmCount, bAlarm, sSound, bVibrate, showIntent, bAlarmClock, receiverClass, sMap);
  }
  
  /**
   * Single-notification builder for API levels below 16. It sets only title, text, icon, tap
   * intent, sound, vibration and lights.
   */
  private static void setNotificationOld(
    Context context,
    int CL_Usb_ALARM_ID,
    String sSubject,
    String sAlarmText,
    int nIcon,
    int nAlarmCount,
    boolean bAlarm,
    String sSound,
    boolean bVibrate,
    Intent showIntent)
  {
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
    
    // Both subject and alarm text are required here. Empty text, a zero icon or a zero id posts
    // nothing.
    if(context == null || sSubject == null || sSubject.length() == 0 || sAlarmText == null || sAlarmText.length() == 0 || nIcon == 0 || CL_Usb_ALARM_ID == 0)
      return;
    
    int nNotifyFlags = 0;
    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    // If we have an intent. this is what will be shown whenever the user clicks on the alarm bar
    PendingIntent contentIntent = null;
    // Request code 0 with FLAG_CANCEL_CURRENT cancels an earlier PendingIntent for an equal show
    // intent. Intents for different rows differ in their data URI, so they stay separate.
    if(showIntent != null)
      contentIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    
    notificationBuilder.setContentTitle(sSubject);
    if(sAlarmText != null && sAlarmText.length() > 0)
      notificationBuilder.setContentText(sAlarmText);
    notificationBuilder.setSmallIcon(nIcon);
    
    if(contentIntent != null)
      notificationBuilder.setContentIntent(contentIntent);
    
    // A custom URI is set directly; with none, DEFAULT_SOUND joins the default flags below.
    if(bAlarm == true)
    {
      boolean bSetDefaultSound = false;
      if(sSound != null && sSound.length() > 0)
      {
        notificationBuilder.setSound(Uri.parse(sSound));
      } else
      {
        bSetDefaultSound = true;  // Use default
      }

      
      if(bSetDefaultSound == true)
        nNotifyFlags = nNotifyFlags | Notification.DEFAULT_SOUND;
    }
    
    if(bVibrate == true)
      nNotifyFlags = nNotifyFlags | Notification.DEFAULT_VIBRATE;
    
    // setDefaults is called only when a flag is set, so a silent, non-vibrating alarm leaves the
    // builder defaults untouched.
    if(nNotifyFlags != 0)
      notificationBuilder.setDefaults(nNotifyFlags);
      
    // Show the notification with the lights flag set
    Notification notification = notificationBuilder.build();
    // Lights are requested by OR-ing FLAG_SHOW_LIGHTS into the flags of the built Notification
    // object.
    notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
    
    // The fixed id passed from onReceive replaces any earlier legacy notification.
    nm.notify(CL_Usb_ALARM_ID, notification); 
  }

  /**
   * Builds and posts an alarm notification for API 16 and later. Empty alarm text is allowed, but
   * a null or empty subject, a zero icon or a zero id posts nothing. The steps run in this order:
   * tap intent and parent ids, channel choice on API 26+, sound and vibration defaults, action
   * buttons and delete intent for alarm-clock notifications, media style for style 2, then notify.
   * On any exception the error is logged, and when a custom sound was given the whole build is
   * retried once with the sound set to null; that retry has no sound, so it cannot recurse again.
   */
  private static void setNotificationNew(
      Context context,
      int CL_Usb_ALARM_ID,
      String sSubject,
      String sAlarmText,
      int nIcon,
      int nAlarmCount,
      boolean bAlarm,
      String sSound,
      boolean bVibrate,
      Intent showIntent,
      boolean bAlarmClock,
      Class<?> receiverClass,
      String sMap)
  {
    if(context == null || sSubject == null || sSubject.length() == 0 || nIcon == 0 || CL_Usb_ALARM_ID == 0)
      return;
    
    int nNotifyFlags = 0;
    NotificationCompat.Builder notificationBuilder;

    // If we have an intent. this is what will be shown whenever the user clicks on the alarm bar
    PendingIntent contentIntent = null;
    long lParentID = 0;
    long lParentID2 = 0;
    try
    {
      // Parent ids are copied from the show intent so that each action intent built below carries
      // them back to the receiver.
      if(showIntent != null)
        contentIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
      
      if(showIntent != null)
      {
        if(showIntent.hasExtra(EXTRA_ALARM_PARENT_ID) == true)
          lParentID = showIntent.getLongExtra(EXTRA_ALARM_PARENT_ID, 0);
        if(showIntent.hasExtra(EXTRA_ALARM_PARENT_ID2) == true)
          lParentID2 = showIntent.getLongExtra(EXTRA_ALARM_PARENT_ID2, 0);
      }

      String sChannelID = null;
      
      // Channel choice, where later checks overwrite earlier ones: a channel matching the custom
      // sound, else the task or event default; then the silent channel when the ringer is silent
      // or on vibrate; finally the silent channel when bAlarm is false. Example: a custom sound
      // while the phone is on vibrate ends on CHANNEL_ID_SILENT.
      if(App.GetSdkVersion() >= 26)
      {
        String sSoundUri = "";

        if(sSound != null && sSound.length() > 0)
        {
          // findNotificationChannelID creates a channel for a new sound. It returns null for the
          // default ringtone and notification URIs, which falls through to the default channels.
          if(isCustomAlarmSupported() == true)
          {
            sSoundUri = "Custom alarm";
            sChannelID = findNotificationChannelID(context, Uri.parse(sSound), true);
          } else
          {
            sSoundUri = "Default alarm channel (custom not supported)";
          }
        }

        if(sChannelID == null || sChannelID.length() == 0)
        {
          if(receiverClass.equals(TaskAlarm.class) == true)
            sChannelID = CHANNEL_ID_TASKS;
          else
            sChannelID = CHANNEL_ID_EVENTS;

          if(sSoundUri.length() == 0)
            sSoundUri = "Default alarm channel";
        }

        if(isSilentMode(context) == true)
        {
          sSoundUri = "Silent mode";  // Don't use custom sound for silent mode
          sChannelID = CHANNEL_ID_SILENT;
        }
        
        // bAlarm is false whenever lSound was not 1, for instance after the meeting check zeroed
        // it, so such alarms post on the silent channel.
        if(bAlarm == false)
        {
          sSoundUri = "Omit alarms in meeting";
          sChannelID = CHANNEL_ID_SILENT;
        }
          
        Log.d(TAG, "Using channel: " + sChannelID + " (" + sSoundUri + ")");

        if(Log.isEnabled() == true)
          logNotificationChannels(context, sChannelID);

        // From API 26 the channel's sound and vibration settings are used, so setSound and
        // setDefaults below only take effect on older levels.
        notificationBuilder = new NotificationCompat.Builder(context, sChannelID);
      } else
        notificationBuilder = new NotificationCompat.Builder(context);

      
      notificationBuilder.setContentTitle(sSubject);
      if(sAlarmText != null && sAlarmText.length() > 0)
        notificationBuilder.setContentText(sAlarmText);
      notificationBuilder.setSmallIcon(nIcon);
      notificationBuilder.setCategory(NotificationCompat.CATEGORY_EVENT);

      boolean bSetDefaultSound = false;

      // Without bAlarm no sound is requested. With it, a custom URI is used only when custom
      // alarms are supported; otherwise DEFAULT_SOUND is used.
      if(bAlarm == true)
      {
        if(isCustomAlarmSupported() == true)
        {
          if(sSound != null && sSound.length() > 0)
          {
            notificationBuilder.setSound(Uri.parse(sSound));
          } else
          {
            bSetDefaultSound = true;  // Use default
          }
        } else
        {
          // Custom alarms are not supported, just set the flag for default
          bSetDefaultSound = true;
        }
      }

      if(bSetDefaultSound == true)
        nNotifyFlags = nNotifyFlags | Notification.DEFAULT_SOUND;
      
      if(bVibrate == true)
        nNotifyFlags = nNotifyFlags | Notification.DEFAULT_VIBRATE;

      
      // Setup wearables extender/functionality
      NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
      
      // No tap intent is set when showIntent is null, so tapping such a notification opens
      // nothing.
      if(contentIntent != null)
        notificationBuilder.setContentIntent(contentIntent);

      // Setup alarm counter
      if(nAlarmCount > 1)
      {
        // Shown only for counts above 1, as content info, with the icon also decoded as the large
        // icon.
        notificationBuilder.setContentInfo(Integer.toString(nAlarmCount));
        notificationBuilder.setSmallIcon(nIcon);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), nIcon));
      }
      
      if(nNotifyFlags != 0)
        notificationBuilder.setDefaults(nNotifyFlags);

      // Add the snooze/dismiss/complete/map actions for alarm clock notifications
      if(bAlarmClock)
      {
        // Alarm-clock notifications need a non-null showIntent, because the alarm id for every
        // action is read from it.
        long lAlarmID_Action = showIntent.getLongExtra(EXTRA_ALARM_ID, 0);
        PendingIntent pendingIntent;
        
        // When the "snoozeNotification" preference is 1, snooze opens TransparentActivity with
        // display dialog extra 4 instead of broadcasting ACTION_SNOOZE back to the receiver class.
        boolean bUseTransparentActivity = App.getPrefLong(context, "snoozeNotification", 0) == 1;
        if(bUseTransparentActivity == false)
        {
          Intent intent = new Intent(context, receiverClass);
          intent.setAction(AlarmBroadcast.ACTION_SNOOZE);
          // The per-alarm data URI keeps this PendingIntent distinct from those of other alarms,
          // despite request code 0.
          intent.setData(Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID_Action)));
          intent.putExtra(AlarmBroadcast.EXTRA_ALARM_ID, lAlarmID_Action);
          intent.putExtra(AlarmBroadcast.EXTRA_ALARM_PARENT_ID, lParentID);
          intent.putExtra(AlarmBroadcast.EXTRA_ALARM_PARENT_ID2, lParentID2);
          pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else
        {
          Intent intent = new Intent(context, TransparentActivity.class);
          intent.putExtra("extraDisplayDialog", 4);
          intent.putExtra(AlarmBroadcast.EXTRA_ALARM_ID, lAlarmID_Action);
          intent.putExtra(AlarmBroadcast.EXTRA_ALARM_PARENT_ID, lParentID);
          intent.putExtra(AlarmBroadcast.EXTRA_ALARM_PARENT_ID2, lParentID2);
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Below API 20 the action goes only on the phone notification; from 20, addAction20 also
        // adds it to the wearable extender.
        if(App.GetSdkVersion() < 20)
        {
          notificationBuilder.addAction(
              R.drawable.ic_stat_notify_alarm_snooze
              , context.getString(R.string.snooze)
              , pendingIntent
            );
        }
        else
        {
          addAction20(context
            , notificationBuilder
            , R.drawable.ic_stat_notify_alarm_snooze
            , context.getString(R.string.snooze)
            , pendingIntent
            , wearableExtender);
        }

        {
          // The dismiss intent always broadcasts back to the receiver class; the pendingIntent
          // variable is reused for it.
          Intent intent = new Intent(context, receiverClass);
          intent.setAction(AlarmBroadcast.ACTION_DISMISS);
          intent.setData(Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID_Action)));
          intent.putExtra(AlarmBroadcast.EXTRA_ALARM_ID, lAlarmID_Action);
          intent.putExtra(AlarmBroadcast.EXTRA_ALARM_PARENT_ID, lParentID);
          intent.putExtra(AlarmBroadcast.EXTRA_ALARM_PARENT_ID2, lParentID2);
          pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        if(App.GetSdkVersion() < 20)
        {
          notificationBuilder.addAction(
              R.drawable.ic_stat_notify_alarm_dismiss
              , context.getString(R.string.dismiss)
              , pendingIntent);
        }
        else
        {
          addAction20(context
            , notificationBuilder
            , R.drawable.ic_stat_notify_alarm_dismiss
            , context.getString(R.string.dismiss)
            , pendingIntent
            , wearableExtender);
        }
          
        // If this is a task alarm, add the complete action
        if(receiverClass.equals(TaskAlarm.class))
        {
          // Task alarms get a complete button; otherwise an event with a non-empty location gets a
          // map button. At most one of the two is added, so the action count is two or three.
          Intent intentComplete = new Intent(context, receiverClass);
          intentComplete.setAction(AlarmBroadcast.ACTION_COMPLETE);
          intentComplete.setData(Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID_Action)));
          intentComplete.putExtra(AlarmBroadcast.EXTRA_ALARM_ID, lAlarmID_Action);
          intentComplete.putExtra(AlarmBroadcast.EXTRA_ALARM_PARENT_ID, lParentID);
          intentComplete.putExtra(AlarmBroadcast.EXTRA_ALARM_PARENT_ID2, lParentID2);

          PendingIntent piComplete = PendingIntent.getBroadcast(context, 0, intentComplete, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          
          if(App.GetSdkVersion() >= 20)
          {
            addAction20(context
              , notificationBuilder
              , R.drawable.ic_stat_notify_alarm_complete
              , context.getString(R.string.action_complete)
              , piComplete
              , wearableExtender);
          } else
          {
            notificationBuilder.addAction(R.drawable.ic_stat_notify_alarm_complete, context.getString(R.string.action_complete), piComplete);
          }
        } else if(sMap != null && sMap.length() > 0)
        {
          // For events we add the MAP action if there is a location listed for the event
          Intent intentComplete = new Intent(context, receiverClass);
          intentComplete.setAction(AlarmBroadcast.ACTION_MAP);
          intentComplete.setData(Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID_Action)));
          intentComplete.putExtra(AlarmBroadcast.EXTRA_ALARM_ID, lAlarmID_Action);
          intentComplete.putExtra(AlarmBroadcast.EXTRA_ALARM_PARENT_ID, lParentID);
          intentComplete.putExtra(AlarmBroadcast.EXTRA_ALARM_PARENT_ID2, lParentID2);

          PendingIntent piComplete = PendingIntent.getBroadcast(context, 0, intentComplete, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

          if(App.GetSdkVersion() >= 20)
          {
            addAction20(context
              , notificationBuilder
              , R.drawable.ic_stat_notify_alarm_directions
              , context.getString(R.string.map)
              , piComplete
              , wearableExtender);
          } else
          {
            notificationBuilder.addAction(R.drawable.ic_stat_notify_alarm_directions, context.getString(R.string.map), piComplete);
          }
        }
        
        // Setup Delete intent and add to the main notification
        Intent intentDelete = new Intent(context, receiverClass);
        // The delete intent fires when the notification is cleared from the pane. It is attached
        // only to alarm-clock notifications.
        intentDelete.setAction(AlarmBroadcast.ACTION_DELETE);
        intentDelete.setData(Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID_Action)));
        intentDelete.putExtra(AlarmBroadcast.EXTRA_ALARM_ID, lAlarmID_Action);
        intentDelete.putExtra(AlarmBroadcast.EXTRA_ALARM_PARENT_ID, lParentID);
        intentDelete.putExtra(AlarmBroadcast.EXTRA_ALARM_PARENT_ID2, lParentID2);
        // The creation time is taken when the notification is built, not when the alarm fired.
        intentDelete.putExtra(AlarmBroadcast.EXTRA_ALARM_NOTIFICATION_CREATE_TIME, System.currentTimeMillis());

        PendingIntent piDelete = PendingIntent.getBroadcast(context, 0, intentDelete, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setDeleteIntent(piDelete);
      }


      // Lollipop enchancements
      if(App.GetSdkVersion() >= 21)
      {
        // Media style is applied only when the style setting is 2 and this is an alarm-clock
        // notification.
        boolean bStyle80 = isNotification80Style(context);
        if(bStyle80 == true && bAlarmClock == true)
          setStyle21(notificationBuilder);
      }
      
      notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);  // PRIVATE hides the notification contents on a secure lockscreen
      notificationBuilder.extend(wearableExtender);
      
      // Show the notification with the lights flag set
      Notification notification = notificationBuilder.build();
      notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
      
      Log.d(TAG, "Sending notification to NotificationManager");
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
      // In the 4.1 path the id is the alarm id cast to int, so repeats of one alarm update its
      // notification while different alarms stay separate.
      notificationManager.notify(CL_Usb_ALARM_ID, notification); 
      Log.d(TAG, "Notification sent");
    } catch(Exception e)
    {
      Log.e(TAG, "setNotificationNew()", e);
      // Retry without the custom sound
      if(sSound != null && sSound.length() > 0)
      {
        setNotificationNew(context, CL_Usb_ALARM_ID, sSubject, sAlarmText, nIcon, nAlarmCount, bAlarm, null, bVibrate, showIntent, bAlarmClock, receiverClass, sMap);
      }
    }
  }

  // Lollipop specific enhancements
  @TargetApi(21)
  private static void setStyle21(NotificationCompat.Builder nb)
  {
    if(nb == null)
      return;
    
    try
    {
      // Indices 0 and 1 are the first two actions added, which are snooze and dismiss for
      // alarm-clock notifications; these show in the compact view.
      nb.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
        .setShowActionsInCompactView(0, 1)
        );
    } catch(Exception e)
    {
      Log.e(TAG, "setStyle21()", e);
    }
    
  }
  
  /**
   * Builds two separate Action objects from the same arguments: one for the notification and one
   * for the wearable extender, which setNotificationNew later attaches via extend. A null extender
   * adds only the notification action.
   */
  public static void addAction20(
      Context context
      , NotificationCompat.Builder notificationBuilder
      , int nIcon
      , String sTitle
      , PendingIntent pi
      , NotificationCompat.WearableExtender wearableExtender
    )
  {
    // Add to the main notification
    notificationBuilder.addAction(new NotificationCompat.Action.Builder(nIcon, sTitle, pi).build());
    
    // Add to Wearables
    if(wearableExtender != null)
      wearableExtender.addAction(new NotificationCompat.Action.Builder(nIcon, sTitle, pi).build());
  }
  
  /**
   * Creates the event, task and silent channels with default importance and vibration taken from
   * the "calendarAlarmVibrate" preference. Creating a channel whose id already exists does not
   * change its sound or vibration, so bDeleteFirst removes every channel first to let new settings
   * apply. Exceptions are logged, and any channels already made are kept.
   */
  @TargetApi(26)
  public static void createNotificationChannel(Context context, boolean bDeleteFirst)
  {
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    
    // The same audio usage applies to every channel created here.
    int nUsage = getUsageForAlarm(context);
    try
    {
      // Allows purging of channels
      if(bDeleteFirst == true && App.GetSdkVersion() >= 26)
        deleteAllNotificationChannels(context);

      // Event alarm channel
      {
        // The sound is set only when the "calendarAlarmSound" preference is 1 and the API check
        // passes; otherwise the channel keeps the platform's default notification sound.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_EVENTS, context.getString(R.string.calendar_alarm), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(App.getPrefLong(context, "calendarAlarmVibrate") == 1 ? true : false);
        if(App.getPrefLong(context, "calendarAlarmSound") == 1 && App.GetSdkVersion() < 26)  // Always use default if Oreo+ since we are using channels
        {
          String sSound = App.getPrefStr(context, "alarmSoundUriEvent");
          Uri soundUri;
          if(sSound == null || sSound.length() == 0)
            soundUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
          else
            soundUri = Uri.parse(sSound);
          
          Log.d(TAG, "Event sound uri for channel: " + sSound);
          channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(nUsage).build());
        }
        notificationManager.createNotificationChannel(channel);
      }
      
      // Task alarm channel
      {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_TASKS, context.getString(R.string.task_alarm), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(App.getPrefLong(context, "calendarAlarmVibrate") == 1 ? true : false);
        if(App.getPrefLong(context, "calendarAlarmSound") == 1 && App.GetSdkVersion() < 26)  // Always use default if Oreo+ since we are using channels
        {
          String sSound = App.getPrefStr(context, "alarmSoundUriTask");
          Uri soundUri;
          if(sSound == null || sSound.length() == 0)
            soundUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
          else
            soundUri = Uri.parse(sSound);
          
          Log.d(TAG, "Task sound uri for channel: " + sSound);
          channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(nUsage).build());
        }
        notificationManager.createNotificationChannel(channel);
      }
      
      // Silent channel
      {
        // A null sound makes this channel silent while keeping vibration from the preference.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_SILENT, context.getString(R.string.ringtone_silent), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(App.getPrefLong(context, "calendarAlarmVibrate") == 1 ? true : false);
        channel.setSound(null, new AudioAttributes.Builder().setUsage(nUsage).build());
        notificationManager.createNotificationChannel(channel);
      }
    } catch(Exception e)
    {
      Log.e(TAG, "createNotificationChannel()", e);
    }
  }

  /**
   * Returns the stored "alarmSoundType" preference as an AudioAttributes usage, or
   * USAGE_NOTIFICATION_EVENT when the preference is -1. Any other stored value is cast to int and
   * used unchecked.
   */
  public static int getUsageForAlarm(Context context)
  {
    int nRetVal = AudioAttributes.USAGE_NOTIFICATION_EVENT;

    int nPrefValue = (int)App.getPrefLong(context, "alarmSoundType");
    if(nPrefValue != -1)
      nRetVal = nPrefValue;
    
    return nRetVal;
  }

  /**
   * Returns the id of the first existing channel whose sound equals soundUri; this includes the
   * fixed default channels if their sound matches. If none matches and creation is requested, it
   * makes a new channel named after the ringtone title. It returns null for a null URI or the
   * default ringtone or notification URI, and when nothing matches and creation is off.
   */
  @TargetApi(26)
  public static String findNotificationChannelID(Context context, Uri soundUri, boolean bCreateNotificationIfNotExists)
  {
    String sRetVal = null;
    
    if(soundUri == null || soundUri.equals(Settings.System.DEFAULT_RINGTONE_URI) == true || soundUri.equals(Settings.System.DEFAULT_NOTIFICATION_URI) == true)
      return null;
    
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    
    int nUsage = getUsageForAlarm(context);

    // Check for existing channel
    for(NotificationChannel channel : notificationManager.getNotificationChannels())
    {
      if(channel.getSound() != null && soundUri.equals(channel.getSound()))
      {
        sRetVal = channel.getId();
        break;
      }
    }
    
    if(sRetVal == null && bCreateNotificationIfNotExists == true)
    {
      String sSoundName = null;
      Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
      if(ringtone != null)
        sSoundName = ringtone.getTitle(context);
      
      // Because the id is random, the URI lookup above, not the id, finds this channel next time,
      // so each distinct sound URI ends up with one channel.
      String sString = UUID.randomUUID().toString();
      NotificationChannel channel = new NotificationChannel(sString, sSoundName, NotificationManager.IMPORTANCE_DEFAULT);
      channel.enableVibration(App.getPrefLong(context, "calendarAlarmVibrate") == 1 ? true : false);
      channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(nUsage).build());
      notificationManager.createNotificationChannel(channel);
      
      sRetVal = sString;
    }

    return sRetVal;
  }
  
  /**
   * Logs the current and maximum volume of the stream selected by the channel's audio attributes.
   * Does nothing unless logging is on.
   */
  @TargetApi(26)
  private static void logChannelVolume(Context context, NotificationChannel channel)
  {
    if(context == null || channel == null || Log.isEnabled() == false)
      return;
    
    try
    {
      int nStreamType = channel.getAudioAttributes().getVolumeControlStream();
      
      AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      int nCurrentVolume = audioManager.getStreamVolume(nStreamType);
      int nMaxVolume = audioManager.getStreamMaxVolume(nStreamType);
      
      Log.d(TAG, "logChannelVolume(" + channel.getName() + ") Volume: " + nCurrentVolume + " (Max: " + nMaxVolume + ") (StreamType: " + nStreamType + ")");
    } catch(Exception e)
    {
      Log.e(TAG, "logChannelVolume(" + channel.getId() + ") logging volume", e);
    }
  }
  
  @TargetApi(26)
  public static void logNotificationChannels(Context context)
  {
    logNotificationChannels(context, null);
  }
  
  /**
   * With an empty name every channel is logged; otherwise only the channel whose id matches,
   * ignoring case.
   */
  @TargetApi(26)
  public static void logNotificationChannels(Context context, String sChannelName)
  {
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    
    try
    {
      if(sChannelName == null || sChannelName.length() == 0)
        Log.d(TAG, "logNotificationChannels()");
      
      List<NotificationChannel> listChannels = notificationManager.getNotificationChannels();
      if(listChannels != null)
      {
        for(NotificationChannel channel : listChannels)
        {
          if(channel.getId() == null)
            continue;
          
          if(sChannelName != null && sChannelName.length() > 0 && channel.getId().equalsIgnoreCase(sChannelName) == false)
            continue;
          
          String sSound;
          String sImportance;
          
          switch(channel.getImportance())
          {
            case NotificationManager.IMPORTANCE_NONE:
              sImportance = "IMPORTANCE_NONE";
              break;
            case NotificationManager.IMPORTANCE_MIN:
              sImportance = "IMPORTANCE_MIN";
              break;
            case NotificationManager.IMPORTANCE_LOW:
              sImportance = "IMPORTANCE_LOW";
              break;
            case NotificationManager.IMPORTANCE_DEFAULT:
              sImportance = "IMPORTANCE_DEFAULT";
              break;
            case NotificationManager.IMPORTANCE_HIGH:
              sImportance = "IMPORTANCE_HIGH";
              break;
            case NotificationManager.IMPORTANCE_MAX:
              sImportance = "IMPORTANCE_MAX";
              break;
            default:
              sImportance = "Unknown Importance (" + channel.getImportance() + ")";
              break;
          }

          // Null and the default notification and alarm URIs get labels; any other URI is logged
          // with the title found by getSoundName.
          if(channel.getSound() == null)
            sSound = channel.getSound() + " (null)";
          else if(channel.getSound().equals(Settings.System.DEFAULT_NOTIFICATION_URI))
            sSound = channel.getSound() + " (default notification sound)";
          else if(channel.getSound().equals(Settings.System.DEFAULT_ALARM_ALERT_URI))
            sSound = channel.getSound() + " (default alarm sound)";
          else if(channel.getSound() != null)
            sSound = channel.getSound().toString() + " [" + getSoundName(context, channel.getSound()) + "]";
          else
            sSound = "(Null Sound)";
          
          Log.d(TAG, "Channel: " + channel.getId() + ", " + sSound + ", " + channel.getName() + ", " + sImportance);
          logChannelVolume(context, channel);
        }
      } else
      {
        Log.d(TAG, "No channels exist");
      }
    } catch(Exception e)
    {
      Log.e(TAG, "logNotificationChannels()", e);
    }
  }
  
  /**
   * Queries the sound URI and returns the first of the title, display-name or data columns it
   * finds. An empty result returns an empty string. Any exception, including one from a column
   * index of -1 when none of those columns exists, is logged and also yields the empty string.
   */
  private static String getSoundName(Context context, Uri uriSound)
  {
    String sRetVal = "";
    
    if(uriSound == null)
      return sRetVal;
    
    Cursor cursor = null;
    try
    {
      cursor = context
        .getContentResolver()
        .query(uriSound, null, null, null, null); 
    
      if(cursor != null)
      {
        if(cursor.moveToFirst() == true)
        {
          int nIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
          if(nIndex < 0)
            nIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
          if(nIndex < 0)
            nIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

          sRetVal = cursor.getString(nIndex);
        }
        
        cursor.close();
      }
    } catch(Exception e)
    {
      Log.e(TAG, "getSoundName()", e);
    } finally
    {
      if(cursor != null)
        cursor.close();
    }
    
    return sRetVal;
  }
  
  /**
   * Deletes every channel of this app, including custom-sound channels, so
   * createNotificationChannel can rebuild the defaults.
   */
  @TargetApi(26)
  public static void deleteAllNotificationChannels(Context context)
  {
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    
    for(NotificationChannel channel : notificationManager.getNotificationChannels())
    {
      notificationManager.deleteNotificationChannel(channel.getId());
    }
  }
  
  public static int getNotificationStyle(Context context)
  {
    return getNotificationStyle(context, false);
  }
  
  /**
   * Resolves the style once and caches it. An unset preference (-1) becomes 2 from API 21, 1 from
   * API 16, else 0. A stored style higher than the API allows steps down, and any value outside 0
   * to 2 becomes 0. Example: stored 2 on API 19 gives 1; stored 5 gives 0.
   */
  public static int getNotificationStyle(Context context, boolean bForceSettingReload)
  {
    if(NotificationStyle == -1 || bForceSettingReload)
    {
      long lValue = App.getPrefLong(context, "notificationStyle41", -1);
      
      Log.d(TAG, "getNotificationStyle() " + lValue);
      
      // These two lines only log where the setting is stored; the value used is lValue, read
      // above.
      if(context != null && App.isLocalSettingStorable("notificationStyle41"))
        Log.d(TAG, "getNotificationStyle() Local Setting: " + App.getLocalSetting(context, "notificationStyle41", -1));
      if(App.DB != null)
        Log.d(TAG, "getNotificationStyle() DB Setting: " + App.DB.getPrefLong("notificationStyle41", -1));

      if(lValue == -1)
      {
        // No style set yet, pick the default for the OS version
        if(App.GetSdkVersion() >= 21)
          lValue = 2;  // New style
        else if(App.GetSdkVersion() >= 16)
          lValue = 1; // New style
        else
          lValue = 0; // Old style
        
        Log.d(TAG, "getNotificationStyle() Updated from unspecified to: " + lValue);
      }
      
      // Fall back to an older style if the stored style is not supported by the OS version
      if(lValue == 2 && App.GetSdkVersion() < 21)
        lValue = 1;
      
      // Both fallbacks run in order, so 2 on API 15 drops to 1 and then to 0.
      if(lValue == 1 && App.GetSdkVersion() < 16)
        lValue = 0;
      
      if(lValue == 0 || lValue == 1 || lValue == 2)
        NotificationStyle = (int)lValue;
      else
        NotificationStyle = 0;
    }
    
    return NotificationStyle;
  }
  
  // Returns true if the 4.1 or 8.0 notification style is used, false for the standard style
  public static boolean isNotification41Style(Context context)
  {
    return isNotification41Style(context, false);
  }
  
  public static boolean isNotification41Style(Context context, boolean bForceSettingReload)
  {
    // Styles 1 and 2 both take the onReceive41 path; style 0 keeps the legacy path.
    return getNotificationStyle(context, bForceSettingReload) == 1 || getNotificationStyle(context, bForceSettingReload) == 2 ? true : false;
  }

  public static boolean isNotification80Style(Context context, boolean bForceSettingReload)
  {
    // Only style 2 enables the media style in setNotificationNew.
    return getNotificationStyle(context, bForceSettingReload) == 2 ? true : false;
  }
  
  public static boolean isNotification80Style(Context context)
  {
    return isNotification80Style(context, false);
  }
  
  public static int getNotificationMax(Context context)
  {
    return getNotificationMax(context, false);
  }

  public static int getNotificationMax(Context context, boolean bForceSettingReload)
  {
    // Cached like the style: 20 when the API is 16 or higher and a newer style is active, else 1.
    // A style change does not reset this cache unless a reload is forced.
    if(NotificationMax == 0 || bForceSettingReload == true)
    {
      if(App.GetSdkVersion() >= 16 && isNotification41Style(context) == true)  // Min of API 16, min of new notification style
      {
        NotificationMax = NOTIFICATION_MAX;
      } else
      {
        // Only a single notification for the old style
        NotificationMax = 1;
      }
    }
    
    return NotificationMax;
  }
  
  // Handles the alarm on a background thread
  public void onReceive41(final Context contextParam, final Intent intent)
  {
    // goAsync keeps the broadcast alive after onReceive returns. result.finish is reached after
    // the thread's work even when that work throws an Exception, since the Exception is caught
    // inside run.
    final PendingResult result = goAsync();
    Thread thread = new Thread()
    {
        @Override
        public void run()
        {
          try
          {
            onReceive41Thread(contextParam, intent);
          } catch(Exception e)
          {
            Log.e(TAG, "onReceive41() async thread", e);
          }
          
          result.finish();
        }
    };
     
    thread.start();
  }

  /**
   * Background work for a fired alarm or an action. It opens the databases and dispatches actions,
   * then reloads the alarm row. The alarm is then rescheduled, or posted with its next persistent
   * repeat scheduled, or removed when its row or type yields no show intent.
   */
  private void onReceive41Thread(Context context, Intent intent)
  {
    // The main database is opened for preferences and the meeting check. Only the alarm database
    // is required; without it the broadcast ends silently.
    if(App.DB == null)
      App.initialize(context);
    
    // Open new style DB
    if(App.AlarmDB == null)
      App.openAlarmDatabase(context);
    
    if(App.AlarmDB == null)
    {
      return;
    }
    
    try
    {
      Log.d(TAG, "onReceive41()");

      Log.logIntent(intent, "onReceive41() START");
      
      // Unlike the legacy path, this also dispatches ACTION_COMPLETE, and each action returns
      // before any alarm processing.
      String action = intent.getAction();
        
      // Handle the dismiss, snooze, and delete actions that are sent from the notification pane
      if(action != null && action.equalsIgnoreCase(ACTION_DISMISS) == true)
      {
        onDismiss(context, intent);
        Log.d(TAG, "onReceive41() END");
        return;
      } else if(action != null && action.equalsIgnoreCase(ACTION_SNOOZE) == true)
      {
        onSnooze(context, intent);
        Log.d(TAG, "onReceive41() END");
        return;
      } else if(action != null && action.equalsIgnoreCase(ACTION_DELETE) == true)
      {
        onDelete(context, intent);
        Log.d(TAG, "onReceive41() END");
        return;
      } else if(action != null && action.equalsIgnoreCase(ACTION_MAP) == true)
      {
        onMap(context, intent);
        Log.d(TAG, "onReceive41() END");
        return;
      } else if(action != null && action.equalsIgnoreCase(ACTION_ALARMCLOCKCHECK) == true)
      {
        onAlarmClockCheck(context, intent);
        Log.d(TAG, "onReceive41() END");
        return;
      } else if(action != null && action.equalsIgnoreCase(ACTION_COMPLETE) == true)
      {
        onComplete(context, intent);
        Log.d(TAG, "onReceive41() END");
        return;
      }

      
      // Alarm has fired
      long lVibrate = App.getPrefLong(context, "calendarAlarmVibrate", 1);
      // Sound defaults to off, but from API 26 it is forced to 1 below so the chosen channel
      // decides. Vibrate and ring default to on.
      long lSound = App.getPrefLong(context, "calendarAlarmSound", 0);
      long lRing = App.getPrefLong(context, "calendarAlarmRing", 1);
      
      // Boolean to see if we should mask private items
      boolean bMaskPrivate = App.getPrefLong(context, "maskPrivate") == 1 || App.getPrefLong(context, "hidePrivate") == 1;
      
      ClxSimpleDateFormat df = ClxSimpleDateFormat.getMediumDateFormat(context);
      // dfUtc gets the UTC zone below and formats the start dates of non-event alarms; events use
      // the local zone.
      ClxSimpleDateFormat dfUtc = ClxSimpleDateFormat.getMediumDateFormat(context);
      
      // Both values come from the intent, not the database: the interval drives repeats, and the
      // time is checked for late delivery.
      long lPersistent = intent.getLongExtra(EXTRA_ALARM_PERSISTENT, 0);
      long lAlarmTime = intent.getLongExtra(EXTRA_ALARM_TIME, 0);   // Used for sanity checks
      long lCurrentTime = System.currentTimeMillis();
      
      // Once notifications are assigned to channels, the channel decides the sound
      if(App.GetSdkVersion() >= 26)
        lSound = 1;
      
      dfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
      
      // Set to false when the alarm has to be rescheduled instead of shown
      boolean bProcessAlarm = true;
      // The alarm id extra keys the database lookup, the tracking table and the notification id.
      long lAlarmID = intent.getLongExtra(EXTRA_ALARM_ID, 0);
      
      // Returns before the alarm row is read, so nothing is posted, tracked or rescheduled for
      // this firing.
      if(lRing == 0)
      {
        // Alarms were disabled after they were scheduled, so honor the current setting
        Log.d(TAG, "onReceive41() Alarms disabled after previous alarms were created, skipping");
        return;
      }
      
      // A tracked, unexpired persistent notification only clears a negative adjustment here; every
      // case falls through to normal processing.
      if(isAlarmNotification41(lAlarmID))
      {
        if(isAlarmNotification41(lAlarmID, lCurrentTime) == true)
        {
          if(AlarmDatabase.m_lAlarmTimeAdjustment < 0)
          {
            // We received an alarm, but it has a negative adjustment set, reset it to 0 and reset the alarms
            Log.d(TAG, "Alarm notification already exists for alarmid " + lAlarmID + ", but AlarmTimeAdjustment is negative, clearing and rescheduling");
            AlarmDatabase.m_lAlarmTimeAdjustment = 0;
          } else
          {
            // The alarm is still processed
            Log.d(TAG, "Alarm notification already exists for alarmid " + lAlarmID);
            Log.d(TAG, "Falling into reschedule logic");
          }
        } else if(lPersistent > 0)
        {
          Log.d(TAG, "Alarm notification already exists for alarmid " + lAlarmID + ", but is persistent alarm so triggering again");
        }
      }
      
      // Example: a missing count reads 0 and becomes 1, so no count is shown.
      int nAlarmCount = intent.getIntExtra(EXTRA_ALARM_COUNT, 0);
      if(nAlarmCount < 1)
        nAlarmCount = 1;
      
      // Query database to get up to date version of the alarm
      String sAlarm = null;
      String sSound = null;
      int nAlarmType = 0;
      long lAlarmTime41 = 0;
      long lParentID2 = 0;
      String sSubject = null;
      String sLocation = null;
      Intent showIntent = null;
      
      // Fields are read by fixed column position, so any change to the alarm table's column order
      // must be matched here. A null cursor or an empty result leaves showIntent null, which leads
      // to dismissal and removal further down.
      Cursor alarmCursor = App.AlarmDB.getAlarmByID(lAlarmID);
      if(alarmCursor != null)
      {
        if(alarmCursor.moveToFirst() == true)
        {
          sSubject = alarmCursor.getString(2);
          
          sAlarm = alarmCursor.getString(9);
          nAlarmType = alarmCursor.getInt(1);
          
          boolean bPrivate = alarmCursor.getInt(11) == 1 ? true : false;
          
          long lParentID = alarmCursor.getLong(6);
          lParentID2 = alarmCursor.getLong(7);
          long lStartTime = alarmCursor.getLong(12);
          
          lAlarmTime41 = alarmCursor.getLong(3);
          sSound = alarmCursor.getString(13);
          boolean bAllDayEvent = alarmCursor.getLong(14) == 1 ? true : false;
          sLocation = alarmCursor.getString(9);
   
          // The stored alarm time is still in the future, so the alarm was delivered early, and
          // the adjustment becomes the positive gap. Example: due 10:00:20 and now 10:00:00 give
          // 20000.
          if(lAlarmTime41 > lCurrentTime)
          {
            // Alarm trigger early, so track it and correct it
            Log.d(TAG, "onReceive41() found alarm record, but alarm not set/due yet (" + lAlarmID + ")");
            AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime41 - lCurrentTime;
            Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");

            // With adjustment enabled, the alarm is rescheduled only when the absolute difference
            // between getAlarmTimeAdjustment() and lAlarmTime41 exceeds 30000. With adjustment
            // disabled, lAlarmTime41 + 5000 > now always holds in this branch, so any early alarm
            // is rescheduled for its stored time.
            if(Math.abs(AlarmDatabase.getAlarmTimeAdjustment() - lAlarmTime41) > 30000 && AlarmDatabase.m_bUseAlarmTimeAdjustment == true)
            {
              Log.d(TAG, "Difference over 30 seconds from expected time, fixing alarm");
              bProcessAlarm = false;
            }
            else if(AlarmDatabase.m_bUseAlarmTimeAdjustment == false && (lAlarmTime41 + 5000) > lCurrentTime)
            {
              // The adjustment is disabled, so reschedule the early alarm for the same time
              bProcessAlarm = false;
              Log.d(TAG, "Fixing alarm, adjustment is off but alarm is early, rescheduling for same time");
            }
          } else if((lAlarmTime + 30000) < lCurrentTime)  // Add 30 seconds to report tolerance
          {
            // Alarm trigger late, so track it in case we have not received one yet
            Log.d(TAG, "onReceive41() found alarm record, but alarm is late (" + lAlarmID + ")");
            // Being more than 30 seconds late against the intent's time gives a negative
            // adjustment. Example: time 10:00:00 and now 10:01:00 give -60000; 20 seconds late
            // leaves the adjustment unchanged.
            AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime - lCurrentTime;
            Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
          }

          // Make sure we have an intent for the activity to open specific item
          if(nAlarmType == 2)
          {
            // Only types 2 and 3 get a show intent; any other type is later dismissed and removed.
            showIntent = new Intent(context, EventViewActivity.class);

            showIntent.setAction(Intent.ACTION_MAIN);
            showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Events open the row in the second parent id; tasks open the row in the first parent
            // id.
            showIntent.setData(Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(lParentID2)));
            showIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            showIntent.putExtra(EXTRA_LAUNCHED_AS_ALARM, true);
            showIntent.putExtra(EXTRA_ALARM_ID, lAlarmID);
            showIntent.putExtra(EXTRA_ALARM_PARENT_ID, lParentID);
            showIntent.putExtra(EXTRA_ALARM_PARENT_ID2, lParentID2);
            
          } else if(nAlarmType == 3)
          {
            showIntent = new Intent(context, TaskViewActivity.class);

            showIntent.setAction(Intent.ACTION_MAIN);
            showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            showIntent.setData(Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(lParentID)));
            showIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            showIntent.putExtra(EXTRA_LAUNCHED_AS_ALARM, true);
            showIntent.putExtra(EXTRA_ALARM_ID, lAlarmID);
            showIntent.putExtra(EXTRA_ALARM_PARENT_ID, lParentID);
          }
          
          if(bPrivate == true && bMaskPrivate == true)
            sSubject = "******";

          // Text priority: a valid start time, then a valid alarm time, else the column 9 text
          // read above. Today and Tomorrow replace the date, and the time is appended unless the
          // item is all-day.
          if(lStartTime != 0 && isTimeValid(lStartTime))
          {
            if(App.isToday(lStartTime, bAllDayEvent) == true)
            {
              sAlarm = context.getString(R.string.Today);
            } else if(App.isTomorrow(lStartTime, bAllDayEvent) == true)
            {
              sAlarm = context.getString(R.string.Tomorrow);
            } else
            {
              if(nAlarmType == 2)
                sAlarm = df.format(lStartTime);
              else
                sAlarm = dfUtc.format(lStartTime);
            }
            
            // The event is not all day, so use time
            if(bAllDayEvent == false)
            {
              ClxSimpleDateFormat fTime = ClxSimpleDateFormat.getTimeFormat(context);
              sAlarm += " " + fTime.format(lStartTime);
            }

          } else if(lAlarmTime41 != 0 && isTimeValid(lAlarmTime41))
          {
            // Add the time based on when the alarm was scheduled for 
            if(App.isToday(lAlarmTime41, bAllDayEvent) == true)
            {
              sAlarm = context.getString(R.string.Today);
            } else if(App.isTomorrow(lAlarmTime41, bAllDayEvent) == true)
            {
              sAlarm = context.getString(R.string.Tomorrow);
            } else
            {
              sAlarm = df.format(lAlarmTime41);
            }

            // The alarm-time fallback always appends the time, even for all-day items.
            ClxSimpleDateFormat fTime = ClxSimpleDateFormat.getTimeFormat(context);
            sAlarm += " " + fTime.format(lAlarmTime41);
            
          } else
          {
            Log.d(TAG, "onReceive41() StartTime (" + lStartTime + ") and AlarmTime (" + lAlarmTime41 + ") are both invalid");
          }
        }
         
        alarmCursor.close();
      }

      if(bProcessAlarm == false)
      {
        // The alarm triggered early, so reschedule it
        Log.d(TAG, "Rescheduling alarm for later, since early (AlarmTime=" + ClxSimpleDateFormat.formatCL(context, lAlarmTime41) + ")");

        // The reschedule keeps the stored time. It uses the insistent interval from preferences
        // (default 60000 ms), or 0 when insistent alarms are off. The old entry is removed before
        // the new one is added.
        long lNewAlarmTime = lAlarmTime41;
        long lPersistNew = App.getPrefLong(context, "calendarAlarmInsistentInterval", 60000);
        long lInsistent = App.getPrefLong(context, "calendarAlarmInsistent", 1) == 0 ? 0 : lPersistNew;
        
        AlarmDatabase.removeAlarm41(context, lAlarmID);
        AlarmDatabase.addAlarm41(context, nAlarmType, lAlarmID, lNewAlarmTime, lInsistent, nAlarmCount);
        Log.d(TAG, "onReceive41() END");
        return;
      }
      
      // Check if we need to silence all alarms
      if(App.DB != null && nAlarmType == 2)
      {
        // Only event alarms are checked, using the event row in the second parent id. An ongoing
        // meeting zeroes lSound, which posts on the silent channel on API 26+.
        if((App.DB.getPrefLong("noAlarmSoundDuringMeetings", 0) != 1) == false)
        {
          boolean bInMeeting = App.DB.isInMeeting(System.currentTimeMillis(), lParentID2);
          Log.d(TAG, "InMeeting = " + bInMeeting);
          if(bInMeeting == true)
            lSound = 0;
        }
      }
      
      if(showIntent != null)
      {
        Log.d(TAG, "Creating notification: " + sSubject + " [" + lAlarmID + "] Sound=" + lSound + ", Vibrate=" + lVibrate);
        // Alarm ids beyond the int range wrap; for example, 4294967297 becomes 1.
        // dismissAlarmNotification41 casts the same way, so the ids still match.
        int CL_USB_ALARM_ID = (int)lAlarmID;  // This is only used as the notification id, not the actual alarm id
        int nIcon = App.useInterfaceV4OrHigher(context) ? R.drawable.icon_newinterface : R.drawable.icon;
        
        boolean bSound = lSound == 1;
        boolean bVibrate = lVibrate == 1;
        
        // Passes bAlarmClock true, so the snooze, dismiss, complete or map buttons and the delete
        // intent are attached and aimed back at this class.
        setNotificationNew(context, CL_USB_ALARM_ID, sSubject, sAlarm, nIcon, nAlarmCount, bSound, sSound, bVibrate, showIntent, true, this.getClass(), sLocation);  // sSound is a custom sound uri

        // Track the notification, with the expiration time for persistent alarms
        if(AlarmBroadcast.m_hashAlarmNotification41 != null)
        {
          // Persistent entries expire 10 seconds before the next repeat. Example: an interval of
          // 60000 posted at T stores T+50000, so the repeat at T+60000 sees an expired entry.
          // One-shot entries store 0.
          if(lPersistent > 0)
            AlarmBroadcast.m_hashAlarmNotification41.put(lAlarmID, lCurrentTime + lPersistent - 10000);
          else
            AlarmBroadcast.m_hashAlarmNotification41.put(lAlarmID, 0L);
        }

        // When adjustment is enabled, the adjustment is cleared if its size is at least the repeat
        // interval. Example: an interval of 60000 with an adjustment of -90000 resets it to 0.
        if(lPersistent > 0)
        {
          // Stop using the adjustment when the persistent interval is not larger than it
          if(lPersistent <= Math.abs(AlarmDatabase.m_lAlarmTimeAdjustment) && AlarmDatabase.m_bUseAlarmTimeAdjustment == true)
          {
            AlarmDatabase.m_lAlarmTimeAdjustment = 0;
            Log.d(TAG, "Clearing AlarmTimeAdjustment since persistent interval is shorter than adjustment value");
          }

          // Intervals under 900000 ms (15 minutes) are raised to it in silent mode without
          // vibration or under any DND filter. Since isVibrateEnabled is true on the vibrate
          // ringer, the first clause holds only for the silent ringer. Example: 60000 under DND
          // becomes 900000.
          boolean bSilenceMode = isSilentMode(context);
          boolean bDndMode = isDoNotDisturbMode(context);
          boolean bVibrateEnabled = isVibrateEnabled(context);
          
          Log.d(TAG, "SilentMode: " + bSilenceMode + ", DND: " + bDndMode + ", Vibrate: " + bVibrateEnabled);

          // Use at least 15 minutes between persistent alarms while in silent/dnd mode
          if(lPersistent < 900000 && ((bSilenceMode == true && bVibrateEnabled == false) || bDndMode == true))
          {
            Log.d(TAG, "Persistent alarm is scheduled, but user is in silent/dnd mode. Using 15 minute persistent value instead");
            lPersistent = 900000;
          }
          
          // The next repeat is measured from now rather than from the stored alarm time.
          long lNewAlarmTime = lCurrentTime + lPersistent;
          Log.d(TAG, "Scheduling next persistent alarm: " + ClxSimpleDateFormat.formatCL(context, lNewAlarmTime));
          AlarmDatabase.addAlarm41(context, nAlarmType, lAlarmID, lNewAlarmTime, lPersistent, nAlarmCount);
        }
      } else
      {
        // No row, or an unsupported type: the notification and its tracking entry are removed, and
        // the alarm is deleted from the schedule.
        Log.d(TAG, "onReceive41() Failed to find alarm (ID=" + lAlarmID + ")");
        
        dismissAlarmNotification41(context, lAlarmID);
        AlarmDatabase.removeAlarm41(context, lAlarmID);
      }
    
      Log.d(TAG, "onReceive41() END");
    } catch(Exception ex)
    {
      Log.e(TAG, "onReceive41()", ex);
    }
  }
  
  // Removes the alarm from the notification pane and removes it from the internal persistent alarm list
  public static void dismissAlarmNotification41(Context context, long lAlarmID)
  {
    // Cancels by the alarm id cast to int, matching the id used when posting, then drops the
    // tracking entry so later checks treat the alarm as untracked.
    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    if(nm != null)
    {
      Log.d(TAG, "Dismissing alarm notification (AlarmID=" + lAlarmID + ")");
      nm.cancel((int)lAlarmID);
    }
    
    // Removed from persistent alarm tracking
    if(AlarmBroadcast.m_hashAlarmNotification41 != null)
      AlarmBroadcast.m_hashAlarmNotification41.remove(lAlarmID);
  }
  
  /**
   * Does nothing when the alarm database cannot be opened. Otherwise it cancels each listed
   * alarm's notification and clears all tracking, then cancelAll removes every remaining
   * notification of this app, including the legacy fixed-id one.
   */
  public static void dismissAllAlarmNotifications41(Context context)
  {
    // Open new style DB
    if(App.AlarmDB == null)
      App.openAlarmDatabase(context);
    
    if(App.AlarmDB != null)
    {
      Log.d(TAG, "dismissAllAlarmNotifications41()");
      
      // Remove all of the notifications in the notification pane so we can rebuild them cleanly
      NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

      Cursor cursor = App.AlarmDB.getAlarms();
      if(cursor != null)
      {
        for(boolean bMoreRows = cursor.moveToFirst(); bMoreRows == true; bMoreRows = cursor.moveToNext())
        {
          long lAlarmID = cursor.getLong(0);
          
          // Dismiss the notification if it exists
          Log.d(TAG, "dismissAllAlarmNotifications41() dismissing AlarmID=" + lAlarmID);
          if(nm != null)
            nm.cancel((int)lAlarmID);
        }
        cursor.close();
      }
      
      // Remove all alarms from persistent alarm tracking
      if(AlarmBroadcast.m_hashAlarmNotification41 != null)
        AlarmBroadcast.m_hashAlarmNotification41.clear();

      // Removed from notification pane
      if(nm != null)
        nm.cancelAll();
    }
  }
  
  // Returns true if we are tracking an alarm notification
  public static boolean isAlarmNotification41(long lAlarmID)
  {
    // True for any tracked id, including expired persistent entries and one-shot entries.
    boolean bRetVal = false;

    if(AlarmBroadcast.m_hashAlarmNotification41 != null)
    {
      if(AlarmBroadcast.m_hashAlarmNotification41.containsKey(lAlarmID) == true)
      {
        bRetVal = true;
      }
    }
    
    return bRetVal;
  }
  
  // Returns true if we are tracking an alarm notification that is not expired
  public static boolean isAlarmNotification41(long lAlarmID, long lCurrentTime)
  {
    // True only for a persistent entry whose expiry is still ahead; one-shot entries store 0 and
    // always give false.
    boolean bRetVal = false;

    if(AlarmBroadcast.m_hashAlarmNotification41 != null)
    {
      if(AlarmBroadcast.m_hashAlarmNotification41.containsKey(lAlarmID) == true)
      {
        if(lCurrentTime < AlarmBroadcast.m_hashAlarmNotification41.get(lAlarmID) && AlarmBroadcast.m_hashAlarmNotification41.get(lAlarmID) > 0)
        {
          bRetVal = true;
        }
      }
    }
    
    return bRetVal;
  }
  
  /**
   * Compares when the check alarm arrived with when it was due. Early arrival sets a positive
   * adjustment, arriving more than 30 seconds late sets a negative one, and anything in between
   * leaves it unchanged. When adjustment is enabled and the value moved more than 30 seconds,
   * every alarm is removed and scheduled again. Example: old adjustment 0 and the check arrives 45
   * seconds early, so the new value is 45000 and a full reschedule follows.
   */
  public static void onAlarmClockCheck(Context context, Intent intent)
  {
    if(context == null || intent == null)
      return;

    long lAlarmClockAlarm = intent.getLongExtra(EXTRA_ALARM_TIME, 0);
    long lCreatedTime = intent.getLongExtra(EXTRA_ALARM_CREATED_TIME, 0);
    long lCurrentTime = System.currentTimeMillis();
    long lOldAdjustment = AlarmDatabase.m_lAlarmTimeAdjustment;
    
    Log.d(TAG, "onAlarmClockCheck() START");

    // Now we see if the next alarm (the alarm clock check) has occurred early, late, or on time
    if(lAlarmClockAlarm > lCurrentTime)
    {
      Log.d(TAG, "onAlarmClockCheck() alarms trigger early, adjusting AlarmTimeAdjustment");
      
      // Trigger happened early (i.e. the time has not come yet), so adjust the time to be early
      AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmClockAlarm - lCurrentTime;
      Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
      
      // Set another alarm check further in the future to recalculate the adjustment
      if(lAlarmClockAlarm - lCreatedTime < 5000)
      {
        // A check created less than 5 seconds before its due time is followed by another check
        // 300000 ms (5 minutes) ahead.
        Log.d(TAG, "Scheduling another alarm clock check further in the future");

        AlarmDatabase.addAlarmClockCheck(context, 300000);
      }
    } else if((lAlarmClockAlarm + 30000) < lCurrentTime)  // Add 30 seconds to report tolerance
    {
      Log.d(TAG, "onAlarmClockCheck() alarms trigger late, adjusting AlarmTimeAdjustment");
      
      // Alarm trigger late, so track it in case we have not received one yet
      AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmClockAlarm - lCurrentTime;
      Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
    }
      
    if(AlarmDatabase.m_bUseAlarmTimeAdjustment == true)
    {
      // If adjustment changed enough to reschedule all alarms
      if(Math.abs(AlarmDatabase.m_lAlarmTimeAdjustment - lOldAdjustment) > 30000)
      {
        Log.d(TAG, "onAlarmClockCheck() AlarmTimeAdjustment different than previous check, rescheduling all alarms");
        AlarmDatabase.removeAllAlarm41(context);
        if(App.AlarmDB != null)
          App.AlarmDB.setAlarms41();
        else
         Log.d(TAG, "Unable to open alarm db, cannot schedule new alarms");
      } else
      {
        Log.d(TAG, "onAlarmClockCheck() AlarmTimeAdjustment within valid range, keeping existing alarms (" + AlarmDatabase.getAlarmTimeAdjustment() + ") (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
      }
    } else
    {
      Log.d(TAG, "onAlarmClockCheck() AlarmTimeAdjustment is disabled, ignoring change");
    }

    Log.d(TAG, "onAlarmClockCheck() END");
  }
  
  // Removes future alarms that have no tracked notification and schedules the alarms again
  public static void rescheduleAlarmsWithoutNotifications(Context context)
  {
    // Removes scheduled alarms still in the future that have no tracking entry, then rebuilds the
    // schedule with setNextAlarm. Nothing happens without the alarm database or when the query
    // returns null; exceptions are logged.
    try
    {
      Log.d(TAG, "rescheduleAlarmsWithoutNotifications()");

      // Get the list of alarms from the alarm db
      if(App.AlarmDB != null)
      {
        // Compare list of alarms against the hashtable that tracks any scheduled notifications or persistent alarms
        String[] sArgs = new String[1];
        sArgs[0] = Long.toString(System.currentTimeMillis());
        
        Cursor cursor = App.AlarmDB.getAlarms(AlarmDatabase.AlarmEntry.FIELDS_ALL, "alarmTime>?", sArgs, null);
        
        if(cursor != null)
        {
          for(boolean bMoreRows = cursor.moveToFirst(); bMoreRows == true; bMoreRows = cursor.moveToNext())
          {
            long lAlarmID = cursor.getLong(0);
            
            // Remove untracked alarms
            if(isAlarmNotification41(lAlarmID) == false)
            {
              AlarmDatabase.removeAlarm41(context, lAlarmID);
              
              Log.d(TAG, "rescheduleAlarmsWithoutNotifications() Removing alarm: " + lAlarmID);
            }
          } 
          cursor.close();
          
          // Reset all the alarms
          Log.d(TAG, "rescheduleAlarmsWithoutNotifications() Remaking alarms");
          App.AlarmDB.setNextAlarm();
        }
      }
    } catch(Exception e)
    {
      Log.e(TAG, "rescheduleAlarmsWithoutNotifications()", e);
    }
  }

  /**
   * True for both the silent and the vibrate ringer modes. A missing audio manager or an exception
   * gives false.
   */
  protected static boolean isSilentMode(Context context)
  {
    boolean bRetVal = false;
    
    try
    {
      AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      if(audio != null)
      {
        int ringerMode = audio.getRingerMode();
        
        if(ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)
          bRetVal = true;
        else
          bRetVal = false;
      }
    } catch(Exception e)
    {
      Log.e(TAG, "isSilentMode()", e);
    }

    
    return bRetVal;
  }
  
  // For Marshmallow or higher we can check the interruption filter
  public static boolean isDoNotDisturbMode(Context context)
  {
    // Below API 23 this always reports false.
    if(App.GetSdkVersion() >= 23)
      return isDoNotDisturbMode23(context);
    
    return false;  // Always say we are not in DND mode so new alarm style is not hindered
  }

  @TargetApi(23)
  private static boolean isDoNotDisturbMode23(Context context)
  {
    if(context == null)
      return false;
    
    boolean bRetVal = false;
    
    try
    {
      NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      
      // Only INTERRUPTION_FILTER_ALL counts as not in DND; none, alarms, priority, unknown and any
      // unexpected value count as DND. An exception returns false.
      switch(nManager.getCurrentInterruptionFilter()) 
      {
        case NotificationManager.INTERRUPTION_FILTER_NONE: // Complete silence (including alarms).
          bRetVal = true;
          break;
  
        case NotificationManager.INTERRUPTION_FILTER_ALL: // Interruptions unfiltered.
          bRetVal = false;
          break;
  
        case NotificationManager.INTERRUPTION_FILTER_ALARMS: // Alarms and media only.
        case NotificationManager.INTERRUPTION_FILTER_PRIORITY: // Alarms and priority interruptions, as defined by the user.
        case NotificationManager.INTERRUPTION_FILTER_UNKNOWN: // The current filter state is unknown.
          bRetVal = true;
          break;
          
        default:
          Log.d(TAG, "isDoNotDisturbMode23() Unexpected value: " + nManager.getCurrentInterruptionFilter());
          bRetVal = true;
          break;
      }
    } catch(Exception e)
    {
      Log.e(TAG, "isDoNotDisturbMode()", e);
    }
    
    return bRetVal;
  }

  // Returns false if the device is in silent mode or does not vibrate when ringing
  public static boolean isVibrateEnabled(Context context)
  {
    // Starts true, so an exception, including a missing "vibrate_when_ringing" setting read
    // without a default, reports vibration as enabled. The silent ringer gives false, the vibrate
    // ringer true, and the normal ringer the system setting.
    boolean bRetVal = true;
    
    try
    {
      AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      
      switch(audio.getRingerMode()) 
      {
        case AudioManager.RINGER_MODE_SILENT:
          bRetVal = false;
          break;

        case AudioManager.RINGER_MODE_VIBRATE:
          bRetVal = true;
          break;
  
        case AudioManager.RINGER_MODE_NORMAL:
          bRetVal = Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing") == 1;
          break;
          
        default:
          Log.d(TAG, "isVibrateEnabled() Unexpected value: " + audio.getRingerMode());
          bRetVal = true;
          break;
      }
    } catch(Exception e)
    {
      Log.e(TAG, "isVibrateEnabled()", e);
    }

    return bRetVal;
  }
  
  // Custom alarm sounds are always supported before Oreo. On Oreo and newer they are supported
  // unless the user chose to always use the default sound.
  public static boolean isCustomAlarmSupported()
  {
    // When this returns false on API 26+, setNotificationNew skips both the custom-sound channel
    // and the builder sound.
    if(App.GetSdkVersion() < 26)  // Always treat custom as supported for pre-OREO
      return true;

    return !App.getPrefBool("alarmAlwaysUseDefaultSound");
  }

  /**
   * A receiver that needs an action must override its hook; here each hook is a no-op.
   */
  protected void onDismiss(Context context, Intent intent) {}
  protected void onSnooze(Context context, Intent intent) {}
  protected void onDelete(Context context, Intent intent) {}
  protected void onComplete(Context context, Intent intent) {}
  protected void onMap(Context context, Intent intent) {}

  // Refreshes the current activity if it is a list activity
  public static void refreshActivity()
  {
    // Only the current activity is refreshed, and only if it extends BaseListActivity; exceptions
    // are logged.
    try
    {
      if(DejaLink.CURRENT_ACTIVITY != null)
      {
        if(DejaLink.CURRENT_ACTIVITY instanceof BaseListActivity)  // root class, this will capture anything inheriting BaseList activity
          ((BaseListActivity)DejaLink.CURRENT_ACTIVITY).refreshList();
      }
    
    } catch(Exception e)
    {
      Log.e(TAG, "refreshActivity()", e);
    }
  }
  
  public static void checkForPushSync(Context context)
  {
    // If Cloud syncing is enabled, run a cloud sync
    if(App.getPrefLong(context, "syncType", 8) == 8)
    {
      // Syncs only when the stored sync type equals 8, which is also the default when unset, and
      // push sync is enabled. It then starts a cloud sync with mode 'P'.
      if(App.isCloudPushSync(context) == false)
      {
        Log.d(TAG, "checkForPushSync() alarm dismissed, but push sync not enabled so skipping cloud sync");
        return;
      }

      Log.d(TAG, "checkForPushSync() alarm dismissed, running cloud sync");
      CloudSyncService.startSync(context, 'P', "checkForPushSync()");
    } else {
      Log.d(TAG, "checkForPushSync() Not setup for Cloud Sync");
    }
    
  }
  
  // Returns true if the year of the time is after 1971, so times near the epoch are not treated as valid
  private static boolean isTimeValid(long lTime)
  {
    // Requires a positive time whose calendar year, in the default time zone, is after 1971.
    // Example: 86400000 ms falls in 1970, so it is rejected even though it is positive.
    if(lTime <= 0)
      return false;
    
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(lTime);
    
    return cal.get(Calendar.YEAR) > 1971 ? true : false;
  }
}
