/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK, play-services-maps), which needs
 * Google Play services and cannot run here. It keeps what the app sets (map type, markers, camera) but
 * draws no map, and it has no location fix: getMyLocation() is null. The map counts as loaded once
 * its MapView has been laid out, as there are no tiles to load.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapLoadedCallback
	{
		void onMapLoaded();
	}

	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView m_cMapView;
	private final ArrayList<Marker> m_arrayMarkers = new ArrayList<Marker>();
	private int m_iMapType = MAP_TYPE_NORMAL;
	private boolean m_bMyLocationEnabled = false;
	private InfoWindowAdapter m_cInfoWindowAdapter = null;
	private LatLng m_cCameraTarget = new LatLng(0, 0);
	private float m_fCameraZoom = 2;

	GoogleMap(MapView cMapView)
	{
		m_cMapView = cMapView;
	}

	public void setMapType(int type)
	{
		m_iMapType = type;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		m_bMyLocationEnabled = enabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		m_cInfoWindowAdapter = adapter;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker cMarker = new Marker(options);
		m_arrayMarkers.add(cMarker);
		return cMarker;
	}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback)
	{
		if(callback == null)
			return;
		// A View runs posted work once it is attached and laid out.
		m_cMapView.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onMapLoaded();
			}
		});
	}

	/**
	 * There is no location source here, so there is never a fix.
	 */
	public Location getMyLocation()
	{
		return null;
	}

	public void moveCamera(CameraUpdate update)
	{
		if(update.m_cBounds != null)
			m_cCameraTarget = new LatLng((update.m_cBounds.southwest.latitude + update.m_cBounds.northeast.latitude) / 2, (update.m_cBounds.southwest.longitude + update.m_cBounds.northeast.longitude) / 2);
		if(update.m_cTarget != null)
			m_cCameraTarget = update.m_cTarget;
		if(update.m_fZoom != null)
			m_fCameraZoom = update.m_fZoom;
	}
}
