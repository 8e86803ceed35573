/*
 * Robolectric tests that start the app's screens, either from an intent or through a main menu
 * icon, and check their laid-out geometry. They check that icons sit before their labels on one
 * line, that dialog buttons lie inside the window, that lists show their rows, and that taps reach
 * the intended views. start() builds an activity through setup() and calls idle(). startMainMenu()
 * sets two preferences before launching and keeps the activity in m_main, which fromMainMenu()
 * then asks for the intent its icon click started. Positions come from getLocationInWindow, so all
 * comparisons are in window coordinates. Several tests seed the database before opening the screen
 * that shows those records.
 */
package com.zaldanix.clusbsync.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.categories.CategoryEditActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseCurrencyList;
import com.zaldanix.clusbsync.activities.memos.MemoActivity;
import com.zaldanix.clusbsync.activities.memos.MemoViewActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.other.ImageActivity;
import com.zaldanix.clusbsync.activities.settings.DisplaySizeActivity;
import com.zaldanix.clusbsync.activities.settings.FontSettingsActivity;
import com.zaldanix.clusbsync.activities.settings.PriorityStringList;
import com.zaldanix.clusbsync.activities.tasks.TaskViewActivity;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.dialogs.HistoryMiniDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Options screen, the side menu, the title bar and the smaller screens and dialogs lay out what
 * they hold with their controls in reach.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest extends ProgramTest
{
	/**
	 * Set by startMainMenu; fromMainMenu reads the next started intent from it, so it must be set
	 * before that read.
	 */
	private DejaLink m_main;

	private <T extends Activity> T start(Class<T> cls, Intent intent)
	{
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	private DejaLink startMainMenu()
	{
		// Both preference calls come before the launch, so the main activity is created with them
		// in place.
		App.setPrefLong("firstSyncSetup", 1);
		App.DB.checkCommitPrefs(true);
		// Uses the package's launch intent, so the activity started is the one the launcher would
		// open.
		m_main = start(DejaLink.class, m_context.getPackageManager().getLaunchIntentForPackage(m_context.getPackageName()));
		return m_main;
	}

	/** The screen that the main menu icon lIcon starts. */
	private Activity fromMainMenu(long lIcon) throws Exception
	{
		// Finds the icon by adapter item id rather than position, so callers pass an id and do not
		// depend on the icon order.
		AbsListView grid = (AbsListView)startMainMenu().findViewById(R.id.GridViewIcons);
		ListAdapter icons = grid.getAdapter();
		for(int i = 0; i < icons.getCount(); i++)
			if(icons.getItemId(i) == lIcon)
				grid.performItemClick(null, i, lIcon);
		idle();
		// If no item had the id lIcon, nothing was clicked, no intent is recorded and the check
		// below fails.
		Intent next = shadowOf(m_main).getNextStartedActivity();
		assertNotNull("icon " + lIcon, next);
		// Loads the target class from the intent's component name and starts it with that same
		// intent, extras included.
		return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	private static int[] at(View view)
	{
		// Index 0 holds x and index 1 holds y, both relative to the window.
		int[] aiAt = new int[2];
		view.getLocationInWindow(aiAt);
		return aiAt;
	}

	/** Icon and label shown on one line, the icon before the label. */
	private static void assertBeside(String sWhat, View icon, View label)
	{
		// Requiring a positive size keeps a collapsed view from passing the position checks below.
		assertTrue(sWhat + " icon shown", icon.isShown() && icon.getWidth() > 0 && icon.getHeight() > 0);
		assertTrue(sWhat + " label shown", label.isShown() && label.getWidth() > 0 && label.getHeight() > 0);
		int[] aiIcon = at(icon), aiLabel = at(label);
		// The icon's right edge must not pass the label's left edge: an icon at x 16 with width 48
		// ends at 64, so the label must start at 64 or later.
		assertTrue(sWhat + " icon before its label", aiIcon[0] + icon.getWidth() <= aiLabel[0]);
		// The two vertical ranges must overlap, so each top lies above the other's bottom; an icon
		// centred beside a taller label passes.
		assertTrue(sWhat + " icon and label on one line", aiIcon[1] < aiLabel[1] + label.getHeight() && aiLabel[1] < aiIcon[1] + icon.getHeight());
	}

	/** A tap where the view shows on the screen, as the finger gives it. */
	private static void tap(Activity activity, View view)
	{
		int[] aiAt = at(view);
		// Aims at the centre: a view at 100,40 of size 60x20 is tapped at 130,50.
		float fX = aiAt[0] + view.getWidth() / 2f, fY = aiAt[1] + view.getHeight() / 2f;
		long lNow = SystemClock.uptimeMillis();
		// Sends the event through the activity's dispatch, so it is hit-tested as a finger touch
		// would be. A view covering the target would take the tap, which performClick would not
		// reveal.
		activity.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, fX, fY, 0));
		// Sends the up event 50 ms after the down, far below the platform's long-press timeout.
		activity.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, fX, fY, 0));
		idle();
	}

	/**
	 * Walks the tree from the leaves up and reports each shown button with no size or with an edge
	 * outside the iWidth by iHeight window. Text fields are not bounds-checked here.
	 */
	private static void collectReachFaults(View view, int iWidth, int iHeight, List<String> faults)
	{
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				collectReachFaults(((ViewGroup)view).getChildAt(i), iWidth, iHeight, faults);
		if(!view.isShown() || !(view instanceof Button))
			return;
		int[] aiAt = at(view);
		if(view.getWidth() <= 0 || view.getHeight() <= 0 || aiAt[0] < 0 || aiAt[1] < 0 || aiAt[0] + view.getWidth() > iWidth || aiAt[1] + view.getHeight() > iHeight)
			faults.add(view.getResources().getResourceEntryName(view.getId()) + " at " + aiAt[0] + "," + aiAt[1]);
	}

	/** Each shown button of the dialog lies in its window, and each text field has a label beside or above it. */
	private static void assertReadsAndReaches(Dialog dialog, int iFieldsToLabel)
	{
		View root = dialog.getWindow().getDecorView();
		List<String> faults = new ArrayList<String>();
		collectReachFaults(root, root.getWidth(), root.getHeight(), faults);
		assertTrue(dialog.getClass().getSimpleName() + ": " + faults, faults.isEmpty());
		// A field counts as labelled only when the sibling just before it in the same parent is a
		// shown, non-empty TextView that is not itself a field. A label placed after the field or
		// in another parent does not count.
		int iLabelled = 0;
		for(EditText field : fields(root, new ArrayList<EditText>()))
		{
			// Assumes each field's parent is a ViewGroup, as any view parent inside a view tree
			// is.
			ViewGroup parent = (ViewGroup)field.getParent();
			int iIndex = parent.indexOfChild(field);
			View before = iIndex > 0 ? parent.getChildAt(iIndex - 1) : null;
			if(before instanceof TextView && !(before instanceof EditText) && ((TextView)before).getText().length() > 0 && before.isShown())
				iLabelled++;
		}
		// Counts must match exactly, so an extra labelled field fails just as a missing one does.
		assertEquals(dialog.getClass().getSimpleName() + " labelled fields", iFieldsToLabel, iLabelled);
	}

	/**
	 * Collects shown fields parent-first in tree order into found and returns that same list.
	 * Callers can then pass a new list and use the result in one expression.
	 */
	private static List<EditText> fields(View view, List<EditText> found)
	{
		if(view instanceof EditText && view.isShown())
			found.add((EditText)view);
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				fields(((ViewGroup)view).getChildAt(i), found);
		return found;
	}

	@Test
	public void optionsScreenShowsEachOptionsIconBesideItsLabel() throws Exception
	{
		// Starts whatever screen icon 6 opens and expects at least six laid-out rows.
		Activity options = fromMainMenu(6);
		ListView list = (ListView)options.findViewById(R.id.ListViewOptions);
		assertTrue(list.getChildCount() >= 6);
		for(int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			TextView label = (TextView)row.findViewById(R.id.TextViewName);
			assertBeside(label.getText().toString(), row.findViewById(R.id.ImageViewIcon), label);
		}
	}

	@Test
	public void sideMenuShowsEachEntrysIconBesideItsLabelAndATapBesideItClosesIt()
	{
		DejaLink main = startMainMenu();
		main.findViewById(R.id.LinearLayoutTitle).findViewById(R.id.ImageViewSideMenu).performClick();
		idle();
		View sideMenu = main.findViewById(R.id.sideMenu);
		ViewGroup entries = (ViewGroup)sideMenu.findViewById(R.id.linearLayoutEntries);
		assertTrue(entries.getChildCount() >= 10);
		// Checks only the first six entries, although at least ten must exist.
		for(int i = 0; i < 6; i++)
		{
			View entry = entries.getChildAt(i);
			TextView label = (TextView)entry.findViewById(R.id.textViewName);
			assertBeside(label.getText().toString(), entry.findViewById(R.id.imageViewIcon), label);
		}

		// The menu takes the width of its entries, so a tap on the screen beside it closes it
		View screen = main.findViewById(R.id.GridViewIcons);
		// The menu must stay under three quarters of the grid's width, so on a 480 px grid it is
		// narrower than 360 px.
		assertTrue("menu width " + sideMenu.getWidth(), sideMenu.getWidth() < screen.getWidth() * 3 / 4);
		int[] aiScreen = at(screen);
		// Aims 10 px inside the grid's right edge, halfway down, where the narrow menu leaves the
		// screen open.
		float fX = aiScreen[0] + screen.getWidth() - 10, fY = aiScreen[1] + screen.getHeight() / 2f;
		long lNow = SystemClock.uptimeMillis();
		// Sends only a down event, so the menu must close on the touch down alone.
		main.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, fX, fY, 0));
		idle();
		// Checks the scroll view inside sideMenu; that inner view is the one hidden or shown.
		assertEquals(View.GONE, sideMenu.findViewById(R.id.scrollViewSideMenu).getVisibility());
	}

	@Test
	public void titleBarButtonsAnswerATapOnTheirIcons()
	{
		// The home icon opens the side menu
		DejaLink main = startMainMenu();
		View sideMenu = main.findViewById(R.id.sideMenu);
		// Uses a real tap, so the home icon must receive the touch at its on-screen spot.
		tap(main, main.findViewById(R.id.ImageViewHome));
		assertEquals(View.VISIBLE, sideMenu.findViewById(R.id.scrollViewSideMenu).getVisibility());

		// The add icon of a list adds a record
		MemosListActivity memos = start(MemosListActivity.class, new Intent(m_context, MemosListActivity.class));
		View add = memos.findViewById(R.id.ImageViewAdd2);
		assertTrue(add.isShown());
		tap(memos, add);
		Intent next = shadowOf(memos).getNextStartedActivity();
		assertNotNull("the add icon starts the edit screen", next);
		// The add icon must start the memo edit screen with an insert action.
		assertEquals(MemoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.ACTION_INSERT, next.getAction());

		// The title takes the width the buttons leave
		View title = memos.findViewById(R.id.TextViewTitle);
		View bar = memos.findViewById(R.id.LinearLayoutTitle);
		// The title must be wider than a quarter of the bar: a 480 px bar needs more than 120 px.
		assertTrue("title width " + title.getWidth(), title.getWidth() > bar.getWidth() / 4 && title.getHeight() > 0);
	}

	@Test
	public void displaySizePickerShowsEachScreensChoicesUnderItsPart()
	{
		Activity picker = start(DisplaySizeActivity.class, new Intent(m_context, DisplaySizeActivity.class));
		int iWidth = picker.getWindow().getDecorView().getWidth();
		Set<String> listParts = new HashSet<String>();
		// Every display entry needs a row with its resId in this picker, or the lookups below
		// fail.
		for(FontSettingsActivity.DisplayEntry entry : FontSettingsActivity.DisplayEntry.getAll())
		{
			View row = picker.findViewById(entry.resId);
			String sLabel = ((TextView)row.findViewById(R.id.textLabel)).getText().toString();
			// Its three sizes side by side within the screen
			View first = row.findViewById(R.id.sizeBusiness), last = row.findViewById(R.id.sizeMicro);
			// A shared top for the delightful and business sizes, with micro ending inside the
			// decor width, places the choices on one line within the screen.
			assertEquals(sLabel, row.findViewById(R.id.sizeDelightful).getTop(), first.getTop());
			assertTrue(sLabel + " choices within the screen", at(last)[0] + last.getWidth() <= iWidth && last.getWidth() > 0);

			// The part it belongs to heads it
			ViewGroup parent = (ViewGroup)row.getParent();
			String sPart = null;
			// Scans earlier siblings backwards for the nearest TextView with no id; headings are
			// told apart only by having no id.
			for(int i = parent.indexOfChild(row) - 1; i >= 0 && sPart == null; i--)
				if(parent.getChildAt(i).getId() == View.NO_ID && parent.getChildAt(i) instanceof TextView)
					sPart = ((TextView)parent.getChildAt(i)).getText().toString();
			assertNotNull(sLabel + " has a heading", sPart);
			if(entry.iType == DisplaySizeActivity.TYPE_LIST)
				listParts.add(sPart);
		}
		// Headings of list-type entries must be six different texts, so two list entries under one
		// heading count once and fail the count.
		assertEquals("each list under its own part", 6, listParts.size());
	}

	@Test
	public void colourPickerLaysOutItsColoursInRowsWithinItsWindow()
	{
		CategoryEditActivity edit = start(CategoryEditActivity.class, new Intent(m_context, CategoryEditActivity.class).setAction(Intent.ACTION_INSERT));
		edit.findViewById(R.id.ButtonColor).performClick();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		GridView grid = (GridView)picker.findViewById(R.id.GridView01);
		// Every colour laid out means none is scrolled out of the grid.
		assertEquals("every colour shown", grid.getAdapter().getCount(), grid.getChildCount());
		View first = grid.getChildAt(0), second = grid.getChildAt(1), last = grid.getChildAt(grid.getChildCount() - 1);
		assertEquals("colours side by side", first.getTop(), second.getTop());
		// The first cell ends before the second begins on the same top, so the grid has at least
		// two columns.
		assertTrue(first.getWidth() > 0 && first.getHeight() > 0 && first.getRight() <= second.getLeft());
		int iWindow = picker.getWindow().getDecorView().getHeight();
		// The last cell's bottom must fit inside the dialog window's height.
		assertTrue("last colour at " + at(last)[1], at(last)[1] + last.getHeight() <= iWindow);

		// A tap on a colour picks it
		last.findViewById(R.id.LinearLayoutCategory).performClick();
		// The click goes to the cell's inner layout, and the dialog must then close.
		assertFalse(picker.isShowing());
	}

	@Test
	public void templateListShowsARowPerTemplateUnderItsType() throws Exception
	{
		// Seeds two templates with record types 1 and 3; each data field is JSON holding only the
		// subject.
		for(String[] template : new String[][] { {"Supplier", "1"}, {"Order stock", "3"} })
		{
			ContentValues values = new ContentValues();
			values.put("name", template[0]);
			values.put("recordType", Integer.parseInt(template[1]));
			values.put("data", "{\"subject\":\"" + template[0] + "\"}");
			// insertTemplate must return a positive row id.
			assertTrue(App.DB.insertTemplate(values) > 0);
		}
		Activity templates = fromMainMenu(17);
		ExpandableListView list = (ExpandableListView)templates.findViewById(android.R.id.list);
		List<String> shown = new ArrayList<String>();
		for(int i = 0; i < list.getChildCount(); i++)
		{
			TextView name = (TextView)list.getChildAt(i).findViewById(R.id.textViewName);
			// Skips rows that lack textViewName, since the lookup returns null there, and also
			// skips names hidden or collapsed to zero height.
			if(name != null && name.isShown() && name.getHeight() > 0)
				shown.add(name.getText().toString());
		}
		assertTrue(shown.toString(), shown.contains("Supplier") && shown.contains("Order stock"));
	}

	@Test
	public void directModeMainScreenShowsItsIconsAndItsSyncButton()
	{
		// Writes uiMode 5 and calls getUIMode with true before the main screen starts, so the
		// screen is built in that mode.
		App.setPrefLong("uiMode", 5);
		App.getUIMode(m_context, true);
		DejaLink main = startMainMenu();
		AbsListView icons = (AbsListView)main.findViewById(R.id.GridViewIcons);
		assertTrue(icons.getChildCount() > 0 && icons.getChildAt(0).getHeight() > 0);
		View sync = main.findViewById(R.id.imageViewSync);
		// The sync image must be shown, have a height and carry a click listener.
		assertTrue(sync.isShown() && sync.getHeight() > 0 && sync.hasOnClickListeners());

		// The mode line offers the modes
		main.findViewById(R.id.linearLayoutMode).performClick();
		idle();
		// Clicking the mode line must show a dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void addressAndHistoryDialogsLabelTheirFieldsWithTheirButtonsInReach()
	{
		ContactEditActivity contact = start(ContactEditActivity.class, new Intent(Intent.ACTION_INSERT).setClass(m_context, ContactEditActivity.class));
		contact.findViewById(R.id.editTextWorkAddress).performClick();
		idle();
		// The work address field opens a dialog that must label eight fields and keep its buttons
		// in the window.
		assertReadsAndReaches(ShadowDialog.getLatestDialog(), 8);

		// With these two preferences set, ticking the completed box opens a dialog whose OK leads
		// to a HistoryMiniDialog, as asserted below.
		App.setPrefBool("historyUseCompletionDialog", true);
		App.setPrefLong("historyAddAfterCompletion", 1);
		ContentValues task = new ContentValues();
		task.put("subject", "Phone the landlord");
		// Appends the id returned by insertTask to the tasks content URI to build the view intent.
		Uri uri = Uri.withAppendedPath(Tasks.CONTENT_URI, Long.toString(App.DB.insertTask(task)));
		TaskViewActivity view = start(TaskViewActivity.class, new Intent(Intent.ACTION_VIEW, uri).setClass(m_context, TaskViewActivity.class));
		view.findViewById(R.id.CheckBoxCompleted).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		idle();
		Dialog mini = ShadowDialog.getLatestDialog();
		assertTrue(mini instanceof HistoryMiniDialog);
		assertReadsAndReaches(mini, 1);
	}

	@Test
	public void imageScreenShowsThePictureAndItsLabelsButtonListsEachLabel() throws Exception
	{
		org.json.JSONArray labels = new org.json.JSONArray();
		labels.put(ImageActivity.createLabel("A", "Corner shop", Color.RED));
		labels.put(ImageActivity.createLabel("B", "Post office", Color.BLUE));
		// A blank 200x150 bitmap encoded as PNG; the quality argument is ignored for PNG.
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(200, 150, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		// As BaseActivity.showImageActivity sends it
		Intent intent = new Intent(m_context, ImageActivity.class).putExtra("extraImageData", png.toByteArray())
			.putExtra("extraImageButtonEnabled", true).putExtra("extraImageButtonLabels", labels.toString());
		ImageActivity image = start(ImageActivity.class, intent);
		View content = image.findViewById(android.R.id.content);
		// The picture must take more than half the content height.
		assertTrue(image.findViewById(R.id.imageView1).getHeight() > content.getHeight() / 2);
		Button button = (Button)image.findViewById(R.id.buttonLabels);
		assertEquals(m_context.getString(R.string.labels), button.getText().toString());
		// The labels button must be shown with its bottom inside the content view.
		assertTrue(button.isShown() && at(button)[1] + button.getHeight() <= content.getBottom());

		button.performClick();
		idle();
		ListView list = (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.listViewLabels);
		// One list row for each of the two labels put above, each tag shown before its
		// description.
		assertEquals(2, list.getChildCount());
		for(int i = 0; i < 2; i++)
		{
			View row = list.getChildAt(i);
			TextView description = (TextView)row.findViewById(R.id.textViewDescription);
			assertBeside(description.getText().toString(), row.findViewById(R.id.textViewLabel), description);
		}
	}

	@Test
	public void attachmentRowsShowTheNameBesideItsIconOrItsDeleteButton() throws Exception
	{
		java.io.File report = new java.io.File(m_context.getCacheDir(), "report.txt");
		// Writes a small file to the cache directory so it can be attached by file URI.
		java.nio.file.Files.write(report.toPath(), "quarterly numbers".getBytes("UTF-8"));
		MemoActivity edit = start(MemoActivity.class, new Intent(Intent.ACTION_INSERT).setClass(m_context, MemoActivity.class));
		((EditText)edit.findViewById(R.id.memo_subject)).setText("Garden plan");
		View control = edit.findViewById(R.id.attachmentListControl);
		control.findViewById(R.id.buttonAddAttachment).performClick();
		idle();
		ListView sources = (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.ListViewOptions);
		int iDocuments = 0;
		// Steps through the source options until one's text contains the documents string.
		while(!sources.getAdapter().getItem(iDocuments).toString().contains(m_context.getString(R.string.documents)))
			iDocuments++;
		shadowOf(sources).performItemClick(iDocuments);
		idle();
		// Answers the request that the option started with RESULT_OK and the file URI, as a
		// document picker would.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
		idle();
		View row = ((ViewGroup)control.findViewById(R.id.linearLayoutAttachmentList)).getChildAt(0);
		// The code takes the name field's id away once filled
		EditText name = fields(row, new ArrayList<EditText>()).get(0);
		assertEquals("report.txt", name.getText().toString());
		// The name field comes first and the delete image after it on the same line.
		assertBeside("report.txt", name, row.findViewById(R.id.ImageViewAttachmentDelete));
		// Finishing the edit screen must store the memo, which the query below finds by its
		// subject.
		edit.finish();
		idle();

		// Reads the new memo's id to build the view URI, and closes the cursor once the id is
		// read.
		android.database.Cursor memo = App.DB.getMemos(new String[] {"_id"}, "subject=?", new String[] {"Garden plan"}, null);
		assertTrue(memo.moveToFirst());
		Uri uri = Uri.withAppendedPath(Memos.CONTENT_URI, Long.toString(memo.getLong(0)));
		memo.close();
		MemoViewActivity view = start(MemoViewActivity.class, new Intent(Intent.ACTION_VIEW, uri).setClass(m_context, MemoViewActivity.class));
		row = ((ViewGroup)view.findViewById(R.id.linearLayoutAttachmentList)).getChildAt(0);
		TextView shown = (TextView)row.findViewById(R.id.textViewAttachmentName);
		assertEquals("report.txt", shown.getText().toString());
		assertBeside("report.txt", row.findViewById(R.id.imageViewAttachmentIcon), shown);
	}

	@Test
	public void contactsLinkedRecordsShowTheirIconBesideTheirText()
	{
		ContentValues contact = new ContentValues();
		contact.put("firstName", "Zebulon");
		contact.put("lastName", "Quirk");
		contact.put("fullName", "Zebulon Quirk");
		long lContact = App.DB.insertContact(contact);
		ContentValues memo = new ContentValues();
		memo.put("subject", "Notes on the engine");
		// Links the memo to the contact by placing the contact's id between semicolons; id 12
		// gives ";12;".
		memo.put("multiContactIds", ";" + lContact + ";");
		App.DB.insert(Memos.CONTENT_URI, memo);
		Uri uri = Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lContact));
		ContactViewActivity view = start(ContactViewActivity.class, new Intent(Intent.ACTION_VIEW, uri).setClass(m_context, ContactViewActivity.class));
		view.findViewById(R.id.LinearLayoutAll).performClick();
		ListView links = (ListView)view.findViewById(R.id.ListViewLinks);
		// The links list fills after the click, so the loop calls waitABit for up to 10 seconds
		// until a row appears.
		for(long lEnd = System.currentTimeMillis() + 10000; links.getChildCount() == 0 && System.currentTimeMillis() < lEnd; )
			waitABit();
		// If no row arrived in time, getChildAt(0) returns null and the lookup on the next line
		// fails.
		View row = links.getChildAt(0);
		TextView text = (TextView)row.findViewById(R.id.TextViewTop);
		assertEquals("Notes on the engine", text.getText().toString());
		assertBeside(text.getText().toString(), row.findViewById(R.id.ImageViewIcon), text);
	}

	@Test
	public void priorityAndCurrencyListsShowTheirEntriesUnderTheTitle()
	{
		Activity priorities = start(PriorityStringList.class, new Intent(m_context, PriorityStringList.class));
		ListView list = (ListView)priorities.findViewById(android.R.id.list);
		// The list must be taller than half the content, with the filter field hidden.
		assertTrue("list height " + list.getHeight(), list.getHeight() > priorities.findViewById(android.R.id.content).getHeight() / 2);
		assertFalse(priorities.findViewById(R.id.EditTextFilter).isShown());
		assertTrue(list.getChildCount() > 0 && list.getChildAt(0).getHeight() > 0);

		// A currency's symbol and its example amount on one line
		Activity currencies = start(ExpenseCurrencyList.class, new Intent(m_context, ExpenseCurrencyList.class));
		View row = ((ListView)currencies.findViewById(android.R.id.list)).getChildAt(0);
		// The first currency's name must sit before its example amount on one line.
		assertBeside("currency", row.findViewById(R.id.textViewName), row.findViewById(R.id.textViewExample));
	}
}
