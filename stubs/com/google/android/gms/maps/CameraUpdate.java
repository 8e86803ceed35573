/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK, play-services-maps), which needs
 * Google Play services and cannot run here. It holds the move CameraUpdateFactory describes; the
 * stand-in GoogleMap applies it to its camera position. Nothing is drawn.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate
{
	final LatLng m_cTarget;
	final LatLngBounds m_cBounds;
	final Float m_fZoom;

	CameraUpdate(LatLng cTarget, LatLngBounds cBounds, Float fZoom)
	{
		m_cTarget = cTarget;
		m_cBounds = cBounds;
		m_fZoom = fZoom;
	}
}
