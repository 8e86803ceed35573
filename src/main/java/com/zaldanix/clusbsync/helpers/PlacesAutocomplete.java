package com.zaldanix.clusbsync.helpers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLinkApp;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;
import com.zaldanix.ppp.Inet;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPhotoResponse;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutocomplete {
	public static final String TAG = "PlacesAutocomplete";
	
	public static final String URL             = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
	public static final String URL_PLACES      = "https://maps.googleapis.com/maps/api/place/details/json";
	public static final String URL_PHOTOS      = "https://maps.googleapis.com/maps/api/place/photo";
	public static final String URL_STATICMAPS  = "https://maps.googleapis.com/maps/api/staticmap";
	public static final String URL_STREETVIEW  = "https://maps.googleapis.com/maps/api/streetview";
	
	public static final int AUTOCOMPLETETYPE_NONE          = 0;
	public static final int AUTOCOMPLETETYPE_GEOCODE       = 1;
	public static final int AUTOCOMPLETETYPE_ESTABLISHMENT = 2;
	public static final int AUTOCOMPLETETYPE_CITIES        = 3;
	public static final int AUTOCOMPLETETYPE_REGIONS       = 4;
	
	private static String getAPIKey() {
		return AESEncrypt.decryptString("AES_PASSWORD_PLACEHOLDER", "Bs5dbbrK5Xxi4jAoLoD3XO3JwTI8sc34KA8hAGX3XmkeCVlUuCaaEU6tcof2vXOy");
	}

	private static String getAPIKeyStaticMaps() {
		return AESEncrypt.decryptString("AES_PASSWORD_PLACEHOLDER", "Bs5dbbrK5Xxi4jAoLoD3XO3JwTI8sc34KA8hAGX3XmkeCVlUuCaaEU6tcof2vXOy");
	}

	// Remove the API key from a URL so it isn't written to the log
	private static String hideAPIKey(String url) {
		int iStart = url.indexOf("&key=");
		if(iStart < 0)
			return url;
		// Only a parameter written as "&key=" is masked, up to the next '&'. Example:
		// "…?input=x&key=abc&location=1" logs as "…?input=x&key=***&location=1".
		int iEnd = url.indexOf('&', iStart + 1);
		return url.substring(0, iStart) + "&key=***" + (iEnd >= 0 ? url.substring(iEnd) : "");
	}
    
	public static ArrayList<PlacesEntry> getAutocomplete(Context c, String location) {
		return getAutocomplete(c, location, false);
	}
	
	public static ArrayList<PlacesEntry> getAutocomplete(Context c, String location, boolean isAutomated) {
		return getAutocomplete(c, location, isAutomated, MAPSOURCE);
	}

	public static ArrayList<PlacesEntry> getAutocomplete(Context c, String location, boolean isAutomated, int mapSource) {
		// Zero coordinates select the device position. The radius of 5000 goes into the request
		// only in getAutocompleteOld.
		return getAutocomplete(c, location, 0d, 0d, 5000, isAutomated, mapSource);
	}

	public static ArrayList<PlacesEntry> getAutocomplete(Context c, PlacesEntry location) {
		return getAutocomplete(c, location, false);
	}
	
	public static ArrayList<PlacesEntry> getAutocomplete(Context c, PlacesEntry location, boolean isAutomated) {
		return getAutocomplete(c, location, 0d, 0d, 5000, AUTOCOMPLETETYPE_NONE, isAutomated, MAPSOURCE);
	}

	public static ArrayList<PlacesEntry> getAutocomplete(Context c, PlacesEntry location, boolean isAutomated, int mapSource) {
		return getAutocomplete(c, location, 0d, 0d, 5000, AUTOCOMPLETETYPE_NONE, isAutomated, mapSource);
	}

	/**
	 * These overloads take longitude before latitude. getStreetViewMap takes latitude first, and
	 * getMap takes longitude first.
	 */
	public static ArrayList<PlacesEntry> getAutocomplete(Context c, String location, double longitude, double latitude, int radius, boolean isAutomated) {
		return getAutocomplete(c, location, longitude, latitude, radius, isAutomated, MAPSOURCE);
	}

	public static ArrayList<PlacesEntry> getAutocomplete(Context c, String location, double longitude, double latitude, int radius, boolean isAutomated, int mapSource) {
		return getAutocomplete(c, location, longitude, latitude, radius, AUTOCOMPLETETYPE_NONE, null, isAutomated, mapSource);
	}

	public static ArrayList<PlacesEntry> getAutocomplete(Context c, String location, double longitude, double latitude, int radius, int autocompleteType, String country, boolean isAutomated, int mapSource) {
		PlacesEntry incomplete = new PlacesEntry();
		incomplete.DetailFormattedAddress = location;
		incomplete.DetailCountry          = country;
		return getAutocomplete(c, incomplete, longitude, latitude, radius, autocompleteType, isAutomated, mapSource);
	}

	public static ArrayList<PlacesEntry> getAutocomplete(Context c, String location, double longitude, double latitude, int radius, int autocompleteType, String country, boolean isAutomated) {
		return getAutocomplete(c, location, longitude, latitude, radius, autocompleteType, country, isAutomated, MAPSOURCE);
	}

	public static ArrayList<PlacesEntry> getAutocomplete(Context c, PlacesEntry location, double longitude, double latitude, int radius, int autocompleteType, boolean isAutomated) {
		return getAutocomplete(c, location, longitude, latitude, radius, autocompleteType, isAutomated, MAPSOURCE);
	}

	/**
	 * Map source 0 and MAPSOURCE_OPENSTREETMAP have their own paths; every other value uses the
	 * Google path.
	 */
	public static ArrayList<PlacesEntry> getAutocomplete(Context c, PlacesEntry location, double longitude, double latitude, int radius, int autocompleteType, boolean isAutomated, int mapSource) {
		if(mapSource == MAPSOURCE_BING)
			return getAutocompleteBing(c, location, longitude, latitude, radius, autocompleteType, isAutomated);
		else if(mapSource == MAPSOURCE_OPENSTREETMAP)
			return getAutocompleteOpenStreetMap(c, location, longitude, latitude, radius, autocompleteType, isAutomated);
		else
			return getAutocompleteGoogle(c, location, longitude, latitude, radius, autocompleteType, isAutomated);
	}

	
	/**
	 * Requests made since the last updatePlacesAPIUsage. This count is added to the saved counter
	 * by the quota checks.
	 */
	private static int m_iAPIUsages = 0;
	
	/**
	 * Returns null when the query text, context or connection is missing, or when the quota is
	 * used up. Otherwise it returns a list, which may be empty. Terms[0] of each entry is the full
	 * description, followed by the individual terms.
	 */
	public static ArrayList<PlacesEntry> getAutocompleteOld(Context c, PlacesEntry location, double longitude, double latitude, int radius, int autocompleteType, boolean isAutomated) {
		ArrayList<PlacesEntry> results = null;
		
		if(location == null)
			return null;
		
		if(location.DetailFormattedAddress == null || location.DetailFormattedAddress.length() == 0)
			return null;
		
		if(c == null)
			return null;
		
		if(App.isInternetAvailable(c) == false)
			return null;
		
		if(checkPlacesAPIQuota(c) == false)
			return null;
		
		// Create a new result list
		results = new ArrayList<PlacesEntry>();

		Inet inet = new Inet();
		
		// If the longitude and latitude are zero then assume we also want to use the current location
		String locationFormatted = null;
		String sensor = "false";
		// Coordinates of exactly (0, 0) mean "use the device position". If there is no fix, no
		// location is sent and the country filter below is used instead. The location/radius pair
		// and the country component are never sent together; the location wins.
		if(longitude == 0d && latitude == 0d) {
			GpsHelper.GpsLocation gl = GpsHelper.getCurrentLocation(c);
			
			sensor = "true";

			// See if we are using the current location
			if(gl != null)
				locationFormatted = String.format(Locale.US, "%.6f",gl.Latitude) + "," + String.format(Locale.US, "%.6f",gl.Longitude);
		} else {
			// Format the lat/lng
			locationFormatted = String.format(Locale.US, "%.6f",latitude) + "," + String.format(Locale.US, "%.6f",longitude);
		}
		
		String countryCode = App.getCountryCode(); 
		// A country on the entry overrides the app's country code. An empty code becomes null so
		// that no components parameter is added.
		if(location != null && location.DetailCountry != null && location.DetailCountry.length() > 0)
			countryCode = getCountryCode(location.DetailCountry);
		if(countryCode != null && countryCode.length() == 0)
			countryCode = null;

		// Create the formatted address
		String source = location.DetailFormattedAddress;
		source.toLowerCase();

		String addressFormatted = normalizeAddressSearch(source);
		if(addressFormatted.equalsIgnoreCase(location.DetailFormattedAddress) == false)
			Log.d(TAG,"Using normalized search address: " + addressFormatted);
		
		String url;
		
		url  = URL + "?input=" + Uri.encode(addressFormatted);
		url += "&sensor=" + Uri.encode(sensor);
		url += "&key=" + Uri.encode(getAPIKey());
		
		// The in-memory counter rises before the request is sent, so failed and empty requests
		// still count against checkPlacesAPIQuota.
		m_iAPIUsages++;
		
		if(locationFormatted != null)
			url += "&location=" + Uri.encode(locationFormatted) + "&radius=" + radius;
		else if(countryCode != null) 
			url += "&components=" + Uri.encode("country:" + countryCode);
		
		switch(autocompleteType) {
			case AUTOCOMPLETETYPE_GEOCODE:       url += "&types=geocode"; break;
			case AUTOCOMPLETETYPE_ESTABLISHMENT: url += "&types=establishment"; break;
			case AUTOCOMPLETETYPE_CITIES:        url += "&types=(cities)"; break;
			case AUTOCOMPLETETYPE_REGIONS:		 url += "&types=(regions)"; break;
		}
	
		Log.d(TAG,"getAutocomplete() " + hideAPIKey(url));
		
		// Retrieve the data
		byte[] byArray = inet.getPage(url,null);
		
		// If we got data then process it
		if(byArray != null) { 
			// Convert array to a string for debug purposes
			String jsonBody = new String(byArray);
		
			Log.d(TAG,"getAutocomplete() JSON: " + jsonBody);
			
			try {
				// Create an object to enumerate the data
				JSONObject json = new JSONObject(jsonBody);
				String status   = json.getString("status");
				
				if(status != null) {
					if(status.equalsIgnoreCase("OK") == false && status.equalsIgnoreCase("ZERO_RESULTS") == false)
						Log.d(TAG,"getAutocomplete() Status: " + status);
				}
				
				// ZERO_RESULTS leaves the list empty, which lets the retries below run.
				// OVER_QUERY_LIMIT sets the list to null, which skips them. A JSONException keeps
				// whatever entries were parsed before it.
				if(status.equalsIgnoreCase("OK")) {
					// Get the prediction list
					JSONArray predictions = json.getJSONArray("predictions");
					
					// We have received a list of matched entries them add them to our list
					if(predictions != null) {
						PlacesEntry entry;
						JSONObject  predictionJObj;
						JSONObject  obj;
						JSONArray   terms;
						String value;
						int j, iTermSize, iSize = predictions.length();
						for(int i = 0; i < iSize; i++) {
							predictionJObj = predictions.getJSONObject(i);
							if(predictionJObj != null) {
								// Create the new entry
								entry = new PlacesEntry();

								// Get the description
								entry.add(predictionJObj.getString("description"));
								
								// Get the terms
								terms = predictionJObj.getJSONArray("terms");
								if(terms != null) {
									for(j = 0, iTermSize = terms.length(); j < iTermSize; j++) {
										obj = terms.getJSONObject(j);
										if(obj != null) {
											value = obj.getString("value");
											
											// Add the value to our terms list
											entry.add(value);
										}
									}
								}
								
								// Get the reference
								entry.ReferenceKey = predictionJObj.getString("reference");
								
								// Add the entry
								results.add(entry);

								// Get the type(s)
								JSONArray typeArray;

								typeArray = predictionJObj.getJSONArray("types");
								if(typeArray != null && typeArray.length() > 0) {
									for(j = 0, iTermSize = typeArray.length(); j < iTermSize; j++) {
										value = typeArray.getString(j);

										entry.Types.add(value);
									}
								}
							}
						}
					}
				} else if(status.equalsIgnoreCase("OVER_QUERY_LIMIT")) {
					// Clear the results so we can try alternative methods 
					results = null;
				}
			} catch (JSONException e) {
				Log.e(TAG, "JSONObject() exception", e);
			}
		}
		
		// Check to see if we need to try alternative methods
		if(results != null && results.size() == 0) {
			// The retries run only for an empty list, never for null. Null comes from
			// OVER_QUERY_LIMIT or from a failed precondition. Each retry goes back through the
			// map-source dispatcher, stripping first the postal code, then the city, then both.
			// Example: "1 Main St, Springfield 62701" without "62701" becomes "1 Main St,
			// Springfield ". Each step re-checks for null because a retry may return null.
			if(results != null && results.size() == 0 && location.DetailPostalCode != null && location.DetailPostalCode.length() > 0)
				results = getAutocomplete(c, location.DetailFormattedAddress.replace(location.DetailPostalCode, ""), isAutomated);

			if(results != null && results.size() == 0 && location.DetailCity != null && location.DetailCity.length() > 0)
				results = getAutocomplete(c, location.DetailFormattedAddress.replace(location.DetailCity, ""), isAutomated);

			if(results != null && results.size() == 0 && location.DetailPostalCode != null && location.DetailPostalCode.length() > 0 && location.DetailCity != null && location.DetailCity.length() > 0)
				results = getAutocomplete(c, location.DetailFormattedAddress.replace(location.DetailPostalCode, "").replace(location.DetailCity, ""), isAutomated);
		}

		if(results != null)
			Log.d(TAG,"getAutocomplete(" + location.DetailFormattedAddress + ") " + results.size() + " results");
		else
			Log.d(TAG,"getAutocomplete(" + location.DetailFormattedAddress + ") no results");
		
		return results;
	} // getAutocompleteOld()
	
	/**
	 * Returns null when Play services or quota are unavailable, when no client could be created,
	 * or when the query is empty. Any failure during the request is logged and yields the entries
	 * gathered so far.
	 */
	public static ArrayList<PlacesEntry> getAutocompleteGoogle(Context c, PlacesEntry location, double longitude, double latitude, int radius, int autocompleteType, boolean isAutomated) {
		if(!App.isGooglePlayServicesAvailable(c))
			return null;
		
		if(checkPlacesAPIQuota(c) == false)
			return null;
		
		ArrayList<PlacesEntry> results = new ArrayList<>();
		try {
			initializeForContext(c);
	
			PlacesClient placesClient = Client;
			if(placesClient == null)
				return null;
			
			// Create the formatted address
			String addressFormatted = normalizeAddressSearch(location.DetailFormattedAddress);
			if(addressFormatted.equalsIgnoreCase(location.DetailFormattedAddress) == false)
				Log.d(TAG,"Using normalized search address: " + addressFormatted);

			RectangularBounds bounds = null;
			// A point is used only when neither coordinate is 0, and the device position is the
			// fallback. Both rectangle corners are the same point, so the bounds have zero area
			// and only bias results toward that spot.
			if(longitude != 0d && latitude != 0d)
				bounds = RectangularBounds.newInstance(new LatLng(latitude,longitude), new LatLng(latitude,longitude));
			else {
				GpsHelper.GpsLocation gl = GpsHelper.getCurrentLocation(c);
				if(gl != null && gl.Latitude != 0d && gl.Longitude != 0d)
					bounds = RectangularBounds.newInstance(new LatLng(gl.Latitude,gl.Longitude), new LatLng(gl.Latitude,gl.Longitude));
			}
			
			String countryCode = App.getCountryCode(); 
			if(location != null && location.DetailCountry != null && location.DetailCountry.length() > 0)
				countryCode = getCountryCode(location.DetailCountry);
			if(countryCode != null && countryCode.length() == 0)
				countryCode = null;
			
			if(Utility.isNullOrEmpty(addressFormatted))
				return null;
			
			Log.d(TAG, "Searching for: " + addressFormatted);

			m_iAPIUsages++;
			// The shared token from createSessionToken is reused across calls when present;
			// otherwise each call starts its own session. The token is stored on every entry so
			// getDetailsGoogle can fetch details in the same session.
			AutocompleteSessionToken token = SessionToken;
			if(token == null)
				token = AutocompleteSessionToken.newInstance();
			FindAutocompletePredictionsRequest.Builder builder   = FindAutocompletePredictionsRequest.builder()
					.setSessionToken(token)
					.setQuery(addressFormatted);
			
			if(countryCode != null)
				builder.setCountries(new String[] { countryCode });
			
			if(bounds != null)
				builder.setLocationBias(bounds);
			
			// Perform autocomplete predictions request
			FindAutocompletePredictionsRequest request        = builder.build();
			Task<FindAutocompletePredictionsResponse> task    = placesClient.findAutocompletePredictions(request);
			if(task != null) {
				// Tasks.await blocks the calling thread until the request finishes and throws when
				// called on the main thread. Callers must use a worker thread.
				FindAutocompletePredictionsResponse response = Tasks.await(task);
				if(response != null) {
					PlacesEntry   entry;
					List<AutocompletePrediction> predictions = response.getAutocompletePredictions();
					
					// We have received a list of matched entries them add them to our list
					if(predictions != null) {
						AutocompletePrediction pred;
						int i, iSize = predictions.size();
						for(i = 0; i < iSize; i++) {
							pred = predictions.get(i);
							
							if(pred != null) {
								// Create the new entry
								entry = new PlacesEntry();

								// Get the description
								entry.add(pred.getFullText(null).toString());

								// Add the reference key
								entry.ReferenceKey = pred.getPlaceId();
								
								// Associate this session token with the entry so we can reuse it if we want to get more details
								entry.SessionTokenForEntry = token;
								
								// Copy the types to the entry
								for(String type : pred.getTypes()) {
									if(type == null)
										continue;
									entry.Types.add(type);
								}
								
								// If this is empty at least assume it's a street address
								if(entry.Types.isEmpty())
									entry.Types.add(PlacesEntry.TYPE_STREET_ADDRESS);

								// Add the entry
								results.add(entry);
							}
						}
					}
				}
			}
			
		} catch(Exception e) {
			Log.e(TAG,"getAutocompleteNew()", e);
		}

		return results;
	}

	public static String getZipcode(Context c, String pid) {
		String zipcode = null;
		
		if(checkPlacesAPIQuota(c) == false)
			return null;

		Inet inet = new Inet();

		String url;
		
		url  = URL_PLACES + "?place_id=" + Uri.encode(pid);
		url += "&sensor=" + Uri.encode("true");
		url += "&key=" + Uri.encode(getAPIKey());
		url += "&field=address_component,adr_address,alt_id,formatted_address,geometry,icon,id,name,permanently_closed,photo,place_id,plus_code,scope,type,url,utc_offset,vicinity";
		
		m_iAPIUsages++;
		
		// Retrieve the data
		byte[] byArray = inet.getPage(url,null);
		
		// If we got data then process it
		if(byArray != null) { 
			// Convert array to a string for debug purposes
			String jsonBody = new String(byArray);
		
			try {
				// Create an object to enumerate the data
				JSONObject json = new JSONObject(jsonBody);
				String status   = json.getString("status");
				
				if(status != null) {
					if(status.equalsIgnoreCase("OK") == false)
						Log.d(TAG,"getAutocomplete() Status: " + status);
				}
				
				if(status.equalsIgnoreCase("OK")) {
					// Get the result object
					JSONObject resultJObj = json.getJSONObject("result");
					
					// We have received a list of matched entries them add them to our list
					if(resultJObj != null) {
						JSONArray   components;
						JSONObject  component;
						JSONArray   optTerms;
						int j, iSize;
						
						components = resultJObj.getJSONArray("address_components");
						if(components != null)	{
							for(j = 0, iSize = components.length(); j < iSize; j++) {
								component = components.getJSONObject(j);
								if(component != null) {
									optTerms = component.getJSONArray("types");
									if(optTerms != null) {
										String type;
										int i, iSize2;
										for(i = 0, iSize2 = optTerms.length(); i < iSize2; i++) {
											type = optTerms.getString(i);

											if(type != null && type.equalsIgnoreCase("postal_code"))
												zipcode = component.getString("long_name");
										}
									}
								}
							}
						}
					}
				} else if(status.equalsIgnoreCase("OVER_QUERY_LIMIT")) {
				}
			} catch (JSONException e) {
				Log.e(TAG, "JSONObject() exception", e);
			}
		}
		
		return zipcode;
	} // getZipcode()

	public static String countryCodeToName(String countryCode) {
		String countryName = null;
		
		// Do a lookup of the country using the available locales
		Locale[] availableLocales = Locale.getAvailableLocales();
		
		if(countryCode == null || countryCode.length() == 0)
			return countryName;

		if(availableLocales != null) {
			// The last locale whose country matches supplies the name, in the default locale's
			// language. An unknown code is returned as given; null or empty input returns null.
			for (Locale loc : availableLocales) {
				if(loc.getCountry().equalsIgnoreCase(countryCode)) {
					countryName = loc.getDisplayCountry();
				}
			}
		}
		
		if(countryName == null)
			return countryCode;
		else
			return countryName;
	}

	/**
	 * Retrieve a list of autocomplete items from the local contacts database
	 */
	public static ArrayList<PlacesEntry> getAutocompleteFromDJO(Context c, String location) {
		ArrayList<PlacesEntry> list = new ArrayList<PlacesEntry>();
		
		String[] projection = { "companyName",
									   "addrStreetAddress1",
									   "addrStreetAddress2",
									   "addrStreetAddress3",
									   "addrCity1",
									   "addrState1",
									   "addrZipCode1",
									   "addrCountry1",
									   "addrLong1",
									   "addrLat1"
									  };
		
		String   where        = "companyName LIKE ? OR displayText LIKE ?";
		// The text is matched anywhere in the company name or display text.
		String[] whereParams  = { "%" + location + "%", "%" + location + "%" };
		String   sortby       = "companyName";
		String   addressEntry = "";
		boolean  bEntryAdded;
		Cursor   list2;
		
		// If something goes wrong we won't have a valid database object
		if(App.DB != null) {
			list2 = App.DB.getContacts(projection, where, whereParams, sortby);
		
			if(list2 != null) {
				// Only retrieve the first 5 entries
				int iRetrievalLimit = 5, i;
				int iResultItems    = 8;
		
				// Move to the first entry and process the data
				bEntryAdded = list2.moveToFirst();
				// Only the first 5 rows are used.
				for(i = 0; bEntryAdded && i < iRetrievalLimit; i++) {
					PlacesEntry entry = new PlacesEntry();
					addressEntry = "";
		
					// Create the formatted address by adding each set of item to the ones before with a ", " separator
					for(int items = 0; items < iResultItems - 1; items++) {
						// The formatted address joins columns 0 to 6 (company, street lines, city,
						// state, zip) and skips empty ones. The country is left out. These indexes
						// must follow the projection order.
						if(list2.getString(items) != null && list2.getString(items).length() > 0) {
							if(addressEntry.length() > 0)
								addressEntry += ", ";
		
							addressEntry += list2.getString(items);
						}
					} // for
		
					String companyName = list2.getString(0);
					
					entry.DetailFormattedAddress = addressEntry;
					entry.DetailName             = companyName;
					entry.DetailStreet           = list2.getString(1);
		
					// Street address 2
					if(list2.getString(2) != null && list2.getString(2).trim().length() > 0)
						entry.DetailStreet += ", " + list2.getString(2);
		
					// Street address line 3
					if(list2.getString(3) != null && list2.getString(3).trim().length() > 0)
						entry.DetailStreet += ", " + list2.getString(3);
		
					entry.DetailCity       = list2.getString(4);
					entry.DetailState      = list2.getString(5);
					entry.DetailStateLong  = entry.DetailState;
					entry.DetailPostalCode = list2.getString(6);
					entry.DetailCountry    = list2.getString(7);
					entry.DetailLongitude  = list2.getDouble(8);
					entry.DetailLatitude   = list2.getDouble(9);
					
					if(!Utility.isNullOrEmpty(companyName))
						entry.Types.add(PlacesEntry.TYPE_ESTABLISHMENT);
					else
						entry.Types.add(PlacesEntry.TYPE_STREET_ADDRESS);
		
					// Add the entry to our results list
					list.add(entry);
		
					// Move to the next entry for the next iteration
					bEntryAdded = list2.moveToNext();
				} // for
		
				list2.close();
			}
		}
		
		return list;
	}
	
	public static ArrayList<PlacesEntry> getAutocompleteFromNative(Context c, String location) {
		ArrayList<PlacesEntry> list = new ArrayList<PlacesEntry>();
		ContactsSyncInterface  si   = ContactsSync.newInstance(c, null);
		
		// Without READ_CONTACTS the list comes back empty.
		if(App.hasPermission(c, Manifest.permission.READ_CONTACTS)) {
			ArrayList<ContentValues> results = si.getAutocompleteInfo(location);
	
			if(results != null && results.size() > 0) {
				ContentValues vals;
				PlacesEntry   entry;
				int i, iSize = results.size();
				String companyName;
				for(i = 0; i < iSize; i++) {
					entry = new PlacesEntry();
					
					// Get the values and transfer these to the entry
					vals = results.get(i);
					companyName = vals.getAsString("companyName"); 
					entry.DetailFormattedAddress = vals.getAsString("addrFreeformAddress1");
					entry.DetailName             = companyName;
					entry.DetailStreet           = vals.getAsString("addrStreetAddress1");
					entry.DetailCity             = vals.getAsString("addrCity1");
					entry.DetailState            = vals.getAsString("addrState1");
					entry.DetailStateLong		 = entry.DetailState;
					entry.DetailPostalCode       = vals.getAsString("addrZipCode1");
					entry.DetailCountry	         = vals.getAsString("addrCountry1");

					if(!Utility.isNullOrEmpty(companyName))
						entry.Types.add(PlacesEntry.TYPE_ESTABLISHMENT);
					else
						entry.Types.add(PlacesEntry.TYPE_STREET_ADDRESS);
					
					// Add the entry to our list
					list.add(entry);
				}
			}
		}
		return list;
	}

    public static class PlacesPhoto {
		public String        PhotoReference    = null;
        public List<PhotoMetadata> PhotoReferences = null;
        public int           Height            = 0;
		public int           Width             = 0;
        public ArrayList<String> HtmlAttributions = new ArrayList<>();

		public byte[] getPhoto() {
			return getPhoto(0);
		}
		
		public int getPhotoCount() {
			if(PhotoReferences != null) {
				return PhotoReferences.size();
			}
			
			return 0;
		}

		/**
		 * Returns null for an index out of range or when the fetch fails. It uses the shared
		 * static client, so initializeForContext must have run first. It blocks through
		 * Tasks.await. The bitmap is recycled once it has been encoded as PNG bytes.
		 */
		public byte[] getPhoto(int iIndex) {
			byte[] image = null;

			if(PhotoReferences != null && iIndex >= 0 && iIndex < PhotoReferences.size()) {
				try {
					// Use the bitmap as needed
					FetchPhotoRequest fetchPhotoRequest = FetchPhotoRequest.builder(PhotoReferences.get(iIndex)).setMaxWidth(Width).setMaxHeight(Height).build();

					PlacesClient placesClient = Client;
					FetchPhotoResponse fetchPhotoResponse = Tasks.await(placesClient.fetchPhoto(fetchPhotoRequest));
					if(fetchPhotoResponse != null) {
						Bitmap bitmap                   = fetchPhotoResponse.getBitmap();
						ByteArrayOutputStream   stream  = new ByteArrayOutputStream();
		
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						image = stream.toByteArray();
	
						bitmap.recycle();
					}
				} catch(Exception e) {
					Log.e(TAG, "PlacesPhoto.getPhoto()", e);
				}
			}
			
			return image;
		}
		
		public PlacesPhoto() {
			
		}
	}
    
	/**
	 * A place result. Terms holds the raw pieces from a lookup, and fillDetailsFromTerms turns
	 * them into the Detail fields.
	 */
	public static class PlacesEntry {
		public static final String TYPE_GEOCODE        = "geocode";
		public static final String TYPE_ESTABLISHMENT  = "establishment";
		public static final String TYPE_FOOD           = "food";
		public static final String TYPE_CAFE           = "cafe";
		public static final String TYPE_STREET_ADDRESS = "street_address";
		public static final String TYPE_STREET_NUMBER  = "street_number";
		
		public static final String MAPCOLOR_RED        = "red";
		public static final String MAPCOLOR_BROWN      = "brown";
		public static final String MAPCOLOR_GREEN      = "green";
		public static final String MAPCOLOR_PURPLE     = "purple";
		public static final String MAPCOLOR_YELLOW     = "yellow";
		public static final String MAPCOLOR_BLUE       = "blue";
		public static final String MAPCOLOR_GRAY       = "gray";
		public static final String MAPCOLOR_ORANGE     = "orange";
		public static final String MAPCOLOR_BLACK      = "black";
		public static final String MAPCOLOR_WHITE      = "white";

	    public static final int STARTFIELD_STREET   = 1;
	    public static final int STARTFIELD_CITY     = 2;
	    public static final int STARTFIELD_STATE	= 3;
	    public static final int STARTFIELD_ZIP      = 4;
	    public static final int STARTFIELD_COUNTRY  = 5;
	    public static final int STARTFIELD_COMPANY  = 6;
	    public static final int STARTFIELD_LOCATION = 7;
	    public static final int STARTFIELD_NAME		= 8;

		// The full description
		public ArrayList<String> Terms = new ArrayList<String>();
		
		// Place photos
		public ArrayList<PlacesPhoto> Photos = new ArrayList<PlacesPhoto>();
		
		// The reference key
		public String ReferenceKey = null;
		
		// An AutocompleteSessionToken
		public AutocompleteSessionToken SessionTokenForEntry = null;
		
		// Details
		public String  DetailName          = null;
		public String  DetailFormattedAddress   = null;
		public String  DetailStreet        = null;
		public String  DetailCity          = null;
		public String  DetailState         = null;
		public String  DetailStateLong     = null;
		public String  DetailPostalCode    = null;
		public String  DetailCountry       = null;
		public String  DetailPhoneNumber   = null;
		public String  DetailURL           = null;
		public String  DetailCounty        = null;
		public double  DetailLongitude     = 0d;
		public double  DetailLatitude      = 0d;
		
		// These are helper fields for VCard files
		public String DetailPhoneNumberLabel = null;
		public String DetailCompany          = null;

		// Place types
		public ArrayList<String> Types       = new ArrayList<String>();
		
		// True when details are received
		public boolean m_bRetrievedDetails   = false;
		
		// Map representation
		public String MapLabel               = null;
		public String MapColor               = null;
		public float  MapColorHue            = 0.0f;
		
		public String get(int i) {
			return Terms.get(i);
		}
		
		public int size() {
			return Terms.size();
		}
		
		public void add(String str) {
			Terms.add(str);
		}
		
		/**
		 * Compare two PlaceEntry
		 */
		@Override
		public boolean equals(Object o) {
			// Entries are equal when they are the same object, or when name, street, city, state,
			// postal code and country all match under Utility.isStringSame.
			boolean bResult = super.equals(o);
			if(bResult == false && o instanceof PlacesEntry) {
				PlacesEntry dst = (PlacesEntry)o;
				
				// See if names match
				if(Utility.isStringSame(DetailName, dst.DetailName, true, true) &&
				   Utility.isStringSame(DetailStreet, dst.DetailStreet, true, true) &&
				   Utility.isStringSame(DetailCity, dst.DetailCity, true, true) &&
				   Utility.isStringSame(DetailState, dst.DetailState, true, true) &&
				   Utility.isStringSame(DetailPostalCode, dst.DetailPostalCode, true, true) &&
				   Utility.isStringSame(DetailCountry, dst.DetailCountry, true, true)) {
					bResult = true;
				}
			}
			
			return bResult;
		}
		
		public boolean getDetailsOld(Context c) {
			Inet    inet = new Inet();
			boolean bSuccess = false;
			
			if(ReferenceKey == null || ReferenceKey.isEmpty())
				return false;
	
			String url;
			
			url  = URL_PLACES + "?reference=" + Uri.encode(ReferenceKey);
			url += "&sensor=" + Uri.encode("true");
			url += "&key=" + Uri.encode(getAPIKey());
			url += "&field=address_component,adr_address,alt_id,formatted_address,geometry,icon,id,name,permanently_closed,photo,place_id,plus_code,scope,type,url,utc_offset,vicinity";
			
			m_iAPIUsages++;
			
			Log.d(TAG,"getDetails() " + hideAPIKey(url));
			
			// Retrieve the data
			byte[] byArray = inet.getPage(url,null);
			
			// If we got data then process it
			if(byArray != null) { 
				// Convert array to a string for debug purposes
				String jsonBody = new String(byArray);
			
				Log.d(TAG,"getDetails() JSON: " + jsonBody);
				
				try {
					// Create an object to enumerate the data
					JSONObject  json = new JSONObject(jsonBody);
					String status   = json.getString("status");
					
					if(status != null) {
						if(status.equalsIgnoreCase("OK") == false)
							Log.d(TAG,"getAutocomplete() Status: " + status);
					}
					
					if(status.equalsIgnoreCase("OK")) {
						// Get the result object
						JSONObject resultJObj = json.getJSONObject("result");
						
						// We have received a list of matched entries them add them to our list
						if(resultJObj != null) {
							JSONArray   components;
							JSONObject  component;
							JSONArray   optTerms;
							JSONArray   photos;
							JSONObject  photoObj;
							int j, iSize;
							
							components = resultJObj.getJSONArray("address_components");
							if(components != null)	{
								// Details are cleared only when address_components is present, so
								// a response without it keeps the earlier values. DetailStateLong
								// is not cleared here.
								DetailStreet           = null;
								DetailCity             = null;
								DetailState            = null;
								DetailPostalCode       = null;
								DetailCountry          = null;
								DetailCounty           = null;
								
								String route        = null;
								String streetnumber = null;
								String subpremise   = null;
								String sublocality  = null;
								for(j = 0, iSize = components.length(); j < iSize; j++) {
									component = components.getJSONObject(j);
									if(component != null) {
										optTerms = component.getJSONArray("types");
										if(optTerms != null) {
											String type;
											int i, iSize2;
											for(i = 0, iSize2 = optTerms.length(); i < iSize2; i++) {
												type = optTerms.getString(i);
												
												if(type != null && type.equalsIgnoreCase("postal_code"))
													DetailPostalCode = component.getString("short_name");
												else if(type != null && type.equalsIgnoreCase("locality"))
													DetailCity = component.getString("short_name");
												else if(type != null && type.equalsIgnoreCase("country"))
													DetailCountry = component.getString("short_name");
												else if(type != null && type.equalsIgnoreCase("administrative_area_level_1")) {
													DetailState = component.getString("short_name");
													DetailStateLong = component.getString("long_name");
												} else if(type != null && type.equalsIgnoreCase("street_number"))
													streetnumber = component.getString("short_name");
												else if(type != null && type.equalsIgnoreCase("route"))
													route = component.getString("short_name");
												else if(type != null && type.equalsIgnoreCase("subpremise"))
													subpremise = component.getString("short_name");
												else if(type != null && type.equalsIgnoreCase("sublocality"))
													sublocality = component.getString("short_name");
												else if(type != null && type.equalsIgnoreCase("administrative_area_level_2"))
													DetailCounty = component.getString("short_name");
											}
										}
									}
								}
								
								// Street assembly example: street_number "1", route "Main St",
								// subpremise "4B", sublocality "Downtown" give "1 Main St 4B,
								// Downtown". With only one of street number or route, that one is
								// used alone.
								if(DetailStreet == null)
									DetailStreet = "";
	
								// Only use what we have if both are available
								if(route != null && streetnumber != null)
									DetailStreet = streetnumber + " " + route;
								else if(route != null)
									DetailStreet = route;
								else if(streetnumber != null)
									DetailStreet = streetnumber;
								
								if(subpremise != null)
									DetailStreet += " " + subpremise;
								
								if(sublocality != null && sublocality.length() > 0) {
									if(DetailStreet != null && DetailStreet.length() > 0)
										DetailStreet += ", ";
									DetailStreet += sublocality;
								}

								// Check to see if the state and city or the same
								if(DetailCity != null && DetailState != null && DetailCity.equalsIgnoreCase(DetailState))
									DetailState = null;
								
								// Check to see if the state and county is the same since the county includes UK county regions
								if(DetailCounty != null && DetailStateLong != null && DetailCounty.equalsIgnoreCase(DetailStateLong))
									DetailState = null;
								
								// The state is dropped before this point when it equals the city,
								// or when the county equals the long state name. bSuccess is true
								// only when address_components was present.
								bSuccess = true;
							}
							
							JSONObject geometry = resultJObj.getJSONObject("geometry");
							
							if(geometry != null) {
								JSONObject location = geometry.getJSONObject("location");
								
								if(location != null) {
									DetailLatitude  = location.getDouble("lat");
									DetailLongitude = location.getDouble("lng");
								}
							}

							try {
								DetailFormattedAddress = resultJObj.getString("formatted_address");
							} catch(JSONException e) { }

							try {
								DetailName = resultJObj.getString("name");
							} catch(JSONException e) { }
							
							try {
								DetailPhoneNumber = resultJObj.getString("international_phone_number");
							} catch(JSONException e) { }
							
							try {
								DetailURL = resultJObj.getString("url");
							} catch(JSONException e) { }

							// A two-letter code becomes a display name. The device's own country
							// uses the default locale's name; other codes go through
							// countryCodeToName.
							if(DetailCountry != null && DetailCountry.length() == 2) {
								if(Locale.getDefault().getCountry().equalsIgnoreCase(DetailCountry))
									DetailCountry = Locale.getDefault().getDisplayCountry();
								else
									DetailCountry = PlacesAutocomplete.countryCodeToName(DetailCountry);
							}

							// Get the types
							try {
								JSONArray typeArray = resultJObj.getJSONArray("types");
								
								if(typeArray != null && typeArray.length() > 0) {
									String value;
									for(j = 0, iSize = typeArray.length(); j < iSize; j++) {
										value = typeArray.getString(j);
										
										Types.add(value);
									}
								}
							} catch(JSONException e) { 
							}
							
							// Parse the photo information if available
							try {
								photos = resultJObj.getJSONArray("photos");
								
								if(photos != null && photos.length() > 0) {
									PlacesPhoto photo;
									for(j = 0, iSize = photos.length(); j < iSize; j++) {
										photoObj = photos.getJSONObject(j);
										photo    = new PlacesPhoto();

										photo.Height = photoObj.getInt("height");
										photo.Width  = photoObj.getInt("width");
										photo.PhotoReference = photoObj.getString("photo_reference");

										// The photo is only kept when its attributions could be read
										try {
											JSONArray arr = photoObj.getJSONArray("html_attributions");
											
											int i, iSize2 = arr.length();
											for(i = 0; i < iSize2; i++) {
												photo.HtmlAttributions.add(arr.getString(i));
											}

											Photos.add(photo);
										} catch(JSONException e) { }
									}
								}
							} catch(JSONException e) { 
							}

							// This is set whenever a result object was parsed, even if
							// address_components was absent and the method returns false.
							m_bRetrievedDetails = true;
						}
					} else if(status.equalsIgnoreCase("OVER_QUERY_LIMIT")) {
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSONObject() exception", e);
				}
			}
			
			Log.d(TAG,"getDetails()");
			
			return bSuccess;
		} // getDetailsOld()
		
		public boolean getDetails(Context c) {
			return getDetails(c, MAPSOURCE);
		}
		
		public boolean getDetails(Context c, int iMapSource) {
			// The source-0 and OpenStreetMap paths report success without fetching anything, so
			// the entry keeps its current fields.
			if(iMapSource == 0)
				return getDetailsBing(c);
			else if(iMapSource == MAPSOURCE_OPENSTREETMAP)
				return getDetailsOpenStreetMap(c);
			else
				return getDetailsGoogle(c);
		}
		
		public boolean getDetailsGoogle(Context c) {
			if(!App.isGooglePlayServicesAvailable(c))
				return false;
			
			boolean bSuccess = false;

			// Once details are retrieved they are cached. Later calls return true without a
			// request and without counting against the quota.
			if(m_bRetrievedDetails)
				return true;
			
			if(ReferenceKey == null)
				return false;
			
			if(checkPlacesAPIQuota(c) == false)
				return false;
			
			try {
				initializeForContext(c);
				
				PlacesClient placesClient = Client;
				if(placesClient == null)
					return false;

				m_iAPIUsages++;
				
				// Specify the fields to return (choose according to the info you need)
				List<Place.Field> fields = Arrays.asList(
						Place.Field.ID,
						Place.Field.DISPLAY_NAME,
						Place.Field.ADDRESS_COMPONENTS,
						Place.Field.FORMATTED_ADDRESS,
						Place.Field.LOCATION,
						Place.Field.INTERNATIONAL_PHONE_NUMBER,
						Place.Field.WEBSITE_URI,
						Place.Field.PHOTO_METADATAS
				);

				// Create a fetch place request
				PlacesClient         placesClientForRequest = placesClient;
				FetchPlaceRequest.Builder builder           = FetchPlaceRequest.builder(ReferenceKey, fields);
				
				if(SessionTokenForEntry != null)
					builder.setSessionToken(SessionTokenForEntry);
				
				FetchPlaceRequest request = builder.build();
				
				// Fetch the place
				Task<FetchPlaceResponse> readPlaceTask = placesClientForRequest.fetchPlace(request);
				if(readPlaceTask != null) {
					FetchPlaceResponse readPlaceResponse = Tasks.await(readPlaceTask);
					if(readPlaceResponse != null) {
						Place thisPlace = readPlaceResponse.getPlace();
					
						Log.d(TAG, "Details: Address=" + thisPlace.getFormattedAddress() + ", Name=" + thisPlace.getDisplayName() + ", Locale=" + thisPlace.getAddressComponents().toString());
						
						// The formatted address and display name rebuild Terms, which are then
						// parsed right to left. The fields set after this overwrite the parsed
						// values wherever the place supplies them.
						if(thisPlace.getFormattedAddress() != null && thisPlace.getDisplayName() != null && fillTermsFromFullAddress(thisPlace.getFormattedAddress(), thisPlace.getDisplayName()))
							fillDetailsFromTerms(STARTFIELD_NAME);
	
						if(thisPlace.getFormattedAddress() != null) {
							// The street falls back to the full formatted address only when the
							// term parsing produced no street.
							if(Utility.isNullOrEmpty(DetailStreet))
								DetailStreet = thisPlace.getFormattedAddress();
							DetailFormattedAddress = thisPlace.getFormattedAddress();
						}
						
						if(thisPlace.getLocation() != null) {
							DetailLatitude  = thisPlace.getLocation().latitude;
							DetailLongitude = thisPlace.getLocation().longitude;
						}
						
						if(thisPlace.getDisplayName() != null) {
							DetailName = thisPlace.getDisplayName();
						}
						
						if(thisPlace.getInternationalPhoneNumber() != null) {
							DetailPhoneNumber = thisPlace.getInternationalPhoneNumber();
						}
	
						if(thisPlace.getWebsiteUri() != null) {
							DetailURL = thisPlace.getWebsiteUri().toString();
						}

						// A PlacesPhoto is added even when the place has no photo metadata, so
						// Photos is never empty after a successful fetch. Its count can still be
						// 0.
						PlacesPhoto photo = new PlacesPhoto();
						photo.PhotoReferences = new ArrayList<PhotoMetadata>();
						List<PhotoMetadata> metadatas = thisPlace.getPhotoMetadatas();
						if(metadatas != null)
							photo.PhotoReferences.addAll(metadatas);
						
						Photos.add(photo);
						
						bSuccess = true;
					}
				}
			} catch(Exception e) {
				Log.e(TAG, "getDetails()", e);
			}

			if(bSuccess) {
				m_bRetrievedDetails = true;
			}

			return bSuccess;
		} // getDetailsGoogle()

		private boolean fillTermsFromFullAddress(String address) {
			return fillTermsFromFullAddress(address, null);
		}
		
		private boolean fillTermsFromFullAddress(String address, String displayName) {
			String[] parts = Utility.splitString(address, ",");
			// A result with fewer than two comma-separated parts is not an address this can split.
			// The method returns false without touching Terms.
			if(parts == null || parts.length <= 1)
				return false;
			
			// Trim each part
			for(int i = 0; i < parts.length; i++)
				parts[i] = parts[i].trim();
			
			// Indexes of the parts that get split into state/postal code or city/state/postal code
			int iPostalCodeAdder = -1, iCityAdder = -1;
			
			// Search each part
			String postalCode = null, city = null, state = null;

			// Search for a postal code
			for(int i = parts.length - 1; i >= 0; i--) {
				// Postal code detection walks the parts from the right. A part qualifies when it
				// is at least 8 characters long with a space at index 2, and the text after that
				// space is numeric (hyphens removed). The first two characters become the state.
				// Example: "IL 62701" gives state "IL" and postal code "62701". "IL 62701-1234"
				// also qualifies. Eight characters is exactly two letters, a space and five
				// digits.
				if(parts[i].length() >= 8 && parts[i].charAt(2) == ' ') {
					state      = parts[i].substring(0, 2);
					postalCode = parts[i].substring(3);
						
					// Check the remaining part for just digits
					if(Utility.isNumber(postalCode) || Utility.isNumber(postalCode.replace("-", ""))) {
						iPostalCodeAdder = i;
						break;
					}
				}
				
				// Second try:  Due to translcation issues we might get a result as "99999 Blah" so break this out.  Additionally
				// we might get a result that only has one comma so we might be looking at the last part now with both
				// city and postal code so check for this
				if(i == parts.length - 2 && parts[i].contains(" ")) {
					// The second form is tried only on the second-to-last part, so a trailing
					// country can stay last. Two layouts are split at the first space. "62701
					// Springfield" has a numeric first token and a single-word remainder, so the
					// city is "Springfield" and the postal code is "62701". "Springfield 62701"
					// has no digit in the first token and digits after it, so the city is
					// "Springfield" and the postal code is "62701". Either way state is set to "".
					int iIndex;
					
					// Attempt to find the city and postal code
					iIndex            = parts[i].indexOf(" ");
					String right      = parts[i].substring(0, iIndex).trim();
					String leftRightmost = parts[i].substring(iIndex + 1).trim();

					if(Utility.isNumber(right) && leftRightmost.contains(" ") == false) {
						// We're looking at the last part which is just the postal code and city only
						iCityAdder = i;

						city       = leftRightmost;
						state      = "";
						postalCode = right;
						break;
					} else if(Utility.hasNumber(right) == false && Utility.hasNumber(leftRightmost)) {
						// We're looking at the last part which is just the postal code and city only
						iCityAdder = i;

						postalCode = leftRightmost;
						state      = "";
						city       = right;
						break;
					}
				}

			}
			
			
			// Terms is cleared only after the address split into at least two parts, so a failed
			// parse leaves the old terms in place. The display name is prepended only when it
			// differs from the first part, case-insensitively, which stops the name being added
			// twice.
			Terms.clear();
			
			// Add the display name if the display name is anything other than the first term
			if(!Utility.isNullOrEmpty(displayName) && parts[0].equalsIgnoreCase(displayName) == false) {
				Terms.add(displayName);
			}
			
			// The part matched as "state postal" becomes two terms. The part matched as "postal
			// city" becomes three: city, state (""), postal. Example: displayName "Acme" with "1
			// Main St, Springfield, IL 62701, USA" gives Acme | 1 Main St | Springfield | IL |
			// 62701 | USA. fillDetailsFromTerms(STARTFIELD_NAME) relies on this right-to-left
			// shape.
			for(int i = 0; i < parts.length; i++) {
				if(i == iPostalCodeAdder) {
					Terms.add(state);
					Terms.add(postalCode);
				} else if(i == iCityAdder) {
					Terms.add(city);
					Terms.add(state);
					Terms.add(postalCode);
				} else
					Terms.add(parts[i]);
			}
			
			
			return true;
		}
		
		public void fillDetailsFromTerms(int iFirstField) {
			int iTerms = Terms.size(), iIndex = 1;
			
			if(iTerms == 0)
				return;
			
			// A single term is treated as a whole formatted address and re-split. When the split
			// fails, Terms still holds that one term, and the parsing below takes it as the
			// country.
			if(iTerms == 1) {
				// This might just be the formatted address so add it and then continue with
				// the rest of the parsing logic
				String address = Terms.get(0);
				
				fillTermsFromFullAddress(address);
				
				DetailFormattedAddress = address;
				
				// Get the new number of terms
				iTerms = Terms.size();
			}
			
			// The name layout is read from the right: country, an optional postal code, state,
			// city, street. Worked example with Acme | 1 Main St | Springfield | IL | 62701 | USA:
			// country USA, postal 62701, state IL, city Springfield, street "1 Main St". Index 0
			// is then left for the name.
			if(iFirstField == STARTFIELD_NAME) {
				// Start from the right hand side and get the country name
				iIndex = iTerms - 1;
				if(iIndex >= 0) {
					DetailCountry = get(iIndex);
					iIndex--;
				}
				
				// If this looks to be a postal code field then use it
				if(iIndex >= 0) {
					boolean bUseAsPostalCode = false;
					
					// A term counts as a postal code when it is numeric with at least 3 characters
					// once hyphens are removed. A term that merely contains a digit also counts,
					// but only when at least one more term lies to its left. Otherwise the term is
					// left for the state.
					if(get(iIndex).replace("-", "").length() >= 3 && Utility.isNumber(get(iIndex)))
						bUseAsPostalCode = true;
					else if(iIndex >= 1 && Utility.hasNumber(get(iIndex)))
						bUseAsPostalCode = true;
					
					if(bUseAsPostalCode) {
						DetailPostalCode = get(iIndex);
						iIndex--;
					}
				}
				
				// If this looks to be a state field then use it
				// (we could add some logic here to determine if
				//  this is a state, but ehh, for now just use
				//  it as a state)
				if(iIndex >= 0) {
					DetailState = get(iIndex);
					iIndex--;
				}

				// If this looks to be a city field then use it
				// (we could add some logic here to determine if
				//  this is a city, but ehh, for now just use
				//  it as a city)
				if(iIndex >= 0) {
					DetailCity = get(iIndex);
					iIndex--;
				}
				
				// If this looks to be a street address field then use it
				if(iIndex >= 0) {
					DetailStreet = get(iIndex);
					iIndex--;
				}
				
				// If we have an address then more likely than not the string provided by the
				// user is the address and not the company name so lets place this in the
				// company name entry
				if(isStreetAddress()) {
					// Street number
					if(iIndex >= 0) {
						// For street addresses, up to two more leading terms are prepended with >=
						// 0, so index 0 can be used up too. The name then copies the street.
						DetailStreet = get(iIndex) + " " + DetailStreet;
						iIndex--;
					}
					
					// More information possibly about the address (could be a route or landmark)
					if(iIndex >= 0) {
						DetailStreet = get(iIndex) + " " + DetailStreet;
						iIndex--;
					}
					
					// Simply use the remaining data as the company name (this could be anything including information
					// like a hotel, etc)
					DetailName = DetailStreet;
				} else {
					// Red blob 2 road, Las Vegas, Nevada, Nevada, 99999, United States
					if(iIndex > 0) {
						// Here the test is > 0 rather than >= 0, so index 0 is never folded into
						// the street and always stays available for DetailName below.
						DetailStreet = get(iIndex) + " " + DetailStreet;
						iIndex--;
					}
					
					if(iIndex > 0) {
						DetailStreet = get(iIndex) + " " + DetailStreet;
						iIndex--;
					}
					
					if(iIndex >= 0) {
						DetailName = get(iIndex);
					}
				}
				
				DetailStateLong = DetailState;
			} else {
				// The first field found in the terms and the number of terms needed before a
				// second and a third street line are used
				int iStartField, iSecondStreetMin = 5, iThirdStreetMin = 6;
				
				// In this layout Terms[0] is skipped because iIndex starts at 1; the autocomplete
				// lookups store the full description there. iStartField says which field comes
				// first. The second and third street lines are taken only when the term count
				// exceeds iSecondStreetMin or iThirdStreetMin. Example: 6 terms (desc, street1,
				// street2, city, state, country) give street "street1, street2", because 6 > 5.
				// The company layout needs one more term, since its name uses a slot.
				switch(iFirstField) {
					case STARTFIELD_CITY:     iStartField = 2; break;
					case STARTFIELD_STATE:    iStartField = 3; break;
					case STARTFIELD_ZIP:      iStartField = 2; break;
					case STARTFIELD_COUNTRY:  iStartField = 4; break;
					case STARTFIELD_COMPANY:  iStartField = 1; iSecondStreetMin = 6; iThirdStreetMin = 7; break;
					default:                  iStartField = 1; break;
				}

				// Retrieve the street address
				if(iStartField <= 1 && 1 < iTerms) {
					// Street lines are read only when the street is the starting field and there
					// are at least two terms. The company name takes Terms[1] before the street.
					if(iFirstField == STARTFIELD_COMPANY) {
						DetailName = get(iIndex);
						
						iIndex++;
					}
					
					if(iIndex < iTerms) {
						DetailStreet = get(iIndex);
						iIndex++;
					}
					
					if(iTerms > iSecondStreetMin && iIndex < iTerms) {
						DetailStreet += ", " + get(iIndex);
						iIndex++;
					}
						
					if(iTerms > iThirdStreetMin && iIndex < iTerms) {
						DetailStreet += ", " + get(iIndex);
						iIndex++;
					}
				}
				
				// Retrieve the city
				if(iStartField <= 2 && iIndex < iTerms) {
					DetailCity = get(iIndex);
					iIndex++;
				}
				
				// Retrieve the state
				if(iStartField <= 3 && iIndex < iTerms) {
					DetailState = get(iIndex);
					DetailStateLong = DetailState;
					iIndex++;
				}
				
				// Retrieve the postal code
				if(iIndex < iTerms) {
					// The term after the state is taken as a postal code only for STARTFIELD_ZIP.
					// For every other start field that term is read as the country.
					if(iFirstField == STARTFIELD_ZIP) {
						DetailPostalCode = get(iIndex);
						iIndex++;
					}
					
					// Retrieve the country name
					if(iIndex < iTerms) {
						DetailCountry = get(iIndex);
						iIndex++;
					}
				}
			}
		}
		
		// Returns true if the place is a company or establishment, false otherwise
		public boolean isCompany() {
			Iterator<String> iterator = Types.iterator();
			
			while(iterator.hasNext()) {
				if(iterator.next().equalsIgnoreCase("establishment"))
					return true;
			}
			
			return false;
		}

		// Returns true if the place is a street address
		public boolean isStreetAddress() {
			// A place counts as a street address when it has either the street_address or the
			// street_number type. The Google lookup adds street_address to untyped predictions, so
			// those count.
			boolean bStreetAddress = false, bStreetNumber = false;

			Iterator<String> iterator = Types.iterator();
			String type;
			
			while(iterator.hasNext()) {
				type = iterator.next();
				
				if(type.equalsIgnoreCase(PlacesEntry.TYPE_STREET_ADDRESS))
					bStreetAddress = true;
				else if(type.equalsIgnoreCase(PlacesEntry.TYPE_STREET_NUMBER))
					bStreetNumber = true;
			}
			
			return (bStreetAddress == true || bStreetNumber == true);
		}
		
		/**
		 * Convert the string color into a RGB color.  This is a helper
		 * function to help convert our string colors into colors as
		 * they're supported by Google Places API.  
		 */
		public static int getColorRGB(String colorStr) {
			int iColor = 0;
			
			if(colorStr == null || colorStr.isEmpty())
				return iColor;
			
			if(colorStr.equalsIgnoreCase(MAPCOLOR_BLACK))
				return Color.BLACK;
			else if(colorStr.equalsIgnoreCase(MAPCOLOR_BROWN))
				return Color.rgb(165, 42, 42);
			else if(colorStr.equalsIgnoreCase(MAPCOLOR_GREEN))
				return Color.GREEN;
			else if(colorStr.equalsIgnoreCase(MAPCOLOR_PURPLE))
				return Color.rgb(128, 0, 128);
			else if(colorStr.equalsIgnoreCase(MAPCOLOR_YELLOW))
				return Color.YELLOW;
			else if(colorStr.equalsIgnoreCase(MAPCOLOR_BLUE))
				return Color.BLUE;
			else if(colorStr.equalsIgnoreCase(MAPCOLOR_GRAY))
				return Color.GRAY;
			else if(colorStr.equalsIgnoreCase(MAPCOLOR_ORANGE))
				return Color.rgb(255, 165, 0);
			else if(colorStr.equalsIgnoreCase(MAPCOLOR_RED))
				return Color.RED;
			else if(colorStr.equalsIgnoreCase(MAPCOLOR_WHITE))
				return Color.WHITE;
			else {
				try {
					// Any other text is read as hex RGB and the result is opaque. Example:
					// "1A2B3C" gives rgb(26, 43, 60). Bits above 0xFFFFFF are ignored. Empty or
					// unparsable text gives 0.
					iColor = Integer.parseInt(colorStr, 16);
					
					return Color.rgb((iColor & 0xff0000) >> 16, (iColor & 0xff00) >> 8, iColor & 0xff);
				} catch(NumberFormatException e) {
					// Return 0 since we couldn't decode the string
					return 0;
				}
			}
		}

		public boolean getDetailsBing(Context c) {
			return true;
		}
		
		public boolean getDetailsOpenStreetMap(Context c) {
			return true;
		}
		
		public PlacesEntry() {
			
		}
	}

	public static final int    MAPTYPE_ROADMAP   = 0;
	public static final int    MAPTYPE_SATELLITE = 1;
	public static final int    MAPTYPE_TERRAIN   = 2;
	public static final int    MAPTYPE_HYBRID    = 3;
	public static final int    MAPTYPE_STREETSIDE = 4;
	public static final int    MAPTYPE_OTHER     = -1;
	
	public static final int    MAPSOURCE_BING = 0;
	public static final int    MAPSOURCE_GOOGLE = 1;
	public static final int    MAPSOURCE_OPENSTREETMAP = 2;

	/**
	 * The source used by the dispatchers when no source is passed.
	 */
	public static int MAPSOURCE = MAPSOURCE_GOOGLE;
	
	/**
	 * Return a map with a single marker at the specified location.
	 */
	public static byte[] getMap(double lng, double lat, int iTotalWidth, int iTotalHeight, int iScale, int iMaptype, Inet.InetCallback callback) {
		ArrayList<PlacesEntry> list  = new ArrayList<PlacesEntry>();
		PlacesEntry            entry = new PlacesEntry();

		entry.DetailLongitude    = lng;
		entry.DetailLatitude     = lat;
		
		list.add(entry);
		
		return getMap(list, iTotalWidth, iTotalHeight, iScale, iMaptype, callback);
	}
	
	/**
	 * Return a map that supports multiple markers.  The URL is limited to 2048 characters so
	 * the number of markers varies depending on the rendered length of each marker.
	 */
	public static byte[] getMap(ArrayList<PlacesEntry> places, int iTotalWidth, int iTotalHeight, int iScale, int iMaptype, Inet.InetCallback callback) {
		if(MAPSOURCE == MAPSOURCE_BING)
			return getMapBing(places, iTotalWidth, iTotalHeight, iScale, iMaptype, callback);
		else if(MAPSOURCE == MAPSOURCE_OPENSTREETMAP)
			return getMapOpenStreetMap(places, iTotalWidth, iTotalHeight, iScale, iMaptype, callback);
		else
			return getMapGoogle(places, iTotalWidth, iTotalHeight, iScale, iMaptype, callback);
	}
		
	public static byte[] getMapGoogle(ArrayList<PlacesEntry> places, int iTotalWidth, int iTotalHeight, int iScale, int iMaptype, Inet.InetCallback callback) {
		if(checkPlacesAPIQuota(null) == false)
			return null;
		
		String    url    = "";
		Inet      inet   = new Inet();
		PlacesEntry  entry  = null;
		ArrayList<String> markers = new ArrayList<String>();
		String[] availColors = { 
				PlacesEntry.MAPCOLOR_RED,
				PlacesEntry.MAPCOLOR_BROWN,
				PlacesEntry.MAPCOLOR_GREEN,
				PlacesEntry.MAPCOLOR_PURPLE,
				PlacesEntry.MAPCOLOR_YELLOW,
				PlacesEntry.MAPCOLOR_BLUE,
				PlacesEntry.MAPCOLOR_GRAY,
				PlacesEntry.MAPCOLOR_ORANGE,
				PlacesEntry.MAPCOLOR_BLACK,
				PlacesEntry.MAPCOLOR_WHITE
		};
		int j, iSize, iColor = 0, iLabel = 0;
		int iMarkerLabelsMax = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".length();
		String strTemp;
		
		// A scale below 1 becomes 1. Without a static maps key, scale is capped at 4 and each side
		// at 640. With a key, scale is capped at 2 and each side at 2048.
		if(iScale < 1)
			iScale = 1;
		
		// Based on the map DPI and free API key we need to adjust the image output size bounds
		if(getAPIKeyStaticMaps() == null || getAPIKeyStaticMaps().length() == 0) {
			if(iScale > 4) 
				iScale = 4;
			
			if(iTotalWidth > 640)
				iTotalWidth = 640;

			if(iTotalHeight > 640)
				iTotalHeight = 640;
		} else {
			// We can adjust the bounds up to a max of 2048x2048
			if(iScale > 2)
				iScale = 2;
			
			if(iTotalWidth > 2048)
				iTotalWidth = 2048;
			
			if(iTotalHeight > 2048)
				iTotalHeight = 2048;
		}
		
		url += URL_STATICMAPS + "?size=" + Uri.encode(Integer.toString(iTotalWidth) + "x" + Integer.toString(iTotalHeight));
		url += "&scale=" + iScale;
		url += "&sensor=true";

		// Only add the key when we have one
		if(getAPIKeyStaticMaps() != null && getAPIKeyStaticMaps().length() > 0)
			url += "&key=" + Uri.encode(getAPIKeyStaticMaps());
		
		m_iAPIUsages++;
		
		// Map type
		switch(iMaptype) {
			case MAPTYPE_SATELLITE: url += "&maptype=satellite"; break;
			case MAPTYPE_TERRAIN:   url += "&maptype=terrain"; break;
			case MAPTYPE_HYBRID:    url += "&maptype=hybrid"; break;
			default:                url += "&maptype=roadmap"; break;
		}
		
		// URLs have a limit to the length as to what we should add so we continue to add places until we reach the limit
		// of a URL length (roughly 2048 characters)
		for(j = 0, iSize = places.size(); j < iSize; j++) {
			// Colors cycle every 10 markers and labels every 36. Colors and labels are written
			// back into the caller's entries, so a second call reuses them.
			if(iColor >= availColors.length)
				iColor = 0;
				
			if(iLabel >= iMarkerLabelsMax)
				iLabel = 0;
				
			// If we don't have a label for the place then assign one
			entry = places.get(j);
			
			if(entry.MapColor == null) {
				entry.MapColor = availColors[iColor];
				iColor++;
			}
			
			// Labels are assigned only when there is more than one place. An existing
			// single-character label is kept; a missing or longer label is replaced.
			if((entry.MapLabel == null || entry.MapLabel.length() == 0 || entry.MapLabel.length() > 1) && iSize > 1) {
				entry.MapLabel = "";
				entry.MapLabel += "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".charAt(iLabel);
				iLabel++;
			}
				
			// Create the marker string
			strTemp = "color:" + entry.MapColor;

			// A single marker is sent without a label.
			if(iSize > 1)
				strTemp += "|label:" + entry.MapLabel.charAt(0);
			
			// Add the final format
			strTemp += "|" + String.format(Locale.US, "%.6f", entry.DetailLatitude) + "," + String.format(Locale.US, "%.6f", entry.DetailLongitude);
			
			// Add the string
			markers.add(strTemp);
		}
		
		// Markers are added in list order while the URL stays under 2048 characters. At the first
		// marker that does not fit the loop stops, so later places are dropped even if they are
		// shorter.
		for(j = 0, iSize = markers.size(); j < iSize; j++) {
			// Get the marker
			strTemp = markers.get(j);
				
			// Encode marker string
			strTemp = "&markers=" + Uri.encode(strTemp);
				
			// If the total url length plus this marker is less than 2048 then go ahead and add it
			if(url.length() + strTemp.length() < 2048)
				url += strTemp;
			else
				break;
		}
		
		// With a callback the image arrives through it, and this method returns null.
		if(callback == null) {
			// Execute the request
			byte[] image = inet.getPage(url,null);

			if(image != null)
				Log.d(TAG,"getMap() " + hideAPIKey(url) + " (" + image.length + " bytes)");
			else
				Log.d(TAG,"getMap() " + hideAPIKey(url) + " failed");
			return image;
		} else {
			// Submit the request
			inet.getPage(url,null,callback);
			
			Log.d(TAG,"getMap() " + hideAPIKey(url) + " Waiting for callback");
			
			return null;
		}
	}
	
	public static final byte[] getPhoto(String pid, int maxWidth, int maxHeight) {
		// One positive dimension is enough. Each dimension is clamped to 1600.
		if(maxWidth <= 0 && maxHeight <= 0)
			return null;
		
		if(pid == null || pid.length() == 0)
			return null;
		
		if(checkPlacesAPIQuota(null) == false)
			return null;
		
	    byte[] image = null;	    
	    Inet   inet  = new Inet();

	    // Clamp the maximum width and height since they have a specific limit 
	    if(maxWidth > 1600)
	    	maxWidth = 1600;
	    
	    if(maxHeight > 1600)
	    	maxHeight = 1600;
	    
	    // Build the include URL
        String url  =  URL_PHOTOS + "?key=" + Uri.encode(getAPIKey());
               url += "&photoreference=" + Uri.encode(pid);
               url += "&sensor=" + Uri.encode("false");
               url += "&maxheight=" + maxHeight;
               url += "&maxwidth="  + maxWidth;
        
		m_iAPIUsages++;
		
	    // Fetch the bitmap using our API
	    image = inet.getPage(url, null);
 
	    return image;
	}
	
	public static final byte[] getStreetViewMap(double latitude, double longitude, int iWidth, int iHeight) {
		if(MAPSOURCE == MAPSOURCE_BING)
			return getStreetViewMapBing(latitude, longitude, iWidth, iHeight);
		else if(MAPSOURCE == MAPSOURCE_OPENSTREETMAP)
			return getStreetViewMapOpenStreetMap(latitude, longitude, iWidth, iHeight);
		else
			return getStreetViewMapGoogle(latitude, longitude, iWidth, iHeight);
	}
	
	public static final byte[] getStreetViewMapGoogle(double latitude, double longitude, int iWidth, int iHeight) {
		// (0, 0) is treated as no location.
		if(latitude == 0d && longitude == 0d)
			return null;
		
		if(iWidth <= 0 || iHeight <= 0)
			return null;
		
		if(checkPlacesAPIQuota(null) == false)
			return null;
		
		Inet   inet  = new Inet();

		// StreetView is limited to 640 by 640
		if(iWidth > 640 || iHeight > 640) {
			// The larger side is set to 640 and the other is scaled to keep the aspect ratio.
			// Example: 1280x720 has ratio 1.777…, giving 640x360. 720x1280 has ratio 0.5625,
			// giving 360x640. 800x800 becomes 640x640.
			double ratio = (double)iWidth / (double)iHeight; 
			
			if(iWidth > iHeight) {
				iHeight = (int)(640 / ratio);
				iWidth  = 640;
			} else {
				iWidth  = (int)(640 * ratio);
				iHeight = 640;
			}
		}
		
		// Build the include URL
        String url  =  URL_STREETVIEW + "?location=" + String.format(Locale.US, "%.6f", latitude) + "," + String.format(Locale.US, "%.6f", longitude);
               url += "&sensor="      + Uri.encode("false");
               url += "&size="        + iWidth + "x" + iHeight;
               url += "&key="         + Uri.encode(getAPIKey());
        
		m_iAPIUsages++;
		
	    // Fetch the bitmap using our API
	    byte[] image = inet.getPage(url, null);
 
	    return image;
	}
	
	public static ArrayList<PlacesEntry> getAutocompleteBing(Context c, PlacesEntry location, double longitude, double latitude, int radius, int autocompleteType, boolean isAutomated) {
		return null;
	}

	public static ArrayList<PlacesEntry> getAutocompleteOpenStreetMap(Context c, PlacesEntry location, double longitude, double latitude, int radius, int autocompleteType, boolean isAutomated) {
		if(location == null) {
			Log.d(TAG,"getAutocompleteOpenStreetMap() skipping since lookup not specified");
			
			return null;
		}
		
		if(Utility.isNullOrWhiteSpace(location.DetailFormattedAddress)) {
			Log.d(TAG,"getAutocompleteOpenStreetMap() skipping since no address specified");
			
			return null;
		}
		
		// The lookup runs only for automated calls; an interactive call returns null.
		if(!isAutomated) {
			Log.d(TAG,"getAutocompleteOpenStreetMap() skipping since automated, not allowed");
			
			return null;
		}
		
		Inet inet = new Inet();
		String url = "";
		
		// Line breaks become ", " before encoding, and encoded spaces become "+". Example: "1 Main
		// St\nSpringfield" is sent as "1+Main+St%2C+Springfield".
		// The server comes from the "openStreetMapUrl" setting; the public Nominatim server by default.
		url  = App.getPrefStr("openStreetMapUrl", "https://nominatim.openstreetmap.org") + "/search?q=" + Uri.encode(location.DetailFormattedAddress.replace("\r\n", "\n").replace("\n", "\n").replace("\n", ", ")).replace("%20", "+");
		url += "&format=json";
		url += "&addressdetails=1";
		url += "&limit=5";
	
		byte[]           rawData = inet.getPage(url,null);
		ArrayList<PlacesEntry> list    = new ArrayList<>();
		
		if(rawData != null) {
			String jsonText = new String(rawData);
			Log.d(TAG,"getAutocompleteOpenStreetMap() " + url + "\n" + jsonText);
			
			try {
				JSONArray  array = new JSONArray(jsonText);
				JSONObject obj;
				JSONObject innerObj;
				PlacesEntry  entry;
				int i, iLength;
				
				for(i = 0, iLength = array.length(); i < iLength; i++) {
					obj = (JSONObject)array.get(i);
					
					// Results without an address object are skipped. At most 5 results are
					// requested.
					if(obj.has("address")) {
						entry = new PlacesEntry();
						
						if(obj.has("lon"))
							entry.DetailLongitude = obj.getDouble("lon");
						if(obj.has("lat"))
							entry.DetailLatitude = obj.getDouble("lat");
						
						// place_id is read as a long and stored as its decimal text, so it can
						// serve as ReferenceKey.
						if(obj.has("place_id"))
							entry.ReferenceKey = Long.toString(obj.getLong("place_id"));
						
						
						innerObj = obj.getJSONObject("address");
						if(innerObj != null) {
							if(innerObj.has("road"))
								entry.DetailStreet = innerObj.getString("road");
							
							if(innerObj.has("house_number")) {
								String houseNumber = innerObj.getString("house_number");
								
								if(!Utility.isNullOrWhiteSpace(houseNumber)) {
									if(Utility.isNullOrWhiteSpace(entry.DetailStreet))
										entry.DetailStreet = houseNumber;
									else
										entry.DetailStreet = houseNumber + " " + entry.DetailStreet;
								}
							}
							
							if(innerObj.has("address29"))
								entry.DetailName = innerObj.getString("address29");
							else if(innerObj.has("restaurant"))
								entry.DetailName = innerObj.getString("restaurant");
							else if(innerObj.has("cafe"))
								entry.DetailName = innerObj.getString("cafe");
							else if(innerObj.has("hairdresser"))
								entry.DetailName = innerObj.getString("hairdresser");
								
							if(innerObj.has("city"))
								entry.DetailCity = innerObj.getString("city");
								
							if(innerObj.has("state"))
								entry.DetailState = innerObj.getString("state");
								
							if(innerObj.has("postcode"))
								entry.DetailPostalCode = innerObj.getString("postcode");
								
							if(innerObj.has("country"))
								entry.DetailCountry = innerObj.getString("country");
								
							if(innerObj.has("county"))
								entry.DetailCounty = innerObj.getString("county");
						}
						
						list.add(entry);
					}
				}
			} catch(Exception e) {
				Log.e(TAG,"getAutocompleteOpenStreetMap()", e);
			}
		} else
			Log.d(TAG, "getAutocompleteOpenStreetMap() failed to retrieve data from internet");
		
		return list;
	}
	
	public static final byte[] getStreetViewMapBing(double latitude, double longitude, int iWidth, int iHeight) {
		return null;
	}
	
	public static final byte[] getStreetViewMapOpenStreetMap(double latitude, double longitude, int iWidth, int iHeight) {
		return null;
	}
	
	public static byte[] getMapOpenStreetMap(ArrayList<PlacesEntry> places, int iTotalWidth, int iTotalHeight, int iScale, int iMaptype, Inet.InetCallback callback) {
		// The callback is completed with null right away so a caller waiting on it is not left
		// hanging.
		if(callback != null)
			callback.onComplete(null);
		return null;
	}

	public static byte[] getMapBing(ArrayList<PlacesEntry> places, int iTotalWidth, int iTotalHeight, int iScale, int iMaptype, Inet.InetCallback callback) { 
		return null;
	}
	
	/**
	 * Each line is cut at the first case-insensitive occurrence of rightmostEnd, trimmed, stripped
	 * of one trailing comma, and joined back with "\n". Example: "1 Main St, USA\nSpringfield,
	 * USA" with "usa" gives "1 Main St\nSpringfield".
	 */
	private static String normalizeAddressSearch(String address, String rightmostEnd) {
		// Split by line to see how many lines there are
		String[] lines = address.split("\n");
		
		if(lines != null && lines.length > 0) {
			// Remove anything after the specified end
			String end = "", right;
			end = rightmostEnd.toLowerCase();
				
			StringBuilder builder = new StringBuilder();
			int iIndex;

			for(String line : lines) {
				right = line.toLowerCase();
				
				if((iIndex = right.indexOf(end)) >= 0) {
					line = line.substring(0, right.indexOf(end));
				}
				
				line = line.trim();
				if(line.endsWith(","))
					line = line.substring(0, line.length() - 1);
					
				// Add line break
				if(builder.length() > 0)
					builder.append("\n");
	
				// And finally the line
				builder.append(line);
			}
			
			address = builder.toString();
		}
		
		return address.trim();
	}
	
	/**
	 * This overload returns the text unchanged, so both autocomplete lookups search exactly what
	 * was passed.
	 */
	private static String normalizeAddressSearch(String address) {
		return address;
	}
	
	/**
	 * Return the country code for the specified country name or code.  If the country can't be
	 * found then this returns null
	 */
	public static String getCountryCode(String country) {
		String result = null, use1 = null, use2 = null;
		
		if(country == null || country.length() == 0)
			return result;

		// Get the locale country list
		String[] isoCountries = Locale.getISOCountries();
		
		// A display-name match, in the default locale, ends the search at once. A two-letter code
		// match is only remembered and used when no name matches. Example: "Germany" or "de" both
		// give "DE" in an English locale. Unknown input gives null.
		for(String countryCode : isoCountries) {
			Locale obj = new Locale("", countryCode);
			
			use1 = obj.getDisplayCountry();
			
			// Check to see if we have a match
			if(use1 != null && use1.equalsIgnoreCase(country)) {
				result = countryCode;
				break;
			}
			
			use1 = obj.getCountry();
			
			if(country.equalsIgnoreCase(use1)) {
				use2 = countryCode;
				// We can't just exit here since it's not guaranteed we'll only see this result once
			}
		}
		
		// If we found an alternate try
		if(result == null && use2 != null)
			result = use2;
		
		return result;
	}
	
	/**
	 * One client is shared by all lookups and by PlacesPhoto.getPhoto.
	 */
	private static PlacesClient Client              = null;
	private static Context      ContextForClient    = null;
	private static AutocompleteSessionToken SessionToken = null;

	public static void initializeBingMaps(Context c) {
	}

	/**
	 * A null context clears the shared client, so the autocomplete and details calls that follow
	 * return null or false.
	 */
	private static void initializeForContext(Context c) {
		if(c == null) {
			Client = null;
			ContextForClient = null;
			return;
		}
		
		// Places is initialized with the application context, while the client is created from the
		// context passed in.
		if(c != ContextForClient) {
			Places.initializeWithNewPlacesApiEnabled(c.getApplicationContext(), getAPIKey(), Locale.getDefault());
			Client = Places.createClient(c);
		}
	}
	
	public static int getAPIUsages() {
		return m_iAPIUsages;
	}
	
	public static void clearAPIUsages() {
		m_iAPIUsages = 0;
	}
	
	private static String getPlacesApiUsageDate() {
		Calendar cal   = Calendar.getInstance();
		int      year  = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, hence +1. The key is the year followed by a two-digit
		// month, e.g. month 3 gives "…03". A new key each month resets the saved counter.
		int      month = cal.get(Calendar.MONTH) + 1;
		String   date  = Integer.toString(year);

		if(month < 10)
			date += "0";
		date += Integer.toString(month);
		
		return date;
	}

	/**
	 * Update the saved usage counter by adding the usages since the last time
	 * this was called to the saved usage counter
	 */
	public static void updatePlacesAPIUsage(Context c) {
		updatePlacesAPIUsage(c, false);
	}
	
	/**
	 * Nothing is saved unless requests were made since the last save or bForceUpdate is set. A
	 * null context falls back to the application context.
	 */
	public static void updatePlacesAPIUsage(Context c, boolean bForceUpdate) {
		if(getAPIUsages() > 0 || bForceUpdate) {
			if(c == null)
				c = DejaLinkApp.AppContext;

			long   usages        = App.getPrefLong(c, "placesAPIUsageCounter");
			String usageDate     = App.getPrefStr(c, "placesAPIUsageDate");
			String currentDate   = getPlacesApiUsageDate();
			
			// See if we need to reset the counter
			if(usageDate == null || usageDate.equalsIgnoreCase(currentDate) == false) {
				// Save the current date
				App.setPrefStr(c, "placesAPIUsageDate", currentDate);
				
				Log.d(TAG, "updatePlacesAPIUsage() Resetting counter (Last Date: " + usageDate + ")");
				
				// Reset
				usages = 0;
			}
			
			// The pending count is added before it is cleared, so each request is saved once.
			// Clearing before adding would lose them.
			usages += getAPIUsages();
			
			clearAPIUsages();
			
			App.setPrefLong(c, "placesAPIUsageCounter", usages);
			
			Log.d(TAG, "updatePlacesAPIUsage() Updating counter: " + usages);
			
			if(App.DB != null)
				App.DB.checkCommitPrefs(true);
		}
	}
	
	public static boolean checkPlacesAPIQuota(Context c) {
		boolean bResult = false;
		
		long    quota  = App.getPrefLong(c, "placesAPIUsageQuota");
		long    uses   = App.getPrefLong(c, "placesAPIUsageCounter");
		
		// Both the saved counter and the unsaved in-memory count are charged, and reaching the
		// quota exactly blocks requests. Example: quota 1000, saved 990, pending 10 gives false.
		bResult = ((uses + m_iAPIUsages) < quota);
		
		return bResult;
	}
	
	/**
	 * Shows a dialog only when the quota is exhausted and bDisplayMessages is set. The result is
	 * the same as the one-argument check.
	 */
	public static boolean checkPlacesAPIQuota(final Context c, boolean bDisplayMessages) {
		boolean bResult = false;
		
		bResult = checkPlacesAPIQuota(c);

		if(bResult == false && bDisplayMessages) {
			AlertDialog.Builder builder = new AlertDialog.Builder(c);

			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.places_api_uses_exceeded);

			builder.setPositiveButton(R.string.request_more, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Send an email to our tech support team requesting an quota increase
					PlacesAutocomplete.requestMorePlacesAPIQuota(c);
				}
			});
			
			builder.setNegativeButton(R.string.Cancel, null);
			
			builder.show();
		}

		return bResult;
	}
	
	/**
	 * Request additional quota for our PlacesAPI usage.  This method opens the default email
	 * program and sets up an email requesting more quota, then raises the saved quota.
	 */
	public static void requestMorePlacesAPIQuota(Context c) {
		long quota  = App.getPrefLong(c, "placesAPIUsageQuota");
		long uses   = App.getPrefLong(c, "placesAPIUsageCounter");

		// The body reports saved plus unsaved usage, and a negative stored quota is reported as 0.
		if(quota < 0)
			quota = 0;
		
		uses = uses + m_iAPIUsages;
		
		// Our email address to send to
		String EMAIL_ADDRESS = "support@company.example";
		String EMAIL_SUBJECT = "";
		String EMAIL_BODY    = "";
		
		// Setup the subject
		EMAIL_SUBJECT  = c.getString(R.string.app_name) + " Places API Quota Request";
		
		// Create our body text
		EMAIL_BODY  = "Places API Quota Request for " + c.getString(R.string.app_name) + "\n\n";
		EMAIL_BODY += "Uses this month: " + uses + "\n";
		EMAIL_BODY += "Quota: " + quota;

		// Send the email
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { EMAIL_ADDRESS });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);
		emailIntent.putExtra(Intent.EXTRA_TEXT, EMAIL_BODY);
		emailIntent.setType("text/csv"); 
		c.startActivity(emailIntent);
		
		// Increment the quota so we don't send endless messages
		quota = quota + 1000;
		// The quota rises by 1000 as soon as the email screen is started, whether or not anything
		// is sent.
		App.setPrefLong(c, "placesAPIUsageQuota", quota);
	}
	
	/**
	 * While this token is set, every Google autocomplete call shares it. clearSessionToken makes
	 * each later call start its own.
	 */
	public static void createSessionToken() {
		Log.d(TAG, "createSessionToken()");
		SessionToken = AutocompleteSessionToken.newInstance();
	}
	
	public static void clearSessionToken() {
		if(SessionToken != null) {
			Log.d(TAG, "clearSessionToken()");
			SessionToken = null;
		}
	}
}
