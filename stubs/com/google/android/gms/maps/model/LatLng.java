/*
 * Stand-in for com.google.android.gms.maps.model.LatLng (Google Maps SDK, play-services-maps, which needs
 * Google Play services). A latitude/longitude pair in degrees, as the real value class.
 */
package com.google.android.gms.maps.model;

public final class LatLng
{
	public final double latitude;
	public final double longitude;

	/**
	 * The latitude is clamped to [-90, 90] and the longitude wrapped into [-180, 180), as in the real class.
	 */
	public LatLng(double latitude, double longitude)
	{
		if(-180.0 <= longitude && longitude < 180.0)
			this.longitude = longitude;
		else
			this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
	}
}
