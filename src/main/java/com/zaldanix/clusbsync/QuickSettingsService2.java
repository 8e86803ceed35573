/*
 * Supplies the parent service's launch intent: DejaLink.getEventActivityIntent, flagged to start
 * in a new task.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;

public class QuickSettingsService2 extends QuickSettingsService
{
	@Override
	protected Intent getLaunchIntent() 
	{
    	Intent cIntent = DejaLink.getEventActivityIntent(this);
    	cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	return cIntent;
	}
}
