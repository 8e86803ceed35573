/*
 * Builds in-memory tables that map locations and phone numbers to time zones, then answers lookups
 * against them. initialize starts one background thread that reads the Windows-to-standard zone
 * XML asset into TZInfo records and builds a country code to name map from the platform locales.
 * It then reads two CSV assets and indexes those same TZInfo records under upper-cased,
 * semicolon-joined keys such as CITY;STATE;COUNTRY or PHONECODE;AREACODE. All tables are static
 * and shared, the m_bIsLoaded and m_bIsLoading flags tell callers whether they are ready, and
 * waitForLoad polls until the loader finishes. The public getTimeZone methods try two addresses
 * and then three phone numbers, and turn the first TZInfo found into a java.util.TimeZone through
 * its standard IDs.
 */
package com.zaldanix.clusbsync.helpers;

import android.content.Context;
import android.database.Cursor;
import android.util.Xml;

import com.zaldanix.clusbsync.database.ClxContacts;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class TimeZoneHelper
{
	private static final String TAG 				= "TimeZoneHelper";
	/**
	 * Asset read by loadTimezones; each mapZone element found after the
	 * supplementalData/windowsZones/mapTimezones path becomes one TZInfo.
	 */
	public  static final String WINDOWS_ZONES_FILE	= "windowsZones.xml";
	
	/**
	 * Asset holding two CSV tables separated by a run of six commas: table 1 has country, state,
	 * name and city columns, table 2 has country code, state and country name columns.
	 */
	public  static final String LOCATION_LOOKUP_FILE	= "dpc country and state to time zone.csv";
	/**
	 * Asset read by initializePhoneFile; its rows tie a phone country code and area code to a zone
	 * name, a region and a country name.
	 */
	public  static final String PHONE_LOOKUP_FILE		= "dpc phone country and area codes.csv";
		
	/**
	 * Set by the loader thread after all four loading steps, even when one of them threw; lookups
	 * that check isLoaded return null until then.
	 */
	private static boolean m_bIsLoaded	= false;
	/**
	 * True from the moment initialize starts the loader thread until that thread finishes; it
	 * blocks a second loader from starting and drives the polling loop in waitForLoad.
	 */
	private static boolean m_bIsLoading	= false;
	/**
	 * Kept so GetTZInfoByLocation can serve the loader thread itself, which calls it while
	 * building the phone tables before m_bIsLoaded is set.
	 */
	private static Thread  m_LoaderThread	= null;
	
	/**
	 * Keyed by the upper-cased value of the phone file's CountryName column, holding that row's
	 * phone country code; the first row for a key is kept.
	 */
	private static HashMap<String, String> CountryCodeToPhoneCountryCode		= null;
	/**
	 * Upper-cased country code to display name, filled first from the platform locales and then
	 * from table 2 of the location file for codes the locales did not supply.
	 */
	private static HashMap<String, String> CountryCodeToCountryName				= null;
	/**
	 * Upper-cased state abbreviation to state name, filled from table 1 and read while processing
	 * table 2 so those rows can also be keyed by state name.
	 */
	private static HashMap<String, String> StateAbbrevToStateName				= null;
	/**
	 * Every mapZone record in document order; the two ID maps below point at these same objects
	 * rather than copies.
	 */
	private static ArrayList<TZInfo>       TimeZones 	= null; 
	/**
	 * Standard zone ID to the first TZInfo that lists it; later records with the same ID are not
	 * stored.
	 */
	private static HashMap<String, TZInfo> StandardIDToTZInfo					= null; 
	/**
	 * Windows zone name to the first TZInfo carrying it; a name that appears in several mapZone
	 * records keeps only the earliest.
	 */
	private static HashMap<String, TZInfo> WindowsIDToTZInfo					= null;  
	/**
	 * Location maps use upper-cased parts joined by ';', where each part can be a code or a name,
	 * so one row can appear under several keys such as "SPRINGFIELD;IL;US" and
	 * "SPRINGFIELD;ILLINOIS;US".
	 */
	private static HashMap<String, TZInfo> CityStateCountryToTZInfo 			= null; 
	private static HashMap<String, TZInfo> StateCountryToTZInfo 				= null; 
	private static HashMap<String, TZInfo> CountryToTZInfo 						= null; 
	private static HashMap<String, TZInfo> CityStateToTZInfo    				= null; 
	private static HashMap<String, TZInfo> StateToTZInfo       					= null; 
	/**
	 * Upper-cased phone country code to the TZInfo of the last phone-file row for that code that
	 * resolved to a zone.
	 */
	private static HashMap<String, TZInfo> PhoneCountryCodeToTZInfo			= null; 
	/**
	 * Key is the phone country code and area code joined by ';', for example "1;555"; the last
	 * matching row wins.
	 */
	private static HashMap<String, TZInfo> PhoneCountryCodeAreaCodeToTZInfo		= null;
	/**
	 * Holds true for phone country codes seen on more than one resolved phone-file row, so
	 * GetTZInfoByPhone will not answer from the country code alone for them.
	 */
	private static HashMap<String, Boolean> PhoneCountryCodesWithMultipleTZInfo = null;
	
	/**
	 * One mapZone entry: its standard zone IDs in file order, its Windows zone name and its
	 * territory attribute.
	 */
	public static class TZInfo
	{
		public ArrayList<String> StandardIDs = null;
		public String            WindowsID   = null;
		public String            Territory   = null;
		
		public TZInfo()
		{
			WindowsID    = null;
			Territory    = null;
			StandardIDs  = new ArrayList<String>();
		}
		
		/**
		 * Returns the first standard ID, or null when the list is null or empty.
		 */
		public String getStandardID()
		{
			if (StandardIDs != null && StandardIDs.size() > 0)
				return StandardIDs.get(0);
			
			return null;
		}
	}

	public static boolean isLoaded()
	{
		return m_bIsLoaded;
	}
	
	public static boolean isLoading()
	{
		return m_bIsLoading;
	}
	
	public static void initialize(final Context context)
	{
		initialize(context, null);
	}
	
	/**
	 * When loading has finished the callback runs at once on the caller's thread; while a load is
	 * running the call returns without running or storing the callback, so only the caller that
	 * started the load gets called back from the loader thread.
	 */
	public static void initialize(final Context context, final Runnable callback)
	{
		if (m_bIsLoaded)
		{
			if (callback != null)
				callback.run();
		}
		else if (m_bIsLoading)
		{
			
		}
		else
		{
			m_bIsLoading = true;
			Log.d(TAG, "initialize()");
			// The load runs off the caller's thread. The step order matters: the location file
			// resolves zone names through the maps loadTimezones fills and names through
			// CountryCodeToCountryName, and the phone file falls back to the location maps.
			Thread SplashScreenThread = new Thread()
			{
				@Override
				public void run()
				{
					super.run();
					
					try
					{
						loadTimezones(context);
						initializeCountryCodeToCountryName();
						initializeLocationFile(context);
						initializePhoneFile(context);
					}
					catch (Exception e)
					{
						// An exception here skips the remaining steps, yet loading is still marked
						// finished below so waiters are released with whatever tables were built.
						Log.e(TAG, "initialize()", e);
					}
					
					// Loaded is set before loading is cleared, so after a load there is no point
					// at which both flags read false.
					m_bIsLoaded = true;
					m_bIsLoading = false;

					// The callback runs on the loader thread, not on the thread that called
					// initialize.
					if (callback != null)
						callback.run();
				}
			};

			m_LoaderThread = SplashScreenThread;
			SplashScreenThread.start();
		}
	}
	
	/**
	 * Blocks the calling thread until the tables are built, starting the load itself when nothing
	 * has started it; with a null context and no load in progress it returns at once without
	 * waiting.
	 */
	public static void waitForLoad(Context context)
	{
		if (m_bIsLoaded)
			return;
		else if (m_bIsLoading)
		{
			
		}
		else
		{
			if (context == null)
				return;
			
			initialize(context);
		}

		// Polls every 200 ms instead of joining m_LoaderThread; an interrupt only cuts the current
		// sleep short and the loop keeps waiting.
		Log.d(TAG, "waitForLoad() START");
		
		// Sleep while the objects are being loaded
		while (m_bIsLoading)
		{
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException ie)
			{
				// Do Nothing
			}
		}
	
		Log.d(TAG, "waitForLoad() END");
		Log.d(TAG, "TimeZones: "             + TimeZones.size());
		Log.d(TAG, "CountryCodes: "          + CountryCodeToCountryName.size());
		Log.d(TAG, "PhoneCountryCodes: "     + PhoneCountryCodeToTZInfo.size());
		Log.d(TAG, "Countries: "             + CountryToTZInfo.size());
	}

	/**
	 * Rebuilds TimeZones and both ID maps from the XML asset; on a missing asset, a failed path
	 * search or a parse error the maps stay empty but non-null, and the error is logged rather
	 * than thrown.
	 */
	private static void loadTimezones(Context context)
	{
		try
		{
			TimeZones 		  			= new ArrayList<TZInfo>();
			StandardIDToTZInfo 			= new HashMap<String, TZInfo>();
			WindowsIDToTZInfo			= new HashMap<String, TZInfo>();

			String cXMLText = Utility.getAssetAsString(context, WINDOWS_ZONES_FILE);
			if (!Utility.isNullOrEmpty(cXMLText))
			{
				XmlPullParser parser = Xml.newPullParser();
				// With namespace processing off, element names are compared exactly as they are
				// written in the file.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

				parser.setInput(new StringReader(cXMLText));
				// Moves onto the root element, which findXmlNode requires to be the first part of
				// its path.
				parser.nextTag();

				if (findXmlNode(parser, "supplementalData/windowsZones/mapTimezones"))
				{
					// Scans every element after mapTimezones until the end of the document, not
					// only its direct children, collecting each mapZone tag.
					while (parser.next() != XmlPullParser.END_DOCUMENT)
					{
						if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("mapZone"))
						{
							TZInfo tzInfo = new TZInfo();
							
							String cStandards = parser.getAttributeValue(null, "type");
							String cTerritory = parser.getAttributeValue(null, "territory");
							String cWindowsId = parser.getAttributeValue(null, "other");
							// The type attribute can list several standard IDs separated by
							// spaces; "A/B C/D" gives two IDs, and the first one is what
							// getStandardID returns.
							String[] cStandardList = Utility.splitString(cStandards, " ");
							if (cStandardList != null && cStandardList.length > 0)
							{
								for (String StandardID : cStandardList)
								{
									tzInfo.StandardIDs.add(StandardID);
								}
							}
							
							tzInfo.WindowsID  = cWindowsId;
							tzInfo.Territory  = cTerritory;
								
							TimeZones.add(tzInfo);
							
							for (String StandardID : tzInfo.StandardIDs)
							{
								// For a standard ID that appears in several records, the first
								// record keeps the entry.
								if (!StandardIDToTZInfo.containsKey(StandardID))
									StandardIDToTZInfo.put(StandardID, tzInfo);
							}

							if (!WindowsIDToTZInfo.containsKey(tzInfo.WindowsID))
								WindowsIDToTZInfo.put(tzInfo.WindowsID, tzInfo);
						}
					}
				}
				else
				{
					Log.d(TAG, "initializeTimezones() failed to parse xml");
				}
			}
			else
			{
				Log.d(TAG, "initializeTimezones() Failed to load " + WINDOWS_ZONES_FILE);
			}
		}
		catch (Exception er)
		{
			Log.e(TAG, "initializeTimezones()", er);
		}
	}		
	
	/**
	 * Splits a slash path into element names, requires the parser to sit on the first name's start
	 * tag, then advances through the document matching the remaining names in order at any depth.
	 * For "a/b/c" the current element must be a, then the first b start tag is found, then the
	 * first c after it; it returns true with the parser on that c tag.
	 */
	private static boolean findXmlNode(XmlPullParser parser, String cNodeString)
	{
		if (parser==null)
			return false;
		
		if (Utility.isNullOrEmpty(cNodeString))
			return false;
		
		int nSlashIndex = cNodeString.indexOf("/");
		ArrayList<String> cNodeList = new ArrayList<String>();
		
		while (nSlashIndex >= 0)
		{
			cNodeList.add(cNodeString.substring(0, nSlashIndex));
			cNodeString = cNodeString.substring(nSlashIndex+1);

			nSlashIndex = cNodeString.indexOf("/");
		}
		
		cNodeList.add(cNodeString);
		
		try 
		{
			// require throws when the current event is not a start tag named exactly like the
			// first part; the catch below logs it and the method returns false.
			parser.require(XmlPullParser.START_TAG, null, cNodeList.get(0));
			cNodeList.remove(0);

			cNodeString = cNodeList.get(0);
			// Later names match case-insensitively and need not be direct children of the previous
			// match.
			while (parser.next() != XmlPullParser.END_DOCUMENT)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(cNodeString))
				{
					cNodeList.remove(0);
					if (cNodeList.size() == 0)
					{
						return true;
					}
					else
					{
						cNodeString = cNodeList.get(0);
					}
				}
			}
		}
		catch (Exception er)
		{
			Log.e(TAG, "findXmlNode()", er);
		}
				
		return false;
	}

	/**
	 * Maps each available locale's country code, upper-cased, to its display name in the default
	 * locale; locales lacking either are skipped, and later locales overwrite earlier ones for the
	 * same code.
	 */
	private static void initializeCountryCodeToCountryName()
	{
		CountryCodeToCountryName = new HashMap<String, String>();
		
		for (Locale cLocale : Locale.getAvailableLocales())
		{
			String cCountry = cLocale.getCountry();
			String cDisplayCountry = cLocale.getDisplayCountry();
			if (cCountry != null && cCountry.length() > 0)
			{
				if (cDisplayCountry != null && cDisplayCountry.length() > 0)
				{
					CountryCodeToCountryName.put(cCountry.toUpperCase(), cDisplayCountry);
				}
			}
		}
	}
	
	/**
	 * Reads the location asset in three passes. Table 2 goes first to add missing country names,
	 * then table 1 fills every location map and StateAbbrevToStateName, and then table 2 again
	 * adds state and country keys using those state names. A row whose zone text matches no
	 * Windows name or standard ID is logged and skipped.
	 */
	private static void initializeLocationFile(Context context)
	{
		String cCSVText = Utility.getAssetAsString(context, LOCATION_LOOKUP_FILE);
		if (cCSVText != null && cCSVText.length() > 0)
		{
			// Missing tables are built on demand, so this method still works if an earlier loading
			// step did not run.
			if (WindowsIDToTZInfo == null || StandardIDToTZInfo == null)
				loadTimezones(context);
			
			// All location maps are replaced, not merged, on each call.
			CityStateCountryToTZInfo = new HashMap<String, TZInfo>();
			StateCountryToTZInfo 	 = new HashMap<String, TZInfo>();
			CountryToTZInfo 		 = new HashMap<String, TZInfo>();
			CityStateToTZInfo    	 = new HashMap<String, TZInfo>();
			StateToTZInfo    	 	 = new HashMap<String, TZInfo>();
			StateAbbrevToStateName	 = new HashMap<String, String>();
			
			if (CountryCodeToCountryName == null)
				initializeCountryCodeToCountryName();
			
			String cTable1CSVText = null;
			String cTable2CSVText = null;
			
			// The file contains two tables of data, separated by 6 commas ,,,,,,
			// So we must first seperate them and trim each tables text
			int nSeperator = cCSVText.indexOf(",,,,,,");
			if (nSeperator >= 0)
			{
				cTable1CSVText = cCSVText.substring(0, nSeperator).trim();
				cTable2CSVText = cCSVText.substring(nSeperator).trim();
				
				while (cTable2CSVText.startsWith(",,,,,,"))
					cTable2CSVText = cTable2CSVText.substring(6).trim();
				
				cTable2CSVText = cTable2CSVText.trim();
			}
			else
			{
				// Without a separator the whole file is treated as table 1, and both table 2
				// passes are skipped.
				cTable1CSVText = cCSVText;
			}
				
			// Parse table 2
			if (!Utility.isNullOrEmpty(cTable2CSVText))
			{
				CSVParser csvParser = new CSVParser();
				
				if (csvParser.parseData(cTable2CSVText))
				{
					// Columns are located by header text, trimmed and compared case-insensitively,
					// so their order in the file does not matter; a missing header leaves its
					// index at -1 and that field reads as null for every row.
					csvParser.makeFirstRowHeaders();

					int nCSVCountryCode = -1; // This one does not contain a country name, but it contains a country code.
	            	int nCSVCountryName = -1; // This one contains a country name string
	   		
					ArrayList<String> cHeaders = csvParser.getHeaders();
	   		       		
	            	int nCols = cHeaders.size();
	            	for (int nCol = 0; nCol < nCols; nCol++)
	            	{
	                	if      (cHeaders.get(nCol).trim().equalsIgnoreCase("Country Code"))   	nCSVCountryCode = nCol;
	                	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("Country Name"))    nCSVCountryName = nCol;
	                } // for (int nCol = 0; nCol < nCols; nCol++)

	            	// CountryCodeToCountryName already holds the names from the available
	            	// locales, so only add the countries that are not in the HashMap yet
	            	String cCountryCode = null;
	            	String cCountryName = null;
	            	int nRows = csvParser.size();
	            	for (int nRow = 0; nRow < nRows; nRow++)
	            	{
	            		ArrayList<String> cFields = csvParser.getRow(nRow);

	            		cCountryCode = nCSVCountryCode >= 0 ? cFields.get(nCSVCountryCode).trim() : null;
	            		cCountryName = nCSVCountryName >= 0 ? cFields.get(nCSVCountryName).trim() : null;
	            		
	            		// A row adds a name only when it has both a code and a name and the code
	            		// is not already present, so names from the locales take precedence.
	            		if (!Utility.isNullOrEmpty(cCountryCode) && !Utility.isNullOrEmpty(cCountryName))
	            		{
	            			if (!CountryCodeToCountryName.containsKey(cCountryCode.toUpperCase()))
	            				CountryCodeToCountryName.put(cCountryCode.toUpperCase(), cCountryName);
	            		}
	            	} // for (int nRow = 0; nRow < nRows; nRow++)
				}
				else
				{
					Log.d(TAG, "InitializeLocationFile() Failed to parse CSV (table 2 in " + LOCATION_LOOKUP_FILE + ")");
				}
			}
			
			// Parse table 1
			if (!Utility.isNullOrEmpty(cTable1CSVText))
			{
				CSVParser csvParser = new CSVParser();
				
				// Table 1 is the main location table; every row that resolves to a zone is indexed
				// under every key its fields allow.
				if (csvParser.parseData(cTable1CSVText))
				{
					csvParser.makeFirstRowHeaders();

					int nCSVCountry  = -1;
	            	int nCSVState    = -1;
	            	int nCSVName     = -1; // State Name
	            	int nCSVCity     = -1;
	            	int nCSVTimeZone = -1;
	            	int nCSVStandard = -1;
	            	int nCSVDST      = -1;
	   		
					ArrayList<String> cHeaders = csvParser.getHeaders();
	   		       		
	            	int nCols = cHeaders.size();
	            	for (int nCol = 0; nCol < nCols; nCol++)
	            	{
	                	if      (cHeaders.get(nCol).trim().equalsIgnoreCase("Country"))   	nCSVCountry  = nCol;
	                	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("State"))       	nCSVState    = nCol;
	                	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("Name"))        	nCSVName     = nCol;
	                	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("City"))        	nCSVCity     = nCol;
	                	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("Time Zone"))    	nCSVTimeZone = nCol;
	                	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("Standard")) 		nCSVStandard = nCol;
	                	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("DST"))          	nCSVDST      = nCol;
	                } // for (int nCol = 0; nCol < nCols; nCol++)
	            		
	            	String cState;
	            	String cName;
	            	String cCity;
	            	String cTimeZone;
	            	String cStandard;
	            	String cDST;
	            	
	            	String cCountryCode = null;
	            	int nRows = csvParser.size();
	            	for (int nRow = 0; nRow < nRows; nRow++)
	            	{
	            		ArrayList<String> cFields = csvParser.getRow(nRow);

	            		cCity       = nCSVCity     >= 0 ? cFields.get(nCSVCity).trim()	    : null;
	            		cState      = nCSVState    >= 0 ? cFields.get(nCSVState).trim()	    : null;
	            		cName       = nCSVName     >= 0 ? cFields.get(nCSVName).trim()      : null;
	            		cCountryCode= nCSVCountry  >= 0 ? cFields.get(nCSVCountry).trim()	: null;
	            		cTimeZone   = nCSVTimeZone >= 0 ? cFields.get(nCSVTimeZone).trim()	: null;
	            		cStandard   = nCSVStandard >= 0 ? cFields.get(nCSVStandard).trim()	: null;
	            		cDST        = nCSVDST      >= 0 ? cFields.get(nCSVDST).trim()		: null;

	            		// Only keep the state name up to the first "),"
	            		if (cName.contains("),"))
	            			cName = cName.substring(0, cName.indexOf("),")+1);
	            		
	            		// Drops a trailing "(ABBR)" that matches the state column: state "XY" with
	            		// name "Somewhere (XY)" gives "Somewhere", the +2 covering the two
	            		// parentheses.
	            		if (!Utility.isNullOrEmpty(cState) && !Utility.isNullOrEmpty(cName) && cName.endsWith("("+cState+")"))
	            			cName = cName.substring(0, cName.length()-(cState.length()+2)).trim();
	            		else if (!Utility.isNullOrEmpty(cState) && !Utility.isNullOrEmpty(cName) && cName.endsWith(")"))
	            			Log.d(TAG, "InitializeLocationFile() State Name vs State Abbreviation may be wrong: " + cState + " vs " + cName);
	            		
	            		// A later row with the same abbreviation replaces the earlier name.
	            		if (!Utility.isNullOrEmpty(cState) && !Utility.isNullOrEmpty(cName))
	            			StateAbbrevToStateName.put(cState.toUpperCase(), cName);
	            		
	            		// The Country column holds a code; its name is looked up here so the row
	            		// can be keyed by both code and name.
	            		String cCountryName = CountryCodeToCountryName.containsKey(cCountryCode.toUpperCase()) ? CountryCodeToCountryName.get(cCountryCode.toUpperCase()) : null;
	            		
	            		TZInfo tzInfo = null;
	            		
	            		// The zone text is tried as a Windows name first, then as a standard ID,
	            		// then through FindTZInfo using the Standard and DST columns when both are
	            		// present.
	            		if (WindowsIDToTZInfo.containsKey(cTimeZone))
	            		{
	            			tzInfo = WindowsIDToTZInfo.get(cTimeZone);
	            		}

	            		if (tzInfo == null)
	            		{
	            			if (StandardIDToTZInfo.containsKey(cTimeZone))
	            			{
	            				tzInfo = StandardIDToTZInfo.get(cTimeZone);
	            			}
	            		}
	            		
	            		if (tzInfo == null && !Utility.isNullOrEmpty(cStandard) && !Utility.isNullOrEmpty(cDST))
	            		{
	            			tzInfo = FindTZInfo(cStandard.trim(), cDST);
	            		}
	            		
	            		if (tzInfo == null)
	            		{
            				Log.d(TAG, "InitializeLocationFile() FindTZInfo(Standard, DST) Failed to find: " + cStandard + ", " + cDST + " [" + cTimeZone + "]");	            			
	            		}

	                	// Every combination of city, state code or state name, and country code or
	                	// country name that the row has becomes a key; later rows overwrite
	                	// earlier ones, so the last row decides each key.
	                	if (tzInfo != null)
	                	{
	                		if (!Utility.isNullOrEmpty(cCity ) && !Utility.isNullOrEmpty(cState) && !Utility.isNullOrEmpty(cCountryCode))
	                			CityStateCountryToTZInfo.put((cCity+";"+cState+";"+cCountryCode).toUpperCase(), tzInfo);
	                			
	                		if (!Utility.isNullOrEmpty(cCity ) && !Utility.isNullOrEmpty(cState) && !Utility.isNullOrEmpty(cCountryName))
	                			CityStateCountryToTZInfo.put((cCity+";"+cState+";"+cCountryName).toUpperCase(), tzInfo);

	                		if (!Utility.isNullOrEmpty(cCity ) && !Utility.isNullOrEmpty(cName) && !Utility.isNullOrEmpty(cCountryCode))
	                			CityStateCountryToTZInfo.put((cCity+";"+cName+";"+cCountryCode ).toUpperCase(), tzInfo);
	                			
	                		if (!Utility.isNullOrEmpty(cCity ) && !Utility.isNullOrEmpty(cName) && !Utility.isNullOrEmpty(cCountryName))
	                			CityStateCountryToTZInfo.put((cCity+";"+cName+";"+cCountryName ).toUpperCase(), tzInfo);

	                		if (!Utility.isNullOrEmpty(cState) && !Utility.isNullOrEmpty(cCountryCode))
	                			StateCountryToTZInfo.put((cState+";"+cCountryCode).toUpperCase(), tzInfo);
	                			
	                		if (!Utility.isNullOrEmpty(cState) && !Utility.isNullOrEmpty(cCountryName))
	                			StateCountryToTZInfo.put((cState+";"+cCountryName).toUpperCase(), tzInfo);

	                		if (!Utility.isNullOrEmpty(cName) && !Utility.isNullOrEmpty(cCountryCode))
	                			StateCountryToTZInfo.put((cName+";"+cCountryCode).toUpperCase(), tzInfo);
	                			
	                		if (!Utility.isNullOrEmpty(cName) && !Utility.isNullOrEmpty(cCountryName))
	                			StateCountryToTZInfo.put((cName+";"+cCountryName).toUpperCase(), tzInfo);

	                		// Country-only keys end up pointing at the zone of the last resolved
	                		// row for that country.
	                		if (!Utility.isNullOrEmpty(cCountryCode))
	                			CountryToTZInfo.put(cCountryCode.toUpperCase(), tzInfo);

	                		if (!Utility.isNullOrEmpty(cCountryName))
	                			CountryToTZInfo.put(cCountryName.toUpperCase(), tzInfo);

	                		if (!Utility.isNullOrEmpty(cCity) && !Utility.isNullOrEmpty(cState))
	                			CityStateToTZInfo.put((cCity+";"+cState).toUpperCase(), tzInfo);
	                			
	                		if (!Utility.isNullOrEmpty(cCity) && !Utility.isNullOrEmpty(cName))
	                			CityStateToTZInfo.put((cCity+";"+cName).toUpperCase(), tzInfo);

	                		// State and State Names must be unique, but they might not be
	                		if (!Utility.isNullOrEmpty(cState))
	                			StateToTZInfo.put(cState.toUpperCase(), tzInfo);
	                			
	                		if (!Utility.isNullOrEmpty(cName))
	                			StateToTZInfo.put(cName.toUpperCase(), tzInfo);
	            		}
	            	} // for (int nRow = 0; nRow < nRows; nRow++)
				}
				else
				{
					Log.d(TAG, "InitializeLocationFile() Failed to parse CSV (table 1 in " + LOCATION_LOOKUP_FILE + ")");
				}
			}
			
			// The second pass over table 2 runs after table 1 so that StateAbbrevToStateName is
			// filled; it writes only state-and-country and country keys, replacing table 1 entries
			// that share a key.
			if (!Utility.isNullOrEmpty(cTable2CSVText))
			{
				CSVParser csvParser = new CSVParser();
				
				if (csvParser.parseData(cTable2CSVText))
				{
					csvParser.makeFirstRowHeaders();

					int nCSVCountryCode = -1; // This one does not contain a country name, but it contains a country code.
	            	int nCSVCountryName = -1; // This one contains a country name string
	            	int nCSVState    	= -1;
	            	int nCSVTimeZone 	= -1;
	            	int nCSVGMTOffset   = -1;
	   		
					ArrayList<String> cHeaders = csvParser.getHeaders();
	   		       		
	            	int nCols = cHeaders.size();
	            	for (int nCol = 0; nCol < nCols; nCol++)
	            	{
	                	if      (cHeaders.get(nCol).trim().equalsIgnoreCase("Country Code"))   	nCSVCountryCode = nCol;
	                	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("State"))       	nCSVState       = nCol;
	                	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("Country Name"))    nCSVCountryName = nCol;
	                	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("Time Zone"))    	nCSVTimeZone    = nCol;
	                	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("GMT Offset")) 		nCSVGMTOffset   = nCol;
	                } // for (int nCol = 0; nCol < nCols; nCol++)
	            		
	            	String cState;
	            	String cTimeZone;
	            	String cGMTOffset;
	            	String cCountryCode;
	            	String cCountryName;
	            	String cStateName;
	            	
	            	int nRows = csvParser.size();
	            	for (int nRow = 0; nRow < nRows; nRow++)
	            	{
	            		ArrayList<String> cFields = csvParser.getRow(nRow);

	            		cState       = nCSVState       >= 0 ? cFields.get(nCSVState).trim()	    	: null;
	            		cCountryCode = nCSVCountryCode >= 0 ? cFields.get(nCSVCountryCode).trim()	: null;
	            		cCountryName = nCSVCountryName >= 0 ? cFields.get(nCSVCountryName).trim()   : null;
	            		cTimeZone    = nCSVTimeZone    >= 0 ? cFields.get(nCSVTimeZone).trim()		: null;
	            		cGMTOffset   = nCSVGMTOffset   >= 0 ? cFields.get(nCSVGMTOffset).trim()		: null;

	            		// The state name comes from table 1's abbreviations, letting this row also
	            		// be keyed by the full name.
	            		cStateName   = StateAbbrevToStateName.containsKey(cState.toUpperCase()) ? StateAbbrevToStateName.get(cState.toUpperCase()) : null;
	            		
	            		TZInfo tzInfo = null;
	            		
	            		if (WindowsIDToTZInfo.containsKey(cTimeZone))
	            		{
	            			tzInfo = WindowsIDToTZInfo.get(cTimeZone);
	            		}

	            		if (tzInfo == null)
	            		{
	            			if (StandardIDToTZInfo.containsKey(cTimeZone))
	            			{
	            				tzInfo = StandardIDToTZInfo.get(cTimeZone);
	            			}
	            		}
	            		
	            		// When neither ID map knows the zone text, the GMT Offset column is tried
	            		// through FindTZInfo.
	            		if (tzInfo == null && !Utility.isNullOrEmpty(cGMTOffset))
	            		{
	            			tzInfo = FindTZInfo(cGMTOffset);
	            		}
	            		
	            		if (tzInfo == null)
	            		{
            				Log.d(TAG, "InitializeLocationFile() FindTZInfo(GMT) Failed to find: " + cGMTOffset + " [" + cTimeZone + "]");	            			
	            		}

	                	if (tzInfo != null)
	                	{
	                		if (!Utility.isNullOrEmpty(cState) && !Utility.isNullOrEmpty(cCountryCode))
	                			StateCountryToTZInfo.put((cState+";"+cCountryCode).toUpperCase(), tzInfo);
	                			
	                		if (!Utility.isNullOrEmpty(cState) && !Utility.isNullOrEmpty(cCountryName))
	                			StateCountryToTZInfo.put((cState+";"+cCountryName).toUpperCase(), tzInfo);

	                		if (!Utility.isNullOrEmpty(cStateName) && !Utility.isNullOrEmpty(cCountryCode))
	                			StateCountryToTZInfo.put((cStateName+";"+cCountryCode).toUpperCase(), tzInfo);
	                			
	                		if (!Utility.isNullOrEmpty(cStateName) && !Utility.isNullOrEmpty(cCountryName))
	                			StateCountryToTZInfo.put((cStateName+";"+cCountryName).toUpperCase(), tzInfo);

	                		if (!Utility.isNullOrEmpty(cCountryCode))
	                			CountryToTZInfo.put(cCountryCode.toUpperCase(), tzInfo);

	                		if (!Utility.isNullOrEmpty(cCountryName))
	                			CountryToTZInfo.put(cCountryName.toUpperCase(), tzInfo);
	            		}
	            	} // for (int nRow = 0; nRow < nRows; nRow++)
				}
				else
				{
					Log.d(TAG, "InitializeLocationFile() Failed to parse CSV (table 2 in " + LOCATION_LOOKUP_FILE + ")");
				}
			}

		}
		else
		{
			Log.d(TAG, "InitializeLocationFile() failed, file not found: " + LOCATION_LOOKUP_FILE);
		}
	}
	
	/**
	 * Builds the phone maps from the phone asset. Each row's zone name is resolved as a Windows
	 * name, then as a standard ID, then by location from the row's CountryName and Region columns,
	 * which is why the location tables must already exist.
	 */
	private static void initializePhoneFile(Context context)
	{
		String cCSVText = Utility.getAssetAsString(context, PHONE_LOOKUP_FILE);
		if (cCSVText != null && cCSVText.length() > 0)
		{
			if (WindowsIDToTZInfo == null || StandardIDToTZInfo == null)
				loadTimezones(context);
			
			// When country names were never built, the whole location load runs, and that load
			// builds them too.
			if (CountryCodeToCountryName == null)
				initializeLocationFile(context);

			// All phone maps are replaced on each call.
			PhoneCountryCodeToTZInfo          = new HashMap<String, TZInfo>();
			PhoneCountryCodeAreaCodeToTZInfo  = new HashMap<String, TZInfo>();
			PhoneCountryCodesWithMultipleTZInfo = new HashMap<String, Boolean>();
			
			CountryCodeToPhoneCountryCode		= new HashMap<String, String>();

			// Parse the CSV
			CSVParser csvParser = new CSVParser();
			csvParser.parseData(cCSVText);
			
			csvParser.makeFirstRowHeaders();

			int nCSVCountry  = -1;
        	int nCSVAreaCode = -1;
        	int nCSVStandardTimeZone = -1;
        	int nCSVRegion   = -1;
        	int nCSVCountryName = -1;
   		
			ArrayList<String> cHeaders = csvParser.getHeaders();
   		       		
        	int nCols = cHeaders.size();
        	for (int nCol = 0; nCol < nCols; nCol++)
        	{
            	// Only the first Country column is kept; the Area Code and Standard Time Zone
            	// headers are also matched when their words are joined by a no-break space, and
            	// for those columns a later match replaces an earlier one.
            	if 		(cHeaders.get(nCol).trim().equalsIgnoreCase("Country") 		    && nCSVCountry    	 == -1) 	nCSVCountry  	  = nCol;
            	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("Area Code") 	    || cHeaders.get(nCol).trim().equalsIgnoreCase("Area\u00A0Code")) 	nCSVAreaCode 	  = nCol;
            	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("Standard Time Zone") || cHeaders.get(nCol).trim().equalsIgnoreCase("Standard Time\u00A0Zone"))  nCSVStandardTimeZone   = nCol;
            	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("Region"))       	nCSVRegion   	  = nCol;
            	else if (cHeaders.get(nCol).trim().equalsIgnoreCase("CountryName"))     nCSVCountryName   = nCol;
            } // for (int nCol = 0; nCol < nCols; nCol++)
        		
        	String cCountry;
        	String cAreaCode;
        	String cStandardTimeZone;
        	String cRegion;
        	String cCountryName;
        	int nRows = csvParser.size();
        	for (int nRow = 0; nRow < nRows; nRow++)
        	{
        		ArrayList<String> cFields = csvParser.getRow(nRow);

        		cCountry   		  = nCSVCountry     		>= 0 ? cFields.get(nCSVCountry).trim()	   		 : null;
        		cAreaCode      	  = nCSVAreaCode     		>= 0 ? cFields.get(nCSVAreaCode).trim()	   		 : null;
        		cStandardTimeZone = nCSVStandardTimeZone  	>= 0 ? cFields.get(nCSVStandardTimeZone).trim()  : null;
        		cRegion      	  = nCSVRegion     	 		>= 0 ? cFields.get(nCSVRegion).trim()	  	 	 : null;
        		// CountryName is read only when the row has that many fields, so short rows yield
        		// null instead of failing.
        		cCountryName	  = nCSVCountryName 		>= 0 && nCSVCountryName < cFields.size() ? cFields.get(nCSVCountryName).trim()  : null;
        		
        		// Arizona always maps to US Mountain Standard Time
        		if (cRegion != null && cRegion.equalsIgnoreCase("Arizona"))
        			cStandardTimeZone = "US Mountain Standard Time";
        		
        		TZInfo tzInfo = null;
        		
        		if (WindowsIDToTZInfo.containsKey(cStandardTimeZone))
        		{
            		tzInfo = WindowsIDToTZInfo.get(cStandardTimeZone);
        		}

        		if (tzInfo == null)
        		{
        			if (StandardIDToTZInfo.containsKey(cStandardTimeZone))
        			{
        				tzInfo = StandardIDToTZInfo.get(cStandardTimeZone);
        			}
        		}
        		
        		if (tzInfo == null)
        		{
            		// Location fallback using CountryName as the country and Region as the state;
            		// it runs on the loader thread before m_bIsLoaded is set, which
            		// GetTZInfoByLocation allows for m_LoaderThread.
            		tzInfo = GetTZInfoByLocation(cCountryName, cRegion, null);
        		}
        		
        		if (tzInfo == null)
        		{
    				Log.d(TAG, "InitializePhoneFile() FindTZInfo(GMT) Failed to find: [" + cStandardTimeZone + "] [" + cCountry + ", " + cCountryName + "]");	            			
        		}
        		
            	if (tzInfo != null)
            	{
            		// The check runs before the put below, so the first resolved row for a code
            		// never marks it and any later resolved row does.
            		if (PhoneCountryCodeToTZInfo.containsKey(cCountry.toUpperCase()))
            			PhoneCountryCodesWithMultipleTZInfo.put(cCountry.toUpperCase(), true);

            		if (!Utility.isNullOrEmpty(cCountry) && !Utility.isNullOrEmpty(cAreaCode))
            			PhoneCountryCodeAreaCodeToTZInfo.put((cCountry+";"+cAreaCode).toUpperCase(), tzInfo);

            		// The last resolved row for a phone country code becomes its country-level
            		// zone.
            		if (!Utility.isNullOrEmpty(cCountry))
            			PhoneCountryCodeToTZInfo.put(cCountry.toUpperCase(), tzInfo);
            	}
            	
            	// Map the country code to its phone country code
            	if (cCountryName != null)
            	{
            		if (!CountryCodeToPhoneCountryCode.containsKey(cCountryName))
            		{
                    	CountryCodeToPhoneCountryCode.put(cCountryName.toUpperCase(), cCountry);

            		}
            	}
        	} // for (int nRow = 0; nRow < nRows; nRow++)
        }
		else
		{
			Log.d(TAG, "InitializeLocationFile() failed, file not found: " + PHONE_LOOKUP_FILE);
		}
	}
	
	/**
	 * Returns null before loading ends, when the phone file was not read, or for an unknown code;
	 * the match ignores case because the keys are upper-cased.
	 */
	public static String getPhoneCountryCodeFromCountryCode(String cCountryCode)
	{
		if (!isLoaded())
			return null;
		
		if (CountryCodeToPhoneCountryCode == null)
			return null;
		
		if (!CountryCodeToPhoneCountryCode.containsKey(cCountryCode.toUpperCase()))
			return null;
		
		return CountryCodeToPhoneCountryCode.get(cCountryCode.toUpperCase());
	}
	
	public static TimeZone getTimeZoneByLocation(String cCountry)
	{
		return getTimeZoneByLocation(cCountry, null, null);
	}
	
	public static TimeZone getTimeZoneByLocation(String cCountry, String cState)
	{
		return getTimeZoneByLocation(cCountry, cState, null);
	}
	
	public static TimeZone getTimeZoneByLocation(String cCountry, String cState, String cCity)
	{
		return TZInfoToTimeZone(GetTZInfoByLocation(cCountry, cState, cCity));
	}
	
	public static TimeZone getTimeZoneByPhone(String cPhoneNumber, String cPhoneCountryCode)
	{
		return TZInfoToTimeZone(GetTZInfoByPhone(cPhoneNumber, cPhoneCountryCode));	
	}

	/**
	 * Tries the first address, then the second, then the phone numbers in the order 3, 2, 1, and
	 * returns the first zone found. The phone country code for numbers that carry none comes from
	 * the default locale's country via the phone file; when that gives null, GetTZInfoByPhone
	 * assumes "1".
	 */
	public static TimeZone getTimeZone(String cCountryName, String cStateName, String cCity, String cCountryName2, String cStateName2, String cCity2, String cPhoneNumber3, String cPhoneNumber2, String cPhoneNumber1)
	{
		if (!isLoaded())
			return null;
		
		String cPhoneCountryCode = getPhoneCountryCodeFromCountryCode(Locale.getDefault().getCountry());
		
		TimeZone timeZone = getTimeZoneByLocation(cCountryName, cStateName, cCity);
		if (timeZone == null)
			timeZone = getTimeZoneByLocation(cCountryName2, cStateName2, cCity2);

		if (timeZone == null)
			timeZone = getTimeZoneByPhone(cPhoneNumber3, cPhoneCountryCode);

		if (timeZone == null)
			timeZone = getTimeZoneByPhone(cPhoneNumber2, cPhoneCountryCode);

		if (timeZone == null)
			timeZone = getTimeZoneByPhone(cPhoneNumber1, cPhoneCountryCode);

		return timeZone;
	}	
	
	/**
	 * Reads up to three addresses and ten phones from the cursor's current row. An address
	 * labelled 2 fills the first address set and one labelled 1 fills the second, and a later
	 * address with the same label replaces an earlier one. For phones only the first non-empty
	 * value for each of labels 1, 2 and 3 is kept, and other labels are ignored.
	 */
	public static TimeZone getTimeZone(Cursor cursor)
	{
		if (cursor == null)
			return null;
		
		String cCountry1 = null;
		String cState1   = null;
		String cCity1    = null;
		String cCountry2 = null;
		String cState2   = null;
		String cCity2    = null;
		String cPhone1   = null;
		String cPhone2   = null;
		String cPhone3   = null;
		
		for (int nAddressIndex = 1; nAddressIndex <= 3; nAddressIndex++)
		{
			int nLabel = cursor.getInt(ClxContacts.Fields.getAddressLabelCol(nAddressIndex));
			
			switch (nLabel)
			{
			case 2:
				cCountry1 = cursor.getString(ClxContacts.Fields.getAddressCountryCol(nAddressIndex));
				cState1   = cursor.getString(ClxContacts.Fields.getAddressStateCol(nAddressIndex));
				cCity1    = cursor.getString(ClxContacts.Fields.getAddressCityCol(nAddressIndex));
				break;

			case 1:
				cCountry2 = cursor.getString(ClxContacts.Fields.getAddressCountryCol(nAddressIndex));
				cState2   = cursor.getString(ClxContacts.Fields.getAddressStateCol(nAddressIndex));
				cCity2    = cursor.getString(ClxContacts.Fields.getAddressCityCol(nAddressIndex));
				break;	
			}
		}
		
		for (int nPhoneIndex = 1; nPhoneIndex <= 10; nPhoneIndex++)
		{
			int nLabel = cursor.getInt(ClxContacts.Fields.getPhoneLabelCol(nPhoneIndex));
			
			switch (nLabel)
			{
			case 1:
				if (cPhone1 == null || cPhone1.length()==0)
				{
					cPhone1 = cursor.getString(ClxContacts.Fields.getPhoneValueCol(nPhoneIndex));
				}
				break;
				
			case 2:
				if (cPhone2 == null || cPhone2.length()==0)
				{
					cPhone2 = cursor.getString(ClxContacts.Fields.getPhoneValueCol(nPhoneIndex));
				}
				break;	
			
			case 3:
				if (cPhone3 == null || cPhone3.length()==0)
				{
					cPhone3 = cursor.getString(ClxContacts.Fields.getPhoneValueCol(nPhoneIndex));
				}
				break;
			}
		}
		
		// The phone with label 3 is tried first, then label 2, then label 1.
		return TimeZoneHelper.getTimeZone(cCountry1, cState1, cCity1, cCountry2, cState2, cCity2, cPhone3, cPhone2, cPhone1);
	}

	// Lookup by standard and DST offsets is not implemented
	private static TZInfo FindTZInfo(String cStandard, String cDST)
	{
		return null;
	}
	
	
	// Lookup by GMT offset is not implemented
	private static TZInfo FindTZInfo(String cGMTOffset)
	{
		return null;
	}
	
	/**
	 * Resolves the zone from the first standard ID; if that yields null, every standard ID is
	 * tried in list order and the first non-null result is returned.
	 */
	private static TimeZone TZInfoToTimeZone(TZInfo tzInfo)
	{
		if (tzInfo == null)
			return null;
		
		TimeZone timeZone = TimeZone.getTimeZone(tzInfo.getStandardID());
		
		if (timeZone == null && tzInfo.StandardIDs.size() > 0)
		{
			// We could not find the TimeZone by the StandardID
			// so try finding it by some of the other IDs
			for (String StandardID : tzInfo.StandardIDs)
			{
				timeZone = TimeZone.getTimeZone(StandardID);
				if (timeZone != null)
					break;
			}
		}
		
		return timeZone;
	}
	
	/**
	 * Looks up from most to least specific keys, city;state;country, state;country, country,
	 * city;state and then state, and the first hit wins. For ("US", "TX", null) the city keys are
	 * skipped and "TX;US" is tried before "US" alone.
	 */
	private static TZInfo GetTZInfoByLocation(String cCountry, String cState, String cCity)
	{
		if (Utility.isNullOrEmpty(cCountry) && Utility.isNullOrEmpty(cState) && Utility.isNullOrEmpty(cCity))
			return null;
		
		// The loader thread is let through so the phone-file fallback can use the location maps
		// before loading is marked done.
		if (!isLoaded() && Thread.currentThread() != m_LoaderThread)
			return null;
		
		// CountryToTZInfo stays null when the location file was not read, and in that case none of
		// the location maps exist.
		if (CountryToTZInfo == null)
			return null;
		
		// Find the TimeZone
		TZInfo tzInfo = null;
		if (!Utility.isNullOrEmpty(cCountry) && !Utility.isNullOrEmpty(cState) && !Utility.isNullOrEmpty(cCity) &&
			CityStateCountryToTZInfo.containsKey((cCity+";"+cState+";"+cCountry).toUpperCase()))
		{
			tzInfo = CityStateCountryToTZInfo.get((cCity+";"+cState+";"+cCountry).toUpperCase());
		}
		
		if (tzInfo == null && !Utility.isNullOrEmpty(cCountry) && !Utility.isNullOrEmpty(cState) &&
			StateCountryToTZInfo.containsKey((cState+";"+cCountry).toUpperCase()))
		{
			tzInfo = StateCountryToTZInfo.get((cState+";"+cCountry).toUpperCase());
		}
		
		if (tzInfo == null && !Utility.isNullOrEmpty(cCountry) &&
			CountryToTZInfo.containsKey(cCountry.toUpperCase()))
		{
			tzInfo = CountryToTZInfo.get(cCountry.toUpperCase());
		}
		
		if (tzInfo == null && !Utility.isNullOrEmpty(cCity) && !Utility.isNullOrEmpty(cState) &&
			CityStateToTZInfo.containsKey((cCity+";"+cState).toUpperCase()))
		{
			tzInfo = CityStateToTZInfo.get((cCity+";"+cState).toUpperCase());
		}
		
		if (tzInfo == null && !Utility.isNullOrEmpty(cState) &&
			StateToTZInfo.containsKey(cState.toUpperCase()))
		{
			tzInfo = StateToTZInfo.get(cState.toUpperCase());
		}
			
		return tzInfo;
	}
	
	/**
	 * Works out candidate phone country codes and tries them against the area-code and country
	 * maps, then falls back to a country code and area code taken from the digits. Numbers
	 * starting with 0 are rejected at once, and null is returned before loading ends.
	 */
	private static TZInfo GetTZInfoByPhone(String cPhoneNumber, String cPhoneCountryCode)
	{
		if (Utility.isNullOrEmpty(cPhoneNumber))
			return null;
		
		if (cPhoneNumber.trim().startsWith("0"))
			return null;
		
		if (!isLoaded())
			return null;
		
		if (PhoneCountryCodeToTZInfo == null)
			return null;

		// Parse out the area and country codes for lookups
		ArrayList<String> cAreas = new ArrayList<String>();
		
		String cCountry  = null;
		String cAddress = null;
		
		// When no phone country code is given, "1" is assumed.
		String cPhoneCountry = Utility.isNullOrWhiteSpace(cPhoneCountryCode) ? "1" : cPhoneCountryCode.trim();
		
		// First we need to try to extract the country code from the phone number
		String cOriginalPhone = cPhoneNumber.trim();
		String cPhone = cPhoneNumber.trim();
		int nSeperator = cPhone.indexOf(" ");
		String cPostParsedAreaCode = null;
		if (nSeperator >= 0)
		{
			// The text before the first space, not reduced to digits, becomes a country-code
			// candidate below only if it is 1 to 3 characters long and a known phone country code,
			// and the number is long enough (12 digits or more) to hold a country code.
			cPostParsedAreaCode = cPhone.substring(0, nSeperator);
		}

		// Keep only the digits
		char[] chPhone = cPhone.toCharArray();
		// Keeps only the digits: "+12 (345) 678" becomes "12345678".
		cPhone = "";
		for (char ch : chPhone)
		{
			if (Utility.isNumber(ch))
			{
				cPhone += ch;
			}
		}

		// Applies to numbers with at least 4 digits and no leading plus; each branch below either
		// sets a country code and area code directly or adds candidates to cAreas.
		if (!cOriginalPhone.startsWith("+") && cPhone.length() >= 4)
		{
			// A leading 1 is taken as the country code and the next 3 digits as the area code:
			// "15551234567" gives country "1" and area "555".
			String cHalfChar = cPhone.startsWith("1") ? "1" : null;

			// Extract the country and area codes from the phone number
			if (cHalfChar != null)
			{
				cCountry  = cPhone.substring(0, cHalfChar.length());
				cAddress = cPhone.substring(cHalfChar.length(), cHalfChar.length()+3);
			}
			else if (cPhone.startsWith(cPhoneCountry))
			{
				// A number starting with the default code is split right after it, and all the
				// remaining digits become the area code.
				cCountry  = cPhone.substring(0, cPhoneCountry.length());
				cAddress = cPhone.substring(cPhoneCountry.length());
			}
			else if (cPostParsedAreaCode != null && cPostParsedAreaCode.length() > 0 && cPostParsedAreaCode.length() <= 3 && PhoneCountryCodeToTZInfo.containsKey(cPostParsedAreaCode) && cPhone.length() >= 12)				
			{
				// Test the part before the first space as a possible country code
				cAreas.add(cPostParsedAreaCode);
				cCountry  = cPostParsedAreaCode;
				cAddress = null;
			}
			else if (cPhone.length() >= 12)
			{
				// Long number: try the first 1 to 3 digits as the country code
				cAreas.add(cPhone.substring(0, 1));
				cAreas.add(cPhone.substring(0, 2));
				cAreas.add(cPhone.substring(0, 3));
			}
			else
			{
				// Keep the default phone country code and use the first 3 digits as the area code
				cCountry  = cPhoneCountry;
				cAddress = cPhone.substring(0, 3);
			}
			
			// After country "52", a leading 1 on the area code is dropped, matching the same rule
			// in the candidate loop below.
			if (cCountry != null && cCountry.equalsIgnoreCase("52") && cAddress != null && cAddress.startsWith("1"))
				cAddress = cAddress.substring(1).trim();
		}

		// For a "+" number the code is the text after "+" up to the first space, or up to "(" when
		// that comes first or there is no space, cut to 3 characters and tried longest first:
		// "+123 4567" adds "123", "12" and "1".
		if (cOriginalPhone.startsWith("+"))
		{
			// The number starts with a country code seperator, which makes this even easier
			int nStartSeperator = cOriginalPhone.indexOf(" ");
				
			if (nStartSeperator < 0 || (cOriginalPhone.indexOf("(")>=0 && cOriginalPhone.indexOf("(") < nStartSeperator))
				nStartSeperator = cOriginalPhone.indexOf("(");

			String cCode;
			if (nStartSeperator > 0)
				cCode = cOriginalPhone.substring(1, nStartSeperator).trim();
			else
				cCode = cOriginalPhone.substring(1);

			if (cCode != null)
			{
				if (cCode.length() > 3)
					cCode = cCode.substring(0,3);
				
				while (cCode.length() > 0)
				{
					cAreas.add(cCode);
				
					cCode = cCode.substring(0, cCode.length()-1);
				}

			} // if (cCode != null)
		} // if (cOriginalPhone.startsWith("+"))

		// Try each possible country code in the list, the first known one wins
		TZInfo tzInfo = null;
		// The first candidate known in PhoneCountryCodeToTZInfo is used and the loop stops, so
		// later candidates are not tried even when no area code matches.
		for (String cPossibleCountryCode : cAreas)
		{
			if (!Utility.isNullOrEmpty(cPossibleCountryCode))
			{
				if (PhoneCountryCodeToTZInfo.containsKey(cPossibleCountryCode.toUpperCase()))
				{
					// Deduce the correct TzInfo
					cPhone = cPhone.substring(cPhone.indexOf(cPossibleCountryCode)+cPossibleCountryCode.length());
					if (cPossibleCountryCode.equalsIgnoreCase("52"))
					{
						// Strip a leading "1" after country code 52
						if (cPhone.startsWith("1"))
							cPhone = cPhone.substring(1).trim();
					}
					
					// Area codes are tried 3, 2, then 1 digits long, and when none matches the
					// country-level TZInfo is used.
					String cAreaCode3 = cPhone.length() >= 3 ? cPhone.substring(0, 3) : cPhone;
					String cAreaCode2 = cPhone.length() >= 2 ? cPhone.substring(0, 2) : cPhone;
					String cAreaCode1 = cPhone.length() >= 1 ? cPhone.substring(0, 1) : cPhone;
					
					if (PhoneCountryCodeAreaCodeToTZInfo.containsKey((cPossibleCountryCode+";"+cAreaCode3).toUpperCase()))
						tzInfo = PhoneCountryCodeAreaCodeToTZInfo.get((cPossibleCountryCode+";"+cAreaCode3).toUpperCase());
					else if (PhoneCountryCodeAreaCodeToTZInfo.containsKey((cPossibleCountryCode+";"+cAreaCode2).toUpperCase()))
						tzInfo = PhoneCountryCodeAreaCodeToTZInfo.get((cPossibleCountryCode+";"+cAreaCode2).toUpperCase());
					else if (PhoneCountryCodeAreaCodeToTZInfo.containsKey((cPossibleCountryCode+";"+cAreaCode1).toUpperCase()))
						tzInfo = PhoneCountryCodeAreaCodeToTZInfo.get((cPossibleCountryCode+";"+cAreaCode1).toUpperCase());
					else
						tzInfo = PhoneCountryCodeToTZInfo.get(cPossibleCountryCode.toUpperCase());

					break;
				}
			}
		}
		
		// Only the digits-only branches set cCountry, so "+" numbers never reach this fallback or
		// the next one.
		if (tzInfo == null && !Utility.isNullOrEmpty(cCountry) && !Utility.isNullOrEmpty(cAddress) && PhoneCountryCodeAreaCodeToTZInfo.containsKey((cCountry+";"+cAddress).toUpperCase()))
		{
			// Deduce the correct TzInfo
			tzInfo = PhoneCountryCodeAreaCodeToTZInfo.get((cCountry+";"+cAddress).toUpperCase());
		}
			
		if (tzInfo == null && !Utility.isNullOrEmpty(cCountry))
		{
			// A country-only answer is given only when that code had a single resolved row in the
			// phone file.
			if (!PhoneCountryCodesWithMultipleTZInfo.containsKey(cCountry.toUpperCase()) || !PhoneCountryCodesWithMultipleTZInfo.get(cCountry.toUpperCase()))
			{
				if (PhoneCountryCodeToTZInfo.containsKey(cCountry.toUpperCase()))
				{
					// We don't have an address, and the country should only map to
					// a single time zone. So we can deduce the correct TZInfo
					return PhoneCountryCodeToTZInfo.get(cCountry.toUpperCase());
				}
			}				
		}
		
		return tzInfo;
	}
}
