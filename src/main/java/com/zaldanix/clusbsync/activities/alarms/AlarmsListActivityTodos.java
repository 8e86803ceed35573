/*
 * Lists due to-do alarms by setting RECORD_TYPE to 3 before the parent's onCreate runs.
 */
package com.zaldanix.clusbsync.activities.alarms;

import android.os.Bundle;

public class AlarmsListActivityTodos extends AlarmsListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		RECORD_TYPE = 3;
		super.onCreate(savedInstanceState);
	}
}
