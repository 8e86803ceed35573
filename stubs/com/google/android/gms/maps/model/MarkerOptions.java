/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps SDK, play-services-maps, which
 * needs Google Play services). It collects a marker's position, title, snippet and icon.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	LatLng m_cPosition = null;
	String m_sTitle = null;
	String m_sSnippet = null;
	BitmapDescriptor m_cIcon = null;

	public MarkerOptions position(LatLng latlng)
	{
		m_cPosition = latlng;
		return this;
	}

	public MarkerOptions title(String title)
	{
		m_sTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet)
	{
		m_sSnippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor iconDescriptor)
	{
		m_cIcon = iconDescriptor;
		return this;
	}
}
