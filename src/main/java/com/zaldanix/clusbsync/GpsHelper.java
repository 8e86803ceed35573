package com.zaldanix.clusbsync;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GpsHelper 
{
	public static final String TAG = "GpsHelper";
	
	public static class GpsLocation
	{
		public double Longitude = 0;
		public double Latitude = 0;
		
		public GpsLocation()
		{
		}
		
		/**
		 * The argument order is longitude first, the reverse of the "(lat, lon)" text that
		 * parseLocation and toString use.
		 */
		public GpsLocation(double dLognitude, double dLatitude)
		{
			Longitude = dLognitude;
			Latitude = dLatitude;
		}
		
		/**
		 * Splits each signed decimal coordinate into whole degrees, whole minutes and seconds,
		 * carrying the sign only in the direction. For example, 42.973038 gives 42°, 0.973038*60 =
		 * 58.38228 so 58', and 0.38228*60 = 22.937".
		 */
		public GpsLocationDMS getGpsLocationDMS()
		{
			GpsLocationDMS location = new GpsLocationDMS();
			
			location.DegreesNS = (int)Latitude;
			// The (int) cast truncates toward zero, so for a negative coordinate all three parts
			// come out negative. For example, -42.5 gives -42° -30' 0".
			location.MinutesNS = (int)((Latitude-location.DegreesNS)*60.0);
			location.SecondsNS = ((((Latitude-location.DegreesNS)*60.0) - location.MinutesNS)*60.0);
			// The direction is taken from the original value, not from DegreesNS. So -0.3 stays
			// South even though its degrees truncate to 0, while -0.0 compares as >= 0.0 and
			// counts as North.
			if (Latitude >= 0.0)
				location.DirectionNS = GpsLocationDMS.Direction.North;
			else
				location.DirectionNS = GpsLocationDMS.Direction.South;
			
			// The sign has already moved into DirectionNS, so the parts must be stored as
			// magnitudes.
			location.DegreesNS = Math.abs(location.DegreesNS);
			location.MinutesNS = Math.abs(location.MinutesNS);
			location.SecondsNS = Math.abs(location.SecondsNS);
			
			location.DegreesEW = (int)Longitude;
			location.MinutesEW = (int)((Longitude-location.DegreesEW)*60.0);
			location.SecondsEW = ((((Longitude-location.DegreesEW)*60.0) - location.MinutesEW)*60.0);
			if (Longitude >= 0.0)
				location.DirectionEW = GpsLocationDMS.Direction.East;
			else
				location.DirectionEW = GpsLocationDMS.Direction.West;
			
			location.DegreesEW = Math.abs(location.DegreesEW);
			location.MinutesEW = Math.abs(location.MinutesEW);
			location.SecondsEW = Math.abs(location.SecondsEW);
			
			return location;
		}
		
		/**
		 * Parses "(lat, lon)" or "lat lon" text. It returns null on null, empty, wrong token
		 * count, unparsable numbers, or a zero in either value.
		 */
		public static GpsLocation parseLocation(String sGpsLocation)
		{
			if (sGpsLocation == null || sGpsLocation.length() == 0)
				return null;
			
			//Remove the surrouding parens if they exist
			if (sGpsLocation.startsWith("("))
				sGpsLocation = sGpsLocation.substring(1);
			if (sGpsLocation.endsWith(")"))
				sGpsLocation = sGpsLocation.substring(0, sGpsLocation.length()-1);
			
			//Should be separated by a comma (lat, lon), but we might try with just a space as well
			String[] sSplit = sGpsLocation.split(",");
			// The space fallback needs exactly one space. "42.9 -82.5" works, but a double space
			// gives three tokens and null.
			if (sSplit == null || sSplit.length != 2)
				sSplit = sGpsLocation.split(" ");
			
			if (sSplit != null && sSplit.length == 2)
			{
				try
				{
					// Float.parseFloat ignores the space left after the comma. Parsing as float
					// keeps only about 7 significant digits before widening back to double.
					float fLatitude = Float.parseFloat(sSplit[0]);
					float fLongitude = Float.parseFloat(sSplit[1]);
					
					//No zeros for either value
					if (fLatitude == 0 || fLongitude == 0)
						return null;
					
					// The text is latitude first, while the constructor takes longitude first.
					return new GpsLocation(fLongitude, fLatitude);
				}
				catch (NumberFormatException e)
				{
					
				}
			}
			
			return null;
		}
		
		/**
		 * Latitude comes first, so parseLocation can read this output back, apart from the float
		 * precision loss.
		 */
		public String toString()
		{
			return "(" + Latitude + ", " + Longitude + ")";
		}
	}
	
	public static class GpsLocationDMS
	{
		public enum Direction
		{
			North,
			East,
			South,
			West
		}
		
		public int DegreesNS = 0;
		public int MinutesNS = 0;
		public double SecondsNS = 0.0;
		public Direction DirectionNS = Direction.North;
		
		public int DegreesEW = 0;
		public int MinutesEW = 0;
		public double SecondsEW = 0.0;
		public Direction DirectionEW = Direction.East;
		
		public GpsLocationDMS()
		{
		}
		
		public GpsLocationDMS(Direction northSouth, int distanceDegreesNS, int distanceMinutesNS, double distanceSecondsNS, Direction eastWest, int distanceDegreesEW, int distanceMinutesEW, double distanceSecondsEW)
		{
			DegreesNS = distanceDegreesNS;
			MinutesNS = distanceMinutesNS;
			SecondsNS = distanceSecondsNS;
			DirectionNS = northSouth;
			
			DegreesEW = distanceDegreesEW;
			MinutesEW = distanceMinutesEW;
			SecondsEW = distanceSecondsEW;
			DirectionEW = eastWest;
		}
		
		public GpsLocation getGpsLocation()
		{
			GpsLocation location = new GpsLocation();
			
			// The parts are expected to be non-negative, because the sign comes only from the
			// direction. For example, N 42° 58' 24.9" gives 42 + 58/60 + 24.9/3600 = 42.973583.
			location.Latitude = DegreesNS + ((double)MinutesNS)/60.0 + SecondsNS/3600.0;
			location.Longitude = DegreesEW + ((double)MinutesEW)/60.0 + SecondsEW/3600.0;
			//Convert to negative if needed.
			//Longitudes to the west are negative.
			//Latitudes to the south are negative.
			if (DirectionNS == Direction.South)
				location.Latitude *= -1.0;
			
			if (DirectionEW == Direction.West)
				location.Longitude *= -1.0;
			
			return location;
		}
		
		/**
		 * Accepts the direction either before or after each half, with degrees, minutes and
		 * optional seconds as separate space-separated tokens. Any failure returns null.
		 */
		public static GpsLocationDMS parseLocation(String sGps)
		{
			if (sGps!=null)
				sGps = sGps.trim();
			
			// The non-parsing check is used here because isGpsString with parsing enabled calls
			// back into this method.
			if (isGpsString(sGps, false) == false)
				return null;
			
			//Expect a string something like one of the following:
			//N 42° 58' 24.9" E 101° 23' 41.6"
			//N 48° 56" 29’ E 2° 21' 47"
			//N 41°2'39.81" W 83°31'35.63"
			String[] sSplit = sGps.split(" ");
			// Consecutive spaces produce empty tokens that still count, both here and in the
			// section sizes below.
			if (sSplit==null || sSplit.length<6)		//Need at least N #° #' #" E #°#'#"'
				return null;
			
			//Find the W or E character. If only two characters then we have one string
			//for east/west and one for north/south
			int iSection = 0;
			
			//Now loop through the split and break the string into the ones handled individually
			ArrayList<String> sASingleValuesForNSAndEW = new ArrayList<String> ();
			ArrayList<String> sASingleValuesForEW = new ArrayList<String> ();
			
			// For "N 42° 58' 24.9" E 101° 23' 41.6"", the E moves to section 1 and starts the
			// east/west list. For "44° 52' 18.46" N 123° 1' 26.43" W", the trailing N ends section
			// 0, and the final W stays in the east/west list because that list is no longer empty.
			// Tokens that fall past section 1 are dropped.
			for (int iIndex = 0; iIndex < sSplit.length; iIndex++)
			{
				String sElement = sSplit[iIndex];
				
				//The first E or W starts the east/west section
				if (sASingleValuesForEW.size()==0 && (sElement.equalsIgnoreCase("E") || sElement.equalsIgnoreCase("W")))
					iSection++;
				
				//Add to the north/south list for the first section or the east/west list for the second
				switch (iSection)
				{
					case 0: sASingleValuesForNSAndEW.add(sElement); break;
					case 1: sASingleValuesForEW.add(sElement); break;
				}
				
				//An N or S after the first element ends the current section
				if (iIndex > 0)
				{
					if (sElement.equalsIgnoreCase("N") || sElement.equalsIgnoreCase("S"))
					{
						iSection++;
					}
				}
			}
			

			//sASingleValuesForNSAndEW and sASingleValuesForEW must each have 3 or 4 elements
			int iDegreesNSIndex, iMinutesNSIndex, iSecondsNSIndex, iDirectionsNSIndex;
			int iDegreesEWIndex, iMinutesEWIndex, iSecondsEWIndex, iDirectionsEWIndex;
			
			// Each half is direction, degrees, minutes and optional seconds. With three tokens,
			// the minutes token may carry decimals.
			if (sASingleValuesForNSAndEW.size()<3 || sASingleValuesForEW.size()<3 || sASingleValuesForNSAndEW.size()>4 || sASingleValuesForEW.size()>4)
				return null;
			
			try
			{
				//If we don't see an N at the start then assume the direction indicator is the last character
				iDirectionsNSIndex = -1;
				iDegreesNSIndex = -1;
				iMinutesNSIndex = -1;
				iSecondsNSIndex = -1;
				
				// A direction that appears neither first nor last leaves the indexes at -1, and
				// the check below returns null.
				if (sASingleValuesForNSAndEW.get(0).equalsIgnoreCase("N") || sASingleValuesForNSAndEW.get(0).equalsIgnoreCase("S"))
				{
					iDirectionsNSIndex = 0;
					iDegreesNSIndex = 1;
					iMinutesNSIndex = 2;
					
					//If we have four character in the NS string set the seconds
					if (sASingleValuesForNSAndEW.size()>=4)
						iSecondsNSIndex = 3;
				}
				else if (sASingleValuesForNSAndEW.get(sASingleValuesForNSAndEW.size()-1).equalsIgnoreCase("N") || sASingleValuesForNSAndEW.get(sASingleValuesForNSAndEW.size()-1).equalsIgnoreCase("S"))
				{
					iDirectionsNSIndex = sASingleValuesForNSAndEW.size()-1;
					iDegreesNSIndex = 0;
					iMinutesNSIndex = 1;
					
					//If we have four character in the NS string set the seconds
					if (sASingleValuesForNSAndEW.size()>=4)
						iSecondsNSIndex = 2;
				}

				//If we don't see an E at the start then assume the direction indicator is the last character
				iDirectionsEWIndex = -1;
				iDegreesEWIndex = -1;
				iMinutesEWIndex = -1;
				iSecondsEWIndex = -1;
				
				if (sASingleValuesForEW.get(0).equalsIgnoreCase("E") || sASingleValuesForEW.get(0).equalsIgnoreCase("W"))
				{
					iDirectionsEWIndex = 0;
					iDegreesEWIndex = 1;
					iMinutesEWIndex = 2;
					
					//If we have four character in the EW string set the seconds
					if (sASingleValuesForEW.size()>=4)
						iSecondsEWIndex = 3;
				}
				else if (sASingleValuesForEW.get(sASingleValuesForEW.size()-1).equalsIgnoreCase("E") || sASingleValuesForEW.get(sASingleValuesForEW.size()-1).equalsIgnoreCase("W"))
				{
					iDirectionsEWIndex = sASingleValuesForEW.size()-1;
					iDegreesEWIndex = 0;
					iMinutesEWIndex = 1;
					
					//If we have four character in the EW string set the seconds
					if (sASingleValuesForEW.size()>=4)
						iSecondsEWIndex = 2;
				}

				
				//Make sure all locations have been found
				if (iDirectionsNSIndex<0 || iDegreesNSIndex<0 || iMinutesNSIndex<0 ||
					iDirectionsEWIndex<0 || iDegreesEWIndex<0 || iMinutesEWIndex<0)
					return null;
				
				GpsLocationDMS gpsLocationDMS = new GpsLocationDMS();
				boolean bRet = true;
				
				//Grab the direction
				if (sASingleValuesForNSAndEW.get(iDirectionsNSIndex).equalsIgnoreCase("N"))
					gpsLocationDMS.DirectionNS = Direction.North;
				else if (sASingleValuesForNSAndEW.get(iDirectionsNSIndex).equalsIgnoreCase("S"))
					gpsLocationDMS.DirectionNS = Direction.South;
				else
					bRet = false;
				
				if (sASingleValuesForEW.get(iDirectionsEWIndex).equalsIgnoreCase("E"))
					gpsLocationDMS.DirectionEW = Direction.East;
				else if (sASingleValuesForEW.get(iDirectionsEWIndex).equalsIgnoreCase("W"))
					gpsLocationDMS.DirectionEW = Direction.West;
				else
					bRet = false;
				
				//Now the degrees
				String sTemp;
				
				// Degrees go through Integer.parseInt, so decimal degrees such as "42.5°" throw
				// and the method returns null.
				sTemp = getStringUpToNonNumber(sASingleValuesForNSAndEW.get(iDegreesNSIndex));
				gpsLocationDMS.DegreesNS = Integer.parseInt(sTemp);
				
				sTemp = getStringUpToNonNumber(sASingleValuesForEW.get(iDegreesEWIndex));
				gpsLocationDMS.DegreesEW = Integer.parseInt(sTemp);
				
				//Now parse the minutes. If we had three then process the third as it might have minutes with decimals
				if (sASingleValuesForNSAndEW.size() == 3)
				{
					// Decimal minutes are split into minutes and seconds. For example, 58.415
					// gives 58' and 0.415*60 = 24.9".
					double dMinutes;
					sTemp = getStringUpToNonNumber(sASingleValuesForNSAndEW.get(iMinutesNSIndex));
					dMinutes = Double.parseDouble(sTemp);
					// A zero is accepted only from a token of at most two characters, such as
					// "0'". "00'" or "0.0'" makes the whole parse fail.
					if (dMinutes==0 && sASingleValuesForNSAndEW.get(iMinutesNSIndex).length()>2)
						bRet = false;
					
					gpsLocationDMS.MinutesNS = (int)dMinutes;
					gpsLocationDMS.SecondsNS = (dMinutes - gpsLocationDMS.MinutesNS)*60.0;
				}
				else
				{
					sTemp = getStringUpToNonNumber(sASingleValuesForNSAndEW.get(iMinutesNSIndex));
					gpsLocationDMS.MinutesNS = Integer.parseInt(sTemp);
					
					sTemp = getStringUpToNonNumber(sASingleValuesForNSAndEW.get(iSecondsNSIndex));
					gpsLocationDMS.SecondsNS = Double.parseDouble(sTemp);
					
					//Reject zero minutes or seconds parsed from a longer value
					if (gpsLocationDMS.MinutesNS==0 && sASingleValuesForNSAndEW.get(iMinutesNSIndex).length()>2)
						bRet = false;
					if (gpsLocationDMS.SecondsNS==0 && sASingleValuesForNSAndEW.get(iSecondsNSIndex).length()>2)
						bRet = false;
				}
				
				if (sASingleValuesForEW.size() == 3)
				{
					double dMinutes;
					sTemp = getStringUpToNonNumber(sASingleValuesForEW.get(iMinutesEWIndex));
					dMinutes = Double.parseDouble(sTemp);
					if (dMinutes==0 && sASingleValuesForEW.get(iMinutesEWIndex).length()>2)
						bRet = false;
					
					gpsLocationDMS.MinutesEW = (int)dMinutes;
					gpsLocationDMS.SecondsEW = (dMinutes - gpsLocationDMS.MinutesEW)*60.0;
				}
				else
				{
					sTemp = getStringUpToNonNumber(sASingleValuesForEW.get(iMinutesEWIndex));
					gpsLocationDMS.MinutesEW = Integer.parseInt(sTemp);
					
					sTemp = getStringUpToNonNumber(sASingleValuesForEW.get(iSecondsEWIndex));
					gpsLocationDMS.SecondsEW = Double.parseDouble(sTemp);
					
					//Reject zero minutes or seconds parsed from a longer value
					if (gpsLocationDMS.MinutesEW==0 && sASingleValuesForEW.get(iMinutesEWIndex).length()>2)
						bRet = false;
					if (gpsLocationDMS.SecondsEW==0 && sASingleValuesForEW.get(iSecondsEWIndex).length()>2)
						bRet = false;
				}
				
				// The checks above only set the flag and do not return, so one failure anywhere
				// rejects the whole string.
				if (bRet == false)
					return null;
				
				return gpsLocationDMS;
			}
			catch(NumberFormatException e)
			{
				return null;
			}
		}
		
		/**
		 * Returns the leading run of digits, '.' and '-', skipping commas. For example, "58'"
		 * gives "58", "24.9"" gives "24.9" and "1,234°" gives "1234". Null or empty input is
		 * returned as is. A non-numeric first character gives "", which the caller's parse rejects
		 * with NumberFormatException.
		 */
		private static String getStringUpToNonNumber(String sValue)
		{
			if (sValue == null || sValue.length()==0)
				return sValue;
			
			String sTemp = "";
			boolean bDone = false;
			char c;
			int i, iSize = sValue.length();
			
			for (i=0; i<iSize && !bDone; i++)
			{
				c = sValue.charAt(i);
				
				switch (c)
				{
					//Include the . in case we're looking for decimals
					case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9': case '.': case '-':
						sTemp += c;
						break;
					
					case ',':
						break;
						
					default:
						bDone = true;
						break;
				}
			}
			
			return sTemp;
		}
		
		/**
		 * Seconds are written with three decimals using the default locale, so the decimal
		 * separator follows that locale.
		 */
		public String toString()
		{
			return (DirectionNS==Direction.North ? "N":"S") + " " + 
					DegreesNS + "° " + MinutesNS + "' " + String.format(Locale.getDefault(), "%.3f", SecondsNS) + "\" " + 
					(DirectionEW==Direction.East ? "E":"W") + " " + 
					DegreesEW + "° " + MinutesEW + "' " + String.format(Locale.getDefault(), "%.3f", SecondsEW) + "\"";
		}
	}
	
	public static GpsLocation getLocation(Location location)
	{
		return new GpsLocation(location.getLongitude(), location.getLatitude());
	}
	
	/**
	 * Uses the first geocoder match only. Any exception is logged and turned into a null result,
	 * as is an address with no match.
	 */
	public static GpsLocation getLocation(Context context, String sAddress)
	{
		GpsLocation location = null;
		
		try
		{
			Geocoder geocoder = new Geocoder(context);
			List<Address> addresses = geocoder.getFromLocationName(sAddress, 1);
			
			if (addresses!=null && addresses.size()>0)
			{
				Address addressLocation = addresses.get(0);
				
				location = new GpsLocation(addressLocation.getLongitude(), addressLocation.getLatitude());
			}
		}
		catch(Exception err)
		{
			Log.e(TAG, "getLocation()", err);
		}
		
		return location;
	}
	
	/** Returns the postal code/zip-code for the address passed in */
	public static String getZipcode(Context context, String sAddress)
	{
		String         sZipcode = null;
		
		try
		{
			Geocoder geocoder = new Geocoder(context);
			List<Address> addresses = geocoder.getFromLocationName(sAddress, 1);
			
			if (addresses!=null && addresses.size()>0)
			{
				Address addressLocation = addresses.get(0);
				
				// This can be null when the first match has no postal code.
				sZipcode = addressLocation.getPostalCode();
			}
		}
		catch(Exception err)
		{
			Log.e(TAG, "getZipcode()", err);
		}
		
		return sZipcode;
	}

	/**
	 * Returns null when no cached fix is available or the location permissions are not granted.
	 */
	public static GpsLocation getCurrentLocation(Context context)
	{
		GpsLocation gpsLocation = null;
		
		Location locationLastKnown = getLastKnownLocation(context);
		if (locationLastKnown != null)
			gpsLocation = new GpsLocation(locationLastKnown.getLongitude(), locationLastKnown.getLatitude());
		
		return gpsLocation;
	}
	
	/**
	 * Reads the cached fix from the first enabled provider only, without requesting a new one. It
	 * returns null if there is no provider or no fix.
	 */
	public static Location getLastKnownLocation(Context context)
	{
		Location location = null;
		
		//Make sure we have the correct permission
		if (App.hasPermission(context, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) == false)
		{
			Log.d(TAG, "getLastKnownLocation() failed, permissions required (ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)");
			return null;
		}

		try
		{
			LocationManager locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
			List<String> providers;
			
			if (locationManager != null)
			{
			    providers = locationManager.getProviders(true);
			    if (providers!=null && providers.size()>0)
			    {
			    	location = locationManager.getLastKnownLocation(providers.get(0));
			    }
			}
		}
		catch(SecurityException e)
		{
			Log.e(TAG, "getLastKnownLocation()", e);
		}
		catch(Exception e)
		{
			Log.e(TAG, "getLastKnownLocation()", e);
		}
		
		return location;
	}
	
	/** Returns the distance between two gps coordinates in kilometers or -1 for an error */
	public static double getDistance(GpsLocation locationPoint1, GpsLocation locationPoint2)
	{
	    //Expects two GpsLocation objects with the longitude and latitudes filled in.
		
		//Make sure all the point are entered
		if (locationPoint1 == null || locationPoint2==null)
			return -1;
	
	    //Convert the lat and long to rads
	    double dLatDistance = Math.toRadians(locationPoint2.Latitude - locationPoint1.Latitude);
	    double dLogDistance = Math.toRadians(locationPoint2.Longitude - locationPoint1.Longitude);
	
	    double lt1_rad = Math.toRadians(locationPoint1.Latitude);
	    double lt2_rad = Math.toRadians(locationPoint2.Latitude);
	    //Haversine formula
	    double a = Math.pow(Math.sin(dLatDistance / 2), 2) + Math.pow(Math.sin(dLogDistance / 2), 2) * Math.cos(lt1_rad) * Math.cos(lt2_rad);
	
	    // Haversine central angle in radians. For example, one degree of latitude gives c =
	    // 0.0174533 and 6372.8*c = 111.2 km. Only null input gives -1; otherwise the result is 0
	    // or more.
	    double c = 2.0 * Math.asin(Math.sqrt(a));
	    //Earth radius in kilometers
	    double dDistance = 6372.8 * c;
	
	    return dDistance;
	}
	
	/**
	 * Registers the listener on the first enabled provider. Updates arrive at most every 300000 ms
	 * (5 minutes) and after at least 1 metre of movement. The same listener must later be passed
	 * to stopRefreshingLocation.
	 */
	public static void refreshLocation(Context context, LocationListener locationListener)
	{
		//Make sure we have the correct permission
		if (App.hasPermission(context, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) == false)
		{
			Log.d(TAG, "refreshLocation() failed, permissions required (ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION");
			return;
		}
		
		try
		{
			LocationManager locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
			List<String> allProviders = locationManager.getProviders(true);
	
			if (locationManager != null && allProviders.size()>0)
				locationManager.requestLocationUpdates(allProviders.get(0), 5*60*1000, 1, locationListener);
		}
		catch(SecurityException e)
		{
			Log.e(TAG, "refreshLocation()", e);
		}
		catch(Exception e)
		{
			Log.e(TAG, "refreshLocation()", e);
		}
	}
	
	public static void stopRefreshingLocation(Context context, LocationListener locationListener)
	{
		//Make sure we have the correct permission
		if (App.hasPermission(context, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) == false)
		{
			Log.d(TAG, "stopRefreshingLocation() failed, permissions required (ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION");
			return;
		}

		try
		{
			LocationManager locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
			List<String> allProviders = locationManager.getProviders(true);

			// removeUpdates detaches the listener from every provider, whether or not any
			// provider is currently enabled.
			if (locationManager != null)
				locationManager.removeUpdates(locationListener);
		}
		catch(SecurityException e)
		{
			Log.e(TAG, "stopRefreshingLocation()", e);
		}
		catch(Exception e)
		{
			Log.e(TAG, "stopRefreshingLocation()", e);
		}
	}

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) 
	{
	    // Times are in milliseconds and accuracy is a radius in metres, so smaller is better. A
	    // null location with a non-null currentBestLocation throws.
	    if (currentBestLocation == null) 
	    {
	        // A new location is always better than no location
	        return true;
	    }

	    final int TWO_MINUTES = 1000 * 60 * 2;

	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean bIsSignificantlyNewer = false;
	    boolean bIsSignificantlyOlder = false;
	    
	    if (timeDelta > TWO_MINUTES)
	    	bIsSignificantlyNewer = true;
	    else if (timeDelta < -TWO_MINUTES)
	    	bIsSignificantlyOlder = true;
	    
	    if (bIsSignificantlyNewer) 
	    {
	        // More than two minutes newer than the current location, use the new location
	        return true;
	        
	    }
	    else if (bIsSignificantlyOlder) 
	    {
	        // If the new location is more than two minutes older, it must be worse
	        return false;
	    }

	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    
	    // The cast truncates the difference toward zero, so a gain of less than one metre, such as
	    // 10.0 vs 10.5, does not count as more accurate.
	    if (accuracyDelta<0)
	    {
	        // The new location is more accurate
	        return true;
	    }

	    // Otherwise only accept it if it is not much less accurate and from the same provider
	    return accuracyDelta < 200 && location.getProvider().equalsIgnoreCase(currentBestLocation.getProvider());
	}
	
	public static boolean isGpsString(String sLocation)
	{
		return isGpsString(sLocation, true);
	}
	
	/**
	 * With bParse false, only the first character is checked. With it true, the string must also
	 * parse in one of the two formats.
	 */
	public static boolean isGpsString(String sLocation, boolean bParse)
	{
		boolean bGpsString = false;
		
		if (sLocation==null || sLocation.length()==0)
			return bGpsString;
		
		//Quick check that looks for the first character to be valid and then tried to parse it
		sLocation = sLocation.trim();
		if (sLocation.length()==0)
			return bGpsString;
		// A leading E or W is not accepted. Text with the direction after the numbers passes the
		// filter because it starts with a digit.
		switch (sLocation.charAt(0))
		{
			//For numbers only numbers
			case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9':
			//For negative numbers
			case '-':
			//For the DMS string: N 42° 58' 24.9" E 101° 23' 48.08"
			case 'N': case 'n': case 'S': case 's':
			//For the (Lat, Long) string: (42.973038, -82.527802)
			case '(':
				bGpsString = true;
				break;
		}
		
		//See if we need to try and parse
		if (bGpsString && bParse)
		{
			//Valid if either format parses
			if (GpsLocation.parseLocation(sLocation) == null && GpsLocationDMS.parseLocation(sLocation) == null)
				bGpsString = false;
		}
		
		return bGpsString;
	}
	
	//Example of why a degree, minute and second object is needed:
	//Instead of:		13.803333, -59.355
	//The string is:	N  13° 48’’ 12" W 59° 21’ 0.0’’
	//Which is different from the object above
	//Or the string:	44° 52’ 18.46" N 123° 1’ 26.43" W
	//Neither of these should be convertible to floats because of the N, S, E and Ws
}
