/*
 * Shows a set of map markers passed in an intent bundle and positions the camera around them.
 * Callers build the bundle with the static addLocationToBundle methods, which write indexed keys.
 * loadLocations reads these back into a list in onCreate, before the map view is set up. When the
 * asynchronous map callback arrives and a location permission is held, one marker is added per
 * entry, and its snippet stores the list index the info window adapter uses to find the entry
 * again. Once the map has loaded, centerCamera either fits all markers or zooms in on the device
 * location. Lifecycle calls are forwarded to the MapView.
 */
package com.zaldanix.clusbsync.activities.other;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.GpsHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMapActivity extends BaseActivity implements OnMapReadyCallback, TitleBarHelper.TitleBar {
	public static final String TAG = "GoogleMapActivity";
	public static String EXTRA_LOCATIONS = "extraLocations";				// This bundle should contain a series of latitude, longitude, name, description entries. ex: latitude0, longitude0, name0, description0, latitude1, longitude1, name1, description1,
	
	private MapView m_mapView = null;
	private GoogleMap m_googleMap = null;
	/**
	 * Filled only by loadLocations. Marker snippets hold indexes into this list, so its order must
	 * not change after markers are added.
	 */
	private ArrayList<GoogleMapLocationEntry> m_arrayLocations = new ArrayList<GoogleMapLocationEntry>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Menu resource for the context menu that onOptions opens on the map view.
		m_iContextMenuID = R.menu.google_map;
		// Runs before initializeView starts getMapAsync, so the list is complete when onMapReady
		// reads it.
		loadLocations();
		
		initializeView();
		
        // Pass the saved state on to the map view
		m_mapView.onCreate(savedInstanceState);
    }
    
	@Override
	protected void initializeView() {
		// Requesting a window feature has to happen before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.google_map_activity);
		
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 56);
				
		m_mapView = (MapView)findViewById(R.id.mapView);
    	// Calls back into onMapReady once the map is available.
    	m_mapView.getMapAsync(this);
		// Registering the map view is what lets onOptions open the context menu on it.
		registerForContextMenu(m_mapView);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	    // MapView needs each host lifecycle event forwarded. This and the overrides below pass
	    // them on after the base class.
	    m_mapView.onLowMemory();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    m_mapView.onSaveInstanceState(outState);
	    checkSaveInstanceStateBundle(outState);	// Double check that this bundle has the info it needs to be usable later.
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    m_mapView.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    m_mapView.onPause();
	}
	
	@Override
	protected void onResume() {
	   super.onResume();
	   m_mapView.onResume();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// If neither coarse nor fine location permission is held, m_googleMap stays null. No
		// markers are shown, the camera is never centered and onZoomOut does nothing.
		if(App.hasPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == false && App.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == false) {
			Log.d(TAG, "onMapReady() does not have location permission");
			return;
		}

		m_googleMap = googleMap;
		m_googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// Showing the own-location layer needs a location permission, which the check above has
		// ensured.
		m_googleMap.setMyLocationEnabled(true);
		m_googleMap.setInfoWindowAdapter(new GoogleMapInfoWindowAdapter());
		
		int iCount = m_arrayLocations.size();
		for(int i=0;i < iCount;i++) {
			GoogleMapLocationEntry entry = m_arrayLocations.get(i);
            MarkerOptions options = new MarkerOptions().position(new LatLng(entry.Latitude, entry.Longitude));
            options.title(entry.Name);
            // Entries without a stored color read back as 0f, so they get the default marker with
            // hue 0.
            options.icon(BitmapDescriptorFactory.defaultMarker(entry.Color));
            options.snippet(Integer.toString(i)); 		// Lets the snippet be the list index so we know what index was clicked
            Log.d(TAG, "Adding marker: " + entry.Name);
            m_googleMap.addMarker(options);
        }
		
		// Center the camera once the map has loaded.
		GoogleMap.OnMapLoadedCallback callback = new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				centerCamera();
			}
		};
		
		// Centering waits for the map-loaded event; by then m_googleMap is set, which centerCamera
		// relies on.
		m_googleMap.setOnMapLoadedCallback(callback);
	}
	
	public static void addLocationToBundle(Bundle bundle, double lLatitude, double lLongitude, String sName, String sDescription) {
		// A color of 0 is passed, so these entries use hue 0.
		addLocationToBundle(bundle, lLatitude, lLongitude, sName, sDescription, 0);
	}
	
	public static void addLocationToBundle(Bundle bundle, double lLatitude, double lLongitude, String sName, String sDescription, float fColor) {
		// Company and phone fields are left null.
		addLocationToBundle(bundle, lLatitude, lLongitude, sName, sDescription, fColor, null, null, null);
	}
	
	public static void addLocationToBundle(Bundle bundle, double lLatitude, double lLongitude, String sName, String sDescription, float fColor, String sCompany, String sPhone1, String sPhone1Label) {
		// Finds the first unused index by probing latitude keys. With latitude0 and latitude1
		// present, the new entry is written under index 2. A gap in the indexes makes later
		// entries overwrite or go unseen.
		int iBundleSize = 0;
		while(bundle.containsKey("latitude" + iBundleSize)) iBundleSize++;

		bundle.putDouble("latitude" + iBundleSize, lLatitude);
		bundle.putDouble("longitude" + iBundleSize, lLongitude);
		bundle.putString("name" + iBundleSize, sName);
		bundle.putString("description" + iBundleSize, sDescription);
		bundle.putString("company" + iBundleSize, sCompany);
		// The phone keys use a hyphen before the index, unlike the other keys; loadLocations has
		// to use the same spellings.
		bundle.putString("phone1-" + iBundleSize, sPhone1);
		bundle.putString("phone1Label-" + iBundleSize, sPhone1Label);
		// A negative color is not stored, so on loading it reads back as 0.
		if(fColor >= 0) bundle.putFloat("color" + iBundleSize, fColor);
		Log.d(TAG, "addLocationToBundle(" + sName + ", " + sDescription + ")");
	}

	/**
	 * One marker's data as read from the bundle; Color is the hue passed to defaultMarker.
	 */
	static public class GoogleMapLocationEntry {
		public double Latitude = 0;
		public double Longitude = 0; 
		public String Name = null;
		public String Description = null;
		public String Company = null;
		public String Phone1 = null;
		public String Phone1Label = null;
		public float Color = 0.0f;
	}

	/**
	 * Rebuilds the list from the intent. With no intent or no locations bundle it is left empty.
	 */
	private void loadLocations() {
		Intent intent = getIntent();
		m_arrayLocations.clear();
		
		if(intent == null) return;
		Bundle bundle = intent.getBundleExtra(EXTRA_LOCATIONS);
		if(bundle == null) return;
		
		int iBundleSize = 0;
		// Reads indexes 0, 1, 2 and so on, stopping at the first missing latitude key.
		while(bundle.containsKey("latitude" + iBundleSize)) {
			double lLatitude = bundle.getDouble("latitude" + iBundleSize);
			double lLongitude = bundle.getDouble("longitude" + iBundleSize);
			String ssName = bundle.getString("name" + iBundleSize);
			String sDescription = bundle.getString("description" + iBundleSize);
			String sCompany = bundle.getString("company" + iBundleSize);
			String sPhone1 = bundle.getString("phone1-" + iBundleSize);
			String sPhone1Label = bundle.getString("phone1Label-" + iBundleSize);
			float fColor = bundle.getFloat("color" + iBundleSize);
			
			GoogleMapLocationEntry entry = new GoogleMapLocationEntry();
			entry.Latitude = lLatitude;
			entry.Longitude = lLongitude;
			entry.Name = ssName;
			entry.Description = sDescription;
			entry.Color = fColor;
			entry.Company = sCompany;
			entry.Phone1 = sPhone1;
			entry.Phone1Label = sPhone1Label;
			
			m_arrayLocations.add(entry);
			iBundleSize++;
		}
	}
	
	/**
	 * Works out the bounding box of all entries. The first entry seeds the min and max values and
	 * later ones widen them. Two entries at latitudes 10 and 12 give a latitude range of 10 to 12.
	 */
	private void centerCamera() {
		if(m_arrayLocations == null || m_arrayLocations.size() == 0) return;
		
		double lMinLatitude = 0;
		double lMinLongitude = 0;
		double lMaxLatitude = 0;
		double lMaxLongitude = 0;
		boolean bUseCurrentLocation = false;
		Location location = null;
		
		int iCount = m_arrayLocations.size();
		for(int i=0;i < iCount;i++) {
			GoogleMapLocationEntry entry = m_arrayLocations.get(i);
			
			if(i == 0) { 
				lMinLatitude = entry.Latitude;
				lMinLongitude = entry.Longitude;
				lMaxLatitude = entry.Latitude;
				lMaxLongitude = entry.Longitude;
			} else {
				if(entry.Latitude < lMinLatitude) lMinLatitude = entry.Latitude;
				if(entry.Latitude > lMaxLatitude) lMaxLatitude = entry.Latitude;
				if(entry.Longitude < lMinLongitude) lMinLongitude = entry.Longitude;
				if(entry.Longitude > lMaxLongitude) lMaxLongitude = entry.Longitude;
			}
		}

		// Past the distance check zoom in on the current location, otherwise fit all markers on screen.
		double lMileLatitude = 0;
		double lMileLongitude = 0;
		// GpsLocation is built with longitude first, then latitude, for the two opposite corners
		// of the box.
		double lDistanceMiles = GpsHelper.getDistance(new GpsHelper.GpsLocation(lMinLongitude, lMinLatitude), new GpsHelper.GpsLocation(lMaxLongitude, lMaxLatitude));
		// When the GpsHelper distance between the corners exceeds 10, the camera zooms in to level
		// 14 on one point instead of fitting the whole box.
		if(lDistanceMiles > 10) {
			location = m_googleMap.getMyLocation();
			// Falls back to the last location known to GpsHelper when the map layer has no fix
			// yet.
			if(location == null) location = GpsHelper.getLastKnownLocation(getContext());

			bUseCurrentLocation = true;
			if(location != null) {
				lMileLatitude = location.getLatitude();
				lMileLongitude = location.getLongitude();
			} else {
				// With no location at all, the midpoint of the box is used. For latitudes 10 and
				// 12 that gives 11.
				lMileLatitude = (lMinLatitude + lMaxLatitude) / 2;
				lMileLongitude = (lMinLongitude + lMaxLongitude) / 2;				
			}
		}

		DisplayMetrics displayMetrics = App.getDisplayMetrics(getContext());
		if(bUseCurrentLocation == true) {
			m_googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lMileLatitude, lMileLongitude), 14f));
		} else {
			// Fits the box with a padding of 30 density-independent pixels. At density 2.0 that is
			// 60 pixels.
			m_googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(lMinLatitude, lMinLongitude), new LatLng(lMaxLatitude, lMaxLongitude)), (int)(30 * displayMetrics.density)));
		}
	}
	
	@Override
	public boolean onMenuItem(int iItemID) {
		// Items the base class handles take precedence. Only unhandled ids are checked here.
		boolean bFound = super.onMenuItem(iItemID);		// If we found the selection in the base class then exit.
		if(bFound == false) {
			switch(iItemID) {
				case R.id.item_menu_zoom_out:	onZoomOut();	return true;
			}
		}
		
		return bFound;
	}
	
	private void onZoomOut() {
		if(m_googleMap == null) return;
		// Moves straight to zoom level 2 without animation. Before the map is ready this is
		// skipped.
		m_googleMap.moveCamera(CameraUpdateFactory.zoomTo(2));
	}

	@Override
	public void onOptions() {
		super.onOptions();
		// Opens the context menu registered on the map view in initializeView.
		openContextMenu(findViewById(R.id.mapView));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    m_mapView.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	    m_mapView.onStop();
	}

	@Override
	public boolean onTitleBar(int iButton) {
		return false;
	}

	@Override
	public long getAddDate() {
		return 0;
	}

	/**
	 * Returning null from getInfoWindow keeps the default info window frame and fills it with the
	 * view from getInfoContents.
	 */
	public class GoogleMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		@Override
		public View getInfoContents(Marker marker) {
			View v = View.inflate(getContext(), R.layout.google_map_infoview, null);
			// The snippet holds the list index written when the marker was added, so it parses
			// back to the matching entry.
			GoogleMapLocationEntry entry = m_arrayLocations.get(Integer.parseInt(marker.getSnippet()));
			
			// If the name exists them update the view otherwise hide it.
			if(entry.Name != null && entry.Name.length() > 0) ((TextView)v.findViewById(R.id.textViewName)).setText(entry.Name);
			else v.findViewById(R.id.textViewName).setVisibility(View.GONE);			

			if(entry.Company != null && entry.Company.length() > 0) ((TextView)v.findViewById(R.id.textViewCompany)).setText(entry.Company);
			else v.findViewById(R.id.textViewCompany).setVisibility(View.GONE);			

			if(entry.Phone1 != null && entry.Phone1.length() > 0) ((TextView)v.findViewById(R.id.textViewPhone1)).setText(entry.Phone1 + " (" + entry.Phone1Label + ")");
			else v.findViewById(R.id.textViewPhone1).setVisibility(View.GONE);			

			if(entry.Description != null && entry.Description.length() > 0) ((TextView)v.findViewById(R.id.textViewDescription)).setText(entry.Description);
			else v.findViewById(R.id.textViewDescription).setVisibility(View.GONE);			
			
			return v;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}
}
