/*
 * Puts a quick settings tile in place that turns inactive whenever it becomes visible and, when
 * tapped, opens the DejaLink activity and collapses the panel; any exception in either step is
 * logged instead of thrown.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.zaldanix.clusbsync.helpers.Log;

public class QuickSettingsService extends TileService
{
	private static final String TAG = "QuickSettingsService";
	
	// Show the tile as inactive whenever it becomes visible
	@Override
	public void onStartListening()
	{
		super.onStartListening();
		
		try
		{
			// If the tile cannot be fetched or updated, the exception is caught and logged so the
			// service keeps running.
			Tile oTile = getQsTile();
			oTile.setState(Tile.STATE_INACTIVE);
			oTile.updateTile();
		}
		catch(Exception e)
		{
			Log.e(TAG, "onStartListening()", e);
		}
	}
	
	// Open the app and collapse the quick settings panel
	@Override
	public void onClick()
	{
		super.onClick();
		try
		{
			Intent oIntent = getLaunchIntent();
			if(oIntent != null)
				startActivityAndCollapse(oIntent);
		}
		catch(Exception e)
		{
			Log.e(TAG, "onClick()", e);
		}
	}
	
	protected Intent getLaunchIntent()
	{
		Intent oIntent = new Intent(this, DejaLink.class);
		// A new-task flag is required because the activity is started from a service, not from an
		// activity.
		oIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return oIntent;
	}	
}
