package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase {
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	private Context 			mContext = null;
	public  QueryInfo           m_cLastQueryInfo = null;
	
	private static HashMap<String, String> sPrefsHashMap;
	
	protected 	   HashMap<String, String> 	 	    m_hashPrefsStr   = null;
	protected 	   HashMap<String, Long>           m_hashPrefsLong  = null;
	/**
	 * One queued preference write; each constructor sets the name and exactly one of the two
	 * values.
	 */
	protected static class PrefSaveCache {
		public String Name     = null;
		public String ValueStr = null;
		public Long   ValueLong= null;
		
		public PrefSaveCache() {
			
		}
		
		public PrefSaveCache(String Msg, long Error)  {
			Name       = Msg;
			ValueLong  = Error;
		}
	
	    public PrefSaveCache(String Msg, String Value)  {
	    	Name       = Msg;
	    	ValueStr   = Value;
	    }
	    
	};

    protected  ArrayList<PrefSaveCache>     m_arrayPrefSaveCache   = null;
    
	
	/**
	 * Fires an EventAlarm broadcast Seconds from now, with a fixed subject and a count of 4. It
	 * always returns 0.
	 */
	public   int setTestAlarm(int Seconds) {
		Calendar alarmTime;
		
		Intent intent = new Intent(mContext, EventAlarm.class);
		
		intent.putExtra("subject", "Alarm TEST");
		intent.putExtra("_count",  4);
		
		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);

		// Get the AlarmManager service
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		
		// Schedule the alarm!
		alarmTime = Calendar.getInstance();
				  
		alarmTime.setTimeInMillis(System.currentTimeMillis());
		alarmTime.add(Calendar.SECOND, Seconds);

		am.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), sender);
		
		return(0);
	}	
	public static long GetDateWithoutTime(long Date) {
		return(GetDateWithoutTime(Date, false));
	}
	/**
	 * With UTC true, the calendar date is read in UTC and local midnight of that date is returned.
	 * For example, at UTC-5, 02:00 UTC on day D is 21:00 local on day D-1; UTC true gives local
	 * midnight of D, and UTC false gives local midnight of D-1.
	 */
	public static long GetDateWithoutTime(long Date, boolean UTC) {
		Calendar calLocal = Calendar.getInstance();
		Calendar calGMT   = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		calLocal.setTimeInMillis(Date);
		if(UTC == true) {
			calGMT.setTimeInMillis(Date);
			
			// This six-argument set leaves milliseconds untouched, so the next line clears them.
			calLocal.set(calGMT.get(Calendar.YEAR), calGMT.get(Calendar.MONTH), calGMT.get(Calendar.DATE), 0, 0, 0);
			calLocal.set(Calendar.MILLISECOND, 0);
			
			return(calLocal.getTimeInMillis());
		}
		else {
			calLocal.set(Calendar.HOUR_OF_DAY, 0);
			calLocal.set(Calendar.MINUTE,      0);
			calLocal.set(Calendar.SECOND,      0);
			calLocal.set(Calendar.MILLISECOND, 0);

			return(calLocal.getTimeInMillis());
		}
	}
	/**
	 * Returns 12:00 UTC on the date Due shows in its own zone. Every field of calGMT is
	 * overwritten, so the current time it starts with has no effect.
	 */
	public static long getTaskTime(Calendar Due) {
		Calendar  calGMT   = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		// Set the time of the next alarm the time shown for the GMT time regardless of current timezone
		//   (for tasks, time will always be 12pm GMT)
		calGMT.set(Calendar.YEAR,         Due.get(Calendar.YEAR));
		calGMT.set(Calendar.MONTH,        Due.get(Calendar.MONTH));
		calGMT.set(Calendar.DATE,         Due.get(Calendar.DATE));
		calGMT.set(Calendar.HOUR_OF_DAY,  12);
		calGMT.set(Calendar.MINUTE,       0);
		calGMT.set(Calendar.SECOND,       0);
		calGMT.set(Calendar.MILLISECOND,  0);
		 
		return calGMT.getTimeInMillis();
	}
	/**
	 * Returns null if the query throws; otherwise the caller must close the cursor.
	 */
	private Cursor getPrefCursor(String Name) {
		Cursor             cCursor           = null;
		SQLiteQueryBuilderHelper qb          = null;
		String                   SelectStr   = "";
		String                   Table       = "preferences";
		String                   Columns[]   = {"_id", "name", "value_int", "value_str"};
		
		try {
			qb 	= new SQLiteQueryBuilderHelper(isEncrypted());
			qb.setTables(Table);
			qb.setProjectionMap(sPrefsHashMap);
			
			// Escape quotes so the name stays a single string literal
			SelectStr = "name='" + String.valueOf(Name).replace("'", "''") + "'";
			// The query is recorded so it can be inspected after a failure.
			m_cLastQueryInfo = new QueryInfo(Table, Columns, SelectStr, null, null);
			cCursor   = qb.query(mySqlDatabaseHelper, Columns, SelectStr, null, null, null, null);
		}
		catch(Exception e) {
			Log.e("ClSqlDatabase", "getPrefCursor failed", e);
		}
		
		return(cCursor);
	}
	/**
	 * The cache is checked first; a name cached with a null value returns null rather than the
	 * default.
	 */
	public String getPrefStr(String Name, String ValueDefault) {
		Cursor cCursor = null;
		
		try {
			if(m_hashPrefsStr != null && m_hashPrefsStr.containsKey(Name)) {
				return(m_hashPrefsStr.get(Name));
			}
			cCursor = getPrefCursor(Name);
			if(cCursor != null) {
				// Index 3 is value_str, following the order of the Columns array in getPrefCursor.
				if(cCursor.moveToFirst())
					ValueDefault = cCursor.getString(3);
				
				cCursor.close();
				cCursor = null;
			}
		}
		catch(Exception e) {
			Log.e("ClSqlDatabase", "getPrefStr failed", e);
		}
		if(cCursor != null) {
			cCursor.close();
		}
		return(ValueDefault);
	}

	public String setPrefStr(String Name, String ValueStr) {
		return(this.setPrefStr(Name, ValueStr, false));
	}
	/**
	 * Two modes. With no string cache, the value is written straight to the table and also
	 * mirrored to local settings and AlarmDB when those accept the name. With a cache, only memory
	 * is changed and the write is queued for checkCommitPrefs. When bGet is true, an existing
	 * value wins and is returned instead of being overwritten.
	 */
	public String setPrefStr(String Name, String ValueStr, Boolean bGet) {
		Cursor             cCursor           = null;
		Uri                prefUri           = null;
		ContentValues      values            = null;
		int                rows              = 0;
		Boolean            bUpdate           = true;
		String             ReturnStr         = "";
		boolean            bUpdatedInMem     = false;
		
		try {
			if(m_hashPrefsStr == null) {
				if(App.isLocalSettingStorable(Name))
					App.setLocalSetting(mContext, Name, ValueStr);
				if(App.isAlarmSettingStorable(Name) && App.AlarmDB != null)
					App.AlarmDB.setPrefStr(Name, ValueStr);
				
				cCursor = getPrefCursor(Name);
				if(cCursor != null) {
					rows = cCursor.getCount();
					
					if(bGet == true) {
						if(rows > 0) {
							cCursor.moveToFirst();
							ReturnStr = cCursor.getString(3);
							bUpdate   = false;
						}
					}
					if(bUpdate == true) {
						prefUri            = Uri.withAppendedPath(CL_Tables.CLPreferences.CONTENT_URI, Name);
						
						values             = new ContentValues();
						
						values.put("name",      Name);
						values.put("value_str", ValueStr);
						
						if(rows > 0) {
							update(prefUri, values, null, null);
						}
						else {
							insert(prefUri, values);
						}
						ReturnStr = ValueStr;
					}
					cCursor.close();
					cCursor = null;
				}
			}
			else {
				// OPTIMIZATION: For runtime set, use mem cache for all actions
				ReturnStr = ValueStr;
				if(bGet == true) {
					if(m_hashPrefsStr.containsKey(Name)) {
						ReturnStr = m_hashPrefsStr.get(Name);
					}
					else {
						ReturnStr = ValueStr;
						m_hashPrefsStr.put(Name, ValueStr);;
						bUpdatedInMem = true;
					}
				}
				else {
					// Only store the value when it differs from the cached one
					if(m_hashPrefsStr.containsKey(Name) == true &&
					   (m_hashPrefsStr.get(Name) != null || ValueStr == null) &&
					   (m_hashPrefsStr.get(Name) == null || m_hashPrefsStr.get(Name).equals(ValueStr))) {
						// The value counts as unchanged when both values are null, or when the
						// cached string equals the new one; nothing is queued then.
						ReturnStr = ValueStr;
					}
					else {
						ReturnStr = ValueStr;
						m_hashPrefsStr.put(Name, ValueStr);
						bUpdatedInMem = true;
					}
				}
				
				if(bUpdatedInMem == true) {
					// Appends to the queue hold the list's own lock, so any code that drains it
					// must lock the same object.
					synchronized(m_arrayPrefSaveCache) {
						m_arrayPrefSaveCache.add(new PrefSaveCache(Name, ValueStr));
					}
					checkCommitPrefs();
				}
			}
		}
		catch(Exception e) {
			Log.e("ClSqlDatabase", "setPrefStr failed (" + Name + "=" + ValueStr + ")", e);
		}
		if(cCursor != null)
			cCursor.close();
		
		return(ReturnStr);
	}
	
	public boolean getPrefBool(String Name, boolean ValueDefault) {
 		// Booleans are stored as longs 1 and 0, and any nonzero value reads as true.
 		return(App.getPrefLong(Name, ValueDefault == true ? 1:0) != 0);
	}

	public long setPrefBool(String Name, boolean Value) {
		return(setPrefLong(Name, Value == true ? 1:0, false));
	}
	
	public long setPrefLong(String Name, long Value) {
		return(setPrefLong(Name, Value, false));
	}
	
	public long getPrefLong(String Name) {
	 		return(App.getPrefLong(Name, App.getDefaultPrefLong(Name)));
	}
	public String getPrefStr(String Name) {
 		return(App.getPrefStr(Name, App.getDefaultPrefStr(Name)));
	}
	public boolean getPrefBool(String Name) {
 		return(App.getPrefBool(Name, App.getDefaultPrefLong(Name) == 1 ? true:false));
	}
	
	public long getPrefLong(String Name, long ValueDefault) {
		Cursor cCursor = null;
		
		try {
			if(m_hashPrefsLong != null && m_hashPrefsLong.containsKey(Name)) {
				return(m_hashPrefsLong.get(Name));
			}
			
			cCursor = getPrefCursor(Name);
			if(cCursor != null) {
				// Index 2 is value_int, following the order of the Columns array in getPrefCursor.
				if(cCursor.moveToFirst())
					ValueDefault = cCursor.getLong(2);
				
				cCursor.close();
				cCursor = null;
			}
		}
		catch(Exception e) {
			Log.e("ClSqlDatabase", "getPrefLong failed", e);
		}
		if(cCursor != null)
			cCursor.close();
		
		return(ValueDefault);
	}
	/**
	 * Type 1 reuses the alarms stored in AlarmDB. Any other type rebuilds the internal table for
	 * today plus 7 days, then schedules the first event alarm and the first task alarm due within
	 * 60 days, ignoring any older than a week. Returns 0 on success, -1 when the event cursor is
	 * null, or the exception's hash code. When ringing is off it returns 0 without scheduling or
	 * cancelling anything.
	 */
	public int setNextAlarmOld(int type) {
		Intent                    Event                = null;
		Intent                    Task                 = null;
		int                       rc                   = 0;
		long                      alarmTimeEvent       = 0;
		long                      alarmTimeTask        = 0;
		long                      alarmTime            = 0;
		int                       CountEvent           = 0;
		int                       CountTask            = 0;
		long                      TaskID               = 0;
		long                      EventID              = 0;
		long[]                    eventAlarmNumArray;
		long[]                    todoAlarmNumArray;
		String                    eventDescription     = null;
		String                    todoDescription      = null;
		String                    eventLocation        = null;
		String                    todoLocation         = null;
		boolean                   bFound               = false;
		boolean                   bMore                = false;
		Calendar                  calAlarmTime         = null;
		Calendar                  calAlarmTimeTask     = null;
		ArrayList<Long>           alarmListEvent       = new ArrayList<Long>();
		ArrayList<Long>           alarmListTodo        = new ArrayList<Long>();
		long	                  alarmVibrate         = App.getPrefLong("calendarAlarmVibrate",     1);
		long	                  alarmSound           = App.getPrefLong("calendarAlarmSound",       0);
		long	                  alarmInsistent       = App.getPrefLong("calendarAlarmInsistent",   1);
		long	                  alarmOn              = App.getPrefLong("calendarAlarmRing",        1);
		long                      DaysFromNow          = 60L;
		String                    alarmSoundUriEvent   = App.getPrefStr("alarmSoundUriEvent", null);
		String                    alarmSoundUriTask    = App.getPrefStr("alarmSoundUriTask",  null);
		long                      earlier              = new Date().getTime();
		// DaysFromNow is a long, so the product is computed in long: 60*24*60*60*1000 =
		// 5,184,000,000 ms, which would overflow an int.
		long                      later                = earlier + (DaysFromNow*24*60*60*1000);
		long                      startOfDay           = 0;
		Calendar                  dateNow              = Calendar.getInstance();
		// One week is 60*60*24*7*1000 = 604,800,000 ms, which still fits in an int.
		long                      EventBuffer          = 60*60*24*7*1000;              // One week
		long                      oldestAlarm          = System.currentTimeMillis() - EventBuffer;
		ClxSimpleDateFormat       formatter            = ClxSimpleDateFormat.getDateTimeFormatCL(mContext);
		long                      insistentAlarmInterval = 0;
		Cursor                    curs                 = null;
		Cursor                    curTodos             = null;
		
		if(alarmOn == 0)
			return(rc);
	
		if(type == 1) {
			Log.d("ClSqlDatabase", "Using stored event/task alarms");
			
			setNextAlarmEvent(mContext);
			setNextAlarmTask(mContext);
			
			checkCommitPrefs(true);

			return(rc);
		}

		Log.d("ClSqlDatabase", "setNextAlarm() START");
		
		// dateNow is truncated to local midnight so the rebuilt range starts at the beginning of
		// today.
		dateNow.set(Calendar.HOUR_OF_DAY, 0);
		dateNow.set(Calendar.MINUTE,      0);
		dateNow.set(Calendar.SECOND,      0);
		dateNow.set(Calendar.MILLISECOND, 0);
		
		startOfDay = dateNow.getTimeInMillis();
	    dateNow.add(Calendar.DAY_OF_MONTH, 7);
		
		buildInternalTable(startOfDay, dateNow.getTimeInMillis(), true);

		try {
			curs  = getPendingAlarms(2, later);
			if(curs == null) {
				Log.e("ClSqlDatabase", "setNextAlarm: getPendingAlarms returned a null cursor!");
				rc = -1;
			}
			else {
		        Event = new Intent(mContext, EventAlarm.class);
		        
				CountEvent  = curs.getCount();
				if(CountEvent > 0 && curs.moveToFirst()) {
					alarmTimeEvent = curs.getLong(7);
					
					// Skip alarms older than a week
					bFound = true;
		    		// This advances to the first alarm no older than a week; if none is left,
		    		// bFound is false and alarmTimeEvent is 0.
		    		while(alarmTimeEvent < oldestAlarm) {
		    			if(curs.moveToNext()) {
		    				alarmTimeEvent = curs.getLong(7);
		    			}
		    			else {
		    				alarmTimeEvent = 0;
		    				bFound = false;
		    				break;
		    			}
		    		}
					if(bFound == true) {
						EventID              = curs.getLong(0);
						curs.getLong(4);
						eventDescription     = curs.getString(11);
						eventLocation        = curs.getString(13);
						
	    				Event.putExtra("subject", eventDescription);
	    				Event.putExtra("_id",      EventID);
	    				Event.putExtra("location", eventLocation);
	    				Event.putExtra("_count",   CountEvent);
	    				Event.putExtra("extraAlarmVibrate",     alarmVibrate);
	    				Event.putExtra("extraAlarmSound",       alarmSound);
	    				Event.putExtra("extraAlarmPersistent",  alarmInsistent);
	    				Event.putExtra("extraAlarmType",        (short) 2);
	    				Event.putExtra("extraAlarmSoundUri",    alarmSoundUriEvent);

	    				// ALARMLIST holds the first alarm plus every later one not older than a
	    				// week; only the first five are logged (indices 0 to 4).
	    				alarmListEvent.add(alarmTimeEvent);
	    				
	    				bMore = curs.moveToNext();
						Log.d("ClSqlDatabase", "eventAlarm(" + 0 + ") " + formatter.format(alarmTimeEvent) + " " + eventDescription + "[ID=" + EventID + "]");
						
						int i = 1;
			    		for(; bMore; bMore = curs.moveToNext()) {
			    			alarmTime = curs.getLong(7);
			    			if(i < 5) {
			    				Log.d("ClSqlDatabase", "eventAlarm(" + i + ") " + formatter.format(alarmTime) + " " + curs.getString(11) + " [ID=" + curs.getLong(0) + "]");
			    				i++;
			    			}
		    				if(alarmTime >= oldestAlarm)
		    					alarmListEvent.add(alarmTime);
	    				}
			    		
	    				eventAlarmNumArray = new long[alarmListEvent.size()];
	    				for(int j = 0; j < eventAlarmNumArray.length; j++) {
	    					eventAlarmNumArray[j] = (alarmListEvent.get(j)).longValue();
	    				}
		    			Event.putExtra("ALARMLIST", eventAlarmNumArray);
					}
				}

				curs.close();
				// From here CountEvent is the number of listed alarms, and it decides whether the
				// event alarm is scheduled; the "_count" extra still holds the raw cursor count.
				CountEvent = alarmListEvent.size();
				
		 		// Check all task alarms in the same range
				curTodos     = getPendingAlarms_Todos(2, later);

	    		if(curTodos != null) {
			        Task        = new Intent(mContext, TaskAlarm.class);
			
			        CountTask   = curTodos.getCount();
			        alarmTime   = 0;
			        bMore       = curTodos.moveToFirst();
    				for(; bMore; bMore = curTodos.moveToNext()) {
    					alarmTime = curTodos.getLong(8);
    					
    					// Skip alarms older than a week
    					bFound = true;
    					while(alarmTime < oldestAlarm) {
    						if(curTodos.moveToNext()) {
    							alarmTime = curTodos.getLong(8);
    						}
    						else {
    							alarmTime = 0;
    							bFound = false;
    							break;
    						}
    					}
    					if(bFound == true) {
	    					// Only the first qualifying task fills the intent extras and the saved
	    					// next-task fields.
	    					if(alarmListTodo.size() == 0) {
	    						// Set the first entry
			    				Task.putExtra("subject",  curTodos.getString(1));
			    				Task.putExtra("autoid",   curTodos.getLong(0));
			    				Task.putExtra("location", curTodos.getString(7));
			    				Task.putExtra("extraAlarmType",  (short) 3);
			    				Task.putExtra("_count",    CountTask);
			    				Task.putExtra("extraAlarmVibrate",     alarmVibrate);
			    				Task.putExtra("extraAlarmSound",       alarmSound);
			    				Task.putExtra("extraAlarmPersistent",  alarmInsistent);
			    				Task.putExtra("extraAlarmSoundUri",    alarmSoundUriTask);
			    				
			    				TaskID          = curTodos.getLong(0);
			    				todoDescription = curTodos.getString(1);
			    				todoLocation    = curTodos.getString(7);
	    					}
	    					
	    					// Add the item so we can setup subsequent future alarms
	    					alarmListTodo.add(alarmTime);
    					}
					}
    				
    				todoAlarmNumArray = new long[alarmListTodo.size()];
    				for(int i = 0; i < todoAlarmNumArray.length; i++) {
    					todoAlarmNumArray[i] = (alarmListTodo.get(i)).longValue();
    				}
	    			Task.putExtra("ALARMLIST",  todoAlarmNumArray);
    				
    				//  If a task alarm exists then use the first alarm
    				alarmTimeTask = alarmTime;
     				if(alarmListTodo.size() > 0)
	    				alarmTimeTask = alarmListTodo.get(0);

					curTodos.close();
	    		}
				curTodos  = null;
				CountTask = alarmListTodo.size();

		        // Set the alarm to go off asap if the time is in the past (we can't go back in time)
			    calAlarmTime     = Calendar.getInstance();
			    calAlarmTimeTask = Calendar.getInstance();
			    // A time at or before 'earlier', including 0 when nothing was found, fires 2
			    // seconds from now instead.
			    if(alarmTimeEvent > earlier) {
			        calAlarmTime.setTimeInMillis(alarmTimeEvent);   // turn the long alarmTime into a Calendar object's time
			    }
			    else {
			        calAlarmTime.setTimeInMillis(System.currentTimeMillis());
			    	calAlarmTime.add(Calendar.SECOND, 2);
			    }
			    if(alarmTimeTask > earlier) {
			        calAlarmTimeTask.setTimeInMillis(alarmTimeTask);   // turn the long alarmTime into a Calendar object's time
			    }
			    else {
			    	calAlarmTimeTask.setTimeInMillis(System.currentTimeMillis());
			    	calAlarmTimeTask.add(Calendar.SECOND, 2);
			    }
			    if(Event != null)
			    	Event.putExtra("extraAlarmTime", calAlarmTime.getTimeInMillis());
			    if(Task != null)
			    	Task.putExtra("extraAlarmTime", calAlarmTimeTask.getTimeInMillis());

			    PendingIntent  senderEventAlarm = PendingIntent.getBroadcast(mContext, 0, Event, PendingIntent.FLAG_UPDATE_CURRENT);
			    PendingIntent senderTaskAlarm   = PendingIntent.getBroadcast(mContext, 0, Task,  PendingIntent.FLAG_UPDATE_CURRENT);
			    AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
			    
				// Insistent alarms repeat, every 60000 ms (one minute) unless the preference says
				// otherwise.
				if(alarmInsistent == 1) {
					insistentAlarmInterval   = App.getPrefLong("calendarAlarmInsistentInterval",     60000L);
				}
				else {
					insistentAlarmInterval   = 0;
				}
	    		
	    		// These are saved even when nothing was found, so the stored ID and time become 0
	    		// and the texts null.
	    		setPrefLong("alarmNextIDEvent",          EventID);
	    		setPrefLong("alarmNextTimeEvent",        alarmTimeEvent);
				setPrefStr("alarmNextDescriptionEvent",  eventDescription);
				setPrefStr("alarmNextLocationEvent",     eventLocation);
				
    			setPrefLong("alarmNextIDTask",            TaskID);
				setPrefLong("alarmNextTimeTask",          alarmTimeTask);
				setPrefStr("alarmNextDescriptionTask",    todoDescription);
				setPrefStr("alarmNextLocationTask",       todoLocation);
				
				if(am != null) {
					if(CountEvent > 0) {
						if(insistentAlarmInterval > 0)
							am.setRepeating(AlarmManager.RTC_WAKEUP, calAlarmTime.getTimeInMillis(), insistentAlarmInterval, senderEventAlarm);
						else
							am.set(AlarmManager.RTC_WAKEUP, calAlarmTime.getTimeInMillis(), senderEventAlarm);
						Log.d("ClSqlDatabase", "Setting next event alarm: " + calAlarmTime.getTime().toLocaleString());
					}
	         		else {
	        			am.cancel(senderEventAlarm);
	    				Log.d("ClSqlDatabase", "Setting next event alarm: None");
	         		}
	         		if(CountTask > 0) {
	         			if(insistentAlarmInterval > 0)
	         				am.setRepeating(AlarmManager.RTC_WAKEUP, calAlarmTimeTask.getTimeInMillis(), insistentAlarmInterval, senderTaskAlarm);
	         			else
	         				am.set(AlarmManager.RTC_WAKEUP, calAlarmTimeTask.getTimeInMillis(), senderTaskAlarm);
	    				Log.d("ClSqlDatabase", "Setting next todo alarm: " + calAlarmTimeTask.getTime().toLocaleString());
					}
					else {
						am.cancel(senderTaskAlarm);
						Log.d("ClSqlDatabase", "Setting next todo alarm: None");
					}
				}
				else {
					Log.e("ClSqlDatabase", "Error: AlarmManager null!");
				}
				rc = 0;
			}
			// This runs after the setPref calls above so their queued values reach the commit
			// check.
			checkCommitPrefs(true);
		}
		catch(Exception e) {
	    	Log.e("ClSqlDatabase", "setNextAlarm", e);
	    	rc = e.hashCode();
		}
		Log.d("ClSqlDatabase", "setNextAlarm() END");
		return(rc);
	}
	
	/**
	 * This and setNextAlarmTask make the same AlarmDB call and do nothing when AlarmDB is null;
	 * the context argument is not used.
	 */
	public static void setNextAlarmEvent(Context mContext){
		if(App.AlarmDB != null) {
			App.AlarmDB.setNextAlarm();
		}
	}
	
	public static void setNextAlarmTask(Context mContext){
		if(App.AlarmDB != null) {
			App.AlarmDB.setNextAlarm();
		}
	}
}
