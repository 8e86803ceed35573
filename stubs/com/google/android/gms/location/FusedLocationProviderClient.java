/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location), whose
 * fused location provider lives in Google Play services and cannot run here. It has no location fix:
 * getLastLocation() succeeds with null, as the real client does when no location is known. The task
 * is a real one from play-services-tasks.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient
{
	FusedLocationProviderClient(Context context)
	{
	}

	public Task<Location> getLastLocation()
	{
		return Tasks.forResult(null);
	}
}
