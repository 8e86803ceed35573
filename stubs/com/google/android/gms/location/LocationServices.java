/*
 * Stand-in for com.google.android.gms.location.LocationServices (play-services-location), whose fused
 * location provider lives in Google Play services and cannot run here. It hands out the stand-in
 * FusedLocationProviderClient, which has no location fix.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices
{
	private LocationServices()
	{
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
	{
		return new FusedLocationProviderClient(context);
	}
}
