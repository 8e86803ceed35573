/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK, play-services-maps, which needs
 * Google Play services). A marker the stand-in GoogleMap keeps; nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class Marker
{
	private final LatLng m_cPosition;
	private final String m_sTitle;
	private final String m_sSnippet;
	private final BitmapDescriptor m_cIcon;

	public Marker(MarkerOptions options)
	{
		m_cPosition = options.m_cPosition;
		m_sTitle = options.m_sTitle;
		m_sSnippet = options.m_sSnippet;
		m_cIcon = options.m_cIcon;
	}

	public String getSnippet()
	{
		return m_sSnippet;
	}
}
