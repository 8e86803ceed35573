package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.database.Cursor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The lint suppression covers the HashMap<Long, Boolean> built in getHolidayInstanceMap.
 */
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase {
	/**
	 * Ties a holiday asset file to the preference key that switches it on (value 1) and to its
	 * localized display name.
	 */
	class HolidayListInfo {
		public String FileName = null;
		public String Preference = null;
		public String DisplayName = null;
		
		public HolidayListInfo(String sFileName, String sPreference, String sDisplayName) {
			FileName = sFileName;
			Preference = sPreference;
			DisplayName = sDisplayName;
		}
	}
    
    // Record types: 10000 = birthday, 10001 = anniversary
    protected boolean isBirthdayAnniversary(long lMasterID, String sName, long lTimestampUTC, int nRecordType) {
    	boolean fResult = false;
    	
    	if (lMasterID == 0)
    		return false;
    	
    	if (sName == null || sName.length() == 0)
    		return false;
    	
    	if (lTimestampUTC == 0)
    		return false;

    	if (nRecordType != 10000 &&
    		nRecordType != 10001)
    		return false;
    	
    	ArrayList<String> Params    = new ArrayList<String>();
    	String            sName1    = null;
    	String            sWhere    = null;
    	String[]          WhereParams = null;
    	String[]          Projection2 = null;
    	
    	sWhere = "";
    	// The localized birthday or anniversary text is filled with the name and then matched with
    	// LIKE, so any % or _ in the name acts as a wildcard.
    	sName1 = Utility.getString(nRecordType==10000?getContext().getString(R.string.persons_birthday):nRecordType==10001?getContext().getString(R.string.persons_anniversary):null, sName);
    	sWhere += "internal_recordType=? ";
    	Params.add(Integer.toString(nRecordType));
    	
    	sWhere += " AND (master_id=? OR subject LIKE ?)";
    	Params.add(Long.toString(lMasterID));
    	Params.add(sName1);
    	
    	Projection2 = new String[] {"_id"};
    	
    	WhereParams = (String[])Params.toArray(new String[Params.size()]);
    	// Params is reused for the second query, so it must be empty before that query's values
    	// are added.
    	Params.clear();
    	Cursor cursorEvents = getInternalEvents(Projection2, sWhere, WhereParams, null );
    	if (cursorEvents != null) {
    		if (cursorEvents.moveToFirst())
    			fResult = true;
    		
    		cursorEvents.close();
    	}
    	
    	if (fResult == false) {
    		sWhere = "";
    		// Values are added in placeholder order: "0" binds clxdeleted and "1" binds allDay.
    		Params.add("0");
    		sWhere += "clxdeleted=? AND ";
    		Params.add("1");
    		sWhere += "allDay=? AND ";
    		
    		sWhere += "subject LIKE ?";
    		Params.add(sName1);
    		WhereParams = (String[])Params.toArray(new String[Params.size()]);
    		
    		Params.clear();       			
    		cursorEvents = getEvents(Projection2, sWhere, WhereParams, null );
  		    if (cursorEvents != null) {
	    		if (cursorEvents.moveToFirst())
	    			fResult = true;
	    		
	    		cursorEvents.close();
	    	}
    	}
    	return fResult;
    }
    
    // A record type of 0 deletes both birthdays and anniversaries of the contact
    protected void deleteContactBirthdayAnnviersaryInternalEvent(long lMasterID, int nRecordType) {
    	String   sWhere          = null;
    	String[] WhereParams     = null;
    	ArrayList<String> Params = new ArrayList<String>();

    	if (nRecordType != 10000 &&
    		nRecordType != 10001 &&
    		nRecordType != 0)
    		return;
    	
    	if (nRecordType == 0) {
        	sWhere = "master_id=?";
        	Params.add(Long.toString(lMasterID));
        	WhereParams = (String[])Params.toArray(new String[Params.size()]);
    	} else {
        	Params.add(Integer.toString(nRecordType));
        	Params.add(Long.toString(lMasterID));
        	WhereParams = (String[])Params.toArray(new String[Params.size()]);
        	sWhere = "internal_recordType=? AND master_id=?";
    	}
    	
    	// Alarms are looked up and removed before the rows are deleted, because afterwards their
    	// ids can no longer be found. Column 0 of INTERNALEVENTS_FIELDS_ALL is read as the
    	// internal event id. When AlarmDB is null the alarm step is skipped, but the rows are
    	// still deleted.
    	if (App.AlarmDB != null) {
			Cursor cursor = getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_ALL, sWhere, WhereParams, null);
			if (cursor != null) {
				for (boolean fMoreData = cursor.moveToFirst() ; fMoreData == true; fMoreData = cursor.moveToNext()) {
					long lInternalEventID = cursor.getLong(0);
					App.AlarmDB.deleteInternalEventAlarm(lInternalEventID);
				}
				cursor.close();
			}
    	}
    	
    	delete(CL_Tables.InternalEvents.CONTENT_URI, sWhere, WhereParams);
    }
    
    /**
     * Deletes across all contacts. Type 0 covers both 10000 and 10001, and any other value does
     * nothing.
     */
    protected void deleteAllContactBirthdayAnnviersaryInternalEvents(int nRecordType) {
    	String   sWhere          = null;
    	String[] WhereParams     = null;
    	ArrayList<String> Params = new ArrayList<String>();

    	if (nRecordType != 10000 &&
    		nRecordType != 10001 &&
    		nRecordType != 0)
    		return;
    	
    	if (nRecordType == 0) {
	    	Params.add(Integer.toString(10000));
	    	Params.add(Integer.toString(10001));
	    	WhereParams = (String[])Params.toArray(new String[Params.size()]);
	    	sWhere = "internal_recordType=? OR internal_recordType=?";
    	} else {
    		Params.add(Integer.toString(nRecordType));
    		WhereParams = (String[])Params.toArray(new String[Params.size()]);
    		sWhere = "internal_recordType=?";
    	}
    	
    	delete(CL_Tables.InternalEvents.CONTENT_URI, sWhere, WhereParams);
    }
    
    /**
     * This clears the generated rows and resets both built flags to 0. Nothing is regenerated
     * here.
     */
    public void rebuildContactBirthdayAnniversaryInternalEvents() {
    	deleteAllContactBirthdayAnnviersaryInternalEvents(0);
    	App.setPrefLong("builtBirthdays",     0L);
    	App.setPrefLong("builtAnniversaries", 0L);
    }	
 
    /**
     * List order is import order, except that the locale default is moved to the front by the
     * caller.
     */
    protected ArrayList<HolidayListInfo> getHolidayListInfo() {    	
    	ArrayList<HolidayListInfo> Holidays = new ArrayList<HolidayListInfo>();
    	
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_US, "holidaysUS", getContext().getString(R.string.holidays_us)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_GERMANY, "holidaysGermany", getContext().getString(R.string.holidays_germany)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_FRANCE, "holidaysFrance", getContext().getString(R.string.holidays_france)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_CANADA, "holidaysCanada", getContext().getString(R.string.holidays_canada)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_UNITED_KINGDOM, "holidaysUnitedKingdom", getContext().getString(R.string.holidays_united_kingdom)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_SWITZERLAND, "holidaysSwitzerland", getContext().getString(R.string.holidays_switzerland)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_JEWISH, "holidaysJewish", getContext().getString(R.string.holidays_jewish)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_MUSLIM, "holidaysMuslim", getContext().getString(R.string.holidays_muslim)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_CHINESE_NEW_YEAR, "holidaysChineseNewYear", getContext().getString(R.string.holidays_chinese_new_year)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_SECULAR, "holidaysSecular", getContext().getString(R.string.holidays_secular)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_NETHERLANDS, "holidaysNetherlands", getContext().getString(R.string.holidays_netherlands)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_ITALY, "holidaysItaly", getContext().getString(R.string.holidays_italy)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_SLOVENIA, "holidaysSlovenia", getContext().getString(R.string.holidays_slovenia)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_AUSTRIA, "holidaysAustria", getContext().getString(R.string.holidays_austria)));
    	Holidays.add(new HolidayListInfo(App.HOLIDAYS_FILE_SOUTH_AFRICA, "holidaysSouthAfrica", getContext().getString(R.string.holidays_south_africa)));
		
		return Holidays;
    }
    
    /**
     * Picks the list whose FileName matches the device country. Slovenia is also chosen by
     * language, which comes from the "languageCode" preference and falls back to the locale. It
     * returns null for a null or empty list, or when no country matches.
     */
    protected HolidayListInfo getHolidayListInfoDefault(ArrayList<HolidayListInfo> Holidays) {    	
    	HolidayListInfo HolidayDefault = null;
    	
    	if (Holidays == null || Holidays.size() == 0)
    		return null;
    	
    	String sFileName      = null;
    	String sCountryCode   = Locale.getDefault().getCountry();
    	String sLanguageCode  = getPrefStr("languageCode");
    	if (sLanguageCode == null)
    		sLanguageCode = Locale.getDefault().getLanguage();
    	
    	if (sCountryCode == null)
    		sCountryCode = "";
    	if (sLanguageCode == null)
    		sLanguageCode = "";
		
    	if (sCountryCode.equalsIgnoreCase("us"))
    		sFileName = App.HOLIDAYS_FILE_US;
		else if (sCountryCode.equalsIgnoreCase("de"))
			sFileName = App.HOLIDAYS_FILE_GERMANY;
		else if (sCountryCode.equalsIgnoreCase("fr"))
			sFileName = App.HOLIDAYS_FILE_FRANCE;
		else if (sCountryCode.equalsIgnoreCase("ca"))
			sFileName = App.HOLIDAYS_FILE_CANADA;
		else if (sCountryCode.equalsIgnoreCase("gb"))
			sFileName = App.HOLIDAYS_FILE_UNITED_KINGDOM;
		else if (sCountryCode.equalsIgnoreCase("ch"))
			sFileName = App.HOLIDAYS_FILE_SWITZERLAND;
		else if (sCountryCode.equalsIgnoreCase("nl"))
			sFileName = App.HOLIDAYS_FILE_NETHERLANDS;
		else if (sCountryCode.equalsIgnoreCase("it"))
			sFileName = App.HOLIDAYS_FILE_ITALY;
		else if (sCountryCode.equalsIgnoreCase("nl"))
			sFileName = App.HOLIDAYS_FILE_NETHERLANDS;
		else if (sCountryCode.equalsIgnoreCase("sl") || sLanguageCode.equalsIgnoreCase("sl"))
			sFileName = App.HOLIDAYS_FILE_SLOVENIA;
		else if (sCountryCode.equalsIgnoreCase("at"))
			sFileName = App.HOLIDAYS_FILE_AUSTRIA;
	    else if (sCountryCode.equalsIgnoreCase("za"))
			sFileName = App.HOLIDAYS_FILE_SOUTH_AFRICA;
    	
    	if (sFileName != null && sFileName.length() > 0) {
    		for (HolidayListInfo HolidayInfo : Holidays) {
    			// The element returned is the instance from the given list, which is what lets the
    			// caller remove it again.
    			if (HolidayInfo.FileName.equalsIgnoreCase(sFileName)) {
    				HolidayDefault = HolidayInfo;
    				break;
    			}
    		}
    	}
    	Log.d("ClSqlDatabase", "Default holidays for locale ("+sLanguageCode+"-"+sCountryCode+"): "+((HolidayDefault!=null)?HolidayDefault.FileName:"(none)"));
		return HolidayDefault;
    }
    
	protected void addHolidaysToInternalEvents() {
		Log.d("ClSqlDatabase", "addHolidaysToInternalEvents() START");
		
		try {
			ArrayList<HolidayListInfo> Holidays = getHolidayListInfo();		
			HolidayListInfo  HolidayDefault     = getHolidayListInfoDefault(Holidays);
			boolean          fRecordAdded       = false;
			
			// The default holiday list for the locale is added first
			if (HolidayDefault != null) {
				// HolidayListInfo does not override equals, so remove() matches by identity. This
				// works only because the default came from this same list.
				Holidays.remove(HolidayDefault);
				Holidays.add(0, HolidayDefault);
			}

			for (HolidayListInfo HolidayInfo : Holidays) {
				// Only lists whose preference is exactly 1 are imported.
				if (getPrefLong(HolidayInfo.Preference) != 1)
					continue;
				
				if (addHolidaysToInternalEvents(Utility.getAssetAsString(getContext(), HolidayInfo.FileName), "Holidays"))
					fRecordAdded = true;
			}
			
			// Only update the build preference if we actually calculated something
			if (fRecordAdded == true)
				setPrefLong("builtHolidays", 1L);
			
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "addHolidaysToInternalEvents()", e);
		}
		
		Log.d("ClSqlDatabase", "addHolidaysToInternalEvents() END");    	
    }

	/**
	 * Returns true once the CSV parses and the required headers exist, even if every row was
	 * already present. It returns false for null or empty data, a parse failure, or a missing
	 * Subject, StartDate or RRULE column.
	 */
	protected boolean addHolidaysToInternalEvents(String sCSV, String sCategory) {
		// Verify that we were passed data
		if (sCSV == null || sCSV.length() == 0)
			return false;
		
    	boolean fResult = false;
    	String[]          FieldNames = new String[] { "Subject", "StartDate", "RRULE", "Subject Variations" };
		CSVParser         Parser     = new CSVParser();
    	ClxSimpleDateFormat Formatter = new ClxSimpleDateFormat("yyyy-MM-dd");
    	Calendar          CalendarStartDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	int    nCountOfRecords  = 0;
    	int    nCountOfInstances= 0;
    	long lBenchTotalIsHoliday=0, lBenchTotaladdHoliday=0, lBenchTotalEndTrans=0;

		Log.startTimer();
	    String sCurrentLanguage = getPrefStr("languageCode");
	    if (sCurrentLanguage == null)
	    	sCurrentLanguage = Locale.getDefault().getLanguage();
	    
	    boolean fLanguageEnglish = false;
	    boolean fLanguageFrench  = false;
	    boolean fLanguageGerman  = false;	    
	    if (sCurrentLanguage != null) {
	    	if (sCurrentLanguage.equalsIgnoreCase("en"))
	    		fLanguageEnglish = true;
	    	else if (sCurrentLanguage.equalsIgnoreCase("fr"))
	    		fLanguageFrench = true;
	    	else if (sCurrentLanguage.equalsIgnoreCase("de"))
		    	fLanguageGerman = true;
	    }
	    
	    // The category is created before parsing, so it exists even when the data turns out to be
	    // unusable.
	    createHolidayCategory(sCategory);
	    // The formatter and the calendar both use UTC, so a parsed date lands at 00:00 UTC on that
	    // day.
	    Formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

    	if (Parser.parseData(sCSV, FieldNames) == false) {
    		Log.d("ClSqlDatabase", "addHolidaysToInternalEvents() failed to parse CSV data");
    	} else {
	 	    int nHeaderSubject   = Parser.indexOfHeader("Subject"      );
	    	int nHeaderStartDate = Parser.indexOfHeader("StartDate"    );
		    int nHeaderRRULE     = Parser.indexOfHeader("RRULE"        );
		    int nHeaderVariations= Parser.indexOfHeader("Subject Variations");
	     	
		    int nHeaderEnglish    = Parser.indexOfHeader("English Subject");
		    int nHeaderFrench     = Parser.indexOfHeader("French Subject");
		    int nHeaderGerman     = Parser.indexOfHeader("German Subject");
		    // "Subject Variations" and the per-language subject columns are optional. Only these
		    // three are required.
		    if (nHeaderSubject < 0 || nHeaderStartDate < 0 || nHeaderRRULE < 0) {
				Log.d("ClSqlDatabase", "addHolidaysToInternalEvents() failed to locate Subject/StartDate/RRULE headers");	    	
		    } else {
			    int nCount = Parser.size();
		    	String sSubject       = null;
		    	String sStartDate     = null;
		    	String sRRULE         = null;
		    	boolean fInTransaction = false;
		    	int    nPendingInstances = 0;
		    	ArrayList<String> Variations     = null;
		    	long              lStartTimestampUTC = 0;

		    	for (int i=0; i<nCount; i++) {
		    		ArrayList<String> RecordData = Parser.getRow(i);
		    		sSubject   = RecordData.get(nHeaderSubject);
		    	  	sStartDate = RecordData.get(nHeaderStartDate );
	    		    sRRULE     = RecordData.get(nHeaderRRULE     );

		    		if (nHeaderVariations >= 0) {
		    			// Variations are separated by ";" within a single field.
		    			Variations = Utility.splitStringArrayList(RecordData.get(nHeaderVariations), ";");
		    		}
		   	    
		    		if (Variations == null)
		    			Variations = new ArrayList<String>(); 
		    		
		    		String sEnglishSubject = null;
		    		String sFrenchSubject = null;
		    		String sGermanSubject = null;
		    		
		    		if (nHeaderEnglish >= 0) {
		    			sEnglishSubject= RecordData.get(nHeaderEnglish);
		    			if (sEnglishSubject != null && sEnglishSubject.length() > 0)
		    				Variations.add(sEnglishSubject);
		    		}
		    		
		    		if (nHeaderFrench >= 0) {
		    			sFrenchSubject = RecordData.get(nHeaderFrench);	    	    
		    			if (sFrenchSubject != null && sFrenchSubject.length() > 0)
		    				Variations.add(sFrenchSubject);
		    		}

		    		if (nHeaderGerman >= 0) {
		    			sGermanSubject = RecordData.get(nHeaderGerman);	    	    
		    			if (sGermanSubject != null && sGermanSubject.length() > 0)
		    				Variations.add(sGermanSubject);
		    		}
		    		
		    		// A date that does not parse leaves the timestamp at 0, and the row is still
		    		// checked and inserted.
		    		lStartTimestampUTC = 0;
		    		// Get the start timestamp (noon UTC)
		    		try {
		    		    Date DateStart = Formatter.parse(sStartDate);
		    		    if (DateStart != null) {
		    			    CalendarStartDate.setTime(DateStart);
		    			    // Shifting to noon adds 43,200,000 ms to the midnight value. This
		    			    // keeps the same calendar day for any local offset within ±12 hours.
		    			    CalendarStartDate.set(Calendar.HOUR_OF_DAY, 12);
		    			    CalendarStartDate.set(Calendar.MINUTE,      0);
		    			    CalendarStartDate.set(Calendar.SECOND,      0);
		    			    CalendarStartDate.set(Calendar.MILLISECOND, 0);
		    			    lStartTimestampUTC = CalendarStartDate.getTimeInMillis();
		    		    }
		    		    
		    		} catch (ParseException e) {
		    			lStartTimestampUTC = 0;
		    		}

		    		// Use the subject in the current language and keep the original as a variation
		    		if (fLanguageEnglish == true && sEnglishSubject != null && sEnglishSubject.length() > 0) {
		    			Variations.add(sSubject);
		    			sSubject = sEnglishSubject;
		    		} else if (fLanguageFrench  == true && sFrenchSubject != null && sFrenchSubject.length() > 0) {
		    			Variations.add(sSubject);
		    			sSubject = sFrenchSubject;	
		    		} else if (fLanguageGerman  == true && sGermanSubject != null && sGermanSubject.length() > 0) {
		    			Variations.add(sSubject);
		    			sSubject = sGermanSubject;			    
		    		}	 	    			

		    		Log.startTimer();
		    		// Rows already present are skipped. A transaction is opened only when
		    		// something is actually inserted.
		    		if (isHoliday(sSubject, lStartTimestampUTC, sRRULE, Variations) == false) {
		    			lBenchTotalIsHoliday += Log.endTimer();
		   				
		    			if (fInTransaction == false) {
		    				beginTransaction();
		    				fInTransaction = true;
		    			}

		    			Log.startTimer();
		   				nPendingInstances += addHoliday(sSubject, lStartTimestampUTC, sRRULE, sCategory, Variations);
		   				nCountOfRecords++;
		    			lBenchTotaladdHoliday += Log.endTimer();
			    			
			    		// Commit in batches
			    		if (nPendingInstances > 100) {
			    			Log.startTimer();
			   				endTransaction();
			   				lBenchTotalEndTrans += Log.endTimer();
			   				nCountOfInstances += nPendingInstances;
			   				nPendingInstances = 0;
			   				fInTransaction = false;
			    		}
		    		} else
		    			lBenchTotalIsHoliday += Log.endTimer();
		    	}
		   	    
		    	// Commits whatever remains from the last partial batch.
		    	if (fInTransaction == true) {
		    		Log.startTimer();
		    		endTransaction();
		    		lBenchTotalEndTrans += Log.endTimer();
		    		nCountOfInstances += nPendingInstances;
		    	}
		    	
		    	fResult = true;
		    }
    	}

    	Log.d("ClSqlDatabase", "addHolidaysToInternalEvents() added "+nCountOfRecords+" records, "+nCountOfInstances+" instances ("+Log.endTimer()+" milliseconds)");
    	Log.d("ClSqlDatabase", "IsHoliday: "+lBenchTotalIsHoliday+", AddHoliday: "+lBenchTotaladdHoliday+", EndTransaction: "+lBenchTotalEndTrans);
		return fResult;
	}

    
	/**
	 * A repeating holiday matches any repeating holiday row with a matching subject, whatever its
	 * date or rule text. A non-repeating one must also have the same startUTC. Periods and
	 * apostrophes are stripped on both sides, so "St. Patrick's Day" matches "St Patricks Day".
	 */
	protected boolean isHoliday(String sSubject, long lTimestampUTC, String sRepeat, ArrayList<String> Variations) {    	  
		if (sSubject == null || sSubject.length() == 0)
    		return false;

    	boolean     fResult  = false;
    	Cursor      Cursor   = null;
		ArrayList<String> Subjects    = new ArrayList<String>();
		ArrayList<String> WhereParams = new ArrayList<String>();
		// Subject with periods and apostrophes removed
		String[]    Projection= new String[] { "REPLACE(REPLACE(subject, '.', ''), \"'\", '') AS newSubject" };
		String      sWhere    = ""; 
		String      sFieldSub = "newSubject"; 
			
		Subjects.add(sSubject);
		if (Variations != null && Variations.size() > 0) {
			for (String sVariation : Variations) {
				Subjects.add(sVariation);
			}
		}							

		// Record type 10002 = holiday
		if (sRepeat!= null && sRepeat.length() != 0) {
			sWhere = "";
			sWhere += "internal_recordType=? AND ";
			WhereParams.add(Integer.toString(10002));

			sWhere += "(rrule NOT NULL AND length(rrule)>0)";
		} else {
			sWhere = "";
			sWhere += "internal_recordType=? AND ";
			WhereParams.add(Integer.toString(10002));

			sWhere += "startUTC=?";
			WhereParams.add(Long.toString(lTimestampUTC));
		}
	
		sWhere += " AND (";
		String sSubjects = "";
		for (String sSubject1 : Subjects) {
			if (sSubjects.length() > 0)
				sSubjects += " OR ";
			sSubjects += sFieldSub + " LIKE ?";
			// Each subject is bound as its own LIKE parameter, in the same order as the " OR "
			// clauses built here.
			WhereParams.add(sSubject1.replace("'", "").replace(".", ""));
		}
		sWhere += sSubjects+")";
               		
		Cursor = getInternalEvents(Projection, sWhere, (String[])WhereParams.toArray(new String[WhereParams.size()]), null);

		if (Cursor != null) {
    		if (Cursor.moveToFirst()) {
    			fResult = true;
    		}
    		
    		Cursor.close();
    	}
    	
    	return fResult;
    }
    
	/** Used to get the start times of all non-repeating, all-day events that match a holiday
	 * @param sSubject	 Subject of Holiday to search for.
	 * @param Variations A list of alternate subjects for the holiday (alternate spelling, other language spelling).
	 * @return Map where key is instance start time. Instance time is in map if instance exists.
	 */
	protected HashMap<Long, Boolean> getHolidayInstanceMap(String sSubject, ArrayList<String> Variations) {
		if (sSubject == null || sSubject.length() == 0)
    		return null;

    	Cursor          Cursor        = null;
		HashMap<Long, Boolean> MapHolidays = new HashMap<Long, Boolean>();
		ArrayList<String>      Subjects    = new ArrayList<String>();
		ArrayList<String>      WhereParams = new ArrayList<String>();
		String[]        Projection    = new String[] { "REPLACE(REPLACE(subject, '.', ''), \"'\", '') AS newSubject", "startTimestampUTC" };
		String          sWhere        = ""; 
		String          sFieldSub     = "newSubject"; 
			
		Subjects.add(sSubject);
		if (Variations != null && Variations.size() > 0) {
			for (String sVariation : Variations) {
				Subjects.add(sVariation);
			}
		}							
					
		WhereParams.clear();
		sWhere = "";
		sWhere += "clxdeleted=? AND ";
		WhereParams.add("0");
		// length(NULL) is NULL, so rows with a NULL rrule are excluded along with repeating ones.
		sWhere += "length(rrule)=0 AND ";
		sWhere += "allDay=? AND ";
		WhereParams.add("1");
		sWhere += "(";

		String sSubjects = "";
		for (String sSubjectMatch : Subjects) {
			if (sSubjects.length() > 0)
				sSubjects += " OR ";
			sSubjects += sFieldSub + " LIKE ?";
			WhereParams.add(sSubjectMatch.replace("'", "").replace(".", ""));     				
		}
		sWhere += sSubjects;
		sWhere += ")";
				
		Cursor = getEvents(Projection, sWhere, (String[])WhereParams.toArray(new String[WhereParams.size()]), null);
			
		if (Cursor != null) {
			for (boolean fMoreData = Cursor.moveToFirst(); fMoreData == true; fMoreData = Cursor.moveToNext()) {
    			// Index 1 is startTimestampUTC, the second projection column. Duplicate start
    			// times collapse into one key.
    			MapHolidays.put(Cursor.getLong(1), Boolean.valueOf(true));
			}
			Cursor.close();
		}
		
    	return MapHolidays;
	}
}
