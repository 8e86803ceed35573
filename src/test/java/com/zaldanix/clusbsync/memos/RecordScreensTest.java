/*
 * Walks memos, expenses, journal entries and deals through their screens the way a user reaches
 * them. add() inserts a contact, opens the list from a main menu icon and presses Add; type() and
 * pickCategoryAndContact() fill the edit screen, feeding the pickers' results straight back;
 * save() presses Save; row() reads the stored record. view() then reopens the same list and clicks
 * the first row, and assertShows checks each value on the view screen with assertLaidOut, which
 * requires the view to be shown, sized and scrolled fully into the window. The same icon number
 * goes to add() and view(), and add() must run first because it sets m_lContact, which the picker
 * result and the checks use.
 */
package com.zaldanix.clusbsync.memos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.expenses.ExpenseMethodList;
import com.zaldanix.clusbsync.activities.expenses.ExpenseTypeList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The edit and view screens of memos, expenses, journal entries and deals, reached from the main
 * menu as the user does: a record added through the edit screen's fields is saved with those values,
 * and its view screen lays them out where the user can see them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordScreensTest extends ProgramTest
{
	/**
	 * Id of the contact inserted by add(); pickCategoryAndContact returns it as the picker's
	 * result, and each test checks that the saved contact ids contain it.
	 */
	private long m_lContact;

	/**
	 * Builds whatever activity the intent names, loading the class from its component name; a null
	 * intent means no screen was started and fails with "started screen".
	 */
	private Activity start(Intent intent) throws Exception
	{
		assertNotNull("started screen", intent);
		// asSubclass throws if the named class is not an Activity, rather than building something
		// else.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	/** The list that the main menu icon iIcon opens. */
	private Activity list(long iIcon) throws Exception
	{
		// These prefs are set and committed on every call, so the list opened again by view() sees
		// the same setup as the one add() used.
		App.setPrefLong("firstSyncSetup", 1);
		App.setPrefLong("useDejaExpense", 1);
		App.setPrefLong("useDejaJournal", 1);
		App.setPrefBool("useDeals", true);
		App.DB.checkCommitPrefs(true);
		// tapMainMenuIcon yields the intent the icon starts, which start() turns into the list
		// activity.
		return start(tapMainMenuIcon(iIcon));
	}

	/** The list's Add opens the edit screen; the category and the linked contact come back from their pickers. */
	private Activity add(long iIcon) throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("firstName", "Ada");
		values.put("lastName", "Lovelace");
		values.put("fullName", "Ada Lovelace");
		// The contact exists before the edit screen opens, so the id returned by the link picker
		// points to a real row.
		m_lContact = App.DB.insertContact(values);
		Activity list = list(iIcon);
		// The list's Add is reached through click(list, 2); the edit screen it starts is read from
		// the shadow's next started activity.
		click(list, 2);
		return start(shadowOf(list).getNextStartedActivity());
	}

	private void pickCategoryAndContact(Activity edit)
	{
		assertLaidOut("category button", edit.findViewById(R.id.button_category_add));
		edit.findViewById(R.id.button_category_add).performClick();
		// receiveResult hands the category picker's result back directly, with "Work" as the
		// chosen name, so the picker screen itself is never built.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("extraCategoryName", "Work"));
		assertLaidOut("link button", edit.findViewById(R.id.button_link_add));
		edit.findViewById(R.id.button_link_add).performClick();
		// The contact picker's result carries the inserted contact's id.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("extraContactID", m_lContact));
		idle();
	}

	private static void type(Activity edit, int iField, String sText)
	{
		EditText field = (EditText)edit.findViewById(iField);
		// The field's resource entry name serves as the assertion message, so a failure names the
		// field that was not laid out.
		assertLaidOut(edit.getResources().getResourceEntryName(iField), field);
		field.setText(sText);
	}

	/** Saves with the title bar's Save. */
	private static void save(Activity edit)
	{
		// click(edit, 4) is the title bar's Save; the edit screen must be finishing afterwards.
		click(edit, 4);
		assertTrue(edit.isFinishing());
	}

	private static String[] row(String sql, String... args)
	{
		Cursor c = App.DB.mySqlDatabaseHelper.rawQuery(sql, args);
		// The SQL text is the message when the table is empty; only the first row is read, with
		// every column returned as a string.
		assertTrue(sql, c.moveToFirst());
		String[] as = new String[c.getColumnCount()];
		for(int i = 0; i < as.length; i++)
			as[i] = c.getString(i);
		c.close();
		return as;
	}

	/** The list opened again, and its first row clicked: the record's view screen. */
	private Activity view(long iIcon) throws Exception
	{
		Activity list = list(iIcon);
		ListView listView = (ListView)list.findViewById(android.R.id.list);
		// Clicks the first row with its adapter id, as a tap would; the view screen it starts is
		// built from the next started intent.
		listView.performItemClick(listView.getChildAt(0), 0, listView.getAdapter().getItemId(0));
		idle();
		return start(shadowOf(list).getNextStartedActivity());
	}

	/** Shown with a size, and in the window once its scroll view brings it there. */
	private static void assertLaidOut(String sWhat, View view)
	{
		assertNotNull(sWhat, view);
		assertTrue(sWhat + " shown", view.isShown());
		assertTrue(sWhat + " has a size", view.getWidth() > 0 && view.getHeight() > 0);
		// Asks any scrolling parent to bring the whole view into the window at once; the check
		// below then needs its visible height to equal its full height, so a half-clipped view
		// fails.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		Rect visible = new Rect();
		assertTrue(sWhat + " in the window", view.getGlobalVisibleRect(visible) && visible.height() == view.getHeight());
	}

	private static void assertShows(Activity view, int iText, String sText)
	{
		TextView text = (TextView)view.findViewById(iText);
		// The text is compared first, then its layout is checked, with the expected text as the
		// message.
		assertEquals(sText, text.getText().toString());
		assertLaidOut(sText, text);
	}

	/** The category and the linked contact in the view's lists. */
	private static void assertListsShown(Activity view)
	{
		assertShows(view, R.id.TextViewCategory, "Work");
		assertShows(view, R.id.TextViewContact, "Lovelace, Ada");
	}

	@Test
	public void memoSavedFromItsEditScreenIsLaidOutOnItsViewScreen() throws Exception
	{
		// Main menu icon 5 opens the memo list; the same number reopens it for the view.
		Activity edit = add(5);
		type(edit, R.id.memo_subject, "Garden plan");
		type(edit, R.id.memo_memo, "Tomatoes by the fence");
		pickCategoryAndContact(edit);
		save(edit);
		// No WHERE clause: the test relies on this being the only memo row.
		String[] memo = row("SELECT subject, note, multiCategory, multiContactIds FROM memos");
		assertEquals("Garden plan", memo[0]);
		assertEquals("Garden plan\n\nTomatoes by the fence", memo[1]);
		// The category and contact columns need only contain the chosen values, whatever else they
		// hold.
		assertTrue(memo[2], memo[2].contains("Work"));
		assertTrue(memo[3], memo[3].contains(Long.toString(m_lContact)));

		Activity view = view(5);
		assertShows(view, R.id.TextViewSubject, "Garden plan");
		assertShows(view, R.id.TextViewNote, "Tomatoes by the fence");
		assertListsShown(view);
	}

	@Test
	public void expenseSavedFromItsEditScreenIsLaidOutOnItsViewScreen() throws Exception
	{
		Activity edit = add(8);
		type(edit, R.id.expense_vendor, "Corner Cafe");
		type(edit, R.id.expense_amount, "12.50");
		type(edit, R.id.expense_note, "Lunch with the client");
		pickCategoryAndContact(edit);
		save(edit);
		String[] expense = row("SELECT vendor, amount, note, multiCategory, multiContactIds FROM expenses");
		assertEquals("Corner Cafe", expense[0]);
		// The amount typed as "12.50" is stored in cents as "1250", and the view formats it back
		// as "$12.50".
		assertEquals("1250", expense[1]);
		assertEquals("Lunch with the client", expense[2]);
		assertTrue(expense[3], expense[3].contains("Work"));
		assertTrue(expense[4], expense[4].contains(Long.toString(m_lContact)));

		Activity view = view(8);
		assertShows(view, R.id.TextViewVendor, "Corner Cafe");
		assertShows(view, R.id.TextViewAmount, "$12.50");
		assertShows(view, R.id.TextViewNote, "Lunch with the client");
		assertListsShown(view);
	}

	@Test
	public void journalEntrySavedFromItsEditScreenIsLaidOutOnItsViewScreen() throws Exception
	{
		Activity edit = add(15);
		type(edit, R.id.subject, "Asked about the engine");
		type(edit, R.id.note, "Wants a quote by Friday");
		pickCategoryAndContact(edit);
		save(edit);
		String[] entry = row("SELECT subject, note, multiCategory, contactIds FROM history");
		assertEquals("Asked about the engine", entry[0]);
		assertEquals("Wants a quote by Friday", entry[1]);
		assertTrue(entry[2], entry[2].contains("Work"));
		assertTrue(entry[3], entry[3].contains(Long.toString(m_lContact)));

		Activity view = view(15);
		assertShows(view, R.id.TextViewSubject, "Asked about the engine");
		assertShows(view, R.id.TextViewNote, "Wants a quote by Friday");
		assertListsShown(view);
	}

	@Test
	public void dealSavedFromItsEditScreenIsLaidOutOnItsViewScreen() throws Exception
	{
		Activity edit = add(22);
		type(edit, R.id.deal_subject, "Fleet contract");
		type(edit, R.id.editTextTotal, "2500");
		type(edit, R.id.deal_probability, "50");
		type(edit, R.id.deal_note, "Twelve vans");
		// No stage is chosen, so the default shown on the stage button is read before saving and
		// must reappear on the view screen.
		String sStage = ((TextView)edit.findViewById(R.id.buttonSpinnerStage)).getText().toString();
		// The linked contacts sit in the sections that More shows
		edit.findViewById(R.id.buttonMoreControl).performClick();
		idle();
		pickCategoryAndContact(edit);
		save(edit);
		String[] deal = row("SELECT subject, totalString, probability, note, multiCategory, multiContactIds FROM deals");
		assertEquals("Fleet contract", deal[0]);
		// The total typed as "2500" is stored as the string "2500", and the view shows it as
		// "$2,500".
		assertEquals("2500", deal[1]);
		assertEquals("50", deal[2]);
		assertEquals("Twelve vans", deal[3]);
		assertTrue(deal[4], deal[4].contains("Work"));
		assertTrue(deal[5], deal[5].contains(Long.toString(m_lContact)));

		Activity view = view(22);
		assertShows(view, R.id.TextViewSubject, "Fleet contract");
		assertShows(view, R.id.TextViewStatus, sStage);
		assertShows(view, R.id.textViewTotal, "$2,500");
		assertShows(view, R.id.TextViewNote, "Twelve vans");
		assertListsShown(view);
	}

	/** The expense settings' type and method lists fill the screen under the title bar, a row per entry. */
	@Test
	public void expenseTypeAndMethodListsLayOutTheirRows() throws Exception
	{
		// Both settings lists are opened directly by class, not from the main menu.
		for(Class<?> cls : new Class<?>[] {ExpenseTypeList.class, ExpenseMethodList.class})
		{
			Activity list = start(new Intent(m_context, cls));
			ListView listView = (ListView)list.findViewById(android.R.id.list);
			// The list must be taller than half the content area, so a list squeezed to a strip
			// fails.
			assertTrue(cls.getSimpleName(), listView.getHeight() > list.findViewById(android.R.id.content).getHeight() / 2);
			// More than one row must be laid out, and the first row's name must be fully visible.
			assertTrue(listView.getChildCount() > 1);
			assertLaidOut(cls.getSimpleName() + " first row", listView.getChildAt(0).findViewById(R.id.textViewName));
		}
	}
}
