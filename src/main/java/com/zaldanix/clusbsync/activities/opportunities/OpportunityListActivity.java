/*
 * Reuses the task list screen and turns on opportunity mode through isOpportunities.
 */
package com.zaldanix.clusbsync.activities.opportunities;

import android.content.Context;
import android.content.Intent;
import android.widget.FilterQueryProvider;

import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;

public class OpportunityListActivity extends TasksListActivity implements FilterQueryProvider {
	private static final String TAG = "OpportunityListActivity";
	
	/**
	 * Builds a plain explicit intent with no extras.
	 */
	public static Intent getLaunchIntent(Context context) {
		return new Intent(context, OpportunityListActivity.class);
	}

	protected boolean isOpportunities(){return true;}
}
