/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK, play-services-maps,
 * which needs Google Play services). It names a marker icon by its hue; nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	final float m_fHue;

	BitmapDescriptor(float fHue)
	{
		m_fHue = fHue;
	}
}
