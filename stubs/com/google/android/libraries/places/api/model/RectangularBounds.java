/*
 * Stand-in for com.google.android.libraries.places.api.model.RectangularBounds (Google Places SDK for Android, com.google.android.libraries.places:places; no served version has the
 * fetchPhoto API the app calls, and the service needs Google Play services and the network).
 * A rectangle given by its south-west and north-east corners, used as a location bias.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class RectangularBounds implements LocationBias
{
	private final LatLng m_cSouthwest;
	private final LatLng m_cNortheast;

	private RectangularBounds(LatLng cSouthwest, LatLng cNortheast)
	{
		m_cSouthwest = cSouthwest;
		m_cNortheast = cNortheast;
	}

	public static RectangularBounds newInstance(LatLng southwest, LatLng northeast)
	{
		return new RectangularBounds(southwest, northeast);
	}
}
