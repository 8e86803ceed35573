/*
 * Tests cloud sync end to end against an in-process HTTP server that setUp starts on a free local
 * port. The server logs each request as "file body" and answers each one. login.php gets
 * m_loginReply. getdata.php gets m_notesFromCloud for the Notes table and an empty array for any
 * other table. Every other file gets {"Result":0}. Each sync test builds DejaLink, presses Sync,
 * and then runs the CloudSyncService that the program asked to start, because Robolectric only
 * records the start. The test then polls with waitFor, which idles the main looper between tries.
 * Results are checked through the logged requests (request()), the memo table (countMemos) and the
 * prefs.
 */
package com.zaldanix.clusbsync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.ShadowActivityDialogs;
import com.zaldanix.clusbsync.activities.settings.CloudSettingsActivity;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.helpers.Encrypt;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Cloud sync against a small cloud server on 127.0.0.1 that speaks the JSON protocol as
 * CloudSync writes and reads it: POST {cloudSyncUrl}/v1/login.php, getdata.php, update.php,
 * logout.php. The pref cloudSyncUrl points the program at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityDialogs.class)
public class CloudSyncTest extends ProgramTest
{
	/**
	 * Created and started in setUp and stopped in tearDown, so every test gets its own server.
	 */
	private HttpServer m_server;
	/** Every request the server got: "file.php body" */
	private final List<String> m_requests = Collections.synchronizedList(new ArrayList<String>());
	/** What login.php answers */
	private volatile JSONObject m_loginReply;
	/** What getdata.php answers for table Notes */
	private volatile JSONArray m_notesFromCloud = new JSONArray();

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port; the chosen port is read back into cloudSyncUrl
		// below.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/v1/", exchange -> {
			// Drops the leading "/v1/", so "/v1/login.php" is logged as "login.php", which is the
			// key request() searches for.
			String sFile = exchange.getRequestURI().getPath().substring(4);
			String sBody = readAll(exchange.getRequestBody());
			m_requests.add(sFile + " " + sBody);
			JSONObject reply = new JSONObject();
			// Any failure while building the reply is rethrown unchecked, so the exchange gets no
			// normal answer.
			try
			{
				if (sFile.equals("login.php"))
					reply = m_loginReply;
				else if (sFile.equals("getdata.php"))
				{
					// getdata.php bodies must be JSON with a "Table" key; anything else ends up in
					// the catch.
					String sTable = new JSONObject(sBody).getString("Table");
					// Tables other than Notes get an empty array, so the sync has nothing to apply
					// for them.
					reply.put(sTable, sTable.equals("Notes") ? m_notesFromCloud : new JSONArray());
				}
				else
					reply.put("Result", 0);
			}
			catch (Exception e) { throw new RuntimeException(e); }
			byte[] out = reply.toString().getBytes("UTF-8");
			// The exact byte length is sent, so the body is framed by Content-Length rather than
			// chunked.
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
		});
		m_server.start();

		App.setPrefStr("cloudSyncUrl", "http://127.0.0.1:" + m_server.getAddress().getPort());
		App.setPrefLong("syncType", 8);
		App.setPrefLong("firstSyncSetup", 1);
		// Only notes take part, two way
		App.setPrefLong("cloudSyncA", 0);
		App.setPrefLong("cloudSyncD", 0);
		App.setPrefLong("cloudSyncT", 0);
		App.setPrefLong("cloudSyncH", 0);
		App.setPrefLong("cloudSyncY", 0);
		App.setPrefLong("cloudSyncM", 1);
		App.setPrefLong("syncAndroidContactsToPC", 0);
		App.setPrefLong("syncAndroidCalendarToPC", 0);
		// Timed sync, no push: no XMPP client starts
		App.setPrefLong("pushSync", 0);
	}

	@After
	public void tearDown()
	{
		// m_server stays null if setUp failed before create returned.
		if (m_server != null)
			m_server.stop(0);
	}

	/** The cloud settings take a login, kept encrypted in the prefs. */
	@Test
	public void cloudSettingsTakeLogin()
	{
		ActivityController<CloudSettingsActivity> controller = Robolectric.buildActivity(CloudSettingsActivity.class, new Intent(m_context, CloudSettingsActivity.class)).setup();
		CloudSettingsActivity activity = controller.get();
		((EditText)activity.findViewById(R.id.EditTextUserName)).setText("ann@example.org");
		((EditText)activity.findViewById(R.id.EditTextPassword)).setText("secret");
		// The pref checks run after pause, so the activity must have stored the fields by then.
		controller.pause();

		assertFalse("stored encrypted", "secret".equals(App.getPrefStr("cloudPassword")));
		// The stored value is only compared after decryption, which shows it round-trips.
		assertEquals("ann@example.org", Encrypt.decrypt(App.getPrefStr("cloudUsername")));
		assertEquals("secret", Encrypt.decrypt(App.getPrefStr("cloudPassword")));
		assertTrue(CloudSyncService.isSetup(m_context));
	}

	/**
	 * Sync now logs in, sends the phone's new, changed and deleted notes, applies the
	 * cloud's new, changed and deleted notes, and shows progress and the result.
	 */
	@Test
	public void syncNowSendsAndAppliesChanges() throws Exception
	{
		setLogin();
		// One minute back, so memos stamped at +1000 count as changed since the last sync and
		// memos at -5000 do not.
		long lLastSync = System.currentTimeMillis() - 60000L;
		App.setPrefLong("cloudLastSyncM", lLastSync);

		// It has a wirelessID and is newer than the last sync, so it goes to the cloud as an
		// insert carrying "m-changed".
		long lChanged = insertMemo("Phone changed", "m-changed", lLastSync + 1000);
		// It has no wirelessID, so it is new to the cloud and is also sent as an insert.
		long lNew = insertMemo("Phone new", null, lLastSync + 1000);
		// It was synced before (older, with an ID) and is then deleted, so it should reach
		// update.php as a delete of "m-gone".
		long lGone = insertMemo("Phone deleted", "m-gone", lLastSync - 5000);
		App.deleteMemo(m_context, lGone);
		// Unchanged on the phone, so the cloud's "New text" for the same ID must replace the
		// subject in place.
		long lCloudChanged = insertMemo("Old text", "m-cloudchanged", lLastSync - 5000);
		long lCloudDeleted = insertMemo("Deleted in cloud", "m-clouddeleted", lLastSync - 5000);

		// Result 0 gives Session "S-1", which update.php must echo back.
		m_loginReply = loginReply(0, null);
		m_notesFromCloud = new JSONArray()
			.put(note("m-cloudnew", "From cloud", 0))
			.put(note("m-cloudchanged", "New text", 0))
			.put(note("m-clouddeleted", "", 1));

		DejaLink dejaLink = Robolectric.buildActivity(DejaLink.class, new Intent(m_context, DejaLink.class)).setup().get();
		idle();
		dejaLink.onClickSync();
		// The first dialog to appear after pressing Sync is taken as the progress dialog.
		Dialog progress = waitFor(() -> ShadowDialog.getLatestDialog());
		final List<String> shown = new ArrayList<String>();
		TextView status = progress.findViewById(R.id.TextViewStatus);
		// Records every status text, so the test can later look for both the completion string and
		// a percentage.
		status.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		runStartedCloudService();
		// The sync counts as finished once the status has shown the completion string.
		waitFor(() -> shown.contains(m_context.getString(R.string.key_syncComplete)) ? Boolean.TRUE : null);

		// Logged in with the stored login, the password as MD5
		JSONObject login = new JSONObject(request("login.php"));
		assertEquals("ann@example.org", login.getString("Username"));
		assertEquals(Utility.md5("secret"), login.getString("Password"));

		// Sent: the new and the changed note as inserts, the deleted one as a delete
		JSONObject update = new JSONObject(request("update.php"));
		assertEquals("Notes", update.getString("Table"));
		assertEquals("S-1", update.getString("Session"));
		String sInserts = update.getJSONArray("Inserts").toString();
		assertTrue(sInserts, sInserts.contains("Phone changed") && sInserts.contains("m-changed") && sInserts.contains("Phone new"));
		assertEquals("m-gone", update.getJSONArray("Deletes").getJSONObject(0).getString("Id"));

		// Applied: the cloud's new, changed and deleted notes
		assertEquals(1, countMemos("subject=? AND wirelessID=?", "From cloud", "m-cloudnew"));
		// Same autoid with the new subject shows an update, not a delete followed by an insert.
		assertEquals(1, countMemos("autoid=? AND subject=?", Long.toString(lCloudChanged), "New text"));
		assertEquals(0, countMemos("autoid=?", Long.toString(lCloudDeleted)));
		// The phone's own new and changed notes survive the round trip.
		assertEquals(1, countMemos("autoid=?", Long.toString(lNew)));
		assertEquals(1, countMemos("autoid=?", Long.toString(lChanged)));

		// Progress was shown on the way
		boolean bProgress = false;
		for (String s : shown)
			bProgress |= s.contains("%");
		assertTrue(shown.toString(), bProgress);
	}

	/** A lapsed subscription gets the code's message and no sync. */
	@Test
	public void lapsedSubscriptionIsRefused() throws Exception
	{
		setLogin();
		insertMemo("Stays on the phone", null, System.currentTimeMillis());
		// A non-zero Result gives an empty Session and adds a Subscription block with Status 2 and
		// the message.
		m_loginReply = loginReply(3, "Your subscription has lapsed.");
		m_notesFromCloud = new JSONArray().put(note("m-x", "Must not arrive", 0));

		DejaLink dejaLink = Robolectric.buildActivity(DejaLink.class, new Intent(m_context, DejaLink.class)).setup().get();
		idle();
		dejaLink.onClickSync();
		runStartedCloudService();
		String sExpected = m_context.getString(R.string.sync_result_account_disabled_cloud);
		// Returns the status view only once its text starts with the refusal message, which can
		// take a few loop passes.
		TextView message = waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView t = d == null ? null : (TextView)d.findViewById(R.id.TextViewStatus);
			return t != null && t.getText().toString().startsWith(sExpected) ? t : null;
		});
		assertTrue(message.getText().toString(), message.getText().toString().contains("Your subscription has lapsed."));
		// The subscription status from the login reply is stored in the prefs.
		assertEquals(2, App.getPrefLong("cloudSubscriptionStatus"));
		// null means the server never got the request, so the sync stopped right after login.
		assertNull(request("getdata.php"));
		assertNull(request("update.php"));
		assertEquals(0, countMemos("subject=?", "Must not arrive"));
	}

	/** When the cloud fails to send its notes, the last sync time stays so they are fetched next time. */
	@Test
	public void failedFetchKeepsLastSyncTime() throws Exception
	{
		setLogin();
		long lLastSync = System.currentTimeMillis() - 60000L;
		App.setPrefLong("cloudLastSyncM", lLastSync);
		// Zeroed, so that a non-zero value later proves the sync attempt has finished.
		App.setPrefLong("cloudLastSyncAttempt", 0);
		m_loginReply = loginReply(0, null);
		// null puts no Notes array in the getdata.php reply: the request failed
		m_notesFromCloud = null;

		DejaLink dejaLink = Robolectric.buildActivity(DejaLink.class, new Intent(m_context, DejaLink.class)).setup().get();
		idle();
		dejaLink.onClickSync();
		runStartedCloudService();
		waitFor(() -> App.getPrefLong("cloudLastSyncAttempt") != 0 ? Boolean.TRUE : null);

		assertNotNull(request("getdata.php"));
		// An unchanged value means the failed fetch did not move the cutoff forward.
		assertEquals(lLastSync, App.getPrefLong("cloudLastSyncM"));
	}

	/** The auto sync interval chosen in the cloud settings schedules the periodic worker. */
	@Test
	public void autoSyncSettingSchedulesWorker() throws Exception
	{
		setLogin();
		// Clears any earlier worker, so the single enqueued worker found below comes from this
		// setting.
		AutoSyncWorker.cancelAutoSyncWorker(m_context);
		ActivityController<CloudSettingsActivity> controller = Robolectric.buildActivity(CloudSettingsActivity.class, new Intent(m_context, CloudSettingsActivity.class)).setup();
		// 60 * 60 * 1000 = 3,600,000 ms, the one-hour entry.
		Utility.SetSpinnerItemLong((Spinner)controller.get().findViewById(R.id.SpinnerAutoSync), 60L * 60L * 1000L);
		controller.pause();
		assertEquals(3600000L, App.getPrefLong("cloudAutoSyncTime"));

		DejaLink.scheduleNextAutoSync(m_context);
		// Workers are looked up by the tag AutoSyncWorker's class name.
		List<WorkInfo> infos = WorkManager.getInstance(m_context).getWorkInfosByTag(AutoSyncWorker.class.getName()).get();
		assertEquals(1, infos.size());
		assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
		// Cancelled again so no worker is left for other tests.
		AutoSyncWorker.cancelAutoSyncWorker(m_context);
	}

	// ---- helpers ----

	private void setLogin()
	{
		App.setPrefStr("cloudUsername", Encrypt.encrypt("ann@example.org"));
		App.setPrefStr("cloudPassword", Encrypt.encrypt("secret"));
	}

	private JSONObject loginReply(int iResult, String sSubscriptionMessage) throws Exception
	{
		// UTC timestamps in this layout fill Servertime and every Modified field.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String sNow = sdf.format(new Date());
		JSONObject reply = new JSONObject();
		reply.put("Result", iResult);
		// Only a successful login carries a session ID.
		reply.put("Session", iResult == 0 ? "S-1" : "");
		reply.put("Servertime", sNow);
		for (String s : new String[] {"A", "D", "T", "M", "H", "Y"})
			reply.put("Modified" + s, sNow);
		if (sSubscriptionMessage != null)
		{
			reply.put("Subscription", new JSONObject().put("Status", 2).put("Message", sSubscriptionMessage).put("Url", "").put("Paid", "2020-01-01"));
		}
		return reply;
	}

	private static JSONObject note(String sId, String sSubject, int iDeleted) throws Exception
	{
		// Builds one cloud note row; Deleted 1 marks a cloud-side deletion that the phone must
		// apply.
		return new JSONObject().put("Id", sId).put("Deleted", iDeleted).put("Subject", sSubject).put("Note", "text of " + sSubject).put("Category", "").put("Private", "0");
	}

	/**
	 * Returns the value from App.DB.insertMemo, which the tests then use as the memo's autoid.
	 */
	private long insertMemo(String sSubject, String sWirelessId, long lModified)
	{
		ContentValues values = new ContentValues();
		values.put(Memos.Fields.SUBJECT, sSubject);
		values.put(Memos.Fields.NOTE, "note " + sSubject);
		if (sWirelessId != null)
			values.put(Memos.Fields.WIRELESSID, sWirelessId);
		// Compared with cloudLastSyncM to decide whether the phone's copy counts as changed.
		values.put(Memos.Fields.MODIFIED_HH, lModified);
		return App.DB.insertMemo(values);
	}

	private int countMemos(String sWhere, String... args)
	{
		// The cursor is only needed for its count and is closed right away.
		Cursor c = App.DB.getMemos(Memos.Fields.FIELDS_ALL, sWhere, args, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private String request(String sFile)
	{
		// Iterating a synchronizedList needs its lock, because the server thread may add entries
		// at the same time.
		synchronized (m_requests)
		{
			for (String s : m_requests)
				if (s.startsWith(sFile + " "))
					return s.substring(sFile.length() + 1);
		}
		return null;
	}

	/** Runs the cloud sync service the way the system would for the intent the program started. */
	private void runStartedCloudService()
	{
		Intent intent = waitFor(() -> {
			// getNextStartedService removes each intent it returns, so non-matching services are
			// skipped for good.
			Intent i = shadowOf(m_context).getNextStartedService();
			return (i != null && CloudSyncService.class.getName().equals(i.getComponent().getClassName())) ? i : null;
		});
		// The reason extra shows the service was started by the Sync button's cloud path.
		assertEquals("DejaLink.syncCloud()", intent.getStringExtra(CloudSyncService.EXTRA_SYNC_REASON));
		// Flags 0 and start ID 1, as for a first start.
		Robolectric.buildService(CloudSyncService.class, intent).create().startCommand(0, 1);
	}

	private interface Probe<T> { T get() throws Exception; }

	/** Idles the main looper until the probe gives a value, at most 20 s. */
	private static <T> T waitFor(Probe<T> probe)
	{
		long lEnd = System.currentTimeMillis() + 20000;
		while (true)
		{
			// Idling first runs any work posted to the main thread before the probe looks.
			idle();
			try
			{
				// A probe that throws fails the test at once instead of being retried.
				T value = probe.get();
				if (value != null)
					return value;
			}
			catch (Exception e) { throw new RuntimeException(e); }
			// The deadline is checked after the probe, so even a slow machine gets at least one
			// try.
			if (System.currentTimeMillis() > lEnd)
				throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	private static String readAll(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// Reads until read returns -1; the 4096-byte buffer is never empty, so 0 does not occur.
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		return out.toString("UTF-8");
	}
}
