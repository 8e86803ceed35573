/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps SDK,
 * play-services-maps, which needs Google Play services). It makes the stand-in BitmapDescriptor.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory
{
	private BitmapDescriptorFactory()
	{
	}

	/**
	 * The default marker tinted with a hue in degrees (0 to 360).
	 */
	public static BitmapDescriptor defaultMarker(float hue)
	{
		return new BitmapDescriptor(hue);
	}
}
