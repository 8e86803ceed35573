package com.zaldanix.clusbsync.activities.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.helpers.Log;

/**
 * Target of the "Sync now" shortcut. It shows nothing: it hands the shortcut's extras
 * (autosyncOnLaunch, ...) on to DejaLink, which starts the sync, and closes itself.
 */
public class SyncNowActivity extends Activity
{
	public static final String TAG = "SyncNowActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent cIntent = getIntent();
		Log.logIntent(cIntent, TAG + ".onCreate()");

		Intent cNewIntent = new Intent(Intent.ACTION_MAIN);
		cNewIntent.setClass(this, DejaLink.class);
		if(cIntent != null && cIntent.getExtras() != null)
			cNewIntent.putExtras(cIntent.getExtras());
		cNewIntent.putExtra(DejaLink.EXTRA_AUTOSYNC_ON_LAUNCH, true);
		cNewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(cNewIntent);

		finish();
	}
}
