package com.zaldanix.clusbsync.helpers;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.zaldanix.clusbsync.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GpsHelper
{
	public static final String TAG = "GpsHelper";
	
	/**
	 * Decimal-degree coordinate, where positive Latitude is North and positive Longitude is East,
	 * matching the signs GpsLocationDMS.getGpsLocation produces.
	 */
	public static class GpsLocation {
		public double Latitude = 0;
		public double Longitude = 0;
		
		public GpsLocation() {
			
		}
		
		/**
		 * Longitude comes first in this constructor but Latitude comes first in toString and
		 * parseLocation, so callers passing (lat, lon) silently swap the axes.
		 */
		public GpsLocation(double longitude, double latitude) {
			this.Longitude = longitude;
			this.Latitude = latitude;
		}
		
		/**
		 * Each axis is split while still signed and then made absolute, so the parts stay
		 * consistent. For example, -33.5 gives -33 degrees and -30 minutes, which become 33, 30
		 * and 0 seconds, South.
		 */
		public GpsLocationDMS getGpsLocationDMS() {
			GpsLocationDMS location = new GpsLocationDMS();
			
			location.DegreesNS = (int)Latitude;
			location.MinutesNS = (int)((Latitude - (double)location.DegreesNS) * 60d);
			location.SecondsNS = ((((Latitude - (double)location.DegreesNS) * 60d) - (double)location.MinutesNS) * 60d);
			// The direction is read from the coordinate, not from the truncated degrees, because
			// values between -1 and 0 truncate to 0 degrees yet still lie South.
			if (Latitude >= 0) {
				location.DirectionNS = GpsLocationDMS.Direction.North;
			} else {
				location.DirectionNS = GpsLocationDMS.Direction.South;
			}
			location.DegreesNS = Math.abs(location.DegreesNS);
			location.MinutesNS = Math.abs(location.MinutesNS);
			location.SecondsNS = Math.abs(location.SecondsNS);
			
			location.DegreesEW = (int)Longitude;
			location.MinutesEW = (int)((Longitude - (double)location.DegreesEW) * 60d);
			location.SecondsEW = ((((Longitude - (double)location.DegreesEW) * 60d) - (double)location.MinutesEW) * 60d);
			if (Longitude >= 0) {
				location.DirectionEW = GpsLocationDMS.Direction.East;
			} else {
				location.DirectionEW = GpsLocationDMS.Direction.West;
			}
			location.DegreesEW = Math.abs(location.DegreesEW);
			location.MinutesEW = Math.abs(location.MinutesEW);
			location.SecondsEW = Math.abs(location.SecondsEW);
			
			return location;
		}

		@Override
		public String toString() {
			return "(" + Latitude + ", " + Longitude + ")"; 
		}
		
		/**
		 * Accepts "(lat, lon)" or "lat lon" and returns null for null, empty, wrong-count or
		 * non-numeric input.
		 */
		public static GpsLocation parseLocation(String location) {
			if (location != null && location.length() != 0) {
				// Remove the preceding and trailing ( ) if they exist
				if (location.startsWith("(")) {
					location = location.substring(1);
				}
				if (location.endsWith(")")) {
					location = location.substring(0, location.length() - 1);
				}
				// Values pass through float, so only about seven significant digits of the text
				// survive.
				float lat = 0;
				float lon = 0;
				
				// Get the latitude and longitude values
				String[] points = location.split(",");
				if (points == null || points.length != 2) {
					points = location.split(" ");
				}
				
				// Make sure we have 2 points of data
				if (points != null && points.length == 2) {
					try {
						lat = Float.parseFloat(points[0]);
						lon = Float.parseFloat(points[1]);
						
						// A reading of exactly 0 on either axis is reported as no location.
						if (lat != 0f && lon != 0f) {
							return new GpsLocation(lon, lat);
						}
					} catch (NumberFormatException e) {
						// Let it bleed to return null
					}
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Used to provide Latitude and Longitude in Degrees, Minutes, Seconds
	 */
	public static class GpsLocationDMS
	{
		public enum Direction {
			North, East, South, West
		};
		
		public int DegreesNS = 0;
		public int MinutesNS = 0;
		public double SecondsNS = 0d;
		public Direction DirectionNS = Direction.North;
		
		public int DegreesEW = 0;
		public int MinutesEW = 0;
		public double SecondsEW = 0d;
		public Direction DirectionEW = Direction.East;
		
		public GpsLocationDMS() {
			
		}
		
		public GpsLocationDMS(Direction DirectionNS, int NS_de, int NS_min, double NS_sec, Direction DirectionEW, int EW_de, int EW_min, double EW_sec) {
			this.DegreesNS = NS_de;
			this.MinutesNS	 = NS_min;
			this.SecondsNS = NS_sec;
			this.DirectionNS = DirectionNS;
			
			this.DegreesEW = EW_de;
			this.MinutesEW = EW_min;
			this.SecondsEW = EW_sec;
			this.DirectionEW = DirectionEW;
		}
		
		/**
		 * Example: S 40° 26' 46.302" gives 40 + 26/60 + 46.302/3600 = 40.446195, which is then
		 * negated to -40.446195.
		 */
		public GpsLocation getGpsLocation() {
			GpsLocation location = new GpsLocation();
			
			location.Latitude = (double)DegreesNS + ((double)MinutesNS / 60d) + (SecondsNS / 3600d);
			location.Longitude = (double)DegreesEW + ((double)MinutesEW / 60d) + (SecondsEW / 3600d);
			
			if (DirectionNS == Direction.South) {
				location.Latitude *= -1;
			}
			
			if (DirectionEW == Direction.West) {
				location.Longitude *= -1;
			}
			
			return location;
		}
		
		@Override
		public String toString() {
			// Produces text such as N 40° 26' 46.302" W 79° 58' 56.000". Its layout of direction,
			// then degrees, minutes and seconds, can be read back by parseLocation, but the
			// seconds use the default locale's decimal mark.
			String result = "";
			
			if (DirectionNS == Direction.North)
				result += "N";
			else
				result += "S";
			
			result += " " + DegreesNS + "\u00B0 " + MinutesNS + "\' " + String.format(Locale.getDefault(), "%.3f", SecondsNS) + "\" ";
			
			if (DirectionEW == Direction.East)
				result += "E";
			else
				result += "W";
			
			result += " " + DegreesEW + "\u00B0 " + MinutesEW + "\' " + String.format(Locale.getDefault(), "%.3f", SecondsEW) + "\"";
			
			return result;
		}
		
		public static GpsLocationDMS parseLocation(String location) {
			// isGpsString is called with andParse false because the full check would call back
			// into this method and never return. Here it only screens the first character.
			if (location != null)
				location = location.trim();
			
			// If the string is not of a GPS format then no point in bothering
			if (isGpsString(location, false) == false)
				return null;
			
			String[] points = location.split(" ");
			
			if (points == null || points.length < 6)
				return null;
			
			// First break down location into naive N S E W lists (not accurate data)
			int p = 0;
			ArrayList<String> listNS = new ArrayList<String>();
			ArrayList<String> listEW = new ArrayList<String>();
			// Splits the tokens into a North/South group and an East/West group. The first E or W
			// starts the East/West group, and an N or S after the first token closes the
			// North/South group. So both "N 40° 26' 46" W 79° 58' 56"" and "40° 26' 46" N 79° 58'
			// 56" W" divide into four tokens each.
			for (int i = 0; i < points.length; i++) {
				String point = points[i];
				if (listEW.size() == 0) {
					if (point.equalsIgnoreCase("E") || point.equalsIgnoreCase("W"))
						p++;
				}
				
				if (p == 0) {
					listNS.add(point);
				} else if (p == 1) {
					listEW.add(point);
				}
				
				// A leading N or S does not end the NS list
				if (i > 0 && (point.equalsIgnoreCase("N") || point.equalsIgnoreCase("S"))) {
					p++;
				}
			}
			
			// If one of the lists did not add up, then we are not correct
			if (listNS.size() < 3 || listEW.size() < 3 || listNS.size() > 4 || listEW.size() > 4)
				return null;
			
			// Look for direction and degrees for the NS
			int indexDirectionNS = -1;	
			int indexDegreesNS = -1;
			int indexMinutesNS = -1;
			int indexSecondsNS = -1;
			int indexDirectionEW = -1;
			int indexDegreesEW = -1;
			int indexMinutesEW = -1;
			int indexSecondsEW = -1;
			
			// Figure out which direction (first or last) and seconds exist
			if ((listNS.get(0).equalsIgnoreCase("N") || listNS.get(0).equalsIgnoreCase("S"))){
				indexDirectionNS = 0;
				if (listNS.size() >= 4) {
					indexSecondsNS = 3;
					indexMinutesNS = 2;
					indexDegreesNS = 1;
				} else {
					indexMinutesNS = 2;
					indexDegreesNS = 1;
				}
				
			} else if (listNS.get(listNS.size() - 1).equalsIgnoreCase("N") || listNS.get(listNS.size() - 1).equalsIgnoreCase("S")) {
				indexDirectionNS = listNS.size() - 1;
				if (listNS.size() >= 4) {
					indexDegreesNS = 0;
					indexMinutesNS = 1;
					indexSecondsNS = 2;
				} else {
					indexDegreesNS = 0;
					indexMinutesNS = 1;
				}
			}
			
			// Figure out which direction (first or last) and seconds exist
			if ((listEW.get(0).equalsIgnoreCase("E") || listEW.get(0).equalsIgnoreCase("W"))){
				indexDirectionEW = 0;
				if (listEW.size() >= 4) {
					indexSecondsEW = 3;
					indexMinutesEW = 2;
					indexDegreesEW = 1;
				} else {
					indexMinutesEW = 2;
					indexDegreesEW = 1;
				}
				
			} else if (listEW.get(listEW.size() - 1).equalsIgnoreCase("E") || listEW.get(listEW.size() - 1).equalsIgnoreCase("W")) {
				indexDirectionEW = listEW.size() - 1;
				if (listEW.size() >= 4) {
					indexDegreesEW = 0;
					indexMinutesEW = 1;
					indexSecondsEW = 2;
				} else {
					indexDegreesEW = 0;
					indexMinutesEW = 1;
				}
			}
			
			if (indexDirectionNS < 0 || indexDegreesNS < 0 || indexMinutesNS < 0 || indexDirectionEW < 0 || indexDegreesEW < 0 || indexMinutesEW < 0)
				return null;
			
			try {
				boolean success = true;
				
				GpsLocationDMS result = new GpsLocationDMS();
				
				if (listNS.get(indexDirectionNS).equalsIgnoreCase("N")) {
					result.DirectionNS = Direction.North;
				} else if (listNS.get(indexDirectionNS).equalsIgnoreCase("S")) {
					result.DirectionNS = Direction.South;
				} else {
					success = false;
				}
			
				if (listEW.get(indexDirectionEW).equalsIgnoreCase("E")) {
					result.DirectionEW = Direction.East;
				} else if (listEW.get(indexDirectionEW).equalsIgnoreCase("W")) {
					result.DirectionEW = Direction.West;
				} else {
					success = false;
				}
			
				// Degrees must be whole numbers: "40.5°" reduces to "40.5", Integer.parseInt
				// throws, and the catch returns null.
				result.DegreesNS = Integer.parseInt(getStringUpToNonNumber(listNS.get(indexDegreesNS)));
				result.DegreesEW = Integer.parseInt(getStringUpToNonNumber(listEW.get(indexDegreesEW)));
			
				// If the minutes are missing we have to set seconds first
				if (listNS.size() == 3) {
					double minSec = Double.parseDouble(getStringUpToNonNumber(listNS.get(indexMinutesNS)));
					// A token longer than two characters that still reads as zero makes the whole
					// parse fail.
					if (minSec == 0 && listNS.get(indexMinutesNS).length() > 2) {
						success = false;
					}
					// Chop off the decimal to get minutes
					result.MinutesNS = (int)minSec;
					// What is left if multiplied by 60
					result.SecondsNS = (minSec - (double)result.MinutesNS) * 60d; 
				} else {
					result.MinutesNS = Integer.parseInt(getStringUpToNonNumber(listNS.get(indexMinutesNS)));
					result.SecondsNS = Double.parseDouble(getStringUpToNonNumber(listNS.get(indexSecondsNS)));
					// Make sure the numbers are accurate
					if (result.MinutesNS == 0 && listNS.get(indexMinutesNS).length() > 2
							|| result.SecondsNS == 0 && listNS.get(indexSecondsNS).length() > 2) {
						success = false;
					}
				}
				
				// If the minutes are missing we have to set seconds first
				if (listEW.size() == 3) {
					double minSec = Double.parseDouble(getStringUpToNonNumber(listEW.get(indexMinutesEW)));
					if (minSec == 0 && listEW.get(indexMinutesEW).length() > 2) {
						success = false;
					}
					// Chop off the decimal to get minutes
					result.MinutesEW = (int)minSec;
					// What is left if multiplied by 60
					result.SecondsEW = (minSec - result.MinutesEW) * 60d; 
				} else {
					result.MinutesEW = Integer.parseInt(getStringUpToNonNumber(listEW.get(indexMinutesEW)));
					result.SecondsEW = Double.parseDouble(getStringUpToNonNumber(listEW.get(indexSecondsEW)));
					// Make sure the numbers are accurate
					if (result.MinutesEW == 0 && listEW.get(indexMinutesEW).length() > 2
							|| result.SecondsEW == 0 && listEW.get(indexSecondsEW).length() > 2) {
						success = false;
					}
				}
			
				if (success == false)
					return null;
				
				return result;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		
		/**
		 * Keeps the leading run of digits, '-' and '.', skipping commas, up to the first other
		 * character. So "46.302"" gives "46.302" and "1,234" gives "1234". A token that starts
		 * with a unit mark gives "", which the callers' parse then rejects.
		 */
		private static String getStringUpToNonNumber(String s) {
			if (s == null || s.length() == 0)
				return s;
			
			String result = "";
			
			int length = s.length();
			boolean done = false; 
			char c;
			
			for (int i = 0; i < length && done == false; i++) {
				c = s.charAt(i);
				
				// Append the character and continue
				switch (c) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
					case '-':
					case '.':
						result += c;
					break;
				
					case ',':
						// Ignore the comma but continue
					break;
				
					default:
						// When we reach the end of the number we are done
						done = true;
					break;
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Get the GpsLocation set based on the Location result
	 * @param location the location result to get the latitude and longitude from
	 * @return a GpsLocation with the latitude and longitude of the location
	 */
	public static GpsLocation getLocation(Location location) {
		// The GpsLocation constructor takes longitude first, hence the argument order.
		return new GpsLocation(location.getLongitude(), location.getLatitude());
	}
	
	/**
	 * Attempts to get the GpsLocation for the given address
	 * @param context a valid context
	 * @param address a valid address that will be passed to a Geocoder to find the result
	 * @return a valid GpsLocation or null if no address provided or result not able to be found
	 */
	public static GpsLocation getLocation(Context context, String address) {
		try {
			Geocoder geocoder = new Geocoder(context);
			// Only the first geocoder match is used. Geocoder failures are logged and give null.
			List<Address> addresses = geocoder.getFromLocationName(address, 1);
			
			if (addresses != null && addresses.size() > 0) {
				Address addr = addresses.get(0);
				GpsLocation loc = new GpsLocation(addr.getLongitude(), addr.getLatitude());
				
				return loc;
			}
		} catch (Exception e) {
			Log.e(TAG, "getLocation()", e);
		}
		
		return null;
	}
	
	/**
	 * Attempts to get the zipcode for the given address
	 * @param context a valid context
	 * @param address a valid address that will search for a zipcode
	 * @return the zipcode or null if not found
	 */
	public static String getZipcode(Context context, String address) {
		try {
			Geocoder geocoder = new Geocoder(context);
			List<Address> addresses = geocoder.getFromLocationName(address, 1);
		
			if (addresses != null && addresses.size() > 0) {
				return addresses.get(0).getPostalCode();
			}
		} catch (Exception e) {
			Log.e(TAG, "getZipcode()", e);
		}
		
		return null;
	}
	
	/**
	 * Get the current GPS location or null if it is not available
	 * @param context the context used to retrieve the location
	 * @return the current GpsLocation or null
	 */
	public static GpsLocation getCurrentLocation(Context context) {
		Location location = getLastKnownLocation(context);
		if (location != null) {
			return new GpsLocation(location.getLongitude(), location.getLatitude());
		}
		return null;	
	}
	
	/**
	 * Gets the last known location.
	 * @param context used to get the LocationManager
	 * @return Location determined from the last updated GPS
	 */
	public static Location getLastKnownLocation(Context context) {
		if (App.hasPermission(context, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION, 
													 android.Manifest.permission.ACCESS_FINE_LOCATION }) == false)
		{
			Log.d(TAG, "getLastKnownLocation() failed, permissions required (ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)");
			return null;
		} else {
			try {
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null)
				{
					// Uses only the first enabled provider. Its cached fix may be null even when
					// another provider has one.
					List<String> providers = locationManager.getProviders(true);
					if (providers != null && providers.size() > 0) {
						return locationManager.getLastKnownLocation(providers.get(0));
					}
				}
			} catch (SecurityException e) {
				Log.e(TAG, "getLastKnownLocation()", e);
			} catch (Exception e) {
				Log.e(TAG, "getLastKnownLocation()", e);
			}
		}
	
		return null;
	}
	
	/**
	 * Returns the the distance in kilometers.
	 * @param loc_a GpsLocation 1
	 * @param loc_b GpsLocation 2
	 * @return the actual distance calculated in kilometers, -1 indicates error user passed null
	 */
	public static double getDistance(GpsLocation loc_a, GpsLocation loc_b) {
		// A result of -1 means a null argument, so callers must test for a negative value before
		// using the distance.
		if (loc_a == null || loc_b == null)
			return -1;
		
		// Haversine formula on a sphere of this radius. For example, one degree of latitude along
		// a meridian gives c = 0.0174533 rad and about 111.2 km.
		double R = 6372.8; // In kilometers
		double dLat = Math.toRadians(loc_b.Latitude - loc_a.Latitude);
		double dLon = Math.toRadians(loc_b.Longitude - loc_a.Longitude);
		double lat1 = Math.toRadians(loc_a.Latitude);
		double lat2 = Math.toRadians(loc_b.Latitude);
     
		double a = Math.pow(Math.sin(dLat / 2d), 2d) + Math.pow(Math.sin(dLon / 2d), 2d) * Math.cos(lat1) * Math.cos(lat2); 
		double c = 2d * Math.asin(Math.sqrt(a));
     
		return R * c;
	}

	/**
	 * Forces the GpsHelper to start looking for the current location.
	 * @param ctx context used for getting GPS
	 * @param listener receives the location updates
	 */
	@SuppressWarnings("ResourceType")
	public static void refreshLocation(Context ctx, LocationListener listener) {
		if (App.hasPermission(ctx, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                                                  Manifest.permission.ACCESS_FINE_LOCATION }) == false)
		{
			Log.d(TAG, "refreshLocation() failed, permissions required (ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION");
			return;
		}
		
		try {
			LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locationManager.getProviders(true);
			if (locationManager != null && providers.size() > 0) {
				// Only look for location every 5 minutes or if the device moves 1 meter
				locationManager.requestLocationUpdates(providers.get(0), 5 * 60 * 1000l, 1f, listener);
			}
		} catch (SecurityException e) {
			Log.e(TAG, "refreshLocation()", e);
		} catch (Exception e) {
			Log.e(TAG, "refreshLocation()", e);
		}
	}
	
    /*
     * Determine whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     * @return true if, and only if, newLocation is better to use than currentBestLocation
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        
    	// This is 120000 ms. Fixes whose times are within this window of each other are compared
    	// by accuracy instead of age.
    	int TWO_MINUTES = 1000 * 60 * 2;
    	
    	if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;


        if (isSignificantlyNewer) {
            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            return true;
        // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta >= 200;

        // Determine location quality using a combination of accuracy and provider
        if (isMoreAccurate) {
            return true;
        }
        
        // A fix that is not more accurate wins only if it is less than 200 m worse and comes from
        // the same provider.
        return !isSignificantlyLessAccurate && location.getProvider().equalsIgnoreCase(currentBestLocation.getProvider());
    }
    
	public static void stopRefreshingLocation(Context ctx, LocationListener listener) {
		if (App.hasPermission(ctx, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                                                  Manifest.permission.ACCESS_FINE_LOCATION }) == false)
		{
			Log.d(TAG, "stopRefreshingLocation() failed, permissions required (ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION");
			return;
		}
		
		try {
			LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locationManager.getProviders(true);
			if (locationManager != null) {
				locationManager.removeUpdates(listener);
			}
		} catch (SecurityException e) {
			Log.e(TAG, "stopRefreshingLocation()", e);
		} catch (Exception e) {
			Log.e(TAG, "stopRefreshingLocation()", e);
		}
	}
	
	/**
	 * Requires the text to start plausibly and also parse with one of the two parsers.
	 */
	public static boolean isGpsString(String location) {
		return isGpsString(location, true);
	}
	
	/**
	 * Attempts to figure out if the string value appears as it might be a GPS location.
	 * @param location the string to check
	 * @param andParse whether the string must also parse as a location
	 * @return true if we think it is a gps location
	 */
	public static boolean isGpsString(String location, boolean andParse) {
		// If empty return false
		if (location != null)
			location = location.trim();
		if (location == null || location.length() == 0)
			return false;
		
		location = location.trim();
		boolean result = false;
		
		// A cheap first-character screen. Text starting with E or W, or with a letter other than N
		// or S, is never treated as a location.
		char c = location.charAt(0);
		switch (c) {
			case '(':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case 'N':
			case 'S':
			case 'n':
			case 's':
			case '-':
					result = true;
			break;
		}
		
		// If we were passed a truth leave it otherwise try and parse it as a gps
		if (result == true && andParse) {
			// If the location is previous matches, or can parse as a string it is a GPS location
			result = (GpsLocation.parseLocation(location) != null || GpsLocationDMS.parseLocation(location) != null);
		}
		return result;
	}
}
