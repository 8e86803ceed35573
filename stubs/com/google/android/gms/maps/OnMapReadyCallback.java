/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps SDK, play-services-maps), which
 * needs Google Play services and cannot run here. The stand-in MapView calls it with its GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap googleMap);
}
