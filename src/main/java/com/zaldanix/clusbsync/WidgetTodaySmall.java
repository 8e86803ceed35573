/*
 * Drives a small home-screen widget that rotates through today's events, tasks and contacts and
 * shows one item per refresh. Refresh broadcasts reach onReceive, which reloads app-wide settings
 * and schedules the next tick. On API 26 and up a tick runs through WidgetJobServiceRefresh, which
 * updates at once and then lets RefreshJob wait the scroll interval and reschedule; on older APIs
 * an AlarmManager alarm starts UpdateService, which re-arms the alarm itself. Each render loads
 * the widget's own prefs, reloads its item list when the cached copy is missing or older than half
 * an hour, and shows the item at m_iCounter modulo the list size. All state lives in static fields
 * shared by every widget instance and both services, so a widget's cached list is swapped into
 * todayItems before its views are built.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.events.EventViewActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.controls.CategoryLineDrawable;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.ActivityTypeHelper;
import com.zaldanix.clusbsync.helpers.ActivityTypeInfo;
import com.zaldanix.clusbsync.helpers.EmojiHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Small today widget that scrolls through today's events, tasks and contacts.
 * Per-widget settings are stored using Shared Preferences (WidgetTodaySmallPrefs.PREF_NAME),
 * the other widget settings come from the app settings (getWidgetSettings()).
 */
public class WidgetTodaySmall extends AppWidgetProvider {
    /**
     * JobScheduler entry point, used only when usingJobScheduler() is true, which is set up by
     * scheduleNextUpdate21.
     */
    public static class WidgetJobServiceRefresh extends JobService {
    	@Override
        public boolean onStartJob(JobParameters params) {
    		Log.d(TAG, "onStartJob()");
    		
    		// Update the widgets now, RefreshJob waits for the next update
        	(new UpdateService()).updateAllWidgets(this);
        	
        	// RefreshJob keeps the JobParameters so it can call jobFinished from its background
        	// thread, and returning true below tells the scheduler the job is still running after
        	// this method returns.
        	RefreshJob oRefresh = new RefreshJob();
        	oRefresh.Params = params;
        	oRefresh.execute(this);
        	
        	// jobFinished() is called by RefreshJob
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            // Returning false asks the scheduler not to retry this run when the system stops it.
            return false;
        }    	
    }
    
	/**
	 * Waits one scroll interval off the main thread and then ends the job. params[0] must be the
	 * JobService that started it, because it is cast to JobService in order to call jobFinished.
	 */
	public static class RefreshJob extends AsyncTask<Context, Void, Void> {
    	public JobParameters Params = null;
    	
		@Override
		protected Void doInBackground(Context... params) {
			try {
				try {
					// Wait for the update interval in steps of 200 milliseconds,
					// stop early if cancelled or scrolling was stopped
					for (int iIndex = 0; iIndex < m_lUpdateInterval/200; iIndex++) {
						if (isCancelled() || !m_bScrollWidget) {
							break;
						}
						
						Thread.sleep(200);
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "RefreshJob.doInBackground()", e);
				}
				
	        	// Only a still-scrolling, uncancelled run schedules the next job. Otherwise the
	        	// job is just finished and scrolling stays halted until startWidgetScrolling
	        	// schedules again. jobFinished is called in both cases, with false so the
	        	// scheduler does not retry this run.
	        	if (m_bScrollWidget && !isCancelled()) {
	        		// Schedule the next job so the widget keeps scrolling
	        		scheduleNextUpdate(params[0]);
	        	}
	        	
	        	((JobService)params[0]).jobFinished(Params, false);
			} catch (Exception e) {
				Log.e(TAG, "doInBackground()", e);
			}

			return null;
		}
		
	}
	
    /**
     * IntentService started by the alarm PendingIntent from scheduleNextUpdate19 and
     * scheduleNextUpdateOld, and each delivered intent renders every widget once. The job service
     * also creates it directly and calls updateAllWidgets with its own Context, so that method
     * uses only the Context it is given.
     */
    public static class UpdateService extends IntentService {
        public UpdateService() {
            super("AppWidget$UpdateService");
        }

        @Override
        public void onCreate() {
			super.onCreate();
        }

        @Override
        public void onHandleIntent(Intent intent) {
        	updateAllWidgets(this);
        }
        
    	/**
    	 * For each widget id it loads that widget's prefs, builds its views and pushes them.
    	 * Without JobScheduler it then re-arms the alarm, which closes the alarm loop; with
    	 * JobScheduler, RefreshJob does the rescheduling instead.
    	 */
    	public void updateAllWidgets(Context context) {
            // Get all ids
            ComponentName thisWidget = new ComponentName(context, WidgetTodaySmall.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            
        	try {
                int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
                
                // If no more widget instances are found, shutdown
                if (appWidgetIds.length < 1) {
                    // With no widgets left, the pending alarm is cancelled. alarms and sender are
                    // static and set only by the two alarm schedulers, so they are still null if
                    // no alarm was armed in this process. The loop below then runs zero times, and
                    // scheduleNextUpdate returns early.
                    if (alarms != null)
                        alarms.cancel(sender);
                }
                
                int iSize = appWidgetIds.length;
                for (int iIndex = 0; iIndex < iSize; iIndex++) {
                	int appWidgetId = appWidgetIds[iIndex];
                    
                    // Build the widget update for today.
                	WidgetTodaySmallPrefs oSettings = WidgetTodaySmallPrefs.loadSettings(context, appWidgetId);
                	// buildUpdate advances the shared m_iCounter once per widget. When two widgets
                	// hold the same 4-item list, widget A shows item 0 and widget B shows item 1
                	// on one tick, then items 2 and 3 on the next.
                	RemoteViews oRv = buildUpdate(context, oSettings);
                	
                    // Push update for this widget to the home screen
                    manager.updateAppWidget(appWidgetId, oRv);
                }
                
        		// With JobScheduler the next update is scheduled by RefreshJob
        		if (!usingJobScheduler()) {
        			scheduleNextUpdate(context);
        		}
            } catch (Exception ex) {
            	Log.e(TAG, "onHandleIntent()", ex);
            }
        }        
        
        /**
         * Build the widget views showing the next item of the today list.
         */
        private RemoteViews buildUpdate(Context context, WidgetTodaySmallPrefs oPrefs) {
            // views stays null only if creating the RemoteViews throws. Any later exception is
            // logged, and the views built so far are returned and pushed as they are.
            RemoteViews views = null;
        	
        	try {
	            // Refresh the list of today's items
                refreshList(context, oPrefs);
                    
	            // The layout is created after refreshList, because refreshList swaps this widget's
	            // cached list into todayItems and everything below reads that list.
	            views = new RemoteViews(context.getPackageName(), R.layout.widget_today_small);
	            
	            // The day-of-week, day and year-month header strings are static on Record, and
	            // initialize fills them while they are still null.
	            if (Record.m_sDayOfWeek == null) {
	            	Record.initialize();
	            }
	            
	            if (Record.m_sDayOfWeek != null && Record.m_sDayOfWeek.length() > 0) {
	            	views.setTextViewText(R.id.text_dayofweek, getSpannable(context, Record.m_sDayOfWeek));
	            	views.setTextViewText(R.id.text_day, getSpannable(context, Record.m_sDay));
	            	views.setTextViewText(R.id.text_yearmonth,  getSpannable(context, Record.m_sYearMonth));
	            	
	            	// The day number is drawn at 32 sp on the v4 interface and at 22 sp otherwise.
	            	// setRemoteViewTextSize changes the size only on API 16 and up.
	            	int iFontSize = 22;
	            	if (App.useInterfaceV4OrHigher(context)) {
	            		iFontSize = 32;
	            	}
	            	
	            	setRemoteViewTextSize(views, R.id.text_day, TypedValue.COMPLEX_UNIT_SP, iFontSize);
	            }
    
	    		// Theme comes from the widget's own prefs, and any value other than THEME_BLACK
	    		// gets the light backgrounds and black text.
	    		if (oPrefs.Theme == WidgetTodaySmallPrefs.THEME_BLACK) {
	    			views.setInt(R.id.LayoutRight, "setBackgroundResource", R.drawable.widget_background_right_dark);
	    			views.setInt(R.id.type_image, "setBackgroundResource", R.drawable.widget_background_right_dark);
	    			views.setInt(R.id.picture_image, "setBackgroundResource", R.drawable.widget_background_right_dark);
	    			
		            views.setInt(R.id.text_name, "setTextColor", context.getResources().getColor(R.color.white));
		            views.setInt(R.id.text_line2, "setTextColor", context.getResources().getColor(R.color.white));
		            views.setInt(R.id.text_line2_right, "setTextColor", context.getResources().getColor(R.color.white));
		            views.setInt(R.id.text_line3, "setTextColor", context.getResources().getColor(R.color.white));
	    		} else {
	    			views.setInt(R.id.LayoutRight, "setBackgroundResource", R.drawable.widget_background_right_light);
	    			views.setInt(R.id.type_image, "setBackgroundResource", R.drawable.widget_background_right_light);
	    			views.setInt(R.id.picture_image, "setBackgroundResource", R.drawable.widget_background_right_light);
	    			
		            views.setInt(R.id.text_name, "setTextColor", context.getResources().getColor(R.color.black));
		            views.setInt(R.id.text_line2, "setTextColor", context.getResources().getColor(R.color.black));
		            views.setInt(R.id.text_line2_right, "setTextColor", context.getResources().getColor(R.color.black));
		            views.setInt(R.id.text_line3, "setTextColor", context.getResources().getColor(R.color.black));
	    		}
	    		// Only the v4 interface swaps the left panel background. Older interfaces keep the
	    		// background set in the layout.
	    		if (App.useInterfaceV4OrHigher(context)) {
		    		views.setInt(R.id.LayoutLeft, "setBackgroundResource", R.drawable.widget_background_left_newinterface);
	    		}
	
	            // todayItems is still null when no list has been loaded yet, for example during
	            // USB sync or when the database could not be opened. The widget then shows only
	            // the date header.
	            if (todayItems == null) {
	            	return views;
	            }
	            
	            // refreshList sets bUpdateDay each time it reloads or blanks the list. The
	            // left-panel click target and the type icon visibility are therefore set here once
	            // per reload, not on every tick.
	            if (bUpdateDay) {
	            	bUpdateDay = false;
	            	
	            	PendingIntent oIntent = PendingIntent.getActivity(context, 0, TodayListActivity.getLaunchIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	
	            	views.setOnClickPendingIntent(R.id.LayoutLeft, oIntent);
	            	
	            	if (todayItems.size() < 1) {
	                    views.setViewVisibility(R.id.type_image, View.GONE);
	            	} else {
	                    views.setViewVisibility(R.id.type_image, View.VISIBLE);
	            	}
	            }
	
	            // With an empty list, the text reads "database is locked" when encryption is on
	            // and no database is open, and "no events" otherwise. Every item decoration is
	            // hidden, and the method returns before m_iCounter advances.
	            if (todayItems.size() < 1) {
	            	if (ClSqlDatabase.useEncryption(context) && App.DB == null) {
	            		views.setTextViewText(R.id.text_name, context.getString(R.string.database_is_locked));
	            	} else {
	            		views.setTextViewText(R.id.text_name, context.getString(R.string.msg_no_events));
	            	}
	                views.setTextViewText(R.id.text_line2, "");
	                views.setTextViewText(R.id.text_line3, "");
	                
	                views.setViewVisibility(R.id.imageViewCategoryLines, View.INVISIBLE);
	                
	                views.setViewVisibility(R.id.image_alarm, View.GONE);
	                views.setViewVisibility(R.id.type_image, View.INVISIBLE);
	                views.setViewVisibility(R.id.picture_image, View.GONE);
	                views.setViewVisibility(R.id.image_map, View.GONE);
	                
	                return views;
	            }
	            
	            views.setViewVisibility(R.id.imageViewCategoryLines, View.VISIBLE);
	            // Picks the item in rotation. With m_iCounter 7 and a 3-item list, 7 % 3 = 1, so
	            // the second item is shown.
	            int iItem = m_iCounter % todayItems.size();
	            Record oItem = todayItems.get(iItem);
	            
	            int iIcon = 0;
	            
	            String sName = oItem.sName;
	            String sTime = "";
	            String sPlace = "";
	            
	            Intent intentView = null;
	            Intent intentList = null;
	            Uri uri = null;
	            boolean bAlarm = false;
	            
	            views.setViewVisibility(R.id.picture_image, View.GONE);
	            
	            // The type codes follow the inline labels: 3 is a task, 1 is a contact, and any
	            // other value is treated as an event.
	            if (oItem.getType() == 3) {	// task
	            	intentView = new Intent(context, TaskViewActivity.class);
	            	intentView.putExtra("extraHomeButton", true);
	            	
	    			intentList = TasksListActivity.getLaunchIntent(context);
	            	uri = Tasks.CONTENT_URI;
	            	Record.Task oTask = (Record.Task)oItem;
	            	
	    			if (App.isActivityTypeSupported()) {
	    				// The activity type is recombined into the task name. The format is taken
	    				// from a type prefix already found in the subject, or full with
	    				// parentheses when there is none.
	    				ActivityTypeInfo otf = ActivityTypes.Instance.stripTypeEx(sName);
	    				sName = ActivityTypes.Instance.combineType(sName, oTask.lActivityTypeID, oTask.sActivityType, 
	    					(otf != null) ? otf.Type : ActivityTypeHelper.FormatType.FullWithParenthesis);
	    			}
	    			
	                iIcon = oItem.getIcon(context);
	                sTime = ((Record.Task)oItem).sStatus;
	                sPlace = oItem.sLocation;
	                
	                // Location and priority are joined with ", ", and a leading or trailing
	                // separator is dropped. Location "" with priority "High" gives ", High" and
	                // then "High". Location "Office" with priority "" gives "Office". Both empty
	                // gives "". Priority style 2 uses the task's stored priority text, and any
	                // other style converts iPriority.
	                sPlace += ", ";
	                if (m_lPriorityStyle == 2) {
	                	sPlace += oTask.sPriority;
	                } else {
	                	sPlace += Tasks.priorityToString(context, oTask.iPriority);
	                }
	                
	                if (sPlace.startsWith(", ")) {
	                	sPlace = sPlace.substring(2);
	                } else if (sPlace.endsWith(", ")) {
	                	sPlace = sPlace.substring(0, sPlace.length()-2); 
	                }
	            } else if (oItem.getType() == 1) {	// contact
	            	intentView = new Intent(context, ContactViewActivity.class);
	            	
	            	intentList = new Intent(context, ContactsListActivity.class);
	            	uri = Events.CONTENT_URI;
	            	Record.Contact oContact = (Record.Contact)oItem;
	                iIcon = oItem.getIcon(context);
	                // The picture view was hidden above for every item type, so it becomes visible
	                // only for a contact that has a photo. The photo is expected to be a
	                // BitmapDrawable.
	                if (oContact.picture != null) {
	                	views.setImageViewBitmap(R.id.picture_image, ((BitmapDrawable)oContact.picture).getBitmap());
	                	views.setViewVisibility(R.id.picture_image, View.VISIBLE);
	                }
	                // The company goes on the second line, and the phone and email go on the
	                // third, trimmed the same way as the task line.
	                sTime = oContact.sCompany;
	                sPlace = oContact.sPhone;
	                
	                sPlace += ", ";
                	if (oContact.sEmail != null) {
                		sPlace += oContact.sEmail;
                	}
                	
                	if (sPlace.startsWith(", ")) {
	                	sPlace = sPlace.substring(2);
	                } else if (sPlace.endsWith(", ")) {
	                	sPlace = sPlace.substring(0, sPlace.length()-2); 
	                }
	            } else {
	            	intentView = new Intent(context, EventViewActivity.class);
	            	intentView.putExtra("extraHomeButton", true);
	            	
	            	intentList = new Intent(context, EventsWeekViewActivity.class);
	            	uri = Events.CONTENT_URI;
	                iIcon = oItem.getIcon(context);
	                // Time text comes from getDateString, which adds the relative date prefix when
	                // Record.m_bShowDate is set.
	                sTime = getDateString(context, (Record.Event)oItem);
	                sPlace = oItem.sLocation;
	                
	                bAlarm = ((Record.Event)oItem).bAlarmed;
                		
            		// With activity types supported, the event's own emoji is used first, then one
            		// leading the subject, then the type's emoji. The subject loses its type when
            		// emojis are shown, and otherwise keeps it recombined. Without type support,
            		// the emoji is always taken from the front of the subject and stripped from
            		// it.
            		String sEmoji = ((Record.Event)oItem).sEmoji;
	    			if (App.isActivityTypeSupported()) {
	    				ActivityTypeInfo otf = ActivityTypes.Instance.getActivityTypeInfo(sName);
	    				
	    				if (otf != null) {
		    				if (m_bShowEmoji) {
		    					sName = otf.SubjectNoType;
	    					} else {
		    					if (otf.TypeData != null) {
		    						sName = otf.TypeData.combineType(sName, otf.Type);
		    					}
	    					}

	    					if (Utility.isNullOrEmpty(sEmoji)) {
    							sEmoji = EmojiHelper.getEmojiFromFront(sName);
    							sName = EmojiHelper.removeEmojiFromFront(sName);
	    					}

	    					if (Utility.isNullOrEmpty(sEmoji)) {
    							sEmoji = otf.Emoji;
	    					}
	    				}
	    			} else {
	    				sEmoji = EmojiHelper.getEmojiFromFront(sName);
	    				sName = EmojiHelper.removeEmojiFromFront(sName);
	    			}

	    			// The emoji is put back in front of the name only when emoji display is on, so
	    			// with it off the subject shows without the emoji.
	    			if (sEmoji != null && sEmoji.length() > 0 && m_bShowEmoji) {
	            		sName = sEmoji + sName;
	    			}
	            }
	            
	            // The map icon is shown only for a non-empty location, and it launches
	            // App.getMapIntent for that location.
	            boolean bMap = (oItem.sLocation != null && oItem.sLocation.length() > 0);
	            
	            // The view intent carries the item id appended to the chosen content URI.
	            // FLAG_UPDATE_CURRENT lets a matching PendingIntent left from an earlier tick take
	            // this intent's extras.
	            intentView.setData(ContentUris.withAppendedId(uri, oItem.m_lID));
	            intentView.setAction(Intent.ACTION_VIEW);
	            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
	                intentView, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	            views.setOnClickPendingIntent(R.id.LayoutRight, pendingIntent);
	            // Tapping the type icon opens the list activity for the kind of item shown.
	            views.setOnClickPendingIntent(R.id.type_image, PendingIntent.getActivity(context, 0, intentList, PendingIntent.FLAG_IMMUTABLE));
	            	
	            if (iIcon > 0) {
	            	views.setImageViewResource(R.id.type_image, iIcon);
	            }
	            
	            if (sTime == null) {
	            	sTime = "";
	            }
	            
	            if (sPlace == null) {
	            	sPlace = "";
	            }

	            views.setTextViewText(R.id.text_name, sName);
	            views.setTextViewText(R.id.text_line2, sTime);
	            views.setTextViewText(R.id.text_line3, sPlace+" ");
	            views.setTextViewText(R.id.text_line2_right, "");
	            
	            if (bAlarm) {
	                views.setViewVisibility(R.id.image_alarm, View.VISIBLE);
	            } else {
	                views.setViewVisibility(R.id.image_alarm, View.GONE);
	            }
	            
	            if (bMap) {
	                views.setViewVisibility(R.id.image_map, View.VISIBLE);
	                views.setOnClickPendingIntent(R.id.image_map, PendingIntent.getActivity(context, 0, App.getMapIntent(context, oItem.sLocation), PendingIntent.FLAG_IMMUTABLE));
	            } else {
	                views.setViewVisibility(R.id.image_map, View.GONE);
	            }

	            // The category stripe is a 12 by 22 dp drawable turned into a bitmap, which is 24
	            // by 44 px at density 2.0. Each category whose upper-cased name is a key in
	            // m_hashCategoryInfo adds one color, and unknown names are skipped. An item with
	            // no categories uses the color stored under the empty key.
	            DisplayMetrics oMetrics = App.getDisplayMetrics(context);
				CategoryLineDrawable oClDrawable = new CategoryLineDrawable(context);
				oClDrawable.setBounds(0, 0, (int)(12*oMetrics.density), (int)(22*oMetrics.density));
				
            	String[] asCategories = CL_Tables.listToArray(Categories.getNormalizedCategoryList(oItem.sCategory), ";");
            	if (asCategories != null && asCategories.length > 0) {
            		for (String sCategory : asCategories) {
            			if (m_hashCategoryInfo.containsKey(sCategory.toUpperCase())) {
            				int iColor = m_hashCategoryInfo.get(sCategory.toUpperCase()).m_iColor;
            				oClDrawable.addColor(iColor);
        		        }
            		}
            	} else {
            		int iColor = m_hashCategoryInfo.get("").m_iColor;
            		oClDrawable.addColor(iColor);
            	}

	            views.setImageViewBitmap(R.id.imageViewCategoryLines, Utility.drawableToBitmap(oClDrawable));
	
	            // The counter advances only after a complete build. An exception skips this line,
	            // so the same index is tried again on the next tick.
	            m_iCounter++;
        	} catch (Exception e) {
        		Log.e(TAG, "buildUpdate()", e);
        	}

            return views;
        }
    }

	private static final String TAG = "WidgetTodaySmall";
	public static final String ACTION_REFRESH = "REFRESH";
	/**
	 * Time in ms of the last list reload for the widget being rendered, loaded from
	 * mapLastUpdated. Zero forces refreshList to reload.
	 */
	private static long m_lLastUpdated=0;
	
	/**
	 * The list currently being rendered. After refreshList it is the same object as this widget's
	 * entry in mapTodayItems.
	 */
	private static ArrayList<Record> todayItems;
	
    /**
     * Rotation index shared by all widgets, taken modulo each list's size in buildUpdate.
     */
    public static int m_iCounter = 0;
	/**
	 * Per-widget caches keyed by app widget id, filled by refreshList and emptied by
	 * refreshDataNextUpdate.
	 */
	private static HashMap<Long, ArrayList<Record>> mapTodayItems = new HashMap<Long, ArrayList<Record>>();
	private static HashMap<Long, Long> mapLastUpdated = new HashMap<Long, Long>();
	/**
	 * Set whenever the list is reloaded or blanked, and cleared by buildUpdate after it sets the
	 * left-panel click target and the type icon visibility.
	 */
	private static boolean bUpdateDay = true;
	/**
	 * Category colors keyed by upper-cased category name, reloaded together with the list.
	 */
	private static Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null;
	
	/**
	 * Kept static so updateAllWidgets can cancel the alarm once no widgets remain.
	 */
	static AlarmManager alarms;
    static PendingIntent sender;
	
	/**
	 * These start as defaults, are overwritten by the app-wide settings in loadSettings, and then
	 * by each widget's own prefs during a reload in refreshList.
	 */
	private static long m_lScrollEventOptions = WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_DEFAULT;
	private static long m_lScrollContentOptions = WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_DEFAULT;
	/**
	 * Milliseconds between scroll steps. RefreshJob uses it as its wait, the alarms use it as
	 * their delay, and scheduleNextUpdate21 uses it as the job period when it is not below the
	 * minimum.
	 */
	public static long m_lUpdateInterval = WidgetTodaySmallPrefs.SCROLL_SPEED_DEFAULT;
	
	/**
	 * Task priority display style, refreshed with the list. Style 2 shows the stored priority
	 * text.
	 */
	private static long m_lPriorityStyle = 0;
	private static boolean m_bShowEmoji = true;
	
	/**
	 * Read only by RefreshJob, which stops rescheduling while it is false.
	 */
	private static boolean m_bScrollWidget = true;
	
	/**
	 * Renders nothing itself: it resets the reload time and reloads the app-wide settings. The
	 * views are built later by UpdateService or the job.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (appWidgetIds == null || appWidgetIds.length < 1) {
			return;
		}
		
		try {
			Log.d(TAG, "onUpdate() START");
			
			m_lLastUpdated = 0;

			loadSettings(context);
			
			Log.d(TAG, "onUpdate() END");
		} catch (Exception e) {
			Log.e(TAG, "onUpdate()", e);
		}
	}

    /**
     * Handles the custom REFRESH action and the standard update action. super.onReceive already
     * routes the update action to onUpdate, so settings load twice for it. During USB sync the
     * reload is skipped, but the next tick is still scheduled so updates resume afterwards.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
	        super.onReceive(context, intent);
	        
	        if (intent.getAction().equals(ACTION_REFRESH) || intent.getAction().equalsIgnoreCase("android.appwidget.action.APPWIDGET_UPDATE")) {
		        if (!App.isUSBSyncing(context)) {
            	    ComponentName thisWidget = new ComponentName(context, WidgetTodaySmall.class);

            	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(thisWidget));
                    
                    // For the moment we don't always reschedule in UpdateService.updateAllWidgets()
                    scheduleNextUpdate(context);
		        } else {
		        	Log.d(TAG, "Ignoring refresh, usb sync is running");
                    scheduleNextUpdate(context);
		        }
	        }
	        
	        Log.logIntent(intent, "WidgetTodaySmall.onReceive()");
    	} catch (Exception e) {
    		Log.e(TAG, "onReceive()", e);
    	}
    }
    
	/**
	 * Reacts when the widget host changes this widget's size.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
	        Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		
		try {
	    	// Save the new dimensions and refresh the widget if its width in squares changed
	    	int iWidgetSize = WidgetHelper.getWidgetWidthInSquares(context, appWidgetId);
	
	    	if (newOptions.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) {
	    		WidgetHelper.setWidgetPref(context, appWidgetId, "widgetWidth", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
	    	}
	    	
	    	if (newOptions.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)) {
	    		WidgetHelper.setWidgetPref(context, appWidgetId, "widgetHeight", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
	    	}
	    	
	    	if (iWidgetSize != WidgetHelper.getWidgetWidthInSquares(context, appWidgetId)) {
	        	updateWidget(context, false);
	    	}
		} catch (Exception e) {
			Log.e(TAG, "onAppWidgetOptionsChanged()", e);
		}
	}
	
	/**
	 * The bold span covers the whole text, from 0 to its length.
	 */
	private static Spannable getBoldSpannable(String sText) {
	    SpannableString spanText = new SpannableString(sText);
	    spanText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sText.length(), 0);
	    
	    return spanText;
	}

	/**
	 * Header text is bold only on interfaces older than v4, and plain on v4 and up.
	 */
	private static Spannable getSpannable(Context context, String sText) {
		if (!App.useInterfaceV4OrHigher(context)) {
			return getBoldSpannable(sText);
		}
		
		return new SpannableString(sText);
	}
	
	/**
	 * Per-widget settings stored in the SharedPreferences file PREF_NAME under keys of the form
	 * name_widgetId. loadSettings and saveSettings read and write three keys: event options,
	 * content options and theme.
	 */
	public static class WidgetTodaySmallPrefs {
        public static final int THEME_WHITE      = 0;
        public static final int THEME_BLACK      = 1;
        
        // new defaults so new people don't think the widget isn't working
        public static final int SCROLL_EVENT_OPTION_ALL_EVENTS_TODAY = 3;
        /**
         * Event options give the maximum number of events: 0 keeps 1, 1 keeps 2, 2 keeps 3, and 3
         * keeps all of them.
         */
        public static final int SCROLL_EVENT_OPTION_NEXT_3_EVENTS_TODAY = 2;
        public static final int SCROLL_EVENT_OPTION_NEXT_2_EVENTS_TODAY = 1;
        public static final int SCROLL_EVENT_OPTION_NEXT_1_EVENT_TODAY = 0;
        
        /**
         * Content options choose the item kinds. refreshList treats any value outside 0 to 3,
         * including 4, as all three kinds.
         */
        public static final int SCROLL_CONTENT_OPTION_EVENTS_TASKS_CONTACTS = 4;
        public static final int SCROLL_CONTENT_OPTION_EVENTS_TASKS = 3;
        public static final int SCROLL_CONTENT_OPTION_CONTACTS = 2;
        public static final int SCROLL_CONTENT_OPTION_TASKS = 1;
        public static final int SCROLL_CONTENT_OPTION_EVENTS = 0;
        
        public static final int THEME_DEFAULT = THEME_BLACK;
        public static final int SCROLL_EVENT_OPTION_DEFAULT = SCROLL_EVENT_OPTION_ALL_EVENTS_TODAY;
        public static final int SCROLL_CONTENT_OPTION_DEFAULT = SCROLL_CONTENT_OPTION_EVENTS_TASKS_CONTACTS;
        public static final long SCROLL_SPEED_DEFAULT = 5000;

	    public static final String PREF_NAME = "com.zaldanix.clusbsync.WidgetConfigureTodaySmall";
	    public static final String PREF_KEY_THEME            = "theme";
        public static final String PREF_SCROLL_SPEED           = "scrollSpeed";
        public static final String PREF_SCROLL_EVENT_OPTIONS           = "scrollEventOptions";
        public static final String PREF_SCROLL_CONTENT_OPTIONS           = "scrollContentOptions";
        
        public long WidgetID = 0; 
        public int ScrollEventOptions = SCROLL_EVENT_OPTION_DEFAULT;
        public int ScrollContentOptions = SCROLL_CONTENT_OPTION_DEFAULT;
        public long ScrollSpeed = SCROLL_SPEED_DEFAULT;
        public int Theme = THEME_DEFAULT;

	    /**
	     * Builds a widget-scoped key. For example, ("theme", 42) gives "theme_42".
	     */
	    public static String getPrefKey(String sName, long lWidgetID) {
	        return sName+"_"+lWidgetID;
	    }
	    
	    /**
	     * Returns null for a null context or widget id 0. A key missing from the file falls back
	     * to its default.
	     */
	    public static WidgetTodaySmallPrefs loadSettings(Context context, long lWidgetID) {
	    	WidgetTodaySmallPrefs oPrefs = null;
	    	
	    	if (context == null || lWidgetID == 0) {
	    		return oPrefs;
	    	}
	    	
	    	SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	        
	    	oPrefs = new WidgetTodaySmallPrefs();
	    	oPrefs.WidgetID = lWidgetID; 
	        oPrefs.ScrollEventOptions = sp.getInt(getPrefKey(PREF_SCROLL_EVENT_OPTIONS, oPrefs.WidgetID), SCROLL_EVENT_OPTION_DEFAULT);
	        oPrefs.ScrollContentOptions = sp.getInt(getPrefKey(PREF_SCROLL_CONTENT_OPTIONS, oPrefs.WidgetID), SCROLL_CONTENT_OPTION_DEFAULT);
	        oPrefs.Theme = sp.getInt(getPrefKey(PREF_KEY_THEME, oPrefs.WidgetID), THEME_DEFAULT);
	        
	        return oPrefs;
	    }	    

	    /**
	     * Writes under lWidgetID, not under oPrefs.WidgetID. commit writes synchronously before
	     * returning.
	     */
	    public static void saveSettings(Context context, WidgetTodaySmallPrefs oPrefs, long lWidgetID) {
	    	if (context == null || lWidgetID == 0) {
	    		return;
	    	}
	    	
	    	SharedPreferences.Editor prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
	        
	        prefs.putInt(getPrefKey(PREF_SCROLL_EVENT_OPTIONS, lWidgetID), oPrefs.ScrollEventOptions);
	        prefs.putInt(getPrefKey(PREF_SCROLL_CONTENT_OPTIONS, lWidgetID), oPrefs.ScrollContentOptions);
	        prefs.putInt(getPrefKey(PREF_KEY_THEME, lWidgetID), oPrefs.Theme);
	        prefs.commit();
	    }
	}
	
	/**
	 * When Record.m_bShowDate is set, the result becomes "relative date: time range".
	 */
	public static String getDateString(Context context, Record.Event oEvent) {
        String sTime = getDateString(context, oEvent.lStartTime, oEvent.lEndTime, oEvent.bAllday); 
        
        if (Record.m_bShowDate) {
        	sTime = oEvent.sRelativeDate +": "+ sTime; 
        } 
	        
	        return sTime;
	}        
    
	/**
	 * Formats a start and end time pair for the widget's second line. A start or end value of zero
	 * or less is left out.
	 */
	public static String getDateString(Context context, long lStartTime, long lEndTime, boolean bAllday) {
	    ClxSimpleDateFormat sdfDate = ClxSimpleDateFormat.getMediumDateFormat(context);
	    ClxSimpleDateFormat sdfTime = ClxSimpleDateFormat.getTimeFormat(context);
	    
	    Date date = null;
	    String sDate = "";
	    String sTime = "";
	    
	    // When EventViewInfo.isOnSameDay reports that start and end fall on the same day, a timed
	    // event shows only clock times, for example "9:00 - 10:00" in the locale's format.
	    // Otherwise each part gets the medium date as well, as in "date, time - date, time".
	    boolean bToday = EventViewInfo.isOnSameDay(lStartTime, lEndTime);
	    if (lStartTime > 0) {
	        date = new Date(lStartTime);
	        
	        sDate = "";
	        if (!bToday || bAllday) {
	        	sDate = sdfDate.format(date);
	        }
	        
	        if (!bAllday) {
	        	if (sDate.length() > 0) {
	        		sDate += ", ";
	        	}
	        	
	        	sDate += sdfTime.format(date);
	        }
	    }
	
	    if (lEndTime > 0) {
	        date = new Date(lEndTime);
	        
	        sTime = "";
	        if (!bToday || bAllday) {
	        	sTime = sdfDate.format(date);
	        }
	        
	        if (!bAllday) {
	            if (sTime.length() > 0) {
	            	sTime += ", ";
	            }
	            
	        	sTime += sdfTime.format(date);
	        }
	    }
	    
		// A same-day all-day event shows the "all day" string. An all-day event spanning several
		// days shows "date - date". With only a start or only an end time, that part is shown
		// alone.
		if (bToday && bAllday) {
			sDate = context.getString(R.string.all_day); 
		} else if (lStartTime > 0 && lEndTime > 0) {
	        sDate = sDate+" - "+sTime;
	    } else if (lStartTime > 0) {
	        sDate = sDate;
	    } else {
	        sDate = sTime;
	    }
	    
	    return sDate;
	}
		
	/**
	 * Reloads the given widget's list when it is stale, and first puts that widget's cached list
	 * and time into the shared fields. It does nothing while USB sync runs, and any exception is
	 * logged and leaves the shared state as it was.
	 */
	public static void refreshList(Context context, WidgetTodaySmallPrefs oPrefs) {
		if (App.isUSBSyncing(context)) {
			Log.d(TAG, "refreshList() usb sync is running, ignoring");
			return;
		}
		
		long lCurrent = Calendar.getInstance().getTimeInMillis();
		try {
	    	if (oPrefs != null) {
		    	// The per-widget cache is swapped in here. A widget with no cache entry gets a
		    	// last-update time of 0, which forces the reload below.
		    	if (mapLastUpdated.containsKey(oPrefs.WidgetID)) {
		        	m_lLastUpdated = mapLastUpdated.get(oPrefs.WidgetID);
		        	todayItems = mapTodayItems.get(oPrefs.WidgetID);
		    	} else {
		        	m_lLastUpdated = 0;
		    	}
	    	}
	    	
			// Refresh the list when the cached data is older than half an hour
	    	if (lCurrent > m_lLastUpdated + 1800000L && App.initialize(context) == ClSqlDatabase.OpenDatabaseResult.Success) {
	    		TasksListActivity.autoRolloverTasks(context);

	            ContentValues cvWidget = getWidgetSettings(context);
	            if (cvWidget == null) {
	            	Log.d(TAG, "refreshList() failed, unable to load widget settings");
	            	return;
	            }
	            
	        	String sCategory = cvWidget.getAsString("todayCategory");
	        	
	        	boolean bEvents = true;
	        	boolean bTasks = true;
	        	boolean bContacts = true;
	        	
	        	// The widget's own options override the app-wide values and stay in the static
	        	// fields for later calls made with null prefs.
	        	if (oPrefs != null) {
		        	m_lScrollContentOptions = oPrefs.ScrollContentOptions;
		        	m_lScrollEventOptions = oPrefs.ScrollEventOptions;
	        	}
	        	
	        	switch ((int)m_lScrollContentOptions) {
	    		case WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_EVENTS: 
	    			bEvents = true;
	    			bTasks = false;
	    			bContacts = false;
	    			break;
    			case WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_TASKS: 
	    			bEvents = false;
	    			bTasks = true;
	    			bContacts = false;
	    			break;
		    	case WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_CONTACTS: 
			        bEvents = false;
			        bTasks = false;
			        bContacts = true;
			        break;
		    	case WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_EVENTS_TASKS: 
			        bEvents = true;
			        bTasks = true;
			        bContacts = false;
			        break;
		    		
	    		default: // events, tasks and contacts
	    			// these values are already true
	    			break;
	        	}
	        	
	        	// A null result is replaced by an empty list, so buildUpdate shows the empty-list
	        	// message instead of only the header.
	        	todayItems = Record.getTodayList(context, false, true, sCategory, bEvents, bTasks, bContacts, cvWidget.getAsBoolean("todayShowMultipleInstances"), null, true);
			    	
		    	if (todayItems == null) {
		    		todayItems = new ArrayList<Record>();
		    	}

                bUpdateDay = true;
                m_lLastUpdated = lCurrent;
                
                // default option #3 (SCROLL_EVENT_OPTION_ALL_EVENTS_TODAY) shows all events today, so nothing more to do
                if (bEvents && m_lScrollEventOptions != 3) {
                	int iMaxEvents = 0;
                	switch ((int)m_lScrollEventOptions) {
	                	case WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_NEXT_3_EVENTS_TODAY: iMaxEvents = 3; break;
	                	case WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_NEXT_2_EVENTS_TODAY: iMaxEvents = 2; break;
	                	case WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_NEXT_1_EVENT_TODAY: iMaxEvents = 1; break;
                	}
                
                	int iCount = 0;                	
                	// Removals are collected first and applied after the loop, because removing
                	// from todayItems inside the for-each would throw
                	// ConcurrentModificationException.
                	ArrayList<Record> aRemoveItems = new ArrayList<Record>();
                	for (Record oRecord : todayItems) {
                		if (oRecord instanceof Record.Event) {
                			if (++iCount > iMaxEvents) {
                				aRemoveItems.add(oRecord);
                			}

                		}
                	}
                	
                	for (Record oRecord : aRemoveItems) {
                		todayItems.remove(oRecord);
                	}
                }
				
				// App.initialize succeeded in the condition above, so App.DB is read here as an
				// open database.
				m_hashCategoryInfo = App.DB.getCategoryListMap(0, true, true);
				
				m_lPriorityStyle = Tasks.getPriorityStyle();
				
	    		// The fresh list and time are cached only under a known widget id.
	    		if (oPrefs != null) {
		            mapLastUpdated.put(oPrefs.WidgetID, m_lLastUpdated);
		            mapTodayItems.put(oPrefs.WidgetID, todayItems);
	    		}
			}
	
			// This check runs on every call, even when the cache was used, so an encrypted
			// database that is closed or fails its validity check blanks the list. The database is
			// then closed, and bUpdateDay makes buildUpdate reset its click target and icon.
			if (ClSqlDatabase.useEncryption(context) && (App.DB == null || !DejaLink.isEncryptionValid())) {
				todayItems = new ArrayList<Record>();
				
				bUpdateDay = true;
				m_lLastUpdated = lCurrent;
				if (App.DB != null) {
					App.closeDatabase();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "refreshList()", e);
		}
	}
	
	/**
	 * Loads app-wide scroll speed, scroll options and emoji display from getWidgetSettings into
	 * the static fields.
	 */
	protected static void loadSettings(Context context) {
		// Note: This is also done in refreshList() so just return if you change it here
		if (App.isUSBSyncing(context)) {
			Log.d(TAG, "loadSettings() usb sync is running, ignoring");
			return;
		}

	    // Both conditions are required because getWidgetSettings reads from App.DB and returns
	    // null without it.
	    if (App.initialize(context) == ClSqlDatabase.OpenDatabaseResult.Success && App.DB != null) {
		    ContentValues cvWidget = getWidgetSettings(context);
		   	if (cvWidget != null) {
		   		m_lUpdateInterval = cvWidget.getAsLong("scrollSpeed");
		           m_lScrollEventOptions = cvWidget.getAsLong(WidgetTodaySmallPrefs.PREF_SCROLL_EVENT_OPTIONS);
		           m_lScrollContentOptions = cvWidget.getAsLong(WidgetTodaySmallPrefs.PREF_SCROLL_CONTENT_OPTIONS);
		   			
		   	    m_bShowEmoji = cvWidget.getAsBoolean("calendarShowEmoji");
		   	} else {
		    	Log.d(TAG, "loadSettings() failed, unable to load widget settings");
		   	}
	    }    
	}

	/**
	 * Returns early when no widgets exist. Otherwise it uses JobScheduler on API 26 and up, an
	 * exact alarm on API 19 to 25, and a plain alarm on older APIs.
	 */
	private static void scheduleNextUpdate(Context context) {
		// Don't bother scheduling if there are no widgets
    	ComponentName thisWidget = new ComponentName(context, WidgetTodaySmall.class);

    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] iWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        if (iWidgetIds == null || iWidgetIds.length < 1) {
        	return;
        }
		
		if (usingJobScheduler()) {
			scheduleNextUpdate21(context);
		} else if (App.GetSdkVersion() >= 19) {
			scheduleNextUpdate19(context);
		} else {
			scheduleNextUpdateOld(context);
		}
	}
	
	@TargetApi(21)
	private static long getMinPeriodMillis() {
		return JobInfo.getMinPeriodMillis();
	}
	
	@TargetApi(21)
	private static void scheduleNextUpdate21(Context context) {
		// Job id 0 is fixed, so each call replaces the job scheduled earlier under that id.
		JobInfo.Builder oBuilder = new JobInfo.Builder(0, new ComponentName(context, WidgetJobServiceRefresh.class));
		
		// The period is the larger of the scroll interval and the platform minimum. The default
		// 5000 ms is below 900000 ms, so the job gets a 15-minute period, while the step-by-step
		// pace comes from RefreshJob's wait and rescheduling.
		long lMinPeriodMilliseconds = WidgetTodaySmall.m_lUpdateInterval;
		long lMinJobScheduleMilliseconds = 900000;	// 15 minutes
		if (App.GetSdkVersion() >= 24) {
			lMinJobScheduleMilliseconds = WidgetTodaySmall.getMinPeriodMillis();
		}
		
		if (lMinPeriodMilliseconds >= lMinJobScheduleMilliseconds) {
			oBuilder.setPeriodic(lMinPeriodMilliseconds);
		} else {
			oBuilder.setPeriodic(lMinJobScheduleMilliseconds);
		}

        JobScheduler oJobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        oJobScheduler.schedule(oBuilder.build());
	}	

	/**
	 * From API 19 plain set() alarms may be deferred, so setExact is used. ELAPSED_REALTIME does
	 * not wake the device, and an alarm that comes due while asleep fires on the next wake.
	 */
	@TargetApi(19)
	private static void scheduleNextUpdate19(Context context) {
		try {
			alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
	        // the new alarm replaces the one still pending.
	        sender = PendingIntent.getService(context, 
	        			0, new Intent(context, UpdateService.class), 
	        			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        
	        long lWakeUp = SystemClock.elapsedRealtime()+m_lUpdateInterval;
			
			alarms.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+m_lUpdateInterval, sender);
			
	        Log.d(TAG, "scheduleNextUpdate19() "+lWakeUp);
        } catch (Exception e) {
            Log.e(TAG, "scheduleNextUpdate19()", e);
        }
	}

	/**
	 * Same scheduling as scheduleNextUpdate19, using set() for APIs before 19.
	 */
	private static void scheduleNextUpdateOld(Context context) {
		try {
			alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        sender = PendingIntent.getService(context, 
	        			0, new Intent(context, UpdateService.class), 
	        			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        
	        
			alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+m_lUpdateInterval, sender);
	        Log.d(TAG, "Setting refresh for "+m_lUpdateInterval+" milliseconds");
        } catch (Exception e) {
            Log.e(TAG, "scheduleNextUpdateOld()", e);
        }
	}

	/**
	 * RemoteViews.setTextViewTextSize exists only from API 16, so on older APIs the text keeps its
	 * layout size.
	 */
	protected static void setRemoteViewTextSize(RemoteViews views, int iViewID, int iUnit, float fTextSize) {
		if (App.GetSdkVersion() >= 16) {
			setRemoteViewTextSize16(views, iViewID, iUnit, fTextSize);
		}
	}
	
	@TargetApi(16)
	protected static void setRemoteViewTextSize16(RemoteViews views, int iViewID, int iUnit, float fTextSize) {
		views.setTextViewTextSize(iViewID, iUnit, fTextSize);
	}
	
	/**
	 * When called for a sync and a database is open, it rebuilds the internal dates table over the
	 * month-view range around today, so items spanning several dates are found. The REFRESH
	 * broadcast is sent even if that rebuild throws.
	 */
	public static void updateWidget(Context context, boolean bSyncing) {
		try {
			if (bSyncing) {
		        if (App.DB != null) {
					Calendar c = Calendar.getInstance();
					int iFirstDayOfWeek = (int)App.getPrefLong(context, "firstDayOfWeek");
	
					// Rebuild the int_dates table for things that cross dates
					Calendar calFirst = WidgetMonthView.getFirstDayInView(c, iFirstDayOfWeek);
					Calendar calLast =  WidgetMonthView.getLastDayInView(c, iFirstDayOfWeek);
					
					App.DB.buildInternalTable(calFirst.getTimeInMillis(), calLast.getTimeInMillis());
		        }
			}
		} catch (Exception e) {
			Log.e(TAG, "updateWidget()", e);
		}
		
		Intent intent = new Intent();
		intent.setClass(context, WidgetTodaySmall.class);
		intent.setAction(WidgetTodaySmall.ACTION_REFRESH);
		context.sendBroadcast(intent);
	}

	/**
	 * Builds a snapshot of the preferences that affect widget content, or returns null when no
	 * database is open. Some values come through App and some directly from App.DB.
	 * isWidgetSettingsChanged compares two such snapshots.
	 */
	public static ContentValues getWidgetSettings(Context context) {
		if (App.DB == null) {
        	Log.d(TAG, "getWidgetSettings() failed, unable to load widget settings");
			return null;
		}
		
		ContentValues cv = new ContentValues();
        cv.put("todayCategory", App.getPrefStr("todayCategory"));
        cv.put("todayShowMultipleInstances", App.getPrefBool("todayShowMultipleInstances"));
		cv.put("scrollSpeed", App.DB.getPrefLong("scrollSpeed"));
		
		cv.put(WidgetTodaySmallPrefs.PREF_SCROLL_EVENT_OPTIONS,  App.DB.getPrefLong(WidgetTodaySmallPrefs.PREF_SCROLL_EVENT_OPTIONS));
		cv.put(WidgetTodaySmallPrefs.PREF_SCROLL_CONTENT_OPTIONS,  App.DB.getPrefLong(WidgetTodaySmallPrefs.PREF_SCROLL_CONTENT_OPTIONS));
		cv.put("calendarShowEmoji", App.DB.getPrefBool("calendarShowEmoji"));
		
		cv.put("todayShowOptions", App.getPrefLong("todayShowOptions"));
		cv.put("todayShowOptionsPastDue", App.getPrefLong("todayShowOptionsPastDue"));
		cv.put("todayShowCompleted", App.getPrefLong("todayShowCompleted"));
		cv.put("todayFutureDays", App.getPrefLong("todayFutureDays"));
		cv.put("todayAllDayEvents", App.getPrefBool("todayAllDayEvents"));
		cv.put("todayPastEvents", App.getPrefBool("todayPastEvents"));
		cv.put("hidePrivate", App.getPrefLong("hidePrivate"));
		cv.put("todayShowOptionsNoDueDate", App.getPrefBool("todayShowOptionsNoDueDate"));
		cv.put("todaySortOption", App.getPrefLong("todaySortOption"));
		cv.put("priorityStyle", Tasks.getPriorityStyle());
		
		return cv;
	}
	  
	public static boolean isWidgetSettingsChanged(Context context, ContentValues cv) {
		return WidgetHelper.isWidgetSettingsChanged(cv, getWidgetSettings(context));
	}

	/** Starting in Android version 26, JobScheduler should be used **/
	public static boolean usingJobScheduler() {
		// True only on API 26 and up. Older versions use the alarm-driven UpdateService loop.
		if (App.GetSdkVersion() >= 26) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Clearing both caches and zeroing the time makes the next render of every widget reload from
	 * the database.
	 */
	public static void refreshDataNextUpdate(Context context) {
		if (mapLastUpdated != null) {
			mapLastUpdated.clear();
		}
		
		if (mapTodayItems != null) {
			mapTodayItems.clear();
		}
		
		// todayItems may be the same list object as a cache entry, and clearing it in place
		// empties what buildUpdate would show if the reload is skipped, for example during USB
		// sync.
		if (todayItems != null) {
			todayItems.clear();
		}
		
        m_lLastUpdated = 0;
        
        scheduleNextUpdate(context);
	}
	
	/**
	 * True when at least one instance of this provider is placed.
	 */
	public static boolean hasWidgets(Context context) {
    	ComponentName thisWidget = new ComponentName(context, WidgetTodaySmall.class);

    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] iWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        if (iWidgetIds == null || iWidgetIds.length < 1) {
            return false;
        }
        
        return true;	
	}
	
	/**
	 * Sets the scrolling flag and schedules the next tick, or does nothing when no widget exists.
	 */
	public static void startWidgetScrolling(Context context) {
		if (!hasWidgets(context)) {
        	return;
        }
		
		Log.d(TAG, "startWidgetScrolling()");
		
		m_bScrollWidget = true;
		
		scheduleNextUpdate(context);
	}
	
	/**
	 * Only clears the flag. RefreshJob notices within about 200 ms and stops rescheduling, while
	 * the alarm loop before API 26 never reads the flag.
	 */
	public static void stopWidgetScrolling(Context context) {
		if (!hasWidgets(context)) {
        	return;
        }
		
        Log.d(TAG, "stopWidgetScrolling()");

        m_bScrollWidget = false;
	}
}
