/*
 * Runs the program's sync with Android's contacts, calendar, call log and messages against
 * StoreProvider instances registered under the real provider authorities, then checks both the
 * program's database and the store rows. start grants the permissions, adds one account, opens the
 * database and marks setup as done, and it runs before the prefs and App.DB are used. syncContacts
 * and calendarBothWays seed one record on each side, set the From/To flags and call runSync.
 * runSync starts AndroidSyncService through startSync and polls until the service no longer
 * reports syncing. The ContactsSync16 tests call that class's methods directly, and
 * callLogAndSmsAddHistory feeds a SQLite file through DejaHelper to the import services by way of
 * handOver.
 */
package com.zaldanix.clusbsync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.helpers.DejaHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Sync with Android's own contacts and calendar. The phone's stores are the test's
 * StoreProvider on ContactsContract.AUTHORITY and CalendarContract.AUTHORITY; the sync runs in
 * AndroidSyncService as the program starts it (AndroidSyncService.startSync after the From/To
 * Android flags are set), in the direction the pref syncAndroidContactsToPC gives
 * (1 both ways, 2 PC to Android only, 3 Android to PC only).
 */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class AndroidSyncTest extends ProgramTest
{
	/**
	 * The account that start adds and sets as the default contact account; program rows and store
	 * rows use this type and name.
	 */
	private static final String ACCOUNT_TYPE = "com.google";
	private static final String ACCOUNT_NAME = "ann@example.com";

	/** Contacts are copied both ways between the program's database and Android's store. */
	@Test
	public void contactsBothWays() throws Exception
	{
		StoreProvider contacts = syncContacts(1);
		assertEquals(1, count(ClxContacts.Fields.FIRSTNAME + "=? AND " + ClxContacts.Fields.LASTNAME + "=?", "Andy", "Android"));
		// In the contacts data table, data2 and data3 are StructuredName's given name and family
		// name columns, so this finds the program's contact after it was written to Android.
		assertEquals(1, contacts.rows("data", "mimetype=? AND data2=? AND data3=?", StructuredName.CONTENT_ITEM_TYPE, "Phoebe", "Phone").size());
		// The salutation "Dr" is taken off as a whole word only, not out of "Drew Drake"
		assertEquals(contacts.rows("data", "mimetype=?", StructuredName.CONTENT_ITEM_TYPE).toString(), 1,
			contacts.rows("data", "mimetype=? AND data1=? AND data2=? AND data3=?", StructuredName.CONTENT_ITEM_TYPE, "Drake, Drew", "Drew", "Drake").size());
	}

	/** The direction setting: 3 reads Android's contacts into the program and writes none back. */
	@Test
	public void contactsAndroidToProgramOnly() throws Exception
	{
		// With direction 3 the Android contact still arrives in the program, but no name row for
		// the program's contact may reach the store.
		StoreProvider contacts = syncContacts(3);
		assertEquals(1, count(ClxContacts.Fields.FIRSTNAME + "=? AND " + ClxContacts.Fields.LASTNAME + "=?", "Andy", "Android"));
		assertEquals(0, contacts.rows("data", "mimetype=? AND data2=?", StructuredName.CONTENT_ITEM_TYPE, "Phoebe").size());
	}

	/** A contact read from the old contacts store (ContactsSync16) is stored with its search name. */
	@Test
	public void contacts16StoreSearchName() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(StoreProvider.class, "contacts");
		start(context);
		ContentValues values = new ContentValues();
		values.put("name", "Zoe Zeller");
		values.put("display_name", "Zeller, Zoe");
		long lId = Long.parseLong(context.getContentResolver().insert(Uri.parse("content://contacts/people"), values).getLastPathSegment());
		// syncRecordToCLDB is called through reflection with the store row's id and two zero
		// longs, and it must return true.
		assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(new ContactsSync16(context, null), "syncRecordToCLDB",
			ClassParameter.from(long.class, lId), ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L)));
		// The search name is expected to be the full name in lower case.
		assertEquals(1, count("fullName=? AND searchName=?", "Zoe Zeller", "zoe zeller"));
	}

	/**
	 * A contact gone from the old contacts store (ContactsSync16) is deleted from the program's
	 * database by the deletion pass of a full sync; the others stay.
	 */
	@Test
	public void contacts16DeletedOnPhoneIsDeleted() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(StoreProvider.class, "contacts");
		start(context);
		ContentResolver cr = context.getContentResolver();
		Uri people = Uri.parse("content://contacts/people");
		for (String sName : new String[] {"Amy Able", "Ben Baker", "Cal Cole"})
		{
			ContentValues values = new ContentValues();
			values.put("name", sName);
			long lId = Long.parseLong(cr.insert(people, values).getLastPathSegment());
			values = new ContentValues();
			values.put(ClxContacts.Fields.FULLNAME, sName);
			// The program row's ID is set to the store row's id, so each program contact points at
			// the store row with the same name.
			values.put(ClxContacts.Fields.ID, lId);
			values.put(ClxContacts.Fields.ANDROID_ACCOUNT_NAME, ACCOUNT_NAME);
			values.put(ClxContacts.Fields.ANDROID_ACCOUNT_TYPE, ACCOUNT_TYPE);
			App.DB.insertContact(values);
		}
		// Only the middle name is removed from the store, so the checks below show that exactly
		// the missing contact is deleted.
		cr.delete(people, "name=?", new String[] {"Ben Baker"});

		// The deletion pass runs on its own, without a full sync run before it.
		new ContactsSync16(context, null).syncDeleteAndroidRecords();
		assertEquals(0, count("fullName=?", "Ben Baker"));
		assertEquals(1, count("fullName=?", "Amy Able"));
		assertEquals(1, count("fullName=?", "Cal Cole"));
	}

	/** An IM's type (1 = home, kept in its label column) is written to Android as the IM row's type. */
	@Test
	public void contactsImTypeToAndroid() throws Exception
	{
		StoreProvider contacts = syncContacts(2);
		ContentValues values = new ContentValues();
		values.put(ClxContacts.Fields.FIRSTNAME, "Ivy");
		// getIMValue(1) and getIMLabel(1) name the first IM slot; its label column holds the type
		// 1.
		values.put(ClxContacts.Fields.getIMValue(1), "ivy@example.com");
		values.put(ClxContacts.Fields.getIMLabel(1), 1);
		values.put(ClxContacts.Fields.MODIFIED_HH, System.currentTimeMillis());
		App.DB.insertContact(values);
		// Only the To Android flag is set for this second run; the store already holds the rows
		// written by syncContacts.
		AndroidSyncService.setFlagContactsToAndroid(true);
		runSync(RuntimeEnvironment.getApplication());
		// For Im rows, data1 is the address and data2 the type, and 1 is Im.TYPE_HOME; the failure
		// message lists every row with that address.
		assertEquals(contacts.rows("data", "data1=?", "ivy@example.com").toString(), 1,
			contacts.rows("data", "mimetype=? AND data1=? AND data2=?", ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, "ivy@example.com", "1").size());
	}

	/** A contact in each store, then the contacts sync in the direction the setting gives. */
	private static StoreProvider syncContacts(long lDirection) throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		StoreProvider contacts = Robolectric.setupContentProvider(StoreProvider.class, ContactsContract.AUTHORITY);
		start(context);
		// The direction pref is set after start, because start must have opened the database
		// first.
		App.setPrefLong("syncAndroidContactsToPC", lDirection);

		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
		values.put(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME);
		// The raw contact's id, read from the returned URI, links the name row below to it.
		long lRaw = Long.parseLong(cr.insert(ContactsContract.RawContacts.CONTENT_URI, values).getLastPathSegment());
		values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, lRaw);
		values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, "Andy");
		values.put(StructuredName.FAMILY_NAME, "Android");
		values.put(StructuredName.DISPLAY_NAME, "Andy Android");
		cr.insert(ContactsContract.Data.CONTENT_URI, values);

		values = new ContentValues();
		values.put(ClxContacts.Fields.FIRSTNAME, "Phoebe");
		values.put(ClxContacts.Fields.LASTNAME, "Phone");
		// Each program row gets the current time as its modified stamp.
		values.put(ClxContacts.Fields.MODIFIED_HH, System.currentTimeMillis());
		App.DB.insertContact(values);
		values = new ContentValues();
		// The prefix Dr together with a first name that also begins with Dr is the case behind the
		// whole-word check in contactsBothWays.
		values.put(ClxContacts.Fields.PREFIX, "Dr");
		values.put(ClxContacts.Fields.FIRSTNAME, "Drew");
		values.put(ClxContacts.Fields.LASTNAME, "Drake");
		values.put(ClxContacts.Fields.DISPLAYTEXT, "Drake, Drew");
		values.put(ClxContacts.Fields.MODIFIED_HH, System.currentTimeMillis());
		App.DB.insertContact(values);

		// Both flags are set whatever the direction; contactsAndroidToProgramOnly shows that the
		// pref still keeps data from flowing the other way.
		AndroidSyncService.setFlagContactsFromAndroid(true);
		AndroidSyncService.setFlagContactsToAndroid(true);
		runSync(context);
		return contacts;
	}

	/** Calendar events are copied both ways between the program's database and Android's calendar. */
	@Test
	public void calendarBothWays() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		StoreProvider calendar = Robolectric.setupContentProvider(StoreProvider.class, CalendarContract.AUTHORITY);
		Robolectric.setupContentProvider(StoreProvider.class, ContactsContract.AUTHORITY);
		start(context);
		App.setPrefLong("syncAndroidCalendarToPC", 1);

		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
		values.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME);
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
		values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		// The calendar is marked visible and set to sync events.
		values.put(CalendarContract.Calendars.VISIBLE, 1);
		values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
		long lCalendar = Long.parseLong(cr.insert(CalendarContract.Calendars.CONTENT_URI, values).getLastPathSegment());
		// Rounds now down to the whole hour and adds one day: at 10:37 this gives 10:00 tomorrow,
		// so both events lie in the future on hour boundaries.
		long lStart = System.currentTimeMillis() / 3600000L * 3600000L + 86400000L;
		values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, lCalendar);
		values.put(CalendarContract.Events.TITLE, "Android meeting");
		values.put(CalendarContract.Events.DTSTART, lStart);
		values.put(CalendarContract.Events.DTEND, lStart + 3600000L);
		values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		cr.insert(CalendarContract.Events.CONTENT_URI, values);

		values = new ContentValues();
		values.put(Events.Fields.SUBJECT, "Phone meeting");
		// The program's event runs from two to three hours after lStart, an hour after the Android
		// event ends, so the two never overlap.
		values.put(Events.Fields.START_TIME_UTC, lStart + 7200000L);
		values.put(Events.Fields.END_TIME_UTC, lStart + 10800000L);
		values.put(Events.Fields.START_TIME_LOCAL, lStart + 7200000L);
		values.put(Events.Fields.END_TIME_LOCAL, lStart + 10800000L);
		values.put(Events.Fields.MODIFIED_HH, System.currentTimeMillis());
		App.DB.insertEvent(values);

		AndroidSyncService.setFlagCalendarFromAndroid(true);
		AndroidSyncService.setFlagCalendarToAndroid(true);
		runSync(context);

		Cursor c = App.DB.getEvents(Events.Fields.SUBJECT + "=?", new String[] {"Android meeting"}, null);
		assertEquals(1, c.getCount());
		c.close();
		// The failure message lists every event row in the store.
		assertEquals(calendar.rows("events", null).toString(), 1, calendar.rows("events", "title=?", "Phone meeting").size());
	}

	/**
	 * The call log and the SMS messages DejaHelper hands over (its CallInfo and Sms tables in
	 * a database file, as a stream) are added to the history.
	 */
	@Test
	public void callLogAndSmsAddHistory() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		start(context);
		// SMS collection is switched on before the messages are handed over.
		App.setPrefLong("collectSMS", 1);
		// One hour before now; the SMS below is dated one minute after the call.
		long lCall = System.currentTimeMillis() - 3600000L;

		File file = new File(context.getCacheDir(), "helper.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE CallInfo (_id INTEGER PRIMARY KEY, duration INTEGER, number TEXT, date INTEGER, type INTEGER)");
		// A single outgoing call with _id 41 and a duration of 60.
		db.execSQL("INSERT INTO CallInfo VALUES (41, 60, '555-0101', " + lCall + ", " + CallInfoHelper.OUTGOING_TYPE + ")");
		db.execSQL("CREATE TABLE Sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER, date_sent INTEGER, body TEXT, type INTEGER)");
		db.execSQL("INSERT INTO Sms VALUES (42, 1, '555-0102', " + (lCall + 60000L) + ", 0, 'See you at noon', 1)");
		// The Mms table is created empty here and filled only after the first pass.
		db.execSQL("CREATE TABLE Mms (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER, sub TEXT, sub_cs INTEGER, msg_box INTEGER)");
		db.close();

		// The same file is delivered twice, under the call log action and under the SMS action,
		// and each delivery must start its own import service.
		handOver(context, "com.zaldanix.clusbsync.action.CALL_LOG", file, CallInfoSyncService.class);
		handOver(context, "com.zaldanix.clusbsync.action.SMS_HISTORY_DATA", file, SmsMmsSyncService.class);

		// The call's history row keeps the store _id 41 as its nativeId.
		assertEquals(1, countHistory("nativeId=? AND recordType=?", "41", "7"));
		assertEquals(1, countHistory("nativeId=? AND note LIKE ?", "42", "%See you at noon%"));

		// An MMS that arrives after that sync (its date in seconds, as the phone keeps it) is added by the next one
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// This date is in seconds (milliseconds divided by 1000), unlike the Sms and CallInfo
		// dates, which are in milliseconds.
		db.execSQL("INSERT INTO Mms VALUES (43, 2, " + (System.currentTimeMillis() / 1000L) + ", 0, 'Photo', 106, 1)");
		db.execSQL("CREATE TABLE MmsAddress (msg_id INTEGER, address TEXT, type INTEGER)");
		// The MMS gets one recipient address and, below, a single text part linked to it through
		// mid 43.
		db.execSQL("INSERT INTO MmsAddress VALUES (43, '555-0103', " + SmsMmsHelper.MMS_ADDR_TYPE_TO + ")");
		db.execSQL("CREATE TABLE Parts (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, _data TEXT, text TEXT, cl TEXT)");
		db.execSQL("INSERT INTO Parts VALUES (1, 43, 'text/plain', NULL, 'Look at this', NULL)");
		db.close();
		handOver(context, "com.zaldanix.clusbsync.action.SMS_HISTORY_DATA", file, SmsMmsSyncService.class);
		// Exactly one history row for native id 43, so the second pass adds the MMS once.
		assertEquals(1, countHistory("nativeId=? AND smsMmsType=?", "43", "2"));
	}

	/** DejaHelper's delivery of its data file, then the import service it starts, run to its end. */
	private static void handOver(Application context, String sAction, File file, Class<? extends android.app.Service> serviceClass) throws Exception
	{
		Intent intent = new Intent(sAction);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		new DejaHelper(context).onHandleIntent(intent);
		Intent service = null;
		// getNextStartedService removes each intent it returns, so this drains every started
		// service and keeps the last one of the wanted class.
		for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; )
			if (serviceClass.getName().equals(i.getComponent().getClassName()))
				service = i;
		assertTrue(sAction, service != null);
		// startCommand(0, 1) delivers the intent with no flags and start id 1.
		android.app.Service s = Robolectric.buildService(serviceClass, service).create().startCommand(0, 1).get();
		// Waits up to 30 s for the service to stop itself, running main-looper work every 20 ms so
		// that posted steps can complete.
		long lEnd = System.currentTimeMillis() + 30000;
		while (!shadowOf(s).isStoppedBySelf() && System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Fails if the deadline passed before the service stopped itself.
		assertTrue(sAction, shadowOf(s).isStoppedBySelf());
	}

	private static int countHistory(String sWhere, String... args)
	{
		// Only _id is read, because just the row count is needed.
		Cursor c = History.getHistory(new String[] {"_id"}, sWhere, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	// ---- the program's start and its sync service ----

	private static void start(Application context)
	{
		shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		shadowOf(AccountManager.get(context)).addAccount(new Account(ACCOUNT_NAME, ACCOUNT_TYPE));
		// openDatabase is called before initialize, and the prefs set below follow both calls.
		App.openDatabase(context, true);
		App.initialize(context);
		App.setPrefLong("firstSyncSetup", 1);
		// The default contact account in type;name form, here the account added above.
		App.setPrefStr("accountContactDefault", ACCOUNT_TYPE + ";" + ACCOUNT_NAME);
	}

	private static void runSync(Application context) throws Exception
	{
		// startSync must report that it started; its intent is then picked out of the started
		// services.
		assertTrue(AndroidSyncService.startSync(context, "test"));
		Intent service = null;
		for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; )
			if (AndroidSyncService.class.getName().equals(i.getComponent().getClassName()))
				service = i;
		// Robolectric only records a started service, so the service is created and started here
		// by hand.
		Robolectric.buildService(AndroidSyncService.class, service).create().startCommand(0, 1);
		long lEnd = System.currentTimeMillis() + 60000;
		// Polls for up to 60 s while the service reports a sync in progress.
		while (AndroidSyncService.isInstanceSyncing() && System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A final idle runs any main-thread work posted as the sync ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int count(String sWhere, String... args)
	{
		// Counts the program contacts that match the filter, reading all fields.
		Cursor c = App.DB.getContacts(ClxContacts.Fields.FIELDS_ALL, sWhere, args);
		int n = c.getCount();
		c.close();
		return n;
	}
}
