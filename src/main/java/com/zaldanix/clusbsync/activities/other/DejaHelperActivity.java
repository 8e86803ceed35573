package com.zaldanix.clusbsync.activities.other;

import android.app.Activity;
import android.os.Bundle;

import com.zaldanix.clusbsync.helpers.DejaHelper;

/**
 * Where the DejaHelper companion's messages arrive (com.zaldanix.clusbsync.action.CALL_END,
 * SMS_HISTORY_DATA, CALL_LOG, ...): the companion answers with startActivity, as DejaHelper
 * reaches it. It shows nothing: it hands the intent to DejaHelper.onHandleIntent and closes itself.
 */
public class DejaHelperActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		new DejaHelper(this).onHandleIntent(getIntent());

		finish();
	}
}
