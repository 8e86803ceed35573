/*
 * Shows a map with one marker per location passed in the starting intent's bundle extra, then
 * frames the camera around those markers. Callers build that bundle with the static
 * addLocationToBundle overloads, which write indexed keys, and loadLocations reads the same keys
 * back into m_arrayLocations during onCreate. Once the map is ready and location permission is
 * held, markers are added in list order with their list index as the snippet, and the info window
 * adapter uses that index to find the entry again. Each lifecycle callback is passed on to the
 * MapView, which needs them to run.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/** Displays a google map with markers for the locations passed in the intent. **/
public class GoogleMapActivity extends BaseActivity implements OnMapReadyCallback, TitleBarHelper.TitleBar {
	public static final String TAG = "GoogleMapActivity";
	/**
	 * Key of the bundle extra that loadLocations reads; inside it, entries use indexed keys such
	 * as "latitude0", "name0", "latitude1".
	 */
	public static String EXTRA_LOCATIONS = "extraLocations";

	private MapView m_mapView = null;
	/**
	 * Stays null until onMapReady passes the permission check, so code outside the map callbacks
	 * must test it.
	 */
	private GoogleMap m_googleMap = null;
	/**
	 * Filled by loadLocations; an entry's position in this list is the number stored as its
	 * marker's snippet.
	 */
	private ArrayList<GoogleMapLocationEntry> m_arrayLocations = new ArrayList<GoogleMapLocationEntry>();

	public GoogleMapActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		m_iContextMenuID = R.menu.google_map;

	    // Locations are loaded first so the list is complete before the asynchronous onMapReady
	    // adds markers from it.
	    loadLocations();

	    initializeView();

	    // m_mapView exists only after initializeView inflates the layout, so the MapView's own
	    // onCreate must come after it.
	    m_mapView.onCreate(icicle);
	}

	protected void initializeView() {
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.google_map_activity);
	
        TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 56);

        m_mapView = (MapView) findViewById(R.id.mapView);
		
        m_mapView.getMapAsync(this);

        // Registering the map view lets onOptions open the context menu on it.
        registerForContextMenu(m_mapView);
	}

	public void onLowMemory() {
		super.onLowMemory();
		
		m_mapView.onLowMemory();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        m_mapView.onSaveInstanceState(outState);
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
	public void onMapReady(GoogleMap map) {
        // Make sure we have been given a permission to get access to the location
        if (App.hasPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == false &&
            App.hasPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == false) {
			// Without permission the map is left unconfigured and m_googleMap stays null, so no
			// markers are added and the camera is never centred.
			Log.d(TAG, "onMapReady() does not have location permission");
        	return;
        }

        m_googleMap = map;
		
		m_googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// The map's my-location layer needs the location permission checked above.
		m_googleMap.setMyLocationEnabled(true);

		m_googleMap.setInfoWindowAdapter(new GoogleMapInfoWindowAdapter());

		GoogleMapLocationEntry locationEntry = null;
		MarkerOptions markerOptions = null;
		int iSize = m_arrayLocations.size();
		for(int i = 0; i < iSize; i++) {
			locationEntry = m_arrayLocations.get(i);
	        markerOptions = new MarkerOptions();
	
	        markerOptions.position(new LatLng(locationEntry.Latitude, locationEntry.Longitude));
	        markerOptions.title(locationEntry.Name);
	        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(locationEntry.Color));
	        // The snippet holds the entry index, used by the info window adapter
	        markerOptions.snippet(Integer.toString(i));
	        	        
	        Log.d(TAG, "Adding marker: " + locationEntry.Name);
	        m_googleMap.addMarker(markerOptions);
		}

		// Centring waits for the map to finish loading, because newLatLngBounds needs the map to
		// have its laid-out size.
		m_googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				centerCamera();
			}
		});
	}
	
	/**
	 * Plain holder for one location; Color is the hue passed to defaultMarker for the marker's
	 * pin.
	 */
	public static class GoogleMapLocationEntry {
		public double Latitude = 0.0;
		public double Longitude = 0.0;
		public String Name = null;
		public String Description = null;
		public String Company = null;
		public String Phone1 = null;
		public String Phone1Label = null;
		/**
		 * Hue 0 gives the red default marker.
		 */
		public float Color = 0l;
	}
	
	/**
	 * Uses hue 0 for the marker colour.
	 */
	public static void addLocationToBundle(Bundle bundle, double dLatitude, double dLongitude, String sName, String sDescription) {
		addLocationToBundle(bundle, dLatitude, dLongitude, sName, sDescription, 0);
	}
	public static void addLocationToBundle(Bundle bundle, double dLatitude, double dLongitude, String sName, String sDescription, float fColor) {
		GoogleMapActivity.addLocationToBundle(bundle, dLatitude, dLongitude, sName, sDescription, fColor, null, null, null);
	}

	public static void addLocationToBundle(Bundle bundle, double dLatitude, double dLongitude, String sName, String sDescription, 
			                               float fColor, String sCompany, String sPhone1, String sPhone1Label) {
		int i = 0;
		
		// Find the first unused index
		for(i = 0; bundle.containsKey("latitude" + i); i++);
		
		bundle.putDouble("latitude" + i, dLatitude);
		bundle.putDouble("longitude" + i, dLongitude);
		bundle.putString("name" + i, sName);
		bundle.putString("description" + i, sDescription);
		bundle.putString("company" + i, sCompany);
		bundle.putString("phone1-" + i, sPhone1);
		bundle.putString("phone1Label-" + i, sPhone1Label);

		// A negative colour is not stored, and loadLocations then reads Bundle's default of 0 for
		// it.
		if(fColor >= 0.0f) {
			bundle.putFloat("color" + i, fColor);
		}
	}
	
	private void loadLocations() {
		Intent intent = getIntent();

		// Clearing first means a repeated load does not duplicate entries.
		m_arrayLocations.clear();
		if(intent == null) return;

		Bundle bundle = intent.getBundleExtra(EXTRA_LOCATIONS);
		if(bundle == null) return;

		double dLatitude = 0;
		double dLongitude = 0;
		String sName = null;
		String sDescription = null;
		String sCompany = null;
		String sPhone1 = null;
		String sPhone1Label = null;
		float fColor = 0.0f;
		GoogleMapLocationEntry entry = null;
		int i = 0;
		// Stops at the first index without a latitude key; any other key that is missing just
		// reads as null or 0.
		for(i = 0; true; i++) {
			if(bundle.containsKey("latitude" + i) == false) break;
			
			dLatitude = bundle.getDouble("latitude" + i);
			dLongitude = bundle.getDouble("longitude" + i);
			sName = bundle.getString("name" + i);
			sDescription = bundle.getString("description" + i);
			sCompany = bundle.getString("company" + i);
			sPhone1 = bundle.getString("phone1-" + i);
			sPhone1Label = bundle.getString("phone1Label-" + i);
			fColor = bundle.getFloat("color" + i);
			
			entry = new GoogleMapLocationEntry();
			entry.Latitude = dLatitude;
			entry.Longitude = dLongitude;
			entry.Name = sName;
			entry.Description = sDescription;
			
			entry.Color = fColor;
			entry.Company = sCompany;
			entry.Phone1 = sPhone1;
			entry.Phone1Label = sPhone1Label;

			m_arrayLocations.add(entry);
		}
	}

	private void centerCamera() {
		// Nothing to frame without locations.
		if(m_arrayLocations == null || m_arrayLocations.size() == 0) return;
		
		GoogleMapLocationEntry entry = null;
		int iSize = m_arrayLocations.size();
		double dMinLatitude = 0.0f;
		double dMinLongitude = 0.0f;
		double dMaxLatitude = 0.0f;
		double dMaxLongitude = 0.0f;
		// Builds the bounding box; e.g. points (10, 20) and (12, 18) give latitudes 10 to 12 and
		// longitudes 18 to 20.
		for(int i = 0; i < iSize; i++) {
			entry = m_arrayLocations.get(i);
			if(i == 0) {
				dMinLatitude = entry.Latitude; dMaxLatitude = entry.Latitude;
				dMinLongitude = entry.Longitude; dMaxLongitude = entry.Longitude;
			}
			else {
				if(entry.Latitude < dMinLatitude) dMinLatitude = entry.Latitude;
				if(entry.Latitude > dMaxLatitude) dMaxLatitude = entry.Latitude;
				if(entry.Longitude < dMinLongitude) dMinLongitude = entry.Longitude;
				if(entry.Longitude > dMaxLongitude) dMaxLongitude = entry.Longitude;
			}
		}
		
		double dCenterLatitude = 0.0;
		double dCenterLongitude = 0.0;
		int iZoomMode = 0;
		final double THRESHOLD_SIZE_DEGREES = 10;
		// The distance between the box's south-west and north-east corners chooses the framing:
		// above THRESHOLD_SIZE_DEGREES the camera goes to a single point at a fixed zoom instead
		// of fitting every marker.
		double dSize = GpsHelper.getDistance(new GpsHelper.GpsLocation(dMinLongitude, dMinLatitude), new GpsHelper.GpsLocation(dMaxLongitude, dMaxLatitude));
		if(dSize > THRESHOLD_SIZE_DEGREES) {
			// Prefers the map's current device position, then the last known fix.
			Location location = m_googleMap.getMyLocation();
			if(location == null) {
				location = GpsHelper.getLastKnownLocation(getContext());
			}

			if(location != null) {
				dCenterLatitude = location.getLatitude();
				dCenterLongitude = location.getLongitude();
				iZoomMode = 1;
			}
			else {
				// With no device position, uses the box midpoint; for the example above, (11, 19).
				dCenterLatitude = (dMinLatitude + dMaxLatitude) / 2;
				dCenterLongitude = (dMinLongitude + dMaxLongitude) / 2;
				iZoomMode = 1;
			}
		}
		
		DisplayMetrics dm = App.getDisplayMetrics(getContext());

		if(iZoomMode == 1) {
			m_googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dCenterLatitude, dCenterLongitude), 14));
		}
		else {
			// Padding is 30 density-independent pixels converted to pixels, e.g. 60 px at density
			// 2.0.
			m_googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                new LatLng(dMinLatitude, dMinLongitude), // SW bound
                new LatLng(dMaxLatitude, dMaxLongitude)  // NE bound
                ), (int)(30 * dm.density)));
		}
	}
	
	@Override
	protected boolean onMenuItem(int iItem) {
		// The base class gets the first chance, and zoom-out is handled only if it declined the
		// item.
		boolean bProcessed = super.onMenuItem(iItem);

		if(!bProcessed && iItem == R.id.item_menu_zoom_out) {
			onZoomOut();
			bProcessed = true;
		}

		return bProcessed;
	}

	private void onZoomOut() {
		// The map may be unset if permission was missing or the map is not ready yet.
		if(m_googleMap == null) return;
		// zoomTo keeps the current centre and sets zoom level 2, close to a whole-world view.
		m_googleMap.moveCamera(CameraUpdateFactory.zoomTo(2.0f));
	}

	protected void onOptions() {
		super.onOptions();
		
		View v = findViewById(R.id.mapView);
		
		// Opens the context menu registered on the map view in initializeView.
		openContextMenu(v);
	}
	
	protected void onStart() {
	  super.onStart();

	  // MapView must receive start and stop like the other lifecycle callbacks.
	  m_mapView.onStart();
	}

	protected void onStop() {
	  super.onStop();

	  m_mapView.onStop();
	}

	// ************************************* Implements TitleBar *************************************
	public boolean onTitleBar(int iItem) {
		// No title bar item is handled here, so this always returns false.
		boolean bProcessed = false;

		return bProcessed;
	}

	@Override
	public long getAddDate() {
		return 0;
	}

	/**
	 * Inner class, so it can read the activity's m_arrayLocations.
	 */
	public class GoogleMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		public GoogleMapInfoWindowAdapter() {
			super();
		}

		public View getInfoContents(Marker marker) {
			View view = View.inflate(getContext(), R.layout.google_map_infoview, null);
			// Parses the snippet set in onMapReady back to a list index; markers come only from
			// this list, so the index points at the matching entry.
			GoogleMapLocationEntry entry = m_arrayLocations.get(Integer.parseInt(marker.getSnippet()));
			
			// Each empty or null field is hidden with GONE, so the popup shrinks to the text that
			// is present.
			if(entry.Name != null && entry.Name.length() > 0) {
				TextView textView = (TextView) view.findViewById(R.id.textViewName);
				textView.setText(entry.Name);
			}
			else {
				view.findViewById(R.id.textViewName).setVisibility(View.GONE);
			}

			if(entry.Company != null && entry.Company.length() > 0) {
				TextView textView = (TextView) view.findViewById(R.id.textViewCompany);
				textView.setText(entry.Company);
			}
			else {
				view.findViewById(R.id.textViewCompany).setVisibility(View.GONE);
			}

			if(entry.Phone1 != null && entry.Phone1.length() > 0) {
				TextView textView = (TextView) view.findViewById(R.id.textViewPhone1);
				// Phone is shown as the number followed by its label in brackets.
				textView.setText(entry.Phone1 + " (" + entry.Phone1Label + ")");
			}
			else {
				view.findViewById(R.id.textViewPhone1).setVisibility(View.GONE);
			}

			if(entry.Description != null && entry.Description.length() > 0) {
				TextView textView = (TextView) view.findViewById(R.id.textViewDescription);
				textView.setText(entry.Description);
			}
			else {
				view.findViewById(R.id.textViewDescription).setVisibility(View.GONE);
			}

			return view;
		}
	
		public View getInfoWindow(Marker marker) {
			// Returning null here makes the map use its default window frame, with getInfoContents
			// as the body.
			return null;
		}
	}
}
