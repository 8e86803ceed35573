package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.ClSqlDatabase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start for a test, as a fresh install: App keeps the open databases, the storage
 * folder, the alarm schedule and the speech helper in statics, and FileProvider its folders, so each
 * test resets them, has its own storage folder and a test WorkManager, and then starts the program as
 * DejaLink/BaseActivity do (App.initialize), unless the class is marked StartsItself. After each test
 * the databases are closed.
 */
public abstract class ProgramTest
{
	/** On a test class whose tests start the program in their own steps: it is not started before them. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface StartsItself
	{
	}

	protected Application m_context;

	@Before
	public void startProgram()
	{
		m_context = RuntimeEnvironment.getApplication();
		stopProgram();
		App.m_cTTSHelper = null;
		// The storage folder is kept in a static: work it out again for this test's files
		App.getStorageLocation(m_context, true);
		WorkManagerTestInitHelper.initializeTestWorkManager(m_context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		if(!getClass().isAnnotationPresent(StartsItself.class))
			assertEquals(ClSqlDatabase.OpenDatabaseResult.Success, App.initialize(m_context));
	}

	@After
	public void stopProgram()
	{
		App.closeDatabase();
		if(App.AlarmDB != null)
			App.AlarmDB.closeDatabase();
		App.AlarmDB = null;
		AlarmDatabase.m_hashScheduledAlarms41.clear();
		// FileProvider keeps the folders of the first process it served; each test has its own
		try
		{
			java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((java.util.Map<?, ?>)cache.get(null)).clear();
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Today's local date as the untimed UTC noon value the program stores for due dates. */
	protected static long untimed(int iDaysFromToday)
	{
		Calendar local = Calendar.getInstance();
		local.add(Calendar.DAY_OF_MONTH, iDaysFromToday);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
		return utc.getTimeInMillis();
	}

	/**
	 * Adds the all-day event "Conference" from today for three days, stored as UTC midnights and
	 * linked to the contact; returns the time now, whose date is its first day here.
	 */
	protected static long addThreeDayAllDayEvent(long lContactID)
	{
		Calendar local = Calendar.getInstance();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
		ContentValues values = new ContentValues();
		values.put("subject", "Conference");
		values.put("allDay", 1);
		values.put("startTimestampUTC", utc.getTimeInMillis());
		values.put("endTimestampUTC", utc.getTimeInMillis() + 3 * 86400000L);
		values.put("startTimestampLocal", utc.getTimeInMillis());
		values.put("endTimestampLocal", utc.getTimeInMillis() + 3 * 86400000L);
		values.put("multiContactIds", ";" + lContactID + ";");
		assertTrue(App.DB.insertEvent(values) > 0);
		return local.getTimeInMillis();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets delayed posts run and gives background threads a moment. */
	protected static void waitABit()
	{
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		try { Thread.sleep(20); } catch(InterruptedException e) { }
	}

	/** Runs the main looper until the condition holds, at most 15 s. */
	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for(int i = 0; i < 150; i++)
		{
			idle();
			if(condition.getAsBoolean())
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** Starts the launcher as the user does, taps the main menu's icon lIcon and returns the intent it sends. */
	protected Intent tapMainMenuIcon(long lIcon)
	{
		Intent launch = m_context.getPackageManager().getLaunchIntentForPackage(m_context.getPackageName());
		DejaLink main = Robolectric.buildActivity(DejaLink.class, launch).setup().get();
		idle();
		AbsListView grid = (AbsListView)main.findViewById(R.id.GridViewIcons);
		for(int i = 0; i < grid.getAdapter().getCount(); i++)
			if(grid.getAdapter().getItemId(i) == lIcon)
				grid.performItemClick(null, i, lIcon);
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Clicks the title bar button that TitleBarHelper tags with iType. */
	protected static void click(Activity activity, int iType)
	{
		View button = findImage(activity.getWindow().getDecorView(), iType);
		assertNotNull("title bar button " + iType, button);
		button.performClick();
		idle();
	}

	protected static View findImage(View view, int iType)
	{
		if(Integer.valueOf(iType).equals(view.getTag()) && view.hasOnClickListeners() && view.isShown())
			return view;
		if(view instanceof android.view.ViewGroup)
			for(int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++)
			{
				View found = findImage(((android.view.ViewGroup)view).getChildAt(i), iType);
				if(found != null)
					return found;
			}
		return null;
	}
}
