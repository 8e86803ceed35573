/*
 * Robolectric tests that drive real screens and check how their dialogs lay out. The first test
 * creates two memos through the memo edit screen, long-presses the first list row and checks each
 * row of the option dialog against its adapter item. The second opens the dialog behind the event
 * start time button and the task location search button, then walks each dialog's view tree.
 * shown() must come after the action that opens a dialog. collectUnreachable gathers faults into a
 * list that assertReachable prints if the check fails.
 */
package com.zaldanix.clusbsync.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.ShadowActivityDialogs;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.memos.MemoActivity;
import com.zaldanix.clusbsync.activities.memos.MemosListActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The option dialog of long presses and menus lays out a row per option; the pickers keep their
 * controls inside their windows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityDialogs.class)
public class SharedDialogsTest extends ProgramTest
{
	/**
	 * Builds the edit screen from an insert intent, types the subject and finishes the screen. The
	 * list test later expects these memos as rows, so finishing the screen must store the memo.
	 */
	private void addMemo(String sSubject)
	{
		MemoActivity edit = Robolectric.buildActivity(MemoActivity.class, new Intent(Intent.ACTION_INSERT).setClass(m_context, MemoActivity.class)).setup().get();
		((EditText)edit.findViewById(R.id.memo_subject)).setText(sSubject);
		edit.finish();
		// Lets the work started by finish() run before the caller goes on.
		idle();
	}

	/**
	 * Runs idle() first so a dialog opened by the previous click has appeared.
	 */
	private static Dialog shown()
	{
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Stops the test here when the click opened nothing or the dialog has already closed,
		// rather than at a later cast.
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void optionMenuLaysOutARowPerOptionWithItsLabel()
	{
		addMemo("Garden plan");
		addMemo("Car service");
		MemosListActivity list = Robolectric.buildActivity(MemosListActivity.class, new Intent(m_context, MemosListActivity.class)).setup().get();
		idle();
		((ListView)list.findViewById(android.R.id.list)).getChildAt(0).performLongClick();
		ListView options = (ListView)shown().findViewById(R.id.ListViewOptions);
		// Converts the 24dp slack used below to pixels; at density 1.5 it is 36 px.
		float fDensity = m_context.getResources().getDisplayMetrics().density;
		// With at least two options, the row checks cover more than one row and the overlap check
		// below runs at least once.
		assertTrue(options.getAdapter().getCount() >= 2);
		// Equal counts mean every option is laid out at once and none is scrolled out of the list.
		assertEquals(options.getAdapter().getCount(), options.getChildCount());
		for(int i = 0; i < options.getChildCount(); i++)
		{
			View row = options.getChildAt(i);
			GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)options.getAdapter().getItem(i);
			assertEquals(option.m_sLabel, ((TextView)row.findViewById(R.id.TextViewOption)).getText().toString());
			// As tall as its lines of text, with no other view stacked in the row
			int iLines = row.findViewById(R.id.TextViewOption).getHeight() + (row.findViewById(R.id.LinearLayoutSelection).isShown() ? row.findViewById(R.id.TextViewSelection).getHeight() : 0);
			// Height must be positive and at most the label height, plus the selection line when
			// it shows, plus 24dp. For example, a 40 px label with no selection line at density 2
			// allows up to 88 px.
			assertTrue(option.m_sLabel + " height " + row.getHeight(), row.getHeight() > 0 && row.getHeight() <= iLines + 24 * fDensity);
			// Rows may not overlap: each top is at or below the bottom of the row before; the
			// first row has nothing to compare.
			assertTrue(option.m_sLabel + " below the one before", i == 0 || row.getTop() >= options.getChildAt(i - 1).getBottom());
			// The icon view shows exactly when the option carries a drawable.
			assertEquals(option.m_sLabel + " icon", option.m_cIconDrawable != null, row.findViewById(R.id.ImageViewIcon).isShown());
			assertFalse(option.m_sLabel + " check box", row.findViewById(R.id.checkBoxCheck).isShown());
		}
	}

	/** Adds each shown button or text field under view that lies outside the window, or has no size or label, to faults. */
	private static void collectUnreachable(View view, int iWidth, int iHeight, List<String> faults)
	{
		// Visits children before the view itself, so faults are listed from the leaves upward.
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				collectUnreachable(((ViewGroup)view).getChildAt(i), iWidth, iHeight, faults);
		// isShown is false for a view whose parent is hidden, so whole hidden branches add
		// nothing.
		if(!view.isShown() || !(view instanceof Button || view instanceof EditText))
			return;
		int[] aiAt = new int[2];
		view.getLocationInWindow(aiAt);
		// getResourceEntryName throws for a view with no id, so every shown button or field
		// checked here needs one.
		String sName = view.getResources().getResourceEntryName(view.getId());
		// Uses window coordinates: a control at x 300 with width 120 in a 400-wide window ends at
		// 420 and is reported. A blank button label is checked only when the control is in bounds.
		if(view.getWidth() <= 0 || view.getHeight() <= 0 || aiAt[0] < 0 || aiAt[1] < 0 || aiAt[0] + view.getWidth() > iWidth || aiAt[1] + view.getHeight() > iHeight)
			faults.add(sName + " at " + aiAt[0] + "," + aiAt[1] + " " + view.getWidth() + "x" + view.getHeight());
		else if(view instanceof Button && ((Button)view).getText().toString().trim().isEmpty())
			faults.add(sName + " has no label");
	}

	private static void assertReachable(Dialog dialog)
	{
		// The decor view spans the dialog's whole window, so its size bounds every control.
		View root = dialog.getWindow().getDecorView();
		List<String> faults = new ArrayList<String>();
		collectUnreachable(root, root.getWidth(), root.getHeight(), faults);
		assertTrue(dialog.getClass().getSimpleName() + ": " + faults, faults.isEmpty());
	}

	@Test
	public void pickersKeepTheirControlsInTheirWindows()
	{
		EventActivity event = Robolectric.buildActivity(EventActivity.class, new Intent(Intent.ACTION_INSERT).setClass(m_context, EventActivity.class)).setup().get();
		idle();
		// Opens the dialog from the start time button of a new event.
		event.findViewById(R.id.event_start_time_button).performClick();
		assertReachable(shown());

		TaskActivity task = Robolectric.buildActivity(TaskActivity.class, new Intent(Intent.ACTION_INSERT).setClass(m_context, TaskActivity.class)).setup().get();
		idle();
		// Opens the dialog from the location search image of a new task.
		task.findViewById(R.id.imageLocationPickerSearch).performClick();
		assertReachable(shown());
	}
}
