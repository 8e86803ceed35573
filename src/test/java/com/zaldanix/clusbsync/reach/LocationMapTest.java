/*
 * Exercises location entry on the event screen and the map screen. The first test serves
 * OpenStreetMap search results from a local HTTP server. It checks the query sent, the chosen
 * result in the event's location field and the saved event. The second routes https URL
 * connections to a handler that records each map request. It checks that a satellite location
 * whose map file is missing is fetched again as satellite. The last opens the map screen with one
 * location. After each test the server is stopped and the static map source is reset, so neither
 * carries over to later tests.
 */
package com.zaldanix.clusbsync.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.sun.net.httpserver.HttpServer;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.other.GoogleMapActivity;
import com.google.android.gms.maps.MapView;
import android.os.Bundle;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The location picker (OpenStreetMap lookup on a local server) and the map screen. */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class LocationMapTest extends ProgramTest
{
	/**
	 * Set only by the search test and null otherwise, which is why stopServer checks it first.
	 */
	private HttpServer m_server;

	@After
	public void stopServer()
	{
		if (m_server != null)
			m_server.stop(0);
		// MAPSOURCE is static, so it is put back to Google; otherwise the OpenStreetMap choice
		// made in one test would stay for the next.
		PlacesAutocomplete.MAPSOURCE = PlacesAutocomplete.MAPSOURCE_GOOGLE;
	}

	@Test
	public void locationTypedInPickerFillsEventAddress() throws Exception
	{
		final List<String> queries = new ArrayList<String>();
		// Port 0 lets the system choose a free port, which is read back through getAddress when
		// the server URL is stored.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/search", exchange -> {
			// The raw query is recorded undecoded, so the check below sees form encoding, with
			// spaces as plus signs.
			queries.add(exchange.getRequestURI().getRawQuery());
			// One search result, with an id, coordinates and address parts that the location text
			// is built from.
			byte[] body = ("[{\"place_id\":4711,\"lat\":\"51.5034\",\"lon\":\"-0.1276\",\"address\":{\"house_number\":\"10\","
				+ "\"road\":\"Downing Street\",\"city\":\"London\",\"postcode\":\"SW1A 2AA\",\"country\":\"United Kingdom\"}}]").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		m_server.start();

		Application app = RuntimeEnvironment.getApplication();
		App.initialize(app);
		// OpenStreetMap as map source, as the general settings save it, and its server here
		App.setPrefLong("mapSource", PlacesAutocomplete.MAPSOURCE_OPENSTREETMAP);
		// Both the stored preference and the static PlacesAutocomplete.MAPSOURCE are set to
		// OpenStreetMap, and the server base URL preference points at the local server.
		PlacesAutocomplete.MAPSOURCE = PlacesAutocomplete.MAPSOURCE_OPENSTREETMAP;
		App.setPrefStr("openStreetMapUrl", "http://127.0.0.1:" + m_server.getAddress().getPort());

		Intent add = new Intent(app, EventActivity.class);
		add.setAction(Intent.ACTION_INSERT);
		// displayDay gives the new event a day to start on.
		add.putExtra("displayDay", System.currentTimeMillis());
		EventActivity event = Robolectric.buildActivity(EventActivity.class, add).setup().get();
		((EditText) event.findViewById(R.id.event_subject)).setText("Visit");
		// The search icon on the event screen opens the LocationPickerDialog, read back as the
		// latest dialog.
		event.findViewById(R.id.imageLocationPickerSearch).performClick();
		idle();
		LocationPickerDialog picker = (LocationPickerDialog) ShadowDialog.getLatestDialog();
		AutoCompleteTextView name = (AutoCompleteTextView) picker.findViewById(R.id.editTextName);
		name.setText("10 Downing Street London");
		picker.findViewById(R.id.imageSearch).performClick();
		// The lookup completes asynchronously, so the loop sleeps and idles up to 100 times, about
		// ten seconds, until the field's adapter has a suggestion.
		for (int i = 0; i < 100 && name.getAdapter().getCount() == 0; i++)
		{
			Thread.sleep(100);
			idle();
		}
		// Exactly one request may reach the server, with the typed words sent as the q parameter.
		assertEquals(1, queries.size());
		assertTrue(queries.get(0), queries.get(0).startsWith("q=10+Downing+Street+London"));
		assertTrue(name.getAdapter().getCount() > 0);

		// No dropdown is shown, so a ListView holding the field's adapter is passed to its
		// item-click listener to choose entry 0.
		ListView dropDown = new ListView(event);
		dropDown.setAdapter(name.getAdapter());
		assertEquals(1, name.getAdapter().getCount());
		name.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
		picker.findViewById(R.id.buttonOK).performClick();
		idle();
		// The location text built from the chosen result must contain the house number with the
		// street, and the city.
		String location = ((EditText) event.findViewById(R.id.event_location)).getText().toString();
		assertTrue(location, location.contains("10 Downing Street"));
		assertTrue(location, location.contains("London"));

		// Saving must store that same text; the event is found again by the subject typed above.
		event.onTitleBar(TitleBarHelper.TITLEBAR_SAVE);
		idle();
		Cursor c = App.DB.getEvents(new String[] {"location"}, "subject=?", new String[] {"Visit"}, null);
		assertTrue(c.moveToFirst());
		assertEquals(location, c.getString(0));
		c.close();
	}

	@Test
	public void savedSatelliteLocationWithoutItsMapFileFetchesASatelliteMap() throws Exception
	{
		// The map server answers every map request with an image and notes what was asked (not the key)
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		// The factory can be installed only once per JVM, and later calls throw an Error.
		// Returning null for any protocol other than https leaves that protocol on its default
		// handler.
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url)
			{
				return new HttpURLConnection(url) {
					@Override public void connect()
					{
						// Only the path and the maptype parameter are recorded, so no other query
						// parameter, such as a key, ends up in the list.
						int i = url.getQuery().indexOf("maptype=");
						requests.add(url.getPath() + (i >= 0 ? " " + url.getQuery().substring(i).split("&")[0] : ""));
					}
					@Override public void disconnect() { }
					@Override public boolean usingProxy() { return false; }
					@Override public int getResponseCode() { return HTTP_OK; }
					// Every request gets a 200 response with the same four bytes.
					@Override public InputStream getInputStream() { return new ByteArrayInputStream(new byte[] { (byte)0x89, 'P', 'N', 'G' }); }
				};
			}
		});

		Application app = RuntimeEnvironment.getApplication();
		App.initialize(app);
		Intent add = new Intent(app, EventActivity.class);
		add.setAction(Intent.ACTION_INSERT);
		add.putExtra("displayDay", System.currentTimeMillis());
		EventActivity event = Robolectric.buildActivity(EventActivity.class, add).setup().get();
		LocationPickerDialog.LocationInfo location = new LocationPickerDialog.LocationInfo();
		location.Name = "Office";
		location.Street = "10 Downing Street";
		location.City = "London";
		location.Latitude = 51.5034;
		location.Longitude = -0.1276;
		// A satellite type with map file names that do not exist, so opening the picker has to
		// fetch new maps.
		location.MapType = PlacesAutocomplete.MAPTYPE_SATELLITE;
		location.MapFile = "map_gone.png";
		location.MapFileOther = "streetview_gone.png";
		event.showLocationPickerDialog(0, location, false);
		idle();
		LocationPickerDialog picker = (LocationPickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(((RadioButton) picker.findViewById(R.id.radioButtonMapSatellite)).isChecked());
		// MapFile changing away from the missing name shows that a fetch finished. The requests
		// must then include a satellite map and no roadmap, and the location must keep its
		// satellite type.
		assertTrue(waitFor(() -> !"map_gone.png".equals(location.MapFile)));
		String sMaps = requests.toString();
		assertTrue(sMaps, sMaps.contains("maptype=satellite"));
		assertFalse(sMaps, sMaps.contains("maptype=roadmap"));
		assertEquals(PlacesAutocomplete.MAPTYPE_SATELLITE, location.MapType);
	}

	@Test
	public void mapScreenOpensWithTheMapStandIn() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Fine location permission is granted before the map screen starts.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		// Locations are passed in one Bundle with keys suffixed by their index; only index 0 is
		// used here.
		Bundle locations = new Bundle();
		locations.putDouble("latitude0", 51.5034);
		locations.putDouble("longitude0", -0.1276);
		locations.putString("name0", "Downing Street");
		Intent intent = new Intent(app, GoogleMapActivity.class);
		intent.putExtra(GoogleMapActivity.EXTRA_LOCATIONS, locations);
		// visible() attaches the window, which isShown needs in order to return true.
		GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().visible().get();
		idle();
		MapView view = (MapView) map.findViewById(R.id.mapView);
		assertNotNull(view);
		assertTrue(view.isShown());
		// The map view must have child views, and the screen must not have finished itself during
		// startup.
		assertTrue(view.getChildCount() > 0);
		assertTrue(!map.isFinishing());
	}
}
