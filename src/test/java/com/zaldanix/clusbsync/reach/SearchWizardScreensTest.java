/*
 * Checks several screens as Robolectric lays them out, plus one search path the system takes. It
 * covers the wizard shortcuts page reached from the main menu grid, the cloud sync page's labels
 * and linked step text, the search results and task view title bars, and suggestions fetched
 * through SearchManager's own query. Layout checks compare window y positions from top() with view
 * heights, so they hold in pixels for whatever screen Robolectric configures. Each test inserts
 * its own rows through App.DB before building the activity that reads them.
 */
package com.zaldanix.clusbsync.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.other.SearchableActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardCloudSyncActivity;
import com.zaldanix.clusbsync.activities.wizard.WizardShortcutsActivity;
import com.zaldanix.clusbsync.database.Tasks;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The wizard shortcuts and cloud pages, the search results, the task view and the search suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SearchWizardScreensTest extends ProgramTest
{
	/**
	 * getLocationInWindow fills x at index 0 and y at index 1, so this returns the view's y
	 * position in its window.
	 */
	private static int top(View view)
	{
		int[] aiAt = new int[2];
		view.getLocationInWindow(aiAt);
		return aiAt[1];
	}

	/** The label just above a field: the view before it (or before its row) in its parent. */
	private static CharSequence labelAbove(View field)
	{
		View row = field;
		ViewGroup parent = (ViewGroup)row.getParent();
		// A field that is the first child of its parent starts a row, so the row is used instead
		// and the label is looked for beside the row. Example: a column holding [label, row[field,
		// checkbox]] gives the row index 1, so the label is at index 0.
		if(parent.indexOfChild(row) == 0)
		{
			row = parent;
			parent = (ViewGroup)row.getParent();
		}
		// If the row is also a first child, index -1 yields no view and the test fails on the next
		// line.
		View label = parent.getChildAt(parent.indexOfChild(row) - 1);
		// A hidden view does not count as the label a user reads.
		assertTrue(label.isShown());
		return ((TextView)label).getText();
	}

	@Test
	public void shortcutsPageHasDoneAtTheBottomInsideItsLayout()
	{
		// Stores the same firstSyncSetup value that the setup wizard saves when it ends, as
		// SetupSearchTest shows, so DejaLink starts in the state the wizard leaves.
		App.setPrefLong("firstSyncSetup", 1);
		DejaLink main = Robolectric.buildActivity(DejaLink.class, new Intent(m_context, DejaLink.class)).setup().get();
		idle();
		AbsListView icons = (AbsListView)main.findViewById(R.id.GridViewIcons);
		// Clicks every grid entry whose item id is 13, passing that id as the click's id. The next
		// activity started must be the shortcuts page.
		for(int i = 0; i < icons.getAdapter().getCount(); i++)
			if(icons.getAdapter().getItemId(i) == 13)
				icons.performItemClick(null, i, 13);
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WizardShortcutsActivity.class.getName(), intent.getComponent().getClassName());

		WizardShortcutsActivity page = Robolectric.buildActivity(WizardShortcutsActivity.class, intent).setup().get();
		idle();
		View done = page.findViewById(R.id.ButtonDone);
		// Done must sit directly in its own button layout, not among the icons.
		assertEquals(R.id.linearLayoutButtonDone, ((View)done.getParent()).getId());
		assertTrue(done.isShown());
		assertTrue(((TextView)done).getText().length() > 0);
		View grid = page.findViewById(R.id.GridViewIcons);
		assertTrue(grid.isShown() && grid.getHeight() > 0);
		// Done's top must be at or below the grid's bottom edge, so the two never overlap.
		assertTrue("Done below the icons", top(done) >= top(grid) + grid.getHeight());
		// Done's bottom, measured from the content frame's top, must equal the frame's height.
		// Example: a frame at y 50 that is 700 high, with Done at y 680 and 70 high, gives 680 +
		// 70 - 50 = 700.
		assertEquals("Done at the bottom", done.getRootView().findViewById(android.R.id.content).getHeight(), top(done) + done.getHeight() - top(done.getRootView().findViewById(android.R.id.content)));
		done.performClick();
		idle();
		// Clicking Done must finish the page.
		assertTrue(page.isFinishing());
	}

	@Test
	public void cloudPageShowsItsLabelsAndStepText()
	{
		WizardCloudSyncActivity page = Robolectric.buildActivity(WizardCloudSyncActivity.class, new Intent(m_context, WizardCloudSyncActivity.class)).setup().get();
		idle();
		TextView step = (TextView)page.findViewById(R.id.TextViewStep1);
		assertTrue(step.isShown() && step.getHeight() > 0);
		// The text itself is the failure message, so a failing run shows what was rendered.
		assertTrue(step.getText().toString(), step.getText().length() > 10);
		// Exactly one URLSpan across the whole step text.
		assertEquals(1, ((Spanned)step.getText()).getSpans(0, step.length(), URLSpan.class).length);
		// Each field's visible label, found by position through labelAbove, must equal its string
		// resource.
		assertEquals(m_context.getString(R.string.cloudset_user_name), labelAbove(page.findViewById(R.id.EditTextUsername)).toString());
		assertEquals(m_context.getString(R.string.password_label), labelAbove(page.findViewById(R.id.EditTextPassword)).toString());
		assertTrue(((TextView)page.findViewById(R.id.TextViewCreateAccount)).getText().length() > 0);
		assertTrue(((TextView)page.findViewById(R.id.textViewShowPassword)).getText().length() > 0);
	}

	@Test
	public void searchResultsShowOneTitleBar() throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("subject", "Call Zebulon");
		App.DB.insertTask(values);
		// The intent is shaped as a system search: ACTION_SEARCH with the query under
		// SearchManager.QUERY.
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(m_context, SearchableActivity.class).putExtra(SearchManager.QUERY, "Zebulon");
		SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
		ListView list = (ListView)search.findViewById(android.R.id.list);
		// Results arrive later, so the test polls until the list has an adapter and at least one
		// row view.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0));
		// With no action bar, the app's own title layout is the only title bar, and it must start
		// at the very top of the content frame.
		assertNull("no window title bar", search.getActionBar());
		View title = search.findViewById(R.id.LinearLayoutTitle);
		assertTrue(title.isShown() && title.getHeight() > 0);
		assertEquals(top(search.findViewById(android.R.id.content)), top(title));
	}

	@Test
	public void taskViewStartsAtTheTop()
	{
		ContentValues values = new ContentValues();
		values.put("subject", "Order stock");
		long lID = App.DB.insertTask(values);
		// Opens the task by a content URI built from Tasks.CONTENT_URI and the new row id.
		Intent intent = new Intent(m_context, TaskViewActivity.class).setAction(Intent.ACTION_VIEW).setData(ContentUris.withAppendedId(Tasks.CONTENT_URI, lID));
		TaskViewActivity task = Robolectric.buildActivity(TaskViewActivity.class, intent).setup().get();
		idle();
		View title = task.findViewById(R.id.LinearLayoutTitle);
		assertTrue(title.getHeight() > 0);
		assertEquals(top(task.findViewById(android.R.id.content)), top(title));
		TextView subject = (TextView)task.findViewById(R.id.TextViewSubject);
		assertEquals("Order stock", subject.getText().toString());
		// The subject must start within 20 px of the title bar's bottom. With the title at 0 and
		// 48 high, the subject's top must be below 68.
		assertTrue(top(subject) < top(title) + title.getHeight() + 20);
	}

	@Test
	public void systemSuggestionsListMatchingRecords() throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("firstName", "Zebulon");
		values.put("lastName", "Quirk");
		values.put("fullName", "Zebulon Quirk");
		values.put("displayText", "Quirk, Zebulon");
		App.DB.insertContact(values);
		values = new ContentValues();
		values.put("subject", "Call Zebulon");
		App.DB.insertTask(values);

		// The searchable as the system reads it from the manifest, and the query it sends from it
		ActivityInfo info = m_context.getPackageManager().getActivityInfo(new ComponentName(m_context, SearchableActivity.class), PackageManager.GET_META_DATA);
		// getActivityMetaData is not public in the SDK, so it is reached through reflection. It is
		// static, hence invoke with a null target, and it reads the searchable metadata from the
		// activity info as the system does.
		Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class);
		read.setAccessible(true);
		SearchableInfo searchable = (SearchableInfo)read.invoke(null, m_context, info, 0);
		assertNotNull(searchable);
		// getSuggestions is also hidden from the SDK. It runs the suggestion query SearchManager
		// builds from the searchable info and the typed text.
		Method suggest = SearchManager.class.getMethod("getSuggestions", SearchableInfo.class, String.class);
		// "Zebu" is a prefix of text in both inserted records, so each should come back.
		Cursor cursor = (Cursor)suggest.invoke(m_context.getSystemService(Context.SEARCH_SERVICE), searchable, "Zebu");
		assertNotNull("the provider answers the system's query", cursor);
		Set<String> found = new HashSet<String>();
		int iText = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
		// Collects the first suggestion text of every row. A set ignores row order and any extra
		// rows.
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			found.add(cursor.getString(iText));
		cursor.close();
		assertTrue(found.toString(), found.contains("Quirk, Zebulon"));
		assertTrue(found.toString(), found.contains("Call Zebulon"));
	}
}
