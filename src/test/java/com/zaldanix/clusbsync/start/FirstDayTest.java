/*
 * Launches the main screen as a fresh install would, from the package's launch intent, and
 * collects the text of every dialog still showing to check that none carries the backup folder
 * prompt. texts walks each dialog's view tree depth first and gathers every TextView's text, so
 * the prompt is found wherever it sits in the layout.
 */
package com.zaldanix.clusbsync.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The first start of a fresh install asks for no backup folder (that waits a day). */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class FirstDayTest extends ProgramTest
{
	@Test
	public void firstStartShowsNoBackupFolderPrompt()
	{
		Robolectric.buildActivity(DejaLink.class, m_context.getPackageManager().getLaunchIntentForPackage(m_context.getPackageName())).setup();
		idle();
		assertNotNull(App.DB);
		List<String> texts = new ArrayList<String>();
		for(Dialog dialog : ShadowDialog.getShownDialogs())
			if(dialog.isShowing())
				texts(dialog.getWindow().getDecorView(), texts);
		// Whole texts are compared, so the prompt is caught only as the exact resource string.
		assertTrue(texts.toString(), !texts.contains(m_context.getString(R.string.backups_require_public_folder)));
	}

	private static void texts(View view, List<String> into)
	{
		if(view instanceof TextView)
			into.add(((TextView)view).getText().toString());
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				texts(((ViewGroup)view).getChildAt(i), into);
	}
}
