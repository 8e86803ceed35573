/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK, play-services-maps), which
 * needs Google Play services and cannot run here. It makes the CameraUpdate values the stand-in
 * GoogleMap applies to its camera position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	private CameraUpdateFactory()
	{
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
	{
		return new CameraUpdate(latLng, null, zoom);
	}

	/**
	 * Centres on the middle of the bounds; the padding (pixels) is not used, as nothing is drawn.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
	{
		return new CameraUpdate(null, bounds, null);
	}

	public static CameraUpdate zoomTo(float zoom)
	{
		return new CameraUpdate(null, null, zoom);
	}
}
