/*
 * Builds, per history entry type, the list of results a user can pick for that entry. Each option
 * pairs a localized label with a History.RESULT_ code. getAll returns a new list on every call.
 * HistoryMiniDialog fills its result spinner from this list and hides the spinner when the list is
 * empty. It then reads the chosen option's m_lId back as the value for the entry's "result"
 * column.
 */
package com.zaldanix.clusbsync.options;

import android.content.Context;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;

/**
 * One result a history entry of a given type can have (the "result" column of the history table,
 * History.RESULT_*), with the name shown for it.
 */
public class HistoryResultOption extends Utility.SpinnerItem
{
	/**
	 * lId is the History.RESULT_ code that callers read back as m_lId and store. sName is only the
	 * text shown for it.
	 */
	public HistoryResultOption(String sName, long lId)
	{
		super(sName, lId);
	}
	
	/**
	 * Returns the results offered for a history entry of type iType (History.TYPE_*), in list
	 * order. Opportunities and business projects have none.
	 */
	public static ArrayList<HistoryResultOption> getAll(Context context, int iType)
	{
		ArrayList<HistoryResultOption> list = new ArrayList<HistoryResultOption>();
		
		// A type matched by no case adds nothing, so the caller gets an empty list rather than
		// null.
		switch (iType)
		{
			// Every non-empty list starts with the RESULT_COMPLETED code, so that code is the
			// spinner's first, default choice.
			case History.TYPE_CALL:
				list.add(new HistoryResultOption(context.getString(R.string.history_result_completed), History.RESULT_COMPLETED));
				list.add(new HistoryResultOption(context.getString(R.string.history_result_attempted), History.RESULT_ATTEMPTED));
				list.add(new HistoryResultOption(context.getString(R.string.history_result_left_message), History.RESULT_LEFT_MESSAGE));
				list.add(new HistoryResultOption(context.getString(R.string.history_result_received), History.RESULT_RECEIVED));
				break;
			case History.TYPE_EMAIL:
			case History.TYPE_SMS_MMS:
			case History.TYPE_FAX:
				// For these message types, "sent" is stored as RESULT_COMPLETED, so sent and
				// completed share one code in the history table.
				list.add(new HistoryResultOption(context.getString(R.string.history_result_sent), History.RESULT_COMPLETED));
				list.add(new HistoryResultOption(context.getString(R.string.history_result_received), History.RESULT_RECEIVED));
				list.add(new HistoryResultOption(context.getString(R.string.history_result_failed), History.RESULT_FAILED));
				list.add(new HistoryResultOption(context.getString(R.string.history_result_erased), History.RESULT_ERASED));
				break;
			case History.TYPE_EVENT:
			case History.TYPE_TASK:
				list.add(new HistoryResultOption(context.getString(R.string.history_result_completed), History.RESULT_COMPLETED));
				list.add(new HistoryResultOption(context.getString(R.string.history_result_attempted), History.RESULT_ATTEMPTED));
				list.add(new HistoryResultOption(context.getString(R.string.history_result_failed), History.RESULT_FAILED));
				break;
			case History.TYPE_NOTE:
				// A note offers a single result, so the user has no real choice there.
				list.add(new HistoryResultOption(context.getString(R.string.history_result_completed), History.RESULT_COMPLETED));
				break;
			case History.TYPE_OTHER:
				list.add(new HistoryResultOption(context.getString(R.string.history_result_completed), History.RESULT_COMPLETED));
				list.add(new HistoryResultOption(context.getString(R.string.history_result_letter_sent), History.RESULT_LETTER_SENT));
				list.add(new HistoryResultOption(context.getString(R.string.history_result_attachment), History.RESULT_ATTACHMENT));
				list.add(new HistoryResultOption(context.getString(R.string.history_result_auto_attach), History.RESULT_AUTO_ATTACH));
				break;
		}
		
		return list;
	}
}
