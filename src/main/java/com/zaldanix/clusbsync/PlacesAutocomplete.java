/*
 * Looks up places and turns their addresses into structured fields, and fetches map, photo and
 * street-view images. Autocomplete predictions come from the Play services GeoDataClient, or from
 * the older web JSON endpoint in getAutocompleteOld. Local matches come from the app database and
 * the device contacts. Each prediction becomes a PlacesEntry whose ReferenceKey holds the place
 * id. getDetails resolves that id and rewrites Terms through fillTermsFromFullAddress, then
 * fillDetailsFromTerms maps the terms onto the Detail fields. The static Client is shared by every
 * call and is rebuilt by initializeForContext whenever a different Context arrives. Network and
 * Tasks.await calls block the calling thread, and Tasks.await rejects calls made on the main
 * thread.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import com.zaldanix.ppp.Inet;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBufferResponse;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers plus two nested value types; the only state kept across calls is the shared
 * GeoDataClient and the Context it was built from.
 */
public class PlacesAutocomplete {
	public static final String TAG = "PlacesAutocomplete";

    /**
     * Web autocomplete endpoint, used only by getAutocompleteOld; the other URLs serve details,
     * static maps, photos and street view, and each takes its parameters as a URL-encoded query
     * string.
     */
    public static final String URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
    public static final String URL_PLACES = "https://maps.googleapis.com/maps/api/place/details/json";
    public static final String URL_STATICMAPS = "https://maps.googleapis.com/maps/api/staticmap";
    public static final String URL_PHOTOS = "https://maps.googleapis.com/maps/api/place/photo";
    public static final String URL_STREETVIEW = "https://maps.googleapis.com/maps/api/streetview";

    /**
     * Sent as the key query parameter on the details, autocomplete, photo and street-view
     * requests; the static-map request uses API_KEY_STATICMAPS instead.
     */
    public static final String API_KEY = "YOUR_API_KEY";
    public static final String API_KEY_STATICMAPS = "YOUR_API_KEY";
    
    /**
     * Values for getMap's iMapType; any value not matched there, MAPTYPE_OTHER included, falls
     * through to the roadmap default.
     */
    public static final int MAPTYPE_OTHER     = -1;
    public static final int MAPTYPE_ROADMAP   = 0;
    public static final int MAPTYPE_SATELLITE = 1;
    public static final int MAPTYPE_TERRAIN   = 2;
    public static final int MAPTYPE_HYBRID    = 3;

    /**
     * Values for iAutocompleteType; getAutocompleteOld turns the last four into a types query
     * parameter, and NONE adds no parameter.
     */
    public static final int AUTOCOMPLETETYPE_NONE          = 0;
    public static final int AUTOCOMPLETETYPE_GEOCODE       = 1;
    public static final int AUTOCOMPLETETYPE_ESTABLISHMENT = 2;
    public static final int AUTOCOMPLETETYPE_CITIES        = 3;
    public static final int AUTOCOMPLETETYPE_REGIONS       = 4;
    
    /**
     * Holds the Context that Client was built from; initializeForContext compares the incoming
     * Context to it by reference to decide whether to rebuild.
     */
    private static Context ContextForClient = null;
    /**
     * Shared by getDetails and the Play services getAutocomplete, and read only after
     * initializeForContext; it is null after a call with a null Context.
     */
    private static GeoDataClient Client = null; 
    
	/**
	 * One place candidate: raw address pieces in Terms, parsed Detail fields, image references and
	 * map-marker settings; getters and setters are plain public fields.
	 */
	public static class PlacesEntry {
		/**
		 * Type names stored in Types and compared case-insensitively by isCompany and
		 * isStreetAddress; the Play services getAutocomplete maps Place.TYPE_* codes onto these
		 * strings.
		 */
		public static final String TYPE_GEOCODE        = "geocode";
		public static final String TYPE_FOOD           = "food";
		public static final String TYPE_ESTABLISHMENT  = "establishment";
		public static final String TYPE_CAFE           = "cafe";
		public static final String TYPE_STREET_ADDRESS = "street_address";
		public static final String TYPE_STREET_NUMBER  = "street_number";

		/**
		 * Colour names accepted by getColorRGB; getMap cycles through the same ten names, in the
		 * same order, when assigning marker colours.
		 */
		public static final String MAPCOLOR_RED    = "red";
		public static final String MAPCOLOR_BROWN  = "brown";
		public static final String MAPCOLOR_GREEN  = "green";
		public static final String MAPCOLOR_PURPLE = "purple";
		public static final String MAPCOLOR_YELLOW = "yellow";
		public static final String MAPCOLOR_BLUE   = "blue";
		public static final String MAPCOLOR_GRAY   = "gray";
		public static final String MAPCOLOR_ORANGE = "orange";
		public static final String MAPCOLOR_BLACK  = "black";
		public static final String MAPCOLOR_WHITE  = "white";
	    /**
	     * get, size and add all delegate to this list; fillTermsFromFullAddress clears and refills
	     * it, and fillDetailsFromTerms reads it by index.
	     */
	    public ArrayList<String> Terms = new ArrayList<String>();			// [0] is usually the full address
	    public ArrayList<PlacesPhoto> Photos = new ArrayList<PlacesPhoto>();// Photos that go with a location
	    /**
	     * In the Play services path this holds the place id, which getDetails passes to
	     * getPlaceById; getDetailsOld sends it as the reference parameter instead.
	     */
	    public String ReferenceKey   = null;	// Full reference key to return with PLACES details call
	    
	    // Detailed information about this address (latitude/longitude are also included)
	    // This data has been sanitized from the TERMS list
	    public String DetailName            = null;
	    /**
	     * Doubles as the search input: the getAutocomplete overloads put the user's search text
	     * here before querying.
	     */
	    public String DetailFormattedAddress= null;
	    public String DetailStreet          = null;
	    public String DetailCity            = null;
	    /**
	     * fillDetailsFromTerms and the local lookups copy the same value into DetailStateLong, so
	     * the short and long forms differ only after getDetailsOld has filled them from address
	     * components.
	     */
	    public String DetailState           = null;		// State abbreviation
	    public String DetailStateLong       = null;		// State long name
	    public String DetailPostalCode      = null;
	    public String DetailCountry         = null;
	    public String DetailPhoneNumber     = null;
	    public String DetailURL             = null;
	    public String DetailCounty          = null;
	    
	    /**
	     * Zero in both coordinates is treated as no location by getStreetViewMap and by the
	     * autocomplete location bias.
	     */
	    public double DetailLongitude       = 0;
	    public double DetailLatitude        = 0;
	    
	    public String DetailPhoneNumberLabel= null;
	    public String DetailCompany         = null;
	    /**
	     * Filled from prediction types and read by isCompany and isStreetAddress; the
	     * STARTFIELD_NAME branch of fillDetailsFromTerms picks its street parsing from it.
	     */
	    public ArrayList<String> Types = new ArrayList<String>();
	    
	    // Map drawing information
	    public String MapLabel   = null;
	    public String MapColor   = null;
	    public float  MapColorHue= 0F;
	    
	    /**
	     * Parsing modes for fillDetailsFromTerms: STARTFIELD_NAME walks Terms backward from the
	     * country, and every other value walks forward from index 1.
	     */
	    public static final int STARTFIELD_STREET   = 1;
	    public static final int STARTFIELD_CITY     = 2;
	    public static final int STARTFIELD_STATE    = 3;
	    public static final int STARTFIELD_ZIP      = 4;
	    public static final int STARTFIELD_COUNTRY  = 5;
	    public static final int STARTFIELD_COMPANY  = 6;
	    public static final int STARTFIELD_LOCATION = 7;
	    public static final int STARTFIELD_NAME     = 8;

	    /**
	     * When it is set, getDetails returns true at once without querying again, so a failed
	     * lookup leaves it false and the next call retries.
	     */
	    public boolean m_bRetrievedDetails = false;// Set once the details of this place have been retrieved
		
		public PlacesEntry() {
			
		}
		
        /**
         * Two entries are equal when they are the same object, or when all six of name, street,
         * city, state, postal code and country match under Utility.isStringSame; coordinates,
         * Terms and Types are not compared.
         */
        @Override
		public boolean equals(Object o) {
        	boolean bRetVal = false;
        	
        	bRetVal = super.equals(o);
        	if(bRetVal == false) {
        		if(o instanceof PlacesEntry) {
        			PlacesEntry pe = (PlacesEntry)o;
        			if(Utility.isStringSame(this.DetailName, pe.DetailName, true, true)) {
        				if(Utility.isStringSame(this.DetailStreet, pe.DetailStreet, true, true)) {
        					if(Utility.isStringSame(this.DetailCity, pe.DetailCity, true, true)) {
        						if(Utility.isStringSame(this.DetailState, pe.DetailState, true, true)) {
        							if(Utility.isStringSame(this.DetailPostalCode, pe.DetailPostalCode, true, true)) {
        								if(Utility.isStringSame(this.DetailCountry, pe.DetailCountry, true, true)) {
        									bRetVal = true;
        								}        								
        							}        							
        						}        						
        					}        					
        				}        				
        			}
        		}
        	}
        	
        	return bRetVal;
		}

		/**
		 * Index straight into Terms; an index outside 0..size()-1 throws IndexOutOfBoundsException
		 * from ArrayList.
		 */
		public String get(int i) {
			String strRetVal = null;
			
			strRetVal = Terms.get(i);
			
			return strRetVal;
		}
		
		public int size() {
			int iRetVal = 0;
			
			iRetVal = Terms.size();
			
			return iRetVal;
		}
		
		public void add(String strParam) {
			Terms.add(strParam);
		}
		
		/**
		 * Fetches place details from the web details endpoint by ReferenceKey and fills the Detail
		 * fields, Types and Photos from the JSON. Returns true only when an address_components
		 * array was parsed. It blocks on the network request and returns false at once without a
		 * reference.
		 */
		public boolean getDetailsOld(Context context) {
			boolean bRetVal = false;
			Inet inet = new Inet();
			
			if(ReferenceKey == null || ReferenceKey.length() == 0)
				return bRetVal;
			
			// Each value is passed through Uri.encode, while the comma-separated field list is
			// appended as-is.
			String strUrl = URL_PLACES + "?reference=" + Uri.encode(ReferenceKey);
			strUrl = strUrl + "&sensor=" + Uri.encode("true");
			strUrl = strUrl + "&key="  + Uri.encode(API_KEY);
			strUrl = strUrl + "&field="  +  "address_component," +
                    "adr_address," +
                    "alt_id," +
                    "formatted_address," +
                    "geometry," +
                    "icon," +
                    "id," +
                    "name," +
                    "permanently_closed," +
                    "photo," +
                    "place_id," +
                    "plus_code," +
                    "scope," +
                    "type," +
                    "url," +
                    "utc_offset," +
                    "vicinity";
			Log.d(TAG, "getDetails() " + strUrl);
			
			// A null response skips all parsing, and the method returns false.
			byte[] btResponse = inet.getPage(strUrl, null);
			if(btResponse != null) {
				String strJson = new String(btResponse);
				Log.d(TAG, "getDetails() JSON: " + strJson);
				
				try {
					JSONObject jsonResp = new JSONObject(strJson);
					// getString throws JSONException when status is missing; the outer catch then
					// logs it and the method returns false.
					String strStatus = jsonResp.getString("status");
		    	    if(strStatus != null && strStatus.equalsIgnoreCase("OK") == false) {
		    		    Log.d(TAG, "getAutocomplete() Status: " + strStatus);
		    	    }
		    	    
		    	    if(strStatus.equalsIgnoreCase("OK")) {
		    	    	bRetVal = false;
		    	    	
		    	    	JSONObject jsonResult = jsonResp.getJSONObject("result");
		    	    	if(jsonResult != null) {
		    	    		JSONArray jsonAddressComponents = jsonResult.getJSONArray("address_components");
		    	    		if(jsonAddressComponents != null) {
		    	    			// Cleared before the loop so a second call does not keep city or
		    	    			// postal values from an earlier lookup when the new result lacks
		    	    			// them.
		    	    			DetailStreet        = null;
		    	    			DetailCity          = null;
		    	    			DetailState         = null;
		    	    			DetailPostalCode    = null;
		    	    			DetailCountry       = null;
		    	    			DetailCounty        = null;
		    	    			
		    	    			int iCount = jsonAddressComponents.length();
		    	    			String strStreetNumber = null;
		    	    			String strRoute = null;
		    	    			String strSubPremise = null;
		    	    			String strSubLocality = null;
		    	    			// A component can carry several types, and each type is tested.
		    	    			// When several components share a type, the last one read sets the
		    	    			// field.
		    	    			for(int iX=0;iX<iCount;iX++) {
		    	    				JSONObject jsonAddrComp = jsonAddressComponents.getJSONObject(iX);
		    	    				if(jsonAddrComp != null) {
		    	    					JSONArray jsonTypes = jsonAddrComp.getJSONArray("types");
		    	    					if(jsonTypes != null) {
		    	    						int iTypesCount = jsonTypes.length();
		    	    						for(int iZ=0;iZ<iTypesCount;iZ++) {
		    	    							String strType = jsonTypes.getString(iZ);
		    	    							if(strType != null && strType.equalsIgnoreCase("postal_code")) {
		    	    								DetailPostalCode = jsonAddrComp.getString("short_name");
		    	    							}
		    	    							else if(strType != null && strType.equalsIgnoreCase("locality")) {
		    	    								DetailCity = jsonAddrComp.getString("short_name");
		    	    							}
		    	    							else if(strType != null && strType.equalsIgnoreCase("country")) {
		    	    								DetailCountry = jsonAddrComp.getString("short_name");
		    	    							}
		    	    							else if(strType != null && strType.equalsIgnoreCase("administrative_area_level_1")) {
		    	    								DetailState      = jsonAddrComp.getString("short_name");
		    	    								DetailStateLong  = jsonAddrComp.getString("long_name");
		    	    							}
		    	    							else if(strType != null && strType.equalsIgnoreCase("street_number")) {
		    	    								strStreetNumber = jsonAddrComp.getString("short_name");
		    	    							}
		    	    							else if(strType != null && strType.equalsIgnoreCase("route")) {
		    	    								strRoute = jsonAddrComp.getString("short_name");
		    	    							}
		    	    							else if(strType != null && strType.equalsIgnoreCase("subpremise")) {
		    	    								strSubPremise = jsonAddrComp.getString("short_name");
		    	    							}
		    	    							else if(strType != null && strType.equalsIgnoreCase("sublocality")) {
		    	    								strSubLocality = jsonAddrComp.getString("short_name");
		    	    							}
		    	    							else if(strType != null && strType.equalsIgnoreCase("administrative_area_level_2")) {
		    	    								DetailCounty = jsonAddrComp.getString("short_name");
		    	    							}
		    	    						}
		    	    					}
		    	    				}
		    	    			}
		    	    			
		    	    			// Builds the street from its parts. For street_number "12", route
		    	    			// "Main St", subpremise "4B" and sublocality "Downtown" the steps
		    	    			// give "12 Main St", then "12 Main St 4B", then "12 Main St 4B,
		    	    			// Downtown". With only a sublocality no comma is added, and with
		    	    			// none of the four parts the street stays "".
		    	    			if(DetailStreet == null)
		    	    				DetailStreet = "";
		    	    			if(strRoute != null && strStreetNumber != null)
		    	    				DetailStreet = strStreetNumber + " " + strRoute;
		    	    			else if(strRoute != null)
		    	    				DetailStreet = strRoute;
		    	    			else if(strStreetNumber != null)
		    	    				DetailStreet = strStreetNumber;
		    	    			if(strSubPremise != null)
		    	    				DetailStreet = DetailStreet + " " + strSubPremise;
		    	    			if(strSubLocality != null && strSubLocality.length() > 0) {
		    	    				if(DetailStreet != null && DetailStreet.length() > 0)
		    	    					DetailStreet = DetailStreet + ", ";
		    	    				DetailStreet = DetailStreet + strSubLocality;
		    	    			}
		    	    			
		    	    			// When the city and state short names are identical, for example
		    	    			// both "X", the state is dropped so the address does not repeat
		    	    			// the same name twice.
		    	    			if(DetailCity != null && DetailState != null && DetailCity.equalsIgnoreCase(DetailState))
		    	    				DetailState = null;
		    	    			// The state is also dropped when the county name equals the long
		    	    			// state name, while DetailStateLong keeps its value.
		    	    			if(DetailCounty != null && DetailStateLong != null && DetailCounty.equalsIgnoreCase(DetailStateLong))
		    	    				DetailState = null;
		    	    			
		    	    			// Reached only when address_components parsed, so the return value
		    	    			// reflects address parsing; a missing geometry object below throws
		    	    			// and skips the rest of the details without changing it.
		    	    			bRetVal = true;
		    	    		}
		    	    		
		    	    		JSONObject jsonGeometry = jsonResult.getJSONObject("geometry");
		    	    		if(jsonGeometry != null) {
		    	    			JSONObject jsonLocation = jsonGeometry.getJSONObject("location");
		    	    			if(jsonLocation != null) {
		    	    				DetailLatitude  = jsonLocation.getDouble("lat");
		    	    				DetailLongitude = jsonLocation.getDouble("lng");
		    	    			}
		    	    		}
		    	    		
		    	    		// Each optional field has its own try block so a missing key leaves
		    	    		// only that field unchanged and parsing continues.
		    	    		try {
			    	    		DetailFormattedAddress = jsonResult.getString("formatted_address");
		    	    		} catch (JSONException e) {}
		    	    		try {
			    	    		DetailName            = jsonResult.getString("name");
		    	    		} catch (JSONException e) {}
		    	    		try {
			    	    		DetailPhoneNumber     = jsonResult.getString("international_phone_number");
		    	    		} catch (JSONException e) {}
		    	    		try {
			    	    		DetailURL             = jsonResult.getString("url");
		    	    		} catch (JSONException e) {}
		    	    		
		    	    		// Only two-letter codes are converted. A code matching the device's
		    	    		// default country uses that locale's display name. Any other code goes
		    	    		// through countryCodeToName, so "DE" on an English-language device
		    	    		// becomes the English name of that country.
		    	    		if(DetailCountry != null && DetailCountry.length() == 2) {
		    	    			// If we have a 2 letter country code, we can switch it to the long format that the particular device uses
		    	    			if(java.util.Locale.getDefault().getCountry().equalsIgnoreCase(DetailCountry)) {
		    	    				DetailCountry = java.util.Locale.getDefault().getDisplayCountry();
		    	    			}
		    	    			else {
		    	    				DetailCountry = countryCodeToName(DetailCountry);
		    	    			}
		    	    		}
		    	    		
		    	    		// Retrieve a list of the types for this location
		    	    		try {
			    	    		// Types are appended to whatever the entry already holds, so
			    	    		// entries from autocomplete keep their prediction types alongside
			    	    		// these.
			    	    		JSONArray jsonTypes = jsonResult.getJSONArray("types");
			    	    		
    	    					if(jsonTypes != null && jsonTypes.length() > 0) {
    	    						int iCount = jsonTypes.length();
    	    						for(int iY=0;iY<iCount;iY++) {
    	    							Types.add(jsonTypes.getString(iY));
    	    						}
    	    					}
		    	    		} catch (JSONException e) {}
		    	    		
		    	    		// Retrieve a list of the photos for this location
		    	    		try {
			    	    		// height, width and photo_reference must all be present; a missing
			    	    		// one throws out of the whole photo loop. A photo is appended only
			    	    		// after its html_attributions array reads without error.
			    	    		JSONArray jsonPhotos = jsonResult.getJSONArray("photos");
			    	    		if(jsonPhotos != null && jsonPhotos.length() > 0) {
			    	    			int iCount = jsonPhotos.length();
			    	    			for(int iX=0;iX<iCount;iX++) {
			    	    				JSONObject jsonPhoto = jsonPhotos.getJSONObject(iX);
			    	    				PlacesPhoto place = new PlacesPhoto();
			    	    				
			    	    				place.Height         = jsonPhoto.getInt("height");
			    	    				place.Width          = jsonPhoto.getInt("width");
			    	    				place.PhotoReference = jsonPhoto.getString("photo_reference");
			    	    				
			    	    				try {
				    	    				JSONArray jsonAttributes = jsonPhoto.getJSONArray("html_attributions");
				    	    				int iAttribCount = jsonAttributes.length();
				    	    				for(int iY=0;iY<iAttribCount;iY++) {
				    	    					place.HtmlAttributions.add(jsonAttributes.getString(iY));
				    	    				}
			    	    					Photos.add(place);
			    	    				}
			    	    				catch (JSONException e) {}
			    	    			}
			    	    		}
		    	    		} catch (JSONException e) {}
		    	    		
		    	    		// Reached only after address components and geometry parsed, so later
		    	    		// calls see the details as retrieved.
		    	    		m_bRetrievedDetails = true;
		    	    	}
		    	    }
		    	    else if(strStatus.equalsIgnoreCase("OVER_QUERY_LIMIT")) {
		    	    }
				} catch (JSONException e) {
					Log.e(TAG,"JSONObject() exception",e);
				}
			}
			
			Log.d(TAG, "getDetails()");
			
			return bRetVal;
		}
		
		/**
		 * Resolves ReferenceKey as a place id through the shared GeoDataClient and fills the
		 * Detail fields from the first returned Place. Any exception is logged and yields false.
		 * It blocks on Tasks.await and returns true at once when details were already retrieved.
		 */
		public boolean getDetails(Context context) {
			boolean bRetVal = false;
	    	
			if(App.isGooglePlayServicesAvailable(context) == false)
				return bRetVal;
			
			if(m_bRetrievedDetails)
				return true;	// We just use the saved details if it has already been done
			
			if(ReferenceKey == null)
				return bRetVal;
			
			try {
				// Rebuilds the shared client if the Context differs from the last one; a null
				// Context leaves Client null, which ends the lookup.
				initializeForContext(context);
				if(Client == null)
					return false;
				
				Task<PlaceBufferResponse>  placesResults = Client.getPlaceById(ReferenceKey);
				if(placesResults != null) {
					// Tasks.await blocks until the task completes and throws when it fails, which
					// lands in the catch below.
					PlaceBufferResponse responses = Tasks.await(placesResults);
					if(responses != null) {
						if(responses.getCount() > 0) {
							// Only the first place in the buffer is used even if several come
							// back.
							Place place = responses.get(0);
							
							Log.d(TAG, "Details: Address=" + place.getAddress() + ", Name=" + place.getName() + ", Locale=" + place.getLocale().toString());
							
				        	// The address is re-split with the place name prepended as a term and
				        	// then parsed backward. For name "Acme Hardware" and address "100 Main
				        	// St, Springfield, IL 62701, USA" this sets name, street, city
				        	// "Springfield", state "IL", postal "62701" and country "USA".
				        	if(place.getAddress() != null && place.getName() != null) {
				        		if(fillTermsFromFullAddress(place.getAddress().toString(), place.getName().toString()))
				        			fillDetailsFromTerms(PlacesEntry.STARTFIELD_NAME);
				        	}
				        	
				        	// If term parsing produced no street, the whole address string becomes
				        	// the street so the field is never left empty when an address exists.
				        	if(place.getAddress() != null) {
				        		if(Utility.isNullOrEmpty(DetailStreet))
	        						DetailStreet = place.getAddress().toString();
	        					DetailFormattedAddress = place.getAddress().toString();
				        	}
				        	if(place.getLatLng() != null) {
				        		DetailLatitude = place.getLatLng().latitude;
				        		DetailLongitude = place.getLatLng().longitude;
				        	}
				        	if(place.getName() != null)
				        		DetailName = place.getName().toString();
				        	if(place.getPhoneNumber() != null) 
				        		DetailPhoneNumber = place.getPhoneNumber().toString();
				        	if(place.getWebsiteUri() != null) 
				        		DetailURL = place.getWebsiteUri().toString();
				        	// Falls back to the country of the place's locale only when term
				        	// parsing found none.
				        	if(Utility.isNullOrEmpty(DetailCountry)) 
				        		DetailCountry = place.getLocale().getDisplayCountry();
				        	
				        	// Adds one photo entry keyed by the place id, with the default zero
				        	// width and height.
				        	PlacesPhoto photo = new PlacesPhoto();
				        	photo.PhotoReference = ReferenceKey;
				        	Photos.add(photo);
				        	
							bRetVal = true;
						}
						// The buffer is released only after every value has been copied out of the
						// Place, since buffer data is not valid after release; it is not reached
						// when an exception is thrown earlier.
						responses.release();
					}
				}
			}	
			catch (Exception e) {
				Log.e(TAG, "getDetails()", e);
			}

			// The flag is set only on success, so a failed lookup is tried again on the next call.
			if(bRetVal)
				m_bRetrievedDetails = true;

			return bRetVal;
		}
        
        /*
         * Attempt to separate terms in full address into exact parts (country, city, state, etc.)
         * Full address is comma separated with each part being a different term
         * 
         * If less than 2 parts we can not proceed
         * @return      true TERMS was updated
         *              false TERMS was not changed
         */
        private boolean fillTermsFromFullAddress(String strFullAddress) {
        	// Same parsing with no company name, so no extra leading term is added.
        	return fillTermsFromFullAddress(strFullAddress, null);
        }
        
        /*
         * Attempt to separate terms in full address into exact parts (country, city, state, etc.)
         * 
         * If less than 2 parts we can not proceed
         * @param       Company name (or other non-number text) from a primary prediction This helps prevent
         *              misparsing some company names that happen to have a number in them.
         * @return      true TERMS was updated
         *              false TERMS was not changed
         */
        private boolean fillTermsFromFullAddress(String strFullAddress, String strCompanyName) {
        	// Splits on commas, trims each part, and looks backward for a combined state and zip
        	// part. For "100 Main St, Springfield, IL 62701, USA" the part "IL 62701" becomes two
        	// terms, "IL" and "62701". If none is found, the second-to-last part may be a city
        	// with a zip, so "Oxford OX1 1AA" becomes "Oxford", "" and "OX1 1AA". An address with
        	// fewer than two parts leaves Terms untouched.
        	boolean bRetVal = false;
        	String[] astrParts = Utility.splitString(strFullAddress, ",");
        	
        	if(astrParts != null && astrParts.length > 1) {
        		int iIndexForStateZip = -1;
        		int iIndexForCity = -1;
        		String strCity = null;
        		String strState = null;
        		String strZip = null;
        		
	        	for(int iX=0;iX<astrParts.length;iX++) {
	        		astrParts[iX] = astrParts[iX].trim();
	        	}
	        	
	        	for(int iX=astrParts.length-1;iX>=0;iX--) {
	        		// A state plus zip part needs at least 8 characters with a space at index 2:
	        		// two state letters, a space and a zip of at least five characters. The part
	        		// is accepted when the zip is numeric, or numeric once hyphens are removed, as
	        		// in "62701-1234".
	        		if(astrParts[iX].length() >= 8 && astrParts[iX].charAt(2) == ' ') {
	        			strState = astrParts[iX].substring(0, 2);
	        			strZip = astrParts[iX].substring(3);
	        			if(Utility.isNumber(strZip) || Utility.isNumber(strZip.replace("-","")) ) {
	        				iIndexForStateZip = iX;
	        				break;
	        			}
	        		}
	        		// Only the second-to-last part is tested for city plus zip. Because the scan
	        		// runs from the end, a state-zip match in the last part breaks out before this
	        		// test.
	        		if(iX == astrParts.length-2) {		// The second to last part
	        			if(astrParts[iX].contains(" ")) {
	        				String strStartOfPart = null;
	        				String strRestOfPart = null;
	        				int iFirstSpace = astrParts[iX].indexOf(" ");
	        				strStartOfPart = astrParts[iX].substring(0, iFirstSpace).trim();
	        				strRestOfPart = astrParts[iX].substring(iFirstSpace+1).trim();
		        			// A leading number followed by a single word, as in "75001 Paris",
		        			// gives zip "75001" and city "Paris". A city with a space in its name
		        			// fails this test and falls to the next one.
		        			if(Utility.isNumber(strStartOfPart) && strRestOfPart.indexOf(" ") < 0) {
		        				// We have a zip code and no space in the city name
		        				strZip = strStartOfPart;
		        				strCity = strRestOfPart;
		        				strState = "";
		        				iIndexForCity = iX;
		        				break;
		        			}
		        			else if(Utility.hasNumber(strStartOfPart) == false && Utility.hasNumber(strRestOfPart)) {
		        				// We may have a city and zip concatenated together (this is more common for UK style postalcode)
		        				strZip = strRestOfPart;
		        				strCity = strStartOfPart;
		        				strState = "";
		        				iIndexForCity = iX;
		        				break;
		        			}
	        			}
	        		}
	        	}
	        	
	        	// Terms is rebuilt from scratch, so the earlier description and term values are
	        	// replaced.
	        	Terms.clear();
	        	// The company name is prepended only when it differs, ignoring case, from the
	        	// first address part, so a place whose address starts with its own name is not
	        	// listed twice.
	        	if(!Utility.isNullOrEmpty(strCompanyName) && !astrParts[0].equalsIgnoreCase(strCompanyName))
	        		Terms.add(strCompanyName);
	        	
	        	for(int iX=0;iX<astrParts.length;iX++) {
	        		// A matched part expands in place into two terms (state, zip) or three (city,
	        		// empty state, zip), keeping the country after it as the last term.
	        		if(iX == iIndexForStateZip) {
						Terms.add(strState);
						Terms.add(strZip);
	        		}
	        		else if(iX == iIndexForCity) {
						Terms.add(strCity);
						Terms.add(strState);
						Terms.add(strZip);
					}
	        		else {
	        			Terms.add(astrParts[iX]);
	        		}
	        	}
	        	
	        	bRetVal = true;
        	}
        	
			return bRetVal;	        		
        }
        
        /*
         * Attempt to convert TERMS into exact parts (country, city, state, etc.)
         */
        public void fillDetailsFromTerms(int iStartField) {
        	// Forward parsing starts at index 1 because index 0 holds the full description that
        	// the autocomplete paths add first.
        	int iLastUsedIndex = 1;
        	// Term-count thresholds for extra street lines: a second street line is read only when
        	// there are more than 5 terms, a third only when more than 6. Company mode raises
        	// these to 6 and 7 because the name takes one term.
        	int iStreetAddressLine1 = 6;
        	int iStreetAddressLine2 = 5;
        	int iTermsCount = size();
        	
        	if(iTermsCount == 0)
        		return;
        	
        	// A single term is split into parts first; if it has fewer than two comma parts Terms
        	// stays at one entry. The original string is kept as the formatted address either way.
        	if(iTermsCount == 1) {
        		// We are a single item
        		String strAddress = get(0);
        		fillTermsFromFullAddress(strAddress);
        		iTermsCount = size();
        		DetailFormattedAddress = strAddress;
        	}
        	
        	// Backward walk, which tolerates extra leading terms. Terms ["Acme Hardware","100 Main
        	// St","Springfield","IL","62701","USA"] give country "USA", postal "62701", state
        	// "IL", city "Springfield" and street "100 Main St", and for a non-street type the
        	// name "Acme Hardware".
        	if(iStartField == PlacesEntry.STARTFIELD_NAME) {
        		// We start from the end and work our way to the front
        		// This is used when we have extra terms at the beginning (name, company, locale, etc.)
        		iLastUsedIndex = iTermsCount-1;
        		if(iLastUsedIndex >= 0) {
        			DetailCountry = get(iLastUsedIndex);
        			iLastUsedIndex--;
        		}
        		// A term counts as a postal code when it is numeric with at least 3 characters
        		// once hyphens are removed, or when it contains any digit and is not at index 0.
        		// "62701" qualifies, while "Springfield" does not and is read as the state
        		// instead.
        		if(iLastUsedIndex >= 0 && ((get(iLastUsedIndex).replace("-","").length() >= 3 && Utility.isNumber(get(iLastUsedIndex))) || (iLastUsedIndex >= 1 && Utility.hasNumber(get(iLastUsedIndex))))) {
        			// Postal code is usually pure numeric or has a mix of numeric and characters
        			DetailPostalCode = get(iLastUsedIndex);
        			iLastUsedIndex--;
        		}
        		if(iLastUsedIndex >= 0) {
        			DetailState = get(iLastUsedIndex);
        			iLastUsedIndex--;
        		}
        		if(iLastUsedIndex >= 0) {
        			DetailCity = get(iLastUsedIndex);
        			iLastUsedIndex--;
        		}
        		if(iLastUsedIndex >= 0) {
        			DetailStreet = get(iLastUsedIndex); 
        			iLastUsedIndex--;
        		}
        		
        		// For street addresses up to two earlier terms are prepended to the street. Terms
        		// ["12","Main St","Springfield","IL","62701","USA"] give street "12 Main St", and
        		// the name is set to that street.
        		if(isStreetAddress()) {
        			// We are a street address (so the previous parts are probably also part of the road address)
        			// Lines should be in pairs (name/address)
        			if(iLastUsedIndex >= 0) {
        				DetailStreet = get(iLastUsedIndex) + " " + DetailStreet;
        				iLastUsedIndex--;
        			}
        			if(iLastUsedIndex >= 0) {
        				DetailStreet = get(iLastUsedIndex) + " " + DetailStreet;
        				iLastUsedIndex--;
        			}
        			DetailName = DetailStreet;
        		}
        		else {
        			// Here the test is > 0 rather than >= 0, so index 0 is always kept for the
        			// name. With 7 terms starting "Acme","Suite 4","100 Main St" the street
        			// becomes "Suite 4 100 Main St" and the name becomes "Acme".
        			if(iLastUsedIndex > 0) {
        				DetailStreet = get(iLastUsedIndex) + " " + DetailStreet;
        				iLastUsedIndex--;
        			}
        			if(iLastUsedIndex > 0) {
        				DetailStreet = get(iLastUsedIndex) + " " + DetailStreet;
        				iLastUsedIndex--;
        			}
        			if(iLastUsedIndex >= 0) {
        				DetailName = get(iLastUsedIndex);
        				iLastUsedIndex--;
        			}
        		}
        		DetailStateLong = DetailState;
        	}
        	else {
	        	// Level of the first field found in TERMS (1 = street, 2 = city, 3 = state, 4 = zip/country)
	        	int iStartLevel = 1;
	        	
	        	if(iStartField == PlacesEntry.STARTFIELD_STREET) {
	        		iStartLevel = 1;
	        	}
	        	else if(iStartField == PlacesEntry.STARTFIELD_CITY) {
	        		// We are just missing the country and state (this is uncommon)
	        		iStartLevel = 2;
	        	}
	        	else if(iStartField == PlacesEntry.STARTFIELD_STATE) {
	        		iStartLevel = 3;
	        	}
	        	else if(iStartField == PlacesEntry.STARTFIELD_COUNTRY) {
	        		iStartLevel = 4;
	        	}
	        	else if(iStartField == PlacesEntry.STARTFIELD_ZIP) {
	        		// We are just missing the country, state, and city (this is uncommon)
	        		iStartLevel = 2;
	        	}
	        	else if(iStartField == PlacesEntry.STARTFIELD_COMPANY) {
	        		// Indicates we are missing the street address parts
	        		// The first 1 is the company (this is most common)
	        		// The second 1 is the street address 1
	        		// The third 1 is the street address 2
	        		// The fourth 1 is the street address 3
	        		// The 2 is the city
	        		// The 3 is the state
	        		// The 4 is the zip
	        		// The 5 is the country
	        		iStartLevel = 1;
	        		iStreetAddressLine2 = 6;
	        		iStreetAddressLine1 = 7;
	        	}
	        	else if(iStartField == PlacesEntry.STARTFIELD_LOCATION) {
	        		iStartLevel = 1;
	        	}
	        	else {
	        		iStartLevel = 1;
	        	}
	        	
	        	// Company mode reads the name first and then the street. For the other level-1
	        	// modes, with terms ["100 Main St, Springfield, IL, USA","100 Main
	        	// St","Springfield","IL","USA"] the street is index 1, the city index 2, the state
	        	// index 3 and the country index 4.
	        	if(iStartLevel <= 1 && iLastUsedIndex < iTermsCount) {
	        		if(iStartField == PlacesEntry.STARTFIELD_COMPANY) {
		            	DetailName = get(iLastUsedIndex);
		            	iLastUsedIndex++;
	        		}
	        		if(iLastUsedIndex < iTermsCount) {
		            	DetailStreet = get(iLastUsedIndex);
		            	iLastUsedIndex++;
	        		}
	        		
	                // DetailStreet may still be null here when every term was used up before it;
	                // the string concatenation then starts from the text "null".
	                if(iTermsCount > iStreetAddressLine2 && iLastUsedIndex < iTermsCount) {
	                	DetailStreet += ", " + get(iLastUsedIndex);
	                	iLastUsedIndex++;
	                }
	                if(iTermsCount > iStreetAddressLine1 && iLastUsedIndex < iTermsCount) {
	                	DetailStreet += ", " + get(iLastUsedIndex);
	                	iLastUsedIndex++;
	                }
	        	}
	        	
	        	if(iStartLevel <= 2 && iLastUsedIndex < iTermsCount) {
	            	DetailCity = get(iLastUsedIndex);
	            	iLastUsedIndex++;
	        	}
	        	
	        	if(iStartLevel <= 3 && iLastUsedIndex < iTermsCount) {
	            	DetailState = get(iLastUsedIndex);
	            	DetailStateLong = DetailState;
	            	iLastUsedIndex++;
	        	}
	        	
	        	if(iStartLevel <= 4 && iLastUsedIndex < iTermsCount) {
		        	// The postal code is read only in ZIP mode; in every other mode the next term
		        	// after the state is taken as the country.
		        	if(iStartField == PlacesEntry.STARTFIELD_ZIP) {
		        		// Zip code comes before the country in this block
		            	DetailPostalCode = get(iLastUsedIndex);
		            	iLastUsedIndex++;
		        	}
		        	
		        	if(iLastUsedIndex < iTermsCount) {
		        		// TODO: We should lookup country index abbreviation to get the long name
		            	DetailCountry = get(iLastUsedIndex);
		        	}
	        	}
        	}
        }
        
        /**
         * True when any entry in Types equals establishment, ignoring case; an empty Types list
         * gives false.
         */
        public boolean isCompany() {
        	boolean bRetVal = false;
        	boolean bCompany = false;
        	
        	for(String strParam : Types) {
        		if(strParam.equalsIgnoreCase(PlacesEntry.TYPE_ESTABLISHMENT)) {
        			bCompany = true;
        		}
        	}
        	if(bCompany)
        		bRetVal = true;
			
			return bRetVal;
        }
        
        /**
         * True when Types holds street_address or street_number, ignoring case; the Play services
         * autocomplete adds street_address whenever no known type was mapped.
         */
        public boolean isStreetAddress() {
        	boolean bRetVal = false;
        	boolean bStreet = false;
        	boolean bStreetNumber = false;
        	
        	for(String strParam : Types) {
        		if(strParam.equalsIgnoreCase(PlacesEntry.TYPE_STREET_ADDRESS)) {
        			bStreet = true;
        		}
        		else if(strParam.equalsIgnoreCase(PlacesEntry.TYPE_STREET_NUMBER)) {
        			bStreetNumber = true;
        		}
        	}
        	if(bStreet || bStreetNumber)
        		bRetVal = true;
			
			return bRetVal;
        }
        
        /*
         * Convert a color name to a color parameter
         * @param strParam      Can be a color name or in HTML RGB format (FFFFFF)
         * @return              Color value usable for the graphics controls
         */
        public static int getColorRGB(String strParam) {
        	int iRetVal = 0;

        	if(strParam == null || strParam.length() == 0)
        		return 0;
        	
        	if(strParam.equalsIgnoreCase(MAPCOLOR_BLACK)) {
        		iRetVal = 0xFF000000;
        	}
        	else if(strParam.equalsIgnoreCase(MAPCOLOR_BROWN)) {
        		iRetVal = Color.rgb(0xA5, 0x2A, 0x2A);
        	}
        	else if(strParam.equalsIgnoreCase(MAPCOLOR_GREEN)) {
        		iRetVal = 0xFF00FF00;
        	}
        	else if(strParam.equalsIgnoreCase(MAPCOLOR_PURPLE)) {
        		iRetVal = Color.rgb(0x80, 0x00, 0x80);
        	}
        	else if(strParam.equalsIgnoreCase(MAPCOLOR_YELLOW)) {
        		iRetVal = 0xFFFFFF00;
        	}
        	else if(strParam.equalsIgnoreCase(MAPCOLOR_BLUE)) {
        		iRetVal = 0xFF0000FF;
        	}
        	else if(strParam.equalsIgnoreCase(MAPCOLOR_GRAY)) {
        		iRetVal = 0xFF888888;
        	}
        	else if(strParam.equalsIgnoreCase(MAPCOLOR_ORANGE)) {
        		iRetVal = Color.rgb(0xFF, 0xA5, 0x00);
        	}
        	else if(strParam.equalsIgnoreCase(MAPCOLOR_RED)) {
        		iRetVal = 0xFFFF0000;
        	}
        	else if(strParam.equalsIgnoreCase(MAPCOLOR_WHITE)) {
        		iRetVal = 0xFFFFFFFF;
        	}
        	else {
	        	int iRed = 0;
	        	int iGreen = 0;
	        	int iBlue = 0;
	        	try {
					int iColor = Integer.parseInt(strParam, 16);
					
					// The masks keep only the low 24 bits, so any alpha digits that do parse are
					// discarded and the result is always opaque.
					iRed    = (iColor & 0x00FF0000) >> 16;
					iGreen  = (iColor & 0x0000FF00) >>  8;
					iBlue   = (iColor & 0x000000FF);
					iRetVal = Color.rgb(iRed, iGreen, iBlue);
				}
				catch (NumberFormatException e) {
					// We failed, we will pick a default value
					return 0;
				}
        	}
 
			return iRetVal;        
        }
	}
	
	/**
	 * A photo reference plus the size to request; HtmlAttributions is filled only by
	 * getDetailsOld.
	 */
	public static class PlacesPhoto {
		public String PhotoReference = null;
		public int    Height         = 0;
		public int    Width          = 0;
	    public ArrayList<String> HtmlAttributions = new ArrayList<String>();
		
		public PlacesPhoto() {
			
		}
		
		/**
		 * Requests the photo at the stored Width and Height; an entry left at the default 0 by 0
		 * makes the static getPhoto return null without a network call.
		 */
		public byte[] getPhoto() {
			byte[] btRetVal = null;
			
			btRetVal = PlacesAutocomplete.getPhoto(PhotoReference, Width, Height);			
			
			return btRetVal;
		}
	}

	/**
	 * Uses 0,0 as the location, meaning the current GPS position, and a radius of 5000.
	 */
	public static ArrayList<PlacesEntry> getAutocomplete(Context context, String strTerm) {
		return getAutocomplete(context, strTerm, 0D, 0D, 5000);
	}
	
	/**
	 * Passes AUTOCOMPLETETYPE_NONE; the place supplies the search text and an optional country
	 * name.
	 */
	public static ArrayList<PlacesEntry> getAutocomplete(Context context, PlacesEntry place) {
		return getAutocomplete(context, place, 0D, 0D, 5000, 0);
	}

	/*
	 * @param	iRadius		Search radius
	 */
	public static ArrayList<PlacesEntry> getAutocomplete(Context context, String strTerm, double dLongitude, double dLatitude, int iRadius) {
		return getAutocomplete(context, strTerm, dLongitude, dLatitude, iRadius, PlacesAutocomplete.AUTOCOMPLETETYPE_NONE, null);
	}

	/*
	 * @param	iRadius		Search radius
	 */
	public static ArrayList<PlacesEntry> getAutocomplete(Context context, String strTerm, double dLongitude, double dLatitude, int iRadius, int iAutocompleteType, String strCountry) {
		// Wraps the search text and optional country name in a throwaway PlacesEntry so both
		// public paths share one implementation.
		PlacesEntry place = new PlacesEntry();
		
		place.DetailFormattedAddress = strTerm;
		place.DetailCountry          = strCountry;
		
		return getAutocomplete(context, place, dLongitude, dLatitude, iRadius, iAutocompleteType);
	}
	
	/**
	 * Web autocomplete over the JSON endpoint. It returns null when an input is missing, there is
	 * no internet or the query limit is hit, and an empty list when nothing matched. Each
	 * prediction's description and term values become Terms. With no results it retries, dropping
	 * the postal code, city, or both from the search text.
	 */
	public static ArrayList<PlacesEntry> getAutocompleteOld(Context context, PlacesEntry place, double dLongitude, double dLatitude, int iRadius, int iAutocompleteType) {
		ArrayList<PlacesEntry> aplRetVal = null;

		if(place == null)
			return aplRetVal;
		
		if(place.DetailFormattedAddress == null || place.DetailFormattedAddress.length() == 0)
			return aplRetVal;
		
		if(context == null)
			return aplRetVal;
		
		if(App.isInternetAvailable(context) == false)
			return aplRetVal;
		
		aplRetVal = new ArrayList<PlacesEntry>();
		String strSensor = "true";
		Inet inet = new Inet();
		String strLatLong = null;
		// Coordinates of exactly 0,0 mean the current GPS position is used with sensor=true. Given
		// coordinates set sensor=false. Locale.US keeps the decimal separator a dot whatever the
		// device locale.
		if(dLongitude == 0 && dLatitude == 0) {
			GpsHelper.GpsLocation location = GpsHelper.getCurrentLocation(context);	// We need to retrieve our current location
			if(location != null) {
				strLatLong = String.format(Locale.US, "%.6f", location.Latitude) + "," + String.format(Locale.US, "%.6f", location.Longitude);
			}
		}
		else {
			strLatLong = String.format(Locale.US, "%.6f", dLatitude) + "," + String.format(Locale.US, "%.6f", dLongitude);
			strSensor = "false";
		}

		// The app-wide country code is the default, replaced by the code for the place's country
		// name when one is given. An unknown name yields null, and an empty code becomes null, so
		// no country filter is applied.
		String strCountryCode = App.getCountryCode();
		if(place != null) {
			if(place.DetailCountry != null && place.DetailCountry.length() > 0) {
				strCountryCode = getCountryCode(place.DetailCountry);
			}
		}
		if(strCountryCode != null && strCountryCode.length() == 0)
			strCountryCode = null;
			
		String strSearch = place.DetailFormattedAddress;
		strSearch.toLowerCase();
		
		strSearch = normalizeAddressSearch(strSearch);
		if(strSearch.equalsIgnoreCase(place.DetailFormattedAddress) == false) {
			Log.d(TAG, "Using normalized search address: " + strSearch);
		}
		
		String strUrl = URL + "?input=" + Uri.encode(strSearch);
		strUrl = strUrl + "&sensor=" + Uri.encode(strSensor);

		strUrl = strUrl + "&key="  + Uri.encode(API_KEY);
		// The location bias wins: the country component is sent only when no location string could
		// be built.
		if(strLatLong != null) {
			strUrl = strUrl + "&location=" + Uri.encode(strLatLong) + "&radius=" + iRadius;
		}
		else if(strCountryCode != null) {
			strUrl = strUrl + "&components=" + Uri.encode("country:" + strCountryCode);
		}
		if(iAutocompleteType != AUTOCOMPLETETYPE_NONE) {
			switch(iAutocompleteType) {
				case AUTOCOMPLETETYPE_GEOCODE :			{
					strUrl = strUrl + "&types=geocode"; break;
					}
				case AUTOCOMPLETETYPE_ESTABLISHMENT :	{
					strUrl = strUrl + "&types=establishment"; break;
					}
				case AUTOCOMPLETETYPE_CITIES :			{
					strUrl = strUrl + "&types=(cities)"; break;
					}
				case AUTOCOMPLETETYPE_REGIONS :			{
					strUrl = strUrl + "&types=(regions)"; break;
					}
				default :	break;
			}
		}
		Log.d(TAG, "getAutocomplete() " + strUrl);
		
		byte[] btResponse = inet.getPage(strUrl, null);
		if(btResponse != null) {
			String strJson = new String(btResponse);
			Log.d(TAG, "getAutocomplete() JSON: " + strJson);
			
			try {
				JSONObject jsonTest = new JSONObject(strJson);
				String strStatus = jsonTest.getString("status");
	    	    if(strStatus != null && strStatus.equalsIgnoreCase("OK") == false && strStatus.equalsIgnoreCase("ZERO_RESULTS") == false) {
	    		    Log.d(TAG, "getAutocomplete() Status: " + strStatus);
	    	    }
	    	    
	    	    if(strStatus.equalsIgnoreCase("OK")) {
	    	    	JSONArray jsonArray = jsonTest.getJSONArray("predictions");
	    	    	if(jsonArray != null) {
	    	    		int iCount = jsonArray.length();
	    	    		for(int iX=0;iX<iCount;iX++) {
	    	    			JSONObject jsonObject = jsonArray.getJSONObject(iX);
	    	    			if(jsonObject != null) {
			    	    		PlacesEntry placesEntry = new PlacesEntry();
	    	    				// Terms index 0 holds the full description and the individual term
	    	    				// values follow, which is the layout the forward modes of
	    	    				// fillDetailsFromTerms expect.
	    	    				placesEntry.add(jsonObject.getString("description"));
	    	    				JSONArray jsonArrayTerms = jsonObject.getJSONArray("terms");
	    	    				if(jsonArrayTerms != null) {
	    	    					int iTermsCount = jsonArrayTerms.length();
	    	    					for(int iZ=0;iZ<iTermsCount;iZ++) {
	    	    						JSONObject jsonAddrComp = jsonArrayTerms.getJSONObject(iZ);
	    	    						if(jsonAddrComp != null) {
			    	    					placesEntry.add(jsonAddrComp.getString("value"));
	    	    						}
	    	    					}
	    	    				}
	    	    				placesEntry.ReferenceKey = jsonObject.getString("reference");
	    	    				
			    	    		aplRetVal.add(placesEntry);
			    	    		
			    	    		// Retrieve a list of the types for this location
                                JSONArray jsonTypes = jsonObject.getJSONArray("types");
                                if(jsonTypes != null && jsonTypes.length() > 0) {
                                	int iCountOfTypes = jsonTypes.length();
                                	for(int iY=0;iY<iCountOfTypes;iY++) {
                                		placesEntry.Types.add(jsonTypes.getString(iY));
                                	}
                                }
	    	    			}
	    	    		}
	    	    	}
	    	    }
	    	    else if(strStatus.equalsIgnoreCase("OVER_QUERY_LIMIT")) {
	    	    	// Returning null on the quota error also skips the retries below, since they
	    	    	// run only for a non-null empty list.
	    	    	aplRetVal = null;
	    	    }
			} catch (JSONException e) {
				Log.e(TAG,"JSONObject() exception",e);
			}
		}
		
		// Retry with less specific searches if nothing was found
		if(aplRetVal != null && aplRetVal.size() == 0) {
			if(aplRetVal != null && aplRetVal.size() == 0 && place.DetailPostalCode != null && place.DetailPostalCode.length() > 0) {
				// Retry the search, but without the Postal Code
				aplRetVal = getAutocomplete(context, place.DetailFormattedAddress.replace(place.DetailPostalCode, ""));
			}

			if(aplRetVal != null && aplRetVal.size() == 0 && place.DetailCity != null && place.DetailCity.length() > 0) {
				// Retry the search, but without the City
				aplRetVal = getAutocomplete(context, place.DetailFormattedAddress.replace(place.DetailCity, ""));
			}

			if(aplRetVal != null && aplRetVal.size() == 0 && place.DetailPostalCode != null && place.DetailPostalCode.length() > 0 && place.DetailCity != null && place.DetailCity.length() > 0) {
				// Retry the search, but without the Postal Code and City
				aplRetVal = getAutocomplete(context, place.DetailFormattedAddress.replace(place.DetailPostalCode, "").replace(place.DetailCity, ""));
			}
		}
		
		if(aplRetVal != null)
			Log.d(TAG, "getAutocomplete(" + place.DetailFormattedAddress + ") " + aplRetVal.size() + " results");
		else
			Log.d(TAG, "getAutocomplete(" + place.DetailFormattedAddress + ") no results");
		
		return aplRetVal;
	}
	
	/**
	 * Play services autocomplete. It returns null when Play services are unavailable, there is no
	 * client, or the search text is empty, and otherwise a list that is empty when nothing matches
	 * or an exception is caught. The location bias is the given point or the current GPS position,
	 * and the country comes from the place or the app. iAutocompleteType is not read.
	 */
	public static ArrayList<PlacesEntry> getAutocomplete(Context context, PlacesEntry place, double dLongitude, double dLatitude, int iRadius, int iAutocompleteType) {
		if(App.isGooglePlayServicesAvailable(context) == false)
			return null;
		
		ArrayList<PlacesEntry> aplRetVal = new ArrayList<PlacesEntry>();

		try {
			initializeForContext(context);
			if(Client == null)
				return null;
			
			String strSearch = place.DetailFormattedAddress;

			// The one-argument normalizeAddressSearch returns its input unchanged, so the logged
			// message appears only if that changes.
			strSearch = normalizeAddressSearch(strSearch);
			if(strSearch.equalsIgnoreCase(place.DetailFormattedAddress) == false) {
				Log.d(TAG, "Using normalized search address: " + strSearch);
			}
	        
			LatLngBounds locationBounds = null;
			// Both coordinates must be non-zero, unlike the old path's test on both being zero. A
			// bounds built from one point is a zero-size box at that point, used only as a bias.
			if(dLongitude != 0 && dLatitude != 0) {
				locationBounds = LatLngBounds.builder().include(((LatLng) new LatLng(dLatitude, dLongitude))).build();
			}
			else {
		        // Use the current location as the search bounds
				GpsHelper.GpsLocation location = GpsHelper.getCurrentLocation(context);	// We need to retrieve our current location
				if(location != null && location.Latitude != 0 && location.Longitude != 0) {
					locationBounds = LatLngBounds.builder().include(((LatLng) new LatLng(location.Latitude, location.Longitude))).build();
				}
			}
	        
			String strCountryCode = App.getCountryCode();
			if(place != null) {
				if(place.DetailCountry != null && place.DetailCountry.length() > 0) {
					strCountryCode = getCountryCode(place.DetailCountry);
				}
			}
			if(strCountryCode != null && strCountryCode.length() == 0)
				strCountryCode = null;
	        
			// No type filter is applied; a country restriction is added when a code is known.
			AutocompleteFilter.Builder builderFilter = new AutocompleteFilter.Builder();
			builderFilter = builderFilter.setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE);
			
			if(strCountryCode != null && strCountryCode.length() > 0) {
					builderFilter = builderFilter.setCountry(strCountryCode);
			}

			if(Utility.isNullOrEmpty(strSearch))
				return null;
			
			Log.d(TAG, "Searching for: " + strSearch);
			Task<AutocompletePredictionBufferResponse> resultsTask = Client.getAutocompletePredictions(strSearch, locationBounds, builderFilter.build());
			if(resultsTask != null) {
				// Freezing the thread until the Places Autocomplete Service returns with predictions
				AutocompletePredictionBufferResponse results = Tasks.await(resultsTask);
				if(results != null) {
					int iCount = results.getCount();
					for(int iX=0;iX<iCount;iX++) {
		    			AutocompletePrediction prediction = results.get(iX);
		    			if(prediction != null) {
			                PlacesEntry placesEntry = new PlacesEntry();
			                // Passing null to getFullText returns the text without any style
			                // spans; it becomes Terms index 0.
			                placesEntry.add(prediction.getFullText(null).toString());
		    				// The place id is stored for getDetails, which passes it to
		    				// getPlaceById.
		    				placesEntry.ReferenceKey = prediction.getPlaceId();

	    	    			// Retrieve a list of the types for this location
			                for(Integer iPlaceType : prediction.getPlaceTypes()) {
		                		switch(iPlaceType.intValue()) {
			                		case Place.TYPE_CAFE : 	{
			                			placesEntry.Types.add(PlacesEntry.TYPE_CAFE);
			                			break;
			                		}
			                		case Place.TYPE_ESTABLISHMENT : 	{
			                			placesEntry.Types.add(PlacesEntry.TYPE_ESTABLISHMENT);
			                			break;
			                		}
			                		case Place.TYPE_FOOD : 	{
			                			placesEntry.Types.add(PlacesEntry.TYPE_FOOD);
			                			break;
			                		}
			                		case Place.TYPE_GEOCODE : 	{
			                			placesEntry.Types.add(PlacesEntry.TYPE_GEOCODE);
			                			break;
			                		}
			                		case Place.TYPE_STREET_ADDRESS : 	{
			                			placesEntry.Types.add(PlacesEntry.TYPE_STREET_ADDRESS);
			                			break;
			                		}
		                		}
			                }
		    				// An entry with no mapped type is marked street_address, which makes
		    				// isStreetAddress true when its details are parsed later.
		    				if(placesEntry.Types.size() == 0)
		    					placesEntry.Types.add(PlacesEntry.TYPE_STREET_ADDRESS);
		    				
		    				aplRetVal.add(placesEntry);
		    			}
					}
	                
	                // Buffer release
	                results.release();
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "getAutocompleteNew()", e);
		}
		
		return aplRetVal;
	}
	
	/*
	 * Tries to retrieve the zip/postal code using Google maps position
	 */
	public static String getZipcode(Context context, String strAddress) {
		String strRetVal = null;
		Inet inet = new Inet();
		
		String strUrl = URL_PLACES + "?parameters=" + Uri.encode(strAddress);
		strUrl = strUrl + "&sensor=" + Uri.encode("true");
		strUrl = strUrl + "&key="  + Uri.encode(API_KEY);
		strUrl = strUrl + "&field="  +  "address_component," +
                "adr_address," +
                "alt_id," +
                "formatted_address," +
                "geometry," +
                "icon," +
                "id," +
                "name," +
                "permanently_closed," +
                "photo," +
                "place_id," +
                "plus_code," +
                "scope," +
                "type," +
                "url," +
                "utc_offset," +
                "vicinity";
		
		byte[] btResponse = inet.getPage(strUrl, null);
		if(btResponse != null) {
			String strJson = new String(btResponse);
			
			try {
				JSONObject jsonTest = new JSONObject(strJson);
				String strStatus = jsonTest.getString("status");
	    	    if(strStatus != null && strStatus.equalsIgnoreCase("OK") == false) {
	    		    Log.d(TAG, "getAutocomplete() Status: " + strStatus);
	    	    }
	    	    
	    	    if(strStatus.equalsIgnoreCase("OK")) {
	    	    	JSONObject jsonResult = jsonTest.getJSONObject("result");
	    	    	if(jsonResult != null) {
	    	    		JSONArray jsonArray = jsonResult.getJSONArray("address_components");
	    	    		if(jsonArray != null) {
	    	    			int iCount = jsonArray.length();
	    	    			for(int iX=0;iX<iCount;iX++) {
	    	    				JSONObject jsonObject = jsonArray.getJSONObject(iX);
	    	    				if(jsonObject != null) {
			    	    			JSONArray jsonArrayTypes = jsonObject.getJSONArray("types");
			    	    			if(jsonArrayTypes != null) {
			    	    				int iTypesCount = jsonArrayTypes.length();
			    	    				for(int iY=0;iY<iTypesCount;iY++) {
			    	    					String strType = jsonArrayTypes.getString(iY);
					    	    			if(strType != null && strType.equalsIgnoreCase("postal_code")) {
					    	    				strRetVal = jsonObject.getString("long_name");
					    	    			}
					    	    		}
			    	    			}
	    	    				}
	    	    			}
	    	    		}
	    	    	}
	    	    }
	    	    else if(strStatus.equalsIgnoreCase("OVER_QUERY_LIMIT")) {
	    	    }
			} catch (JSONException e) {
				Log.e(TAG,"JSONObject() exception",e);
			}
		}
		
		return strRetVal;
	}
	
	/**
	 * Scans every available locale and keeps the display name, in the default locale's language,
	 * of the last locale whose country equals the code, ignoring case. An unknown code such as
	 * "ZZ" comes back unchanged, and null or empty input returns null.
	 */
	public static String countryCodeToName(String strCode) {
		String strRetVal = null;
		
		Locale[] locales = Locale.getAvailableLocales();
		
		if(strCode == null || strCode.length() == 0)
			return strRetVal;
		
		if(locales != null) {
			int iCount = locales.length;
			for(int iX=0;iX<iCount;iX++) {
				if(locales[iX].getCountry().equalsIgnoreCase(strCode)) {
					strRetVal = locales[iX].getDisplayCountry();
				}
			}
		}

		if(strRetVal == null)
			strRetVal = strCode;
		
		return strRetVal;
	}
	
	/*
	 * This will build a list of APL entries from the company/contact addresses in the database
	 * that contain the search value.
	 */
	public static ArrayList<PlacesEntry> getAutocompleteFromDJO(Context context, String strSearch) {
		ArrayList<PlacesEntry> aplRetVal = new ArrayList<PlacesEntry>();
		
		// Column order fixes the cursor indexes used below: 0 name, 1 to 3 street lines, 4 city, 5
		// state, 6 zip, 7 country, 8 longitude, 9 latitude.
		String[] astrFields = new String[] {"companyName", "addrStreetAddress1", "addrStreetAddress2", "addrStreetAddress3", "addrCity1", "addrState1", "addrZipCode1", "addrCountry1", "addrLong1", "addrLat1"};
		String strWhere = "companyName LIKE ? OR displayText LIKE ?";
		String[] astrWhereArgs = new String[] {"%" + strSearch + "%", "%" + strSearch + "%"};
		Cursor cursor = null;
		
		if(App.DB != null) {
			cursor = App.DB.getContacts(astrFields, strWhere, astrWhereArgs, "companyName");
			if(cursor != null) {
				// Only columns 0 to 6 are joined, so the formatted address runs from company name
				// to zip and leaves out the country, for example "Acme, 100 Main St, Springfield,
				// IL, 62701".
				int iAddrCount = 7;
				int iCurPos = 0;
				boolean bMoreRecords = cursor.moveToFirst();
				// Stops after five entries even when more rows match.
				while(bMoreRecords && iCurPos < 5) {
					PlacesEntry place = new PlacesEntry();
					
					String strFullAddress = "";
					for(int iX=0;iX<iAddrCount;iX++) {
						if(cursor.getString(iX) != null && cursor.getString(iX).length() > 0) {
							if(strFullAddress.length() > 0)
								strFullAddress += ", ";
							strFullAddress += cursor.getString(iX);
						}
					}
					
					String strName                 = cursor.getString(0);
					place.DetailFormattedAddress   = strFullAddress;
					place.DetailName               = strName;
					place.DetailStreet             = cursor.getString(1);
					if(cursor.getString(2) != null && cursor.getString(2).trim().length() > 0)
						place.DetailStreet        += ", " + cursor.getString(2);
					if(cursor.getString(3) != null && cursor.getString(3).trim().length() > 0)
						place.DetailStreet        += ", " + cursor.getString(3);
					place.DetailCity               = cursor.getString(4);
					place.DetailState              = cursor.getString(5);
					place.DetailStateLong          = place.DetailState;
					place.DetailPostalCode         = cursor.getString(6);
					place.DetailCountry            = cursor.getString(7);
					place.DetailLongitude          = cursor.getDouble(8);
					place.DetailLatitude           = cursor.getDouble(9);
					// A row with a company name is marked as an establishment, and one without is
					// marked as a street address, which decides isCompany and isStreetAddress for
					// it.
					if(Utility.isNullOrEmpty(strName))
						place.Types.add(PlacesEntry.TYPE_STREET_ADDRESS);
					else
						place.Types.add(PlacesEntry.TYPE_ESTABLISHMENT);
					
					aplRetVal.add(place);

					iCurPos++;
					bMoreRecords = cursor.moveToNext();
				}
				
				cursor.close();
			}
		}		
		
		return aplRetVal;
	}
	
	/*
	 * This will build a list of APL entries from the System Address table
	 */
	public static ArrayList<PlacesEntry> getAutocompleteFromNative(Context context, String strSearch) {
		ArrayList<PlacesEntry> aplRetVal = new ArrayList<PlacesEntry>();
		ContactsSyncInterface contactsSync = ContactsSync.newInstance(context, null);
		
		if(App.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
			ArrayList<ContentValues> aContentValuesCompanyAndAddress = contactsSync.getAutocompleteInfo(strSearch);

			if(aContentValuesCompanyAndAddress != null && aContentValuesCompanyAndAddress.size() > 0) {
				int iCount = aContentValuesCompanyAndAddress.size();
				for(int iX=0;iX<iCount;iX++) {
					PlacesEntry place = new PlacesEntry();
					ContentValues contentvalues = aContentValuesCompanyAndAddress.get(iX);
					String strName                 = contentvalues.getAsString("companyName");
					place.DetailFormattedAddress   = contentvalues.getAsString("addrFreeformAddress1");
					place.DetailName               = strName;
					place.DetailStreet             = contentvalues.getAsString("addrStreetAddress1");
					place.DetailCity               = contentvalues.getAsString("addrCity1");
					place.DetailState              = contentvalues.getAsString("addrState1");
					place.DetailStateLong          = place.DetailState;
					place.DetailPostalCode         = contentvalues.getAsString("addrZipCode1");
					place.DetailCountry            = contentvalues.getAsString("addrCountry1");
					if(Utility.isNullOrEmpty(strName))
						place.Types.add(PlacesEntry.TYPE_STREET_ADDRESS);
					else
						place.Types.add(PlacesEntry.TYPE_ESTABLISHMENT);
					
					aplRetVal.add(place);
				}
			}
		}
		
		return aplRetVal;
	}
	
	/*
	 * This will return a map centered at the given position
	 * @param    fLong             Longitude position the center of the map should be located.
	 * @param    fLat              Latitude position the center of the map should be located.
	 * @param    iWidth            Width of the map image to return
	 * @param    iHeight           Height of the map image to return
	 * @param    iScale            1 is standard, 2 doubles the size
	 * @param    iMapType          The type of map to generate, use the MAPTYPE constants of PlacesAutocomplete
	 * @param    objInetCallback   InetCallback used for when the results will get delivered. If null this is synchronous, successful connection will result in response populated, false will set the response to null
	 * @return                     Image of the map drawn at the given type, null if no map was retrieved
     */
	public static byte[] getMap(double fLong, double fLat, int iWidth, int iHeight, int iScale, int iMapType, Inet.InetCallback objInetCallback) {
		byte[] btRetVal = null;
		ArrayList<PlacesEntry> places = new ArrayList<PlacesEntry>();
		PlacesEntry placesEntry = new PlacesEntry();
		
		placesEntry.DetailLongitude = fLong;
		placesEntry.DetailLatitude = fLat;
		
		places.add(placesEntry);
		
		btRetVal = getMap(places, iWidth, iHeight, iScale, iMapType, objInetCallback);
		
		return btRetVal;
	}

	/*
	 * This will return a map with a marker for each of the given places
	 * @param    iScale            1 is standard, 2 doubles the size
	 * @param    iMapType          The type of map to generate, use the MAPTYPE constants of PlacesAutocomplete
	 * @param    objInetCallback   InetCallback used for when the results will get delivered. If null this is synchronous, successful connection will result in response populated, false will set the response to null
	 * @return                     Image of the map drawn at the given type, null if no map was retrieved
     */
	public static byte[] getMap(ArrayList<PlacesEntry> aPlacesEntries, int iWidth, int iHeight, int iScale, int iMapType, Inet.InetCallback objInetCallback) {
		byte[] btRetVal = null;
		Inet inet = new Inet();
		String getLocationColor[] = new String[] {"red","brown","green","purple","yellow","blue","gray","orange","black","white"};
		int iColorCount = getLocationColor.length; 
		int iColorCur = 0;
		int alphanumCount = 36;	// (A-Z) + (0-9)
		int alphanumCur = 0;
		ArrayList<String> astrMarkers = new ArrayList<String>();
		
		// Scale is forced into 1..2 and each side is capped at 2048; there is no lower bound on
		// width or height.
		if(iScale < 1)
			iScale = 1;
		if(iScale > 2)
			iScale = 2;
		
		if(iWidth  > 2048)	// Set to max public size
			iWidth  = 2048;
		if(iHeight > 2048)	// Set to max public size
			iHeight = 2048;
		
		String strUrl = URL_STATICMAPS + "?size=" + Uri.encode(Integer.toString(iWidth) + "x" + Integer.toString(iHeight));
		strUrl = strUrl + "&scale=" + iScale;
		strUrl = strUrl + "&sensor=true";

		strUrl = strUrl + "&key="  + Uri.encode(API_KEY_STATICMAPS);
		switch(iMapType) {
			case MAPTYPE_ROADMAP : 		{
				strUrl = strUrl  + "&maptype=roadmap"; break;
				}
			case MAPTYPE_SATELLITE : 	{
				strUrl = strUrl  + "&maptype=satellite"; break;
				}
			case MAPTYPE_TERRAIN : 		{
				strUrl = strUrl  + "&maptype=terrain"; break;
				}
			case MAPTYPE_HYBRID : 		{
				strUrl = strUrl  + "&maptype=hybrid"; break;
				}
			default :	{
				strUrl = strUrl  + "&maptype=roadmap"; break;
				}
		}

		String strLocation = null;
		String strAddressName = null;
		
		int iCount = aPlacesEntries.size();
		for(int iX=0;iX<iCount;iX++) {
			// Colours cycle through ten names and labels through 36 characters. The 11th entry
			// needing a colour gets red again, and the 37th needing a label gets "A" again.
			if(iColorCur >= iColorCount) {
				iColorCur = 0;
			}
			if(alphanumCur >= alphanumCount) {
				alphanumCur = 0;
			}

			PlacesEntry place = aPlacesEntries.get(iX);
		
			// The colour counter advances only when a colour is assigned, so entries with their
			// own colour do not use up a slot.
			if(place.MapColor == null) {
				place.MapColor = getLocationColor[iColorCur];
				iColorCur += 1;
			}
			
			// A label that is already a single character is kept and does not advance the counter;
			// longer or missing labels are replaced.
			if((place.MapLabel == null || place.MapLabel.length() == 0 || place.MapLabel.length() > 1) && iCount > 1) {	// Marker labels are a single character
				place.MapLabel = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".charAt(alphanumCur)) + "";
				alphanumCur += 1;
			}

			strAddressName = "color:"+place.MapColor;

			// We label the map if we more than just a single dot
			if(iCount > 1) 
				strAddressName += "|label:"+place.MapLabel.charAt(0);
			// The marker looks like "color:red|label:A|40.000000,-75.000000", and Locale.US keeps
			// a dot as the decimal separator.
			strLocation = strAddressName + "|"  + String.format(Locale.US, "%.6f",place.DetailLatitude) + "," + String.format(Locale.US, "%.6f",place.DetailLongitude);
			astrMarkers.add(strLocation);
		}
		
		int iMarkersCount = astrMarkers.size();
		for (int iX=0;iX<iMarkersCount;iX++) {
			String strMarkerUrl = "&markers=" + Uri.encode(astrMarkers.get(iX));
			// Markers are added in order until the next one would push the URL to 2048 characters;
			// that marker and all later ones are dropped.
			if(strUrl.length() + strMarkerUrl.length() >= 2048)	// Max URL length is 2048 characters
				break;	// We can not make the URL any longer
			
			strUrl = strUrl + strMarkerUrl;
		}
		
		if(objInetCallback == null) {
			btRetVal = inet.getPage(strUrl, null);
			if(btRetVal != null)
				Log.d(TAG, "getMap() " + strUrl + " (" + btRetVal.length + " bytes)");
			else
				Log.d(TAG, "getMap() " + strUrl + " failed");
		}
		else {
			inet.getPage(strUrl, null, objInetCallback);
			Log.d(TAG, "getMap() " + strUrl + " Waiting for callback");
		}

		return btRetVal;
	}
	
	/*
	 * Get a place photo limited to a maximum width/height.
	 * @param   strPhotoReference  Reference for the photo
	 * @return                     Image data, null if no photo could be retrieved
	 */
	public static final byte[] getPhoto(String strPhotoReference, int iWidth, int iHeight) {
		byte[] btRetVal = null;
		
		if(iWidth <= 0 && iHeight <= 0)
			return btRetVal;
		
		if(strPhotoReference == null || strPhotoReference.length() == 0)
			return btRetVal;
		
		Inet inet = new Inet();
		
		if(iWidth  > 1600)	// Set to max public size
			iWidth  = 1600;
		if(iHeight > 1600)	// Set to max public size
			iHeight = 1600;
		
		String strUrl = URL_PHOTOS + "?key="  + Uri.encode(API_KEY);
		strUrl = strUrl + "&photoreference=" + Uri.encode(strPhotoReference);
		strUrl = strUrl + "&sensor=" + Uri.encode("false");
		strUrl = strUrl + "&maxheight=" + iHeight;
		strUrl = strUrl + "&maxwidth="  + iWidth;
		
		btRetVal = inet.getPage(strUrl, null);
		
		return btRetVal;
	}
	
	/*
	 * Get an image for a street view point of a latitude/longitude
	 * @param   dLatitude          Latitude of the position
	 * @param   dLongitude         Longitude of the position
	 * @return                     Street view image, null if no image could be retrieved
	 */
	public static final byte[] getStreetViewMap(double dLatitude, double dLongitude, int iWidth, int iHeight) {
		byte[] btRetVal = null;
		
		if(dLatitude == 0 && dLongitude == 0)
			return btRetVal;
		
		if(iWidth <= 0 || iHeight <= 0)
			return btRetVal;
		
		Inet inet = new Inet();
		
		// Maximum image size of 640x640
		if(iWidth > 640 || iHeight > 640) {
			double dAspectRatio = (double)iWidth / (double)iHeight;
			
			if(iWidth > iHeight) {
				iWidth  = 640;
				iHeight = (int)(640 / dAspectRatio);
			}
			else {
				iWidth  = (int)(640 * dAspectRatio);
				iHeight = 640;				
			}
		}
		
		String strUrl = URL_STREETVIEW + "?location=" + String.format(Locale.US, "%.6f", dLatitude) + "," + String.format(Locale.US, "%.6f", dLongitude);
		strUrl = strUrl + "&sensor=" + Uri.encode("false");
		strUrl = strUrl + "&size=" + iWidth + "x" + iHeight;
		strUrl = strUrl + "&key="  + Uri.encode(API_KEY);
		
		btRetVal = inet.getPage(strUrl, null);
		
		return btRetVal;
	}
	
	/**
	 * Returns the text unchanged; only the two-argument overload strips anything.
	 */
	private static String normalizeAddressSearch(String strAddress) {
		return strAddress;
	}

	/*
	 * If we have multiple lines, then we remove any contents that match the strip text
	 */
	private static String normalizeAddressSearch(String strAddress, String stripText) {
		String[] astrLines = null;
		
		astrLines = strAddress.split("\n");
		if(astrLines != null && astrLines.length > 0) {
			String strNewNormalizedAddress = "";
			String stripTextLC = stripText.toLowerCase();
			for(String line : astrLines) {
				String lineLC = line.toLowerCase();
				
				if(lineLC.indexOf(stripTextLC) >= 0) {
					line = line.substring(0, lineLC.indexOf(stripTextLC));
				}
				
				line = line.trim();	// Remove any leading/trailing spaces
				
				if(line.endsWith(","))
					line = line.substring(0, line.length()-1);
				
				if(strNewNormalizedAddress.length() > 0)
					strNewNormalizedAddress += "\n";
				
				strNewNormalizedAddress += line;
			}
			strAddress = strNewNormalizedAddress;
		}

		strAddress = strAddress.trim(); // Remove any leading/trailing spaces
		
		return strAddress;
	}
	
	/*
	 * Convert a country name to the country code
	 */
	public static String getCountryCode(String strCountryName) {
		String strRetVal = null;
		
		if(strCountryName == null || strCountryName.length() == 0)
			return strRetVal; 

		String[] isoCountries = Locale.getISOCountries();
		Locale locale = null;
		for (String country : isoCountries) {
			locale = new Locale("", country);
			String strCountryCompareName = locale.getDisplayCountry();
			if(strCountryCompareName != null && strCountryCompareName.equalsIgnoreCase(strCountryName)) {
				strRetVal = country;
				break;
			}
		}
		
		return strRetVal;
	}
	
	/*
	 * Create our client using a new context
	 */
	private static void initializeForContext(Context context) {
		if(context == null) {
			ContextForClient = null;
			Client = null;
		}
		else if(context != ContextForClient) {
			// We only need to relink if the Context changes
			Client = Places.getGeoDataClient(context);
			ContextForClient = context;
		}	
	}
}
