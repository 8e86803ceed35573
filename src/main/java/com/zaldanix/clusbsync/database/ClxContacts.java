/*
 * Describes a contacts SQLite table and supplies static helpers that read, build and parse its
 * values. The nested Fields class holds column names and short column indexes. Each COL_ index is
 * a position in the FIELDS_ALL projection (COL_IDLIST_ ones in FIELDS_IDLIST), not in CREATE_TABLE
 * column order, so any cursor read through them, as in getPhoneList, must come from a query using
 * that projection. The numbered slot groups (phones, emails, addresses, IM, URL, custom) are
 * reached by 1-based slot number through the get* and get*Col helpers. Address text flows
 * parseAddress → parseSingleLineAddressToParts → findEndOfStreetIndex into AddressParts, whose
 * getFullAddress rebuilds it with createFullAddress, and full names flow splitFullName →
 * rearrangeFullName → getSalutation.
 */
package com.zaldanix.clusbsync.database;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class ClxContacts
{		
	
	/**
	 * Column vocabulary for the contacts table. Extending BaseColumns brings in _ID ("_id"), which
	 * both projections place at position 0 instead of AUTOID. String constants name columns; the
	 * short COL_ constants are cursor positions that hold only for a cursor built from FIELDS_ALL,
	 * and the get*Col helpers compute the same positions from a slot number.
	 */
	public static class Fields implements BaseColumns
    {
		/**
		 * Primary key in CREATE_TABLE; neither FIELDS_ALL nor FIELDS_IDLIST lists it, so no COL_
		 * index refers to it.
		 */
		public static final String AUTOID = "autoid"; // Autoincrement
		/**
		 * Text identifier kept apart from _ID; it sits at COL_ID2 (14) in FIELDS_ALL and at
		 * COL_IDLIST_ID2 (1) in FIELDS_IDLIST.
		 */
		public static final String ID = "id";
		public static final String CATEGORY = "clxcategory";
		public static final String DISPLAYTEXT = "displayText";
		public static final String EMAILCUSTOMLABEL1 = "emailCustomLabel1";
		public static final String EMAILCUSTOMLABEL2 = "emailCustomLabel2";
		public static final String EMAILCUSTOMLABEL3 = "emailCustomLabel3";
		public static final String EMAILLABEL1 = "emailLabel1";
		public static final String EMAILLABEL2 = "emailLabel2";
		public static final String EMAILLABEL3 = "emailLabel3";
		public static final String EMAILVALUE1 = "emailValue1";
		public static final String EMAILVALUE2 = "emailValue2";
		public static final String EMAILVALUE3 = "emailValue3";
		public static final String EXTERNAL_ID = "externalId";
		public static final String FIRSTNAME = "firstName";
		public static final String LASTNAME = "lastName";
		public static final String MIDDLENAME = "middleName";
		public static final String MODIFIED_HH = "modifiedHH";
		public static final String MODIFIED_PC = "modifiedPC";
		public static final String NICKNAME = "nickname";
		public static final String PHONECUSTOMLABEL1 = "phoneCustomLabel1";
		public static final String PHONECUSTOMLABEL2 = "phoneCustomLabel2";
		public static final String PHONECUSTOMLABEL3 = "phoneCustomLabel3";
		public static final String PHONECUSTOMLABEL4 = "phoneCustomLabel4";
		public static final String PHONECUSTOMLABEL5 = "phoneCustomLabel5";
		public static final String PHONECUSTOMLABEL6 = "phoneCustomLabel6";
		public static final String PHONECUSTOMLABEL7 = "phoneCustomLabel7";
		public static final String PHONECUSTOMLABEL8 = "phoneCustomLabel8";
		public static final String PHONECUSTOMLABEL9 = "phoneCustomLabel9";
		public static final String PHONECUSTOMLABEL10 = "phoneCustomLabel10";
		/**
		 * Label columns are INTEGER in CREATE_TABLE while the custom label columns are TEXT, which
		 * is why getPhoneList reads labels with getInt and custom labels with getString.
		 */
		public static final String PHONELABEL1 = "phoneLabel1";
		public static final String PHONELABEL2 = "phoneLabel2";
		public static final String PHONELABEL3 = "phoneLabel3";
		public static final String PHONELABEL4 = "phoneLabel4";
		public static final String PHONELABEL5 = "phoneLabel5";
		public static final String PHONELABEL6 = "phoneLabel6";
		public static final String PHONELABEL7 = "phoneLabel7";
		public static final String PHONELABEL8 = "phoneLabel8";
		public static final String PHONELABEL9 = "phoneLabel9";
		public static final String PHONELABEL10 = "phoneLabel10";
		public static final String PHONEVALUE1 = "phoneValue1";
		public static final String PHONEVALUE2 = "phoneValue2";
		public static final String PHONEVALUE3 = "phoneValue3";
		public static final String PHONEVALUE4 = "phoneValue4";
		public static final String PHONEVALUE5 = "phoneValue5";
		public static final String PHONEVALUE6 = "phoneValue6";
		public static final String PHONEVALUE7 = "phoneValue7";
		public static final String PHONEVALUE8 = "phoneValue8";
		public static final String PHONEVALUE9 = "phoneValue9";
		public static final String PHONEVALUE10 = "phoneValue10";
		public static final String PREFIX = "prefix";
		/**
		 * INTEGER column whose CREATE_TABLE default is 1, not 0.
		 */
		public static final String RECORD_TYPE = "recordType";
		public static final String SUFFIX = "suffix";

		// Joined Columns (ok to use in queries, but probably not to be changed)
		public static final String JOINED_CATEGORY = "categories.clxcategory";

		/**
		 * Each address slot spans thirteen columns; the eight kinds from city to zip sit at
		 * FIELDS_ALL positions 53–76, and the coordinate and map kinds at 139–154.
		 */
		public static final String ADDRESSCITY1 = "addrCity1";
		public static final String ADDRESSCITY2 = "addrCity2";
		public static final String ADDRESSCITY3 = "addrCity3";
		public static final String ADDRESSCOUNTRY1 = "addrCountry1";
		public static final String ADDRESSCOUNTRY2 = "addrCountry2";
		public static final String ADDRESSCOUNTRY3 = "addrCountry3";
		public static final String ADDRESSCUSTOMLABEL1 = "addrCustomLabel1";
		public static final String ADDRESSCUSTOMLABEL2 = "addrCustomLabel2";
		public static final String ADDRESSCUSTOMLABEL3 = "addrCustomLabel3";
		public static final String ADDRESSFREEFORMADDRESS1 = "addrFreeformAddress1";
		public static final String ADDRESSFREEFORMADDRESS2 = "addrFreeformAddress2";
		public static final String ADDRESSFREEFORMADDRESS3 = "addrFreeformAddress3";
		public static final String ADDRESSLABEL1 = "addrLabel1";
		public static final String ADDRESSLABEL2 = "addrLabel2";
		public static final String ADDRESSLABEL3 = "addrLabel3";
		public static final String ADDRESSSTATE1 = "addrState1";
		public static final String ADDRESSSTATE2 = "addrState2";
		public static final String ADDRESSSTATE3 = "addrState3";
		public static final String ADDRESSSTREETADDRESS1 = "addrStreetAddress1";
		public static final String ADDRESSSTREETADDRESS2 = "addrStreetAddress2";
		public static final String ADDRESSSTREETADDRESS3 = "addrStreetAddress3";
		public static final String ADDRESSZIPCODE1 = "addrZipCode1";
		public static final String ADDRESSZIPCODE2 = "addrZipCode2";
		public static final String ADDRESSZIPCODE3 = "addrZipCode3";
		/**
		 * Coordinates are REAL columns defaulting to 0, so an unset coordinate reads as 0 rather
		 * than NULL.
		 */
		public static final String ADDRESSLONGITUDE1 = "addrLong1";
		public static final String ADDRESSLONGITUDE2 = "addrLong2";
		public static final String ADDRESSLONGITUDE3 = "addrLong3";
		public static final String ADDRESSLATITUDE1 = "addrLat1";
		public static final String ADDRESSLATITUDE2 = "addrLat2";
		public static final String ADDRESSLATITUDE3 = "addrLat3";
		public static final String ADDRESSMAPTYPE1 = "addrMapType1";
		public static final String ADDRESSMAPTYPE2 = "addrMapType2";
		public static final String ADDRESSMAPTYPE3 = "addrMapType3";
		public static final String ADDRESSMAPFILE1 = "addrMapFile1";
		public static final String ADDRESSMAPFILE2 = "addrMapFile2";
		public static final String ADDRESSMAPFILE3 = "addrMapFile3";
		public static final String ADDRESSMAPFILE_OTHER1 = "addrMapFileOther1";
		public static final String ADDRESSMAPFILE_OTHER2 = "addrMapFileOther2";
		public static final String ADDRESSMAPFILE_OTHER3 = "addrMapFileOther3";

		public static final String COMPANYNAME = "companyName";
		public static final String JOBTITLE = "jobTitle";
		public static final String NOTES = "notes";

		/**
		 * IM label and service protocol columns are INTEGER codes, while custom label and value
		 * are TEXT.
		 */
		public static final String IMCUSTOMLABEL1 = "imCustomLabel1";
		public static final String IMCUSTOMLABEL2 = "imCustomLabel2";
		public static final String IMCUSTOMLABEL3 = "imCustomLabel3";
		public static final String IMLABEL1 = "imLabel1";
		public static final String IMLABEL2 = "imLabel2";
		public static final String IMLABEL3 = "imLabel3";
		public static final String IMSERVICEPROTOCOL1 = "imServiceProtocol1";
		public static final String IMSERVICEPROTOCOL2 = "imServiceProtocol2";
		public static final String IMSERVICEPROTOCOL3 = "imServiceProtocol3";
		public static final String IMVALUE1 = "imValue1";
		public static final String IMVALUE2 = "imValue2";
		public static final String IMVALUE3 = "imValue3";

		/**
		 * Unlike phone, email and IM labels, the URL label columns are TEXT in CREATE_TABLE.
		 */
		public static final String URLLABEL1 = "urlLabel1";
		public static final String URLLABEL2 = "urlLabel2";
		public static final String URLLABEL3 = "urlLabel3";
		public static final String URLURL1 = "urlURL1";
		public static final String URLURL2 = "urlURL2";
		public static final String URLURL3 = "urlURL3";
		public static final String URLLABELVALUE1 = "urlLabelValue1";
		public static final String URLLABELVALUE2 = "urlLabelValue2";
		public static final String URLLABELVALUE3 = "urlLabelValue3";

		public static final String VERSION = "version";
		public static final String FULLNAME = "fullName";

		/**
		 * TEXT with no default in CREATE_TABLE, so a fresh row holds NULL here rather than an
		 * empty string.
		 */
		public static final String PICTUREFILE = "pictureFile";
		public static final String CHILDREN = "children";
		public static final String BIRTHDAY = "birthday";
		public static final String ANNIVERSARY = "anniversary";
		public static final String SPOUSE = "spouse";
		/**
		 * Twenty name/value pairs; slots 1–9 and 10–20 occupy separate FIELDS_ALL ranges, which
		 * getCustomNameCol and getCustomValueCol resolve.
		 */
		public static final String CUSTOMNAME1 = "customName1";
		public static final String CUSTOMNAME2 = "customName2";
		public static final String CUSTOMNAME3 = "customName3";
		public static final String CUSTOMNAME4 = "customName4";
		public static final String CUSTOMNAME5 = "customName5";	
		public static final String CUSTOMNAME6 = "customName6";
		public static final String CUSTOMNAME7 = "customName7";
		public static final String CUSTOMNAME8 = "customName8";
		public static final String CUSTOMNAME9 = "customName9";
		public static final String CUSTOMNAME10 = "customName10";
		public static final String CUSTOMNAME11 = "customName11";
		public static final String CUSTOMNAME12 = "customName12";
		public static final String CUSTOMNAME13 = "customName13";
		public static final String CUSTOMNAME14 = "customName14";
		public static final String CUSTOMNAME15 = "customName15";
		public static final String CUSTOMNAME16 = "customName16";
		public static final String CUSTOMNAME17 = "customName17";
		public static final String CUSTOMNAME18 = "customName18";
		public static final String CUSTOMNAME19 = "customName19";
		public static final String CUSTOMNAME20 = "customName20";
		public static final String CUSTOMVALUE1 = "customValue1";
		public static final String CUSTOMVALUE2 = "customValue2";
		public static final String CUSTOMVALUE3 = "customValue3";
		public static final String CUSTOMVALUE4 = "customValue4";
		public static final String CUSTOMVALUE5 = "customValue5";
		public static final String CUSTOMVALUE6 = "customValue6";
		public static final String CUSTOMVALUE7 = "customValue7";
		public static final String CUSTOMVALUE8 = "customValue8";
		public static final String CUSTOMVALUE9 = "customValue9";
		public static final String CUSTOMVALUE10 = "customValue10";
		public static final String CUSTOMVALUE11 = "customValue11";
		public static final String CUSTOMVALUE12 = "customValue12";
		public static final String CUSTOMVALUE13 = "customValue13";
		public static final String CUSTOMVALUE14 = "customValue14";
		public static final String CUSTOMVALUE15 = "customValue15";
		public static final String CUSTOMVALUE16 = "customValue16";
		public static final String CUSTOMVALUE17 = "customValue17";
		public static final String CUSTOMVALUE18 = "customValue18";
		public static final String CUSTOMVALUE19 = "customValue19";	
		public static final String CUSTOMVALUE20 = "customValue20";
		
		/**
		 * Still occupies position 126 in FIELDS_ALL; removing it from that array would shift every
		 * later COL_ index.
		 */
		@Deprecated
		public static final String PICTUREFILESQUARE = "pictureFileSquare";
		public static final String MULTICATEGORY = "multiCategory";
		public static final String PRIVATE = "private";
		public static final String WIRELESSID = "wirelessID";
		public static final String RINGTONEID = "ringtoneID";
		public static final String MODIFIED_FOR_ANDROID = "modifiedForAndroid";
		public static final String ANDROID_ACCOUNT_NAME = "androidAccountName";
		public static final String ANDROID_ACCOUNT_TYPE = "androidAccountType";
		public static final String MULTICONTACTIDS = "multiContactIds";
		public static final String MULTICONTACTNAMES = "multiContactNames";
		/**
		 * Codes are named by HASNOTE_UNDEFINED, HASNOTE_YES and HASNOTE_NO in the outer class, and
		 * 0 is also the column default.
		 */
		public static final String HASNOTE = "hasNote"; // 0 = unknown, 1 = has note, 2 = no note
		/**
		 * Holds an OR of the outer HASHISTORY_ flags; test a flag with hasHistory rather than by
		 * equality, since several can be set at once.
		 */
		public static final String HASHISTORY = "hasHistory"; // Bit field
		public static final String DEPARTMENT = "department";
		public static final String PHONE_DISPLAY = "phoneDisplay";
		public static final String HASATTACHMENT = "hasAttachment";
		/**
		 * Three parallel sets of text, id and time columns share the suffixes A, D and T; the time
		 * columns default to 0, which equals NEXTACTION_TIME_NOTSET.
		 */
		public static final String NEXTACTION_TEXT_A = "nextActionTextA";
		public static final String NEXTACTION_TEXT_D = "nextActionTextD";
		public static final String NEXTACTION_TEXT_T = "nextActionTextT";
		public static final String NEXTACTION_ID_A = "nextActionIDA";
		public static final String NEXTACTION_ID_D = "nextActionIDD";
		public static final String NEXTACTION_ID_T = "nextActionIDT";
		public static final String NEXTACTION_TIME_A = "nextActionTimeA";
		public static final String NEXTACTION_TIME_D = "nextActionTimeD";
		public static final String NEXTACTION_TIME_T = "nextActionTimeT";
		/**
		 * getSearchName produces values in this form (accents stripped by convertAccents, then
		 * lower-cased), so a search term compared against this column needs the same treatment to
		 * match.
		 */
		public static final String SEARCH_NAME = "searchName"; // Name with accents removed for better search
		/**
		 * getSearchCompany produces values in this form, the same way getSearchName does for
		 * names.
		 */
		public static final String SEARCH_COMPANY = "searchCompany"; // Company with accents removed for better search
		public static final String MULTICONTACTEMAILS = "multiContactEmails";
		/**
		 * INTEGER defaulting to 0; getSortOrder case 10 sorts by it.
		 */
		public static final String CREATEDATE = "createDate"; // Time created
		public static final String ASSISTANT_NAME = "assistantName";
		public static final String HOURS_JSON = "hoursJSON";
		public static final String TIMEZONE = "timezone";
		public static final String USERID = "userID";
		public static final String CLX_DELETED = "clxdeleted"; // 0 for not deleted, 1 if deleted

		/**
		 * Positions of each name in FIELDS_ALL. COL_ID is the inherited _ID at 0, while the ID
		 * column is COL_ID2 at 14. Any change to the order of FIELDS_ALL must be mirrored here and
		 * in the get*Col offsets.
		 */
		public static final short COL_ID = 0;
		public static final short COL_CATEGORY = 1;
		public static final short COL_DISPLAYTEXT = 2;
		public static final short COL_EMAILCUSTOMLABEL1 = 3;
		public static final short COL_EMAILCUSTOMLABEL2 = 4;
		public static final short COL_EMAILCUSTOMLABEL3 = 5;
		public static final short COL_EMAILLABEL1 = 6;
		public static final short COL_EMAILLABEL2 = 7;
		public static final short COL_EMAILLABEL3 = 8;
		public static final short COL_EMAILVALUE1 = 9;
		public static final short COL_EMAILVALUE2 = 10;
		public static final short COL_EMAILVALUE3 = 11;
		public static final short COL_EXTERNAL_ID = 12;
		public static final short COL_FIRSTNAME = 13;
		public static final short COL_ID2 = 14;
		public static final short COL_LASTNAME = 15;
		public static final short COL_MIDDLENAME = 16;
		public static final short COL_MODIFIED_HH = 17;
		public static final short COL_MODIFIED_PC = 18;
		public static final short COL_NICKNAME = 19;
		/**
		 * Phone slots take three consecutive blocks of ten: custom labels 20–29, labels 30–39 and
		 * values 40–49, matching getPhoneCustomLabelCol, getPhoneLabelCol and getPhoneValueCol.
		 */
		public static final short COL_PHONECUSTOMLABEL1 = 20;
		public static final short COL_PHONECUSTOMLABEL2 = 21;
		public static final short COL_PHONECUSTOMLABEL3 = 22;
		public static final short COL_PHONECUSTOMLABEL4 = 23;
		public static final short COL_PHONECUSTOMLABEL5 = 24;
		public static final short COL_PHONECUSTOMLABEL6 = 25;
		public static final short COL_PHONECUSTOMLABEL7 = 26;
		public static final short COL_PHONECUSTOMLABEL8 = 27;
		public static final short COL_PHONECUSTOMLABEL9 = 28;
		public static final short COL_PHONECUSTOMLABEL10 = 29;
		public static final short COL_PHONELABEL1 = 30;
		public static final short COL_PHONELABEL2 = 31;
		public static final short COL_PHONELABEL3 = 32;
		public static final short COL_PHONELABEL4 = 33;
		public static final short COL_PHONELABEL5 = 34;
		public static final short COL_PHONELABEL6 = 35;
		public static final short COL_PHONELABEL7 = 36;
		public static final short COL_PHONELABEL8 = 37;
		public static final short COL_PHONELABEL9 = 38;
		public static final short COL_PHONELABEL10 = 39;
		public static final short COL_PHONEVALUE1 = 40;
		public static final short COL_PHONEVALUE2 = 41;
		public static final short COL_PHONEVALUE3 = 42;
		public static final short COL_PHONEVALUE4 = 43;
		public static final short COL_PHONEVALUE5 = 44;
		public static final short COL_PHONEVALUE6 = 45;
		public static final short COL_PHONEVALUE7 = 46;
		public static final short COL_PHONEVALUE8 = 47;
		public static final short COL_PHONEVALUE9 = 48;
		public static final short COL_PHONEVALUE10 = 49;
		public static final short COL_PREFIX = 50;
		public static final short COL_RECORD_TYPE = 51;
		public static final short COL_SUFFIX = 52;
		/**
		 * Address kinds city to zip occupy 53–76 in blocks of three, one entry per slot.
		 */
		public static final short COL_ADDRESSCITY1 = 53;
		public static final short COL_ADDRESSCITY2 = 54;
		public static final short COL_ADDRESSCITY3 = 55;
		public static final short COL_ADDRESSCOUNTRY1 = 56;
		public static final short COL_ADDRESSCOUNTRY2 = 57;
		public static final short COL_ADDRESSCOUNTRY3 = 58;
		public static final short COL_ADDRESSCUSTOMLABEL1 = 59;
		public static final short COL_ADDRESSCUSTOMLABEL2 = 60;
		public static final short COL_ADDRESSCUSTOMLABEL3 = 61;
		public static final short COL_ADDRESSFREEFORMADDRESS1 = 62;
		public static final short COL_ADDRESSFREEFORMADDRESS2 = 63;
		public static final short COL_ADDRESSFREEFORMADDRESS3 = 64;
		public static final short COL_ADDRESSLABEL1 = 65;
		public static final short COL_ADDRESSLABEL2 = 66;
		public static final short COL_ADDRESSLABEL3 = 67;
		public static final short COL_ADDRESSSTATE1 = 68;
		public static final short COL_ADDRESSSTATE2 = 69;
		public static final short COL_ADDRESSSTATE3 = 70;
		public static final short COL_ADDRESSSTREETADDRESS1 = 71;
		public static final short COL_ADDRESSSTREETADDRESS2 = 72;
		public static final short COL_ADDRESSSTREETADDRESS3 = 73;
		public static final short COL_ADDRESSZIPCODE1 = 74;
		public static final short COL_ADDRESSZIPCODE2 = 75;
		public static final short COL_ADDRESSZIPCODE3 = 76;
		public static final short COL_COMPANYNAME = 77;		
		public static final short COL_JOBTITLE = 78;	
		public static final short COL_NOTES = 79;
		public static final short COL_IMCUSTOMLABEL1 = 80;
		public static final short COL_IMCUSTOMLABEL2 = 81;
		public static final short COL_IMCUSTOMLABEL3 = 82;
		public static final short COL_IMLABEL1 = 83;
		public static final short COL_IMLABEL2 = 84;
		public static final short COL_IMLABEL3 = 85;
		public static final short COL_IMSERVICEPROTOCOL1 = 86;
		public static final short COL_IMSERVICEPROTOCOL2 = 87;
		public static final short COL_IMSERVICEPROTOCOL3 = 88;
		public static final short COL_IMVALUE1 = 89;
		public static final short COL_IMVALUE2 = 90;
		public static final short COL_IMVALUE3 = 91;
		public static final short COL_URLLABEL1 = 92;
		public static final short COL_URLLABEL2 = 93;
		public static final short COL_URLLABEL3 = 94;
		public static final short COL_URLURL1 = 95;
		public static final short COL_URLURL2 = 96;
		public static final short COL_URLURL3 = 97;
		public static final short COL_URLLABELVALUE1 = 98;
		public static final short COL_URLLABELVALUE2 = 99;
		public static final short COL_URLLABELVALUE3 = 100;
		public static final short COL_VERSION = 101;
		public static final short COL_FULLNAME = 102;
		public static final short COL_PICTUREFILE = 103;
		public static final short COL_CHILDREN = 104;
		public static final short COL_BIRTHDAY = 105;
		public static final short COL_ANNIVERSARY = 106;
		public static final short COL_SPOUSE = 107;
		/**
		 * Only custom slots 1–9 live here (names 108–116, values 117–125); slots 10–20 follow at
		 * 173–194.
		 */
		public static final short COL_CUSTOMNAME1 = 108;
		public static final short COL_CUSTOMNAME2 = 109;
		public static final short COL_CUSTOMNAME3 = 110;
		public static final short COL_CUSTOMNAME4 = 111;
		public static final short COL_CUSTOMNAME5 = 112;
		public static final short COL_CUSTOMNAME6 = 113;
		public static final short COL_CUSTOMNAME7 = 114;
		public static final short COL_CUSTOMNAME8 = 115;
		public static final short COL_CUSTOMNAME9 = 116;
		public static final short COL_CUSTOMVALUE1 = 117;
		public static final short COL_CUSTOMVALUE2 = 118;
		public static final short COL_CUSTOMVALUE3 = 119;
		public static final short COL_CUSTOMVALUE4 = 120;
		public static final short COL_CUSTOMVALUE5 = 121;
		public static final short COL_CUSTOMVALUE6 = 122;
		public static final short COL_CUSTOMVALUE7 = 123;
		public static final short COL_CUSTOMVALUE8 = 124;
		public static final short COL_CUSTOMVALUE9 = 125;
		public static final short COL_PICTUREFILESQUARE = 126;
		public static final short COL_MULTICATEGORY = 127;
		public static final short COL_PRIVATE = 128;
		public static final short COL_WIRELESSID = 129;
		public static final short COL_RINGTONEID = 130;
		public static final short COL_MODIFIED_FOR_ANDROID = 131;
		public static final short COL_ANDROID_ACCOUNT_NAME = 132;
		public static final short COL_ANDROID_ACCOUNT_TYPE = 133;
		public static final short COL_MULTICONTACTIDS = 134;
		public static final short COL_MULTICONTACTNAMES = 135;
		public static final short COL_HASNOTE = 136; 
		public static final short COL_HASHISTORY = 137;
		public static final short COL_DEPARTMENT = 138;
		/**
		 * The coordinate and map columns of the address slots sit here, away from the other
		 * address kinds, with COL_PHONEDISPLAY (145) between latitude and map type; this gap is
		 * why getAddressMapTypeCol adds 145 while getAddressLatitudeCol adds 141.
		 */
		public static final short COL_ADDRESSLONGITUDE1 = 139;
		public static final short COL_ADDRESSLONGITUDE2 = 140;
		public static final short COL_ADDRESSLONGITUDE3 = 141;
		public static final short COL_ADDRESSLATITUDE1 = 142;
		public static final short COL_ADDRESSLATITUDE2 = 143;
		public static final short COL_ADDRESSLATITUDE3 = 144;
		public static final short COL_PHONEDISPLAY = 145;
		public static final short COL_ADDRESSMAPTYPE1 = 146;
		public static final short COL_ADDRESSMAPTYPE2 = 147;
		public static final short COL_ADDRESSMAPTYPE3 = 148;
		public static final short COL_ADDRESSMAPFILE1 = 149;
		public static final short COL_ADDRESSMAPFILE2 = 150;
		public static final short COL_ADDRESSMAPFILE3 = 151;
		public static final short COL_ADDRESSMAPFILE_OTHER1 = 152;
		public static final short COL_ADDRESSMAPFILE_OTHER2 = 153;
		public static final short COL_ADDRESSMAPFILE_OTHER3 = 154;
		public static final short COL_HASATTACHMENT = 155;
		public static final short COL_NEXTACTION_TEXT_A = 156;
		public static final short COL_NEXTACTION_TEXT_D = 157;
		public static final short COL_NEXTACTION_TEXT_T = 158;
		public static final short COL_NEXTACTION_ID_A = 159;
		public static final short COL_NEXTACTION_ID_D = 160;
		public static final short COL_NEXTACTION_ID_T = 161;
		public static final short COL_NEXTACTION_TIME_A = 162;
		public static final short COL_NEXTACTION_TIME_D = 163;
		public static final short COL_NEXTACTION_TIME_T = 164;
		public static final short COL_SEARCH_NAME = 165;
		public static final short COL_SEARCH_COMPANY = 166;
		public static final short COL_MULTICONTACTEMAILS = 167;
		public static final short COL_CREATEDATE = 168;
		public static final short COL_ASSISTANT_NAME = 169;
		public static final short COL_HOURS_JSON = 170;
		public static final short COL_TIMEZONE = 171;
		public static final short COL_USERID = 172;
		/**
		 * Custom slots 10–20 were placed after every other column, names 173–183 and values
		 * 184–194, so getCustomNameCol and getCustomValueCol switch offsets at slot 10.
		 */
		public static final short COL_CUSTOMNAME10 = 173;
		public static final short COL_CUSTOMNAME11 = 174;
		public static final short COL_CUSTOMNAME12 = 175;
		public static final short COL_CUSTOMNAME13 = 176;
		public static final short COL_CUSTOMNAME14 = 177;
		public static final short COL_CUSTOMNAME15 = 178;
		public static final short COL_CUSTOMNAME16 = 179;
		public static final short COL_CUSTOMNAME17 = 180;
		public static final short COL_CUSTOMNAME18 = 181;
		public static final short COL_CUSTOMNAME19 = 182;
		public static final short COL_CUSTOMNAME20 = 183;
		public static final short COL_CUSTOMVALUE10 = 184;
		public static final short COL_CUSTOMVALUE11 = 185;
		public static final short COL_CUSTOMVALUE12 = 186;
		public static final short COL_CUSTOMVALUE13 = 187;
		public static final short COL_CUSTOMVALUE14 = 188;
		public static final short COL_CUSTOMVALUE15 = 189;
		public static final short COL_CUSTOMVALUE16 = 190;
		public static final short COL_CUSTOMVALUE17 = 191;
		public static final short COL_CUSTOMVALUE18 = 192;
		public static final short COL_CUSTOMVALUE19 = 193;
		public static final short COL_CUSTOMVALUE20 = 194;

		/**
		 * Name prefixes; the string helpers append a 1-based slot number, so PREFIX_PHONE_VALUE
		 * with 3 gives "phoneValue3".
		 */
		public static final String PREFIX_PHONE_CUSTOM_LABEL = "phoneCustomLabel";
		public static final String PREFIX_PHONE_LABEL = "phoneLabel";
		public static final String PREFIX_PHONE_VALUE = "phoneValue";
		public static final String PREFIX_EMAIL_CUSTOM_LABEL = "emailCustomLabel";
		public static final String PREFIX_EMAIL_LABEL = "emailLabel";
		public static final String PREFIX_EMAIL_VALUE = "emailValue";
		public static final String PREFIX_ADDRESS_CITY = "addrCity";
		public static final String PREFIX_ADDRESS_COUNTRY = "addrCountry";
		public static final String PREFIX_ADDRESS_CUSTOM_LABEL = "addrCustomLabel";
		public static final String PREFIX_ADDRESS_FREEFORM_ADDRESS = "addrFreeformAddress";
		public static final String PREFIX_ADDRESS_LABEL = "addrLabel";
		public static final String PREFIX_ADDRESS_STATE = "addrState";
		public static final String PREFIX_ADDRESS_STREET_ADDRESS = "addrStreetAddress";
		public static final String PREFIX_ADDRESS_ZIP_CODE = "addrZipCode";
		public static final String PREFIX_IM_CUSTOM_LABEL = "imCustomLabel";
		public static final String PREFIX_IM_LABEL = "imLabel";
		public static final String PREFIX_IM_SERVICE_PROTOCOL = "imServiceProtocol";
		public static final String PREFIX_IM_VALUE = "imValue";
		public static final String PREFIX_URL_LABEL = "urlLabel";
		public static final String PREFIX_URL_URL = "urlURL";
		public static final String PREFIX_URL_LABEL_VALUE = "urlLabelValue";
		public static final String PREFIX_CUSTOM_NAME = "customName";
		public static final String PREFIX_CUSTOM_VALUE = "customValue";
		public static final String PREFIX_ADDRESS_LONGITUDE = "addrLong";
		public static final String PREFIX_ADDRESS_LATITUDE = "addrLat";
		public static final String PREFIX_ADDRESS_MAP_TYPE = "addrMapType";
		public static final String PREFIX_ADDRESS_MAP_FILE = "addrMapFile";
		public static final String PREFIX_ADDRESS_MAP_FILE_OTHER = "addrMapFileOther";
		/**
		 * Positions within FIELDS_IDLIST, not FIELDS_ALL; they are valid only for a cursor queried
		 * with that shorter projection.
		 */
		public static final short COL_IDLIST_ID = 0;
		public static final short COL_IDLIST_ID2 = 1;
		public static final short COL_IDLIST_CLX_DELETED = 2;
		public static final short COL_IDLIST_MODIFIED_PC = 3;
		public static final short COL_IDLIST_VERSION = 4;
		public static final short COL_IDLIST_CATEGORY = 5;
		public static final short COL_IDLIST_MULTICATEGORY = 6;
		public static final short COL_IDLIST_WIRELESSID = 7;
		public static final short COL_IDLIST_MODIFIED_HH = 8;
		public static final short COL_IDLIST_MODIFIED_FOR_ANDROID_COL = 9;
		public static final short COL_IDLIST_ANDROID_ACCOUNT_NAME_COL = 10;
		public static final short COL_IDLIST_ANDROID_ACCOUNT_TYPE_COL = 11;

		/**
		 * Slot counts per group. Loops run from 1 to the maximum inclusive, and each count must
		 * agree with the numbered columns defined above and in CREATE_TABLE.
		 */
		public static final short CONTACT_PHONE_MAX = 10;
		public static final short CONTACT_EMAIL_MAX = 3;
		public static final short CONTACT_ADDRESS_MAX = 3;
		public static final short CONTACT_IM_MAX = 3;
		public static final short CONTACT_URL_MAX = 3;
		public static final short CONTACT_CUSTOM_MAX = 20;

	    /**
	     * Short projection of identity, deletion flag, timestamps, version, category, wireless id
	     * and account columns, read through the COL_IDLIST_ indexes in the same order.
	     */
	    public final static String[] FIELDS_IDLIST =
		{
			_ID,
			ID,
			CLX_DELETED,
			MODIFIED_PC,
			VERSION,
			CATEGORY,
			MULTICATEGORY,
			WIRELESSID,
			MODIFIED_HH,
			MODIFIED_FOR_ANDROID,
			ANDROID_ACCOUNT_NAME,
			ANDROID_ACCOUNT_TYPE
		};		
		
	    /**
	     * Full projection whose order defines every COL_ index and every offset in the get*Col
	     * helpers. It starts with _ID rather than AUTOID and follows its own order rather than
	     * that of CREATE_TABLE; inserting or removing an entry anywhere but the end shifts every
	     * later index.
	     */
	    public final static String[] FIELDS_ALL =
		{
			_ID,
			CATEGORY,
			DISPLAYTEXT,
			EMAILCUSTOMLABEL1,
			EMAILCUSTOMLABEL2,
			EMAILCUSTOMLABEL3,
			EMAILLABEL1,
			EMAILLABEL2,
			EMAILLABEL3,
			EMAILVALUE1,
			EMAILVALUE2,
			EMAILVALUE3,
			EXTERNAL_ID,
			FIRSTNAME,
			ID,
			LASTNAME,
			MIDDLENAME,
			MODIFIED_HH,
			MODIFIED_PC,
			NICKNAME,
			PHONECUSTOMLABEL1,
			PHONECUSTOMLABEL2,
			PHONECUSTOMLABEL3,
			PHONECUSTOMLABEL4,
			PHONECUSTOMLABEL5,
			PHONECUSTOMLABEL6,
			PHONECUSTOMLABEL7,
			PHONECUSTOMLABEL8,
			PHONECUSTOMLABEL9,
			PHONECUSTOMLABEL10,
			PHONELABEL1,
			PHONELABEL2,
			PHONELABEL3,
			PHONELABEL4,
			PHONELABEL5,
			PHONELABEL6,
			PHONELABEL7,
			PHONELABEL8,
			PHONELABEL9,
			PHONELABEL10,
			PHONEVALUE1,
			PHONEVALUE2,
			PHONEVALUE3,
			PHONEVALUE4,
			PHONEVALUE5,
			PHONEVALUE6,
			PHONEVALUE7,
			PHONEVALUE8,
			PHONEVALUE9,
			PHONEVALUE10,
			PREFIX,
			RECORD_TYPE,
			SUFFIX,
			ADDRESSCITY1,
			ADDRESSCITY2,
			ADDRESSCITY3,
			ADDRESSCOUNTRY1,
			ADDRESSCOUNTRY2,
			ADDRESSCOUNTRY3,
			ADDRESSCUSTOMLABEL1,
			ADDRESSCUSTOMLABEL2,
			ADDRESSCUSTOMLABEL3,
			ADDRESSFREEFORMADDRESS1,
			ADDRESSFREEFORMADDRESS2,
			ADDRESSFREEFORMADDRESS3,
			ADDRESSLABEL1,
			ADDRESSLABEL2,
			ADDRESSLABEL3,
			ADDRESSSTATE1,
			ADDRESSSTATE2,
			ADDRESSSTATE3,
			ADDRESSSTREETADDRESS1,
			ADDRESSSTREETADDRESS2,
			ADDRESSSTREETADDRESS3,
			ADDRESSZIPCODE1,
			ADDRESSZIPCODE2,
			ADDRESSZIPCODE3,
			COMPANYNAME,
			JOBTITLE,
			NOTES,
			IMCUSTOMLABEL1,
			IMCUSTOMLABEL2,
			IMCUSTOMLABEL3,
			IMLABEL1,
			IMLABEL2,
			IMLABEL3,
			IMSERVICEPROTOCOL1,
			IMSERVICEPROTOCOL2,
			IMSERVICEPROTOCOL3,
			IMVALUE1,
			IMVALUE2,
			IMVALUE3,
			URLLABEL1,
			URLLABEL2,
			URLLABEL3,
			URLURL1,
			URLURL2,
			URLURL3,
			URLLABELVALUE1,
			URLLABELVALUE2,
			URLLABELVALUE3,
			VERSION,
			FULLNAME,
			PICTUREFILE,
			CHILDREN,
			BIRTHDAY,
			ANNIVERSARY,
			SPOUSE,
			CUSTOMNAME1,
			CUSTOMNAME2,
			CUSTOMNAME3,
			CUSTOMNAME4,
			CUSTOMNAME5,
			CUSTOMNAME6,
			CUSTOMNAME7,
			CUSTOMNAME8,
			CUSTOMNAME9,
			CUSTOMVALUE1,
			CUSTOMVALUE2,
			CUSTOMVALUE3,
			CUSTOMVALUE4,
			CUSTOMVALUE5,
			CUSTOMVALUE6,
			CUSTOMVALUE7,
			CUSTOMVALUE8,
			CUSTOMVALUE9,
			PICTUREFILESQUARE,
			MULTICATEGORY,
			PRIVATE,
			WIRELESSID,
			RINGTONEID,
			MODIFIED_FOR_ANDROID,
			ANDROID_ACCOUNT_NAME,
			ANDROID_ACCOUNT_TYPE,
			MULTICONTACTIDS,
			MULTICONTACTNAMES,
			HASNOTE,
			HASHISTORY,
			DEPARTMENT,
			ADDRESSLONGITUDE1,
			ADDRESSLONGITUDE2,
			ADDRESSLONGITUDE3,
			ADDRESSLATITUDE1,
			ADDRESSLATITUDE2,
			ADDRESSLATITUDE3,
			PHONE_DISPLAY,
			ADDRESSMAPTYPE1,
			ADDRESSMAPTYPE2,
			ADDRESSMAPTYPE3,
			ADDRESSMAPFILE1,
			ADDRESSMAPFILE2,
			ADDRESSMAPFILE3,
			ADDRESSMAPFILE_OTHER1,
			ADDRESSMAPFILE_OTHER2,
			ADDRESSMAPFILE_OTHER3,
			HASATTACHMENT,
			NEXTACTION_TEXT_A,
			NEXTACTION_TEXT_D,
			NEXTACTION_TEXT_T,
			NEXTACTION_ID_A,
			NEXTACTION_ID_D,
			NEXTACTION_ID_T,
			NEXTACTION_TIME_A,
			NEXTACTION_TIME_D,
			NEXTACTION_TIME_T,
			SEARCH_NAME,
			SEARCH_COMPANY,
			MULTICONTACTEMAILS,
			CREATEDATE,
			ASSISTANT_NAME,
			HOURS_JSON,
			TIMEZONE,
			USERID,
			CUSTOMNAME10,
			CUSTOMNAME11,
			CUSTOMNAME12,
			CUSTOMNAME13,
			CUSTOMNAME14,
			CUSTOMNAME15,
			CUSTOMNAME16,
			CUSTOMNAME17,
			CUSTOMNAME18,
			CUSTOMNAME19,
			CUSTOMNAME20,
			CUSTOMVALUE10,
			CUSTOMVALUE11,
			CUSTOMVALUE12,
			CUSTOMVALUE13,
			CUSTOMVALUE14,
			CUSTOMVALUE15,
			CUSTOMVALUE16,
			CUSTOMVALUE17,
			CUSTOMVALUE18,
			CUSTOMVALUE19,
			CUSTOMVALUE20
			};
	
		/**
		 * Tells whether a FIELDS_ALL position belongs to any of the three address slots by
		 * comparing it with each address column helper for slots 1 to 3. For example, 75 equals
		 * getAddressZipCodeCol(2) and yields true, while 77 (company) yields false. The map-type
		 * columns 146–148 are not among the comparisons, so they yield false.
		 */
		public static boolean isAddressColumn(int lCol)
		{
			for (int lIndex = 1; lIndex<=CONTACT_ADDRESS_MAX; lIndex++)
			{
				if(lCol==getAddressCityCol(lIndex) ||
					lCol==getAddressCountryCol(lIndex) ||
					lCol==getAddressCustomLabelCol(lIndex) ||
					lCol==getAddressFreeformAddressCol(lIndex) ||
					lCol==getAddressLabelCol(lIndex) || 
					lCol==getAddressLatitudeCol(lIndex) ||
					lCol==getAddressLongitudeCol(lIndex) ||
					lCol==getAddressMapFileCol(lIndex) ||
					lCol==getAddressMapFileOtherCol(lIndex) ||
					lCol==getAddressStateCol(lIndex) || 
					lCol==getAddressStreetAddressCol(lIndex) ||
					lCol==getAddressZipCodeCol(lIndex))
					return true;
			}

			return false;
		}
		
		/**
		 * Column-name builders for the email slots; the slot number is appended without a range
		 * check, so 4 gives "emailValue4", a name CREATE_TABLE never defines.
		 */
		public static String getEmailCustomLabel(int lIndex){return PREFIX_EMAIL_CUSTOM_LABEL + lIndex;}
		public static String getEmailLabel(int lIndex){return PREFIX_EMAIL_LABEL + lIndex;}
		public static String getEmailValue(int lIndex){return PREFIX_EMAIL_VALUE + lIndex;}
		
		/**
		 * Slot to FIELDS_ALL position: slot 1 maps to 3, 6 and 9 for custom label, label and
		 * value, and slot 3 maps to 5, 8 and 11.
		 */
		public static short getEmailCustomLabelCol(int lIndex){return (short) (lIndex+2);}
		public static short getEmailLabelCol(int lIndex){return (short) (lIndex+5);}
		public static short getEmailValueCol(int lIndex){return (short) (lIndex+8);}
		
		/**
		 * Phone column names for slots 1 to CONTACT_PHONE_MAX, built the same way as the email
		 * names.
		 */
		public static String getPhoneCustomLabel(int lIndex){return PREFIX_PHONE_CUSTOM_LABEL + lIndex;}
		public static String getPhoneLabel(int lIndex){return PREFIX_PHONE_LABEL + lIndex;}
		public static String getPhoneValue(int lIndex){return PREFIX_PHONE_VALUE + lIndex;}
		
		/**
		 * Offsets 19, 29 and 39 turn slot 1 into positions 20, 30 and 40, and slot 10 into 29, 39
		 * and 49.
		 */
		public static short getPhoneCustomLabelCol(int lIndex){return (short) (lIndex+19);}
		public static short getPhoneLabelCol(int lIndex){return (short) (lIndex+29);}
		public static short getPhoneValueCol(int lIndex){return (short) (lIndex+39);}
		
		/**
		 * Address column names for slots 1–3; longitude and latitude use the short prefixes
		 * addrLong and addrLat.
		 */
		public static String getAddressCity(int lIndex){return PREFIX_ADDRESS_CITY + lIndex;}
		public static String getAddressCountry(int lIndex){return PREFIX_ADDRESS_COUNTRY + lIndex;}
		public static String getAddressCustomLabel(int lIndex){return PREFIX_ADDRESS_CUSTOM_LABEL + lIndex;}
		public static String getAddressFreeFormAddress(int lIndex){return PREFIX_ADDRESS_FREEFORM_ADDRESS + lIndex;}
		public static String getAddressLabel(int lIndex){return PREFIX_ADDRESS_LABEL + lIndex;}
		public static String getAddressState(int lIndex){return PREFIX_ADDRESS_STATE + lIndex;}
		public static String getAddressStreetAddress(int lIndex){return PREFIX_ADDRESS_STREET_ADDRESS + lIndex;}
		public static String getAddressZipCode(int lIndex){return PREFIX_ADDRESS_ZIP_CODE + lIndex;}
		public static String getAddressLongitude(int lIndex){return PREFIX_ADDRESS_LONGITUDE + lIndex;}
		public static String getAddressLatitude(int lIndex){return PREFIX_ADDRESS_LATITUDE + lIndex;}
		public static String getAddressMapType(int lIndex){return PREFIX_ADDRESS_MAP_TYPE + lIndex;}
		public static String getAddressMapFile(int lIndex){return PREFIX_ADDRESS_MAP_FILE + lIndex;}
		public static String getAddressMapFileOther(int lIndex){return PREFIX_ADDRESS_MAP_FILE_OTHER + lIndex;}
		
		/**
		 * The first eight address kinds use offsets 52 to 73 in steps of three: slot 2 city is 54
		 * and slot 3 zip is 76.
		 */
		public static short getAddressCityCol(int lIndex){return (short) (lIndex+52);}
		public static short getAddressCountryCol(int lIndex){return (short) (lIndex+55);}
		public static short getAddressCustomLabelCol(int lIndex){return (short) (lIndex+58);}
		public static short getAddressFreeformAddressCol(int lIndex){return (short) (lIndex+61);}
		public static short getAddressLabelCol(int lIndex){return (short) (lIndex+64);}
		public static short getAddressStateCol(int lIndex){return (short) (lIndex+67);}
		public static short getAddressStreetAddressCol(int lIndex){return (short) (lIndex+70);}
		public static short getAddressZipCodeCol(int lIndex){return (short) (lIndex+73);}
		/**
		 * Coordinate and map kinds use the second range: slot 1 longitude is 139, latitude 142,
		 * map type 146, map file 149 and other map file 152; the jump from 141 to 145 skips
		 * COL_PHONEDISPLAY.
		 */
		public static short getAddressLongitudeCol(int lIndex){return (short) (lIndex+138);}
		public static short getAddressLatitudeCol(int lIndex){return (short) (lIndex+141);}
		public static short getAddressMapTypeCol(int lIndex){return (short) (lIndex+145);}
		public static short getAddressMapFileCol(int lIndex){return (short) (lIndex+148);}
		public static short getAddressMapFileOtherCol(int lIndex){return (short) (lIndex+151);}

		/**
		 * IM column names for slots 1 to CONTACT_IM_MAX.
		 */
		public static String getIMCustomLabel(int lIndex){return PREFIX_IM_CUSTOM_LABEL + lIndex;}
		public static String getIMLabel(int lIndex){return PREFIX_IM_LABEL + lIndex;}
		public static String getIMServiceProtocol(int lIndex){return PREFIX_IM_SERVICE_PROTOCOL + lIndex;}
		public static String getIMValue(int lIndex){return PREFIX_IM_VALUE + lIndex;}
		
		/**
		 * IM offsets 79, 82, 85 and 88 give slot 1 positions 80, 83, 86 and 89.
		 */
		public static short getIMCustomLabelCol(int lIndex){return (short) (lIndex+79);}
		public static short getIMLabelCol(int lIndex){return (short) (lIndex+82);}
		public static short getIMServiceProtocolCol(int lIndex){return (short) (lIndex+85);}
		public static short getIMValueCol(int lIndex){return (short) (lIndex+88);}

		public static String getURLLabel(int lIndex){return PREFIX_URL_LABEL + lIndex;}
		public static String getURLURL(int lIndex){return PREFIX_URL_URL + lIndex;}
		public static String getURLLabelValue(int lIndex){return PREFIX_URL_LABEL_VALUE + lIndex;}	

		/**
		 * URL offsets give slot 1 positions 92, 95 and 98, and slot 3 positions 94, 97 and 100.
		 */
		public static short getURLLabelCol(int lIndex){return (short) (lIndex+91);}
		public static short getURLURLCol(int lIndex){return (short) (lIndex+94);}
		public static short getURLLabelValueCol(int lIndex){return (short) (lIndex+97);}	
 	 
		/**
		 * Slot numbers are not zero-padded, so slot 10 gives "customName10", matching
		 * CUSTOMNAME10.
		 */
		public static String getCustomName(int lIndex){return PREFIX_CUSTOM_NAME + lIndex;}
		public static String getCustomValue(int lIndex){return PREFIX_CUSTOM_VALUE + lIndex;}
		
		/**
		 * Splits at slot 10 because custom slots 1–9 and 10–20 lie in separate FIELDS_ALL ranges:
		 * slot 9 gives 9+107 = 116, slot 10 gives 10+163 = 173, and slot 20 gives 183.
		 */
		public static short getCustomNameCol(int lIndex)
		{
			if(lIndex<10)
				return (short) (lIndex+107);
			else
				return (short) (lIndex+163);
		}
		/**
		 * Same split for values: slot 9 gives 125, slot 10 gives 184 and slot 20 gives 194.
		 */
		public static short getCustomValueCol(int lIndex)
		{
			if(lIndex<10)
				return (short) (lIndex+116);
			else
				return (short) (lIndex+174);
		}	
    }
	
	/**
	 * Sentinel values for the next-action time columns. NOTSET equals the 0 those columns receive
	 * by default, while the two negative values can never come from that default.
	 */
	public static final long NEXTACTION_TIME_NOTSUPPORTED = -1;
	public static final long NEXTACTION_TIME_NORECORD = -2;
	public static final long NEXTACTION_TIME_NOTSET = 0;
	/**
	 * A plain column and direction with no collation or table prefix, unlike the clauses
	 * getSortOrder builds.
	 */
	public static final String DEFAULT_SORT_ORDER = Fields.LASTNAME + " ASC";


	// Table name
	public static final String TABLE_NAME = "contacts";

	// Content URI for this table
	public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/" + TABLE_NAME);
	
	// The SQL statement to create this table
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" 
	+ Fields.AUTOID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
	+ Fields.ANNIVERSARY + " TEXT DEFAULT '', "
	+ Fields.BIRTHDAY + " TEXT DEFAULT '', "
	+ Fields.CHILDREN + " TEXT DEFAULT '', "
	+ Fields.COMPANYNAME + " TEXT DEFAULT '', "
	+ Fields.DISPLAYTEXT + " TEXT DEFAULT '', "
	+ Fields.EXTERNAL_ID + " TEXT, "
	+ "extraDetails TEXT DEFAULT '', "
	+ Fields.FIRSTNAME + " TEXT DEFAULT '', "
	+ Fields.ID + " TEXT, "	
	+ "imAvatarLoc TEXT DEFAULT '', "
	+ Fields.JOBTITLE + " TEXT DEFAULT '', "
	+ Fields.LASTNAME + " TEXT DEFAULT '', "
	+ Fields.MIDDLENAME + " TEXT DEFAULT '', "
	+ Fields.NICKNAME + " TEXT DEFAULT '', "
	+ Fields.NOTES + " TEXT DEFAULT '', "
	+ Fields.PREFIX + " TEXT DEFAULT '', "
	+ Fields.SPOUSE + " TEXT DEFAULT '', "
	+ Fields.SUFFIX + " TEXT DEFAULT '', "
	+ "url TEXT DEFAULT '', "
	+ Fields.CATEGORY + " TEXT DEFAULT '', "
	+ Fields.MODIFIED_PC + " INTEGER DEFAULT 0, "
	+ Fields.MODIFIED_HH + " INTEGER DEFAULT 0, "
	+ Fields.CLX_DELETED + " INTEGER DEFAULT 0, "
	+ Fields.ADDRESSCITY1 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSCOUNTRY1 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSCUSTOMLABEL1 + " TEXT, "
	+ Fields.ADDRESSFREEFORMADDRESS1 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSLABEL1 + " INTEGER DEFAULT 0, "
	+ Fields.ADDRESSSTATE1 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSSTREETADDRESS1 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSZIPCODE1 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSCITY2 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSCOUNTRY2 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSCUSTOMLABEL2 + " TEXT, "
	+ Fields.ADDRESSFREEFORMADDRESS2 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSLABEL2 + " INTEGER DEFAULT 0, "
	+ Fields.ADDRESSSTATE2 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSSTREETADDRESS2 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSZIPCODE2 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSCITY3 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSCOUNTRY3 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSCUSTOMLABEL3 + " TEXT, "
	+ Fields.ADDRESSFREEFORMADDRESS3 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSLABEL3 + " INTEGER DEFAULT 0, "
	+ Fields.ADDRESSSTATE3 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSSTREETADDRESS3 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSZIPCODE3 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME1 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE1 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME2 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE2 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME3 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE3 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME4 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE4 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME5 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE5 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME6 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE6 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME7 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE7 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME8 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE8 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME9 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE9 + " TEXT DEFAULT '', "
	+ Fields.EMAILCUSTOMLABEL1 + " TEXT DEFAULT '', "
	+ Fields.EMAILLABEL1 + " INTEGER DEFAULT 0, "
	+ Fields.EMAILVALUE1 + " TEXT DEFAULT '', "
	+ Fields.EMAILCUSTOMLABEL2 + " TEXT DEFAULT '', "
	+ Fields.EMAILLABEL2 + " INTEGER DEFAULT 0, "
	+ Fields.EMAILVALUE2 + " TEXT DEFAULT '', "
	+ Fields.EMAILCUSTOMLABEL3 + " TEXT DEFAULT '', "
	+ Fields.EMAILLABEL3 + " INTEGER DEFAULT 0, "
	+ Fields.EMAILVALUE3 + " TEXT DEFAULT '', "
	+ Fields.IMCUSTOMLABEL1 + " TEXT DEFAULT '', "
	+ Fields.IMLABEL1 + " INTEGER DEFAULT 0, "
	+ Fields.IMSERVICEPROTOCOL1 + " INTEGER DEFAULT 0, "
	+ Fields.IMVALUE1 + " TEXT DEFAULT '', "
	+ Fields.IMCUSTOMLABEL2 + " TEXT DEFAULT '', "
	+ Fields.IMLABEL2 + " INTEGER DEFAULT 0, "
	+ Fields.IMSERVICEPROTOCOL2 + " INTEGER DEFAULT 0, "
	+ Fields.IMVALUE2 + " TEXT DEFAULT '', "
	+ Fields.IMCUSTOMLABEL3 + " TEXT DEFAULT '', "
	+ Fields.IMLABEL3 + " INTEGER DEFAULT 0, "
	+ Fields.IMSERVICEPROTOCOL3 + " INTEGER DEFAULT 0, "
	+ Fields.IMVALUE3 + " TEXT DEFAULT '', "
	+ Fields.PHONECUSTOMLABEL1 + " TEXT DEFAULT '', "
	+ Fields.PHONELABEL1 + " INTEGER DEFAULT 0, "
	+ Fields.PHONEVALUE1 + " TEXT DEFAULT '', "
	+ Fields.PHONECUSTOMLABEL2 + " TEXT DEFAULT '', "
	+ Fields.PHONELABEL2 + " INTEGER DEFAULT 0, "
	+ Fields.PHONEVALUE2 + " TEXT DEFAULT '', "
	+ Fields.PHONECUSTOMLABEL3 + " TEXT DEFAULT '', "
	+ Fields.PHONELABEL3 + " INTEGER DEFAULT 0, "
	+ Fields.PHONEVALUE3 + " TEXT DEFAULT '', "
	+ Fields.PHONECUSTOMLABEL4 + " TEXT DEFAULT '', "
	+ Fields.PHONELABEL4 + " INTEGER DEFAULT 0, "
	+ Fields.PHONEVALUE4 + " TEXT DEFAULT '', "
	+ Fields.PHONECUSTOMLABEL5 + " TEXT DEFAULT '', "
	+ Fields.PHONELABEL5 + " INTEGER DEFAULT 0, "
	+ Fields.PHONEVALUE5 + " TEXT DEFAULT '', "
	+ Fields.PHONECUSTOMLABEL6 + " TEXT DEFAULT '', "
	+ Fields.PHONELABEL6 + " INTEGER DEFAULT 0, "
	+ Fields.PHONEVALUE6 + " TEXT DEFAULT '', "
	+ Fields.PHONECUSTOMLABEL7 + " TEXT DEFAULT '', "
	+ Fields.PHONELABEL7 + " INTEGER DEFAULT 0, "
	+ Fields.PHONEVALUE7 + " TEXT DEFAULT '', "
	+ Fields.PHONECUSTOMLABEL8 + " TEXT DEFAULT '', "
	+ Fields.PHONELABEL8 + " INTEGER DEFAULT 0, "
	+ Fields.PHONEVALUE8 + " TEXT DEFAULT '', "
	+ Fields.PHONECUSTOMLABEL9 + " TEXT DEFAULT '', "
	+ Fields.PHONELABEL9 + " INTEGER DEFAULT 0, "
	+ Fields.PHONEVALUE9 + " TEXT DEFAULT '', "
	+ Fields.PHONECUSTOMLABEL10 + " TEXT DEFAULT '', "
	+ Fields.PHONELABEL10 + " INTEGER DEFAULT 0, "
	+ Fields.PHONEVALUE10 + " TEXT DEFAULT '', "
	+ Fields.URLLABEL1 + " TEXT DEFAULT '', "
	+ Fields.URLURL1 + " TEXT DEFAULT '', "
	+ Fields.URLLABEL2 + " TEXT DEFAULT '', "
	+ Fields.URLURL2 + " TEXT DEFAULT '', "
	+ Fields.URLLABEL3 + " TEXT DEFAULT '', "
	+ Fields.URLURL3 + " TEXT DEFAULT '', "
	+ "pictureLocSquare BLOB, "
	+ Fields.RECORD_TYPE + " INTEGER DEFAULT 1, "
	+ Fields.PICTUREFILE + " TEXT, "
	+ "phoneQuickdial1 TEXT, "	
	+ "phoneQuickdial2 TEXT, "	
	+ "phoneQuickdial3 TEXT, "
	+ "phoneQuickdial4 TEXT, "
	+ "phoneQuickdial5 TEXT, "
	+ "phoneQuickdial6 TEXT, "
	+ "phoneQuickdial7 TEXT, "
	+ "phoneQuickdial8 TEXT, "
	+ "phoneQuickdial9 TEXT, "
	+ "phoneQuickdial10 TEXT, "
	+ Fields.PICTUREFILESQUARE + " TEXT, "
	+ Fields.VERSION + " INTEGER DEFAULT 0, "
	+ Fields.URLLABELVALUE1 + " TEXT DEFAULT '', "
	+ Fields.URLLABELVALUE2 + " TEXT DEFAULT '', "
	+ Fields.URLLABELVALUE3 + " TEXT DEFAULT '', "
	+ Fields.FULLNAME + " TEXT DEFAULT '', "
	+ Fields.MULTICATEGORY + " TEXT DEFAULT '', "
	+ Fields.PRIVATE + " INTEGER DEFAULT 0, "
	+ Fields.WIRELESSID + " TEXT DEFAULT '', "
	+ Fields.RINGTONEID + " INTEGER DEFAULT 0, "
	+ Fields.MODIFIED_FOR_ANDROID + " INTEGER DEFAULT 0, "
	+ Fields.ANDROID_ACCOUNT_NAME + " TEXT DEFAULT '',"
	+ Fields.ANDROID_ACCOUNT_TYPE + " TEXT DEFAULT '', "
	+ Fields.MULTICONTACTIDS + " TEXT DEFAULT '', "
	+ Fields.MULTICONTACTNAMES + " TEXT DEFAULT '',"
	+ Fields.HASNOTE + " INTEGER DEFAULT 0, "	
	+ Fields.HASHISTORY + " INTEGER DEFAULT 0, "	
	+ Fields.DEPARTMENT + " TEXT DEFAULT '', "
	+ Fields.ADDRESSLONGITUDE1 + " REAL DEFAULT 0," 
	+ Fields.ADDRESSLATITUDE1 + " REAL DEFAULT 0, "
	+ Fields.ADDRESSLONGITUDE2 + " REAL DEFAULT 0, " 
	+ Fields.ADDRESSLATITUDE2 + " REAL DEFAULT 0, "
	+ Fields.ADDRESSLONGITUDE3 + " REAL DEFAULT 0,"
	+ Fields.ADDRESSLATITUDE3 + " REAL DEFAULT 0, "
	+ Fields.PHONE_DISPLAY + " TEXT DEFAULT '', "
	+ Fields.ADDRESSMAPTYPE1 + " INTEGER DEFAULT 0, "
	+ Fields.ADDRESSMAPTYPE2 + " INTEGER DEFAULT 0,"
	+ Fields.ADDRESSMAPTYPE3 + " INTEGER DEFAULT 0, "
	+ Fields.ADDRESSMAPFILE1 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSMAPFILE2 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSMAPFILE3 + " TEXT DEFAULT '',"
	+ Fields.ADDRESSMAPFILE_OTHER1 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSMAPFILE_OTHER2 + " TEXT DEFAULT '', "
	+ Fields.ADDRESSMAPFILE_OTHER3 + " TEXT DEFAULT '',"
	+ Fields.HASATTACHMENT + " INTEGER DEFAULT 0, "
	+ Fields.NEXTACTION_TEXT_A + " TEXT DEFAULT '', "
	+ Fields.NEXTACTION_TEXT_D + " TEXT DEFAULT '', "
	+ Fields.NEXTACTION_TEXT_T + " TEXT DEFAULT '',"
	+ Fields.NEXTACTION_ID_A + " INTEGER DEFAULT 0, "
	+ Fields.NEXTACTION_ID_D + " INTEGER DEFAULT 0, "
	+ Fields.NEXTACTION_ID_T + " INTEGER DEFAULT 0, "
	+ Fields.NEXTACTION_TIME_A + " INTEGER DEFAULT 0,"
	+ Fields.NEXTACTION_TIME_D + " INTEGER DEFAULT 0, "
	+ Fields.NEXTACTION_TIME_T + " INTEGER DEFAULT 0, "
	+ Fields.SEARCH_NAME + " TEXT DEFAULT '', "
	+ Fields.SEARCH_COMPANY + " TEXT DEFAULT '',"
	+ Fields.MULTICONTACTEMAILS + " TEXT DEFAULT '', "
	+ Fields.CREATEDATE + " INTEGER DEFAULT 0, "
	+ Fields.ASSISTANT_NAME + " TEXT DEFAULT '', "
	+ Fields.HOURS_JSON + " TEXT DEFAULT '', "
	+ Fields.TIMEZONE + " TEXT DEFAULT '', "
	+ Fields.USERID + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME10 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE10 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME11 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE11 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME12 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE12 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME13 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE13 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME14 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE14 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME15 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE15 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME16 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE16 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME17 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE17 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME18 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE18 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME19 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE19 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMNAME20 + " TEXT DEFAULT '', "
	+ Fields.CUSTOMVALUE20 + " TEXT DEFAULT '')";

	/**
	 * Values stored in the HASNOTE column; 0 is also its column default, so a new row reads as
	 * undefined.
	 */
	public static final int HASNOTE_UNDEFINED = 0;
	public static final int HASNOTE_YES = 1;
	public static final int HASNOTE_NO = 2;

	/**
	 * Flags for the HASHISTORY bit field. The values are powers of two so they can be OR-ed; for
	 * instance, self-contact history plus plain histories is 2|8 = 10.
	 */
	public static final int HASHISTORY_UNDEFINED = 0; // 0 = unknown
	public static final int HASHISTORY_NO = 1; // 1 = no histories for this contact
	public static final int HASHISTORY_YES_SELFCONTACTS = 2; // 2 = yes - self as contact
	public static final int HASHISTORY_YES_OTHERCONTACTS = 4; // 4 = yes - other as contact
	public static final int HASHISTORY_YES_HISTORIES = 8; // 8 = yes - histories only
	
	/**
	 * True only when every bit of lYesType is set in lHasHistory: with 10, type 2 gives 10&2 = 2
	 * and true, while type 4 gives 0 and false. Passing HASHISTORY_UNDEFINED (0) always yields
	 * true, since anything AND 0 equals 0.
	 */
	public static boolean hasHistory(long lHasHistory, int lYesType)
	{
		return (lHasHistory&lYesType)==lYesType;
	}
	
	/**
	 * Mutable holder for the parts of an address; every field starts null, and parseAddress fills
	 * Street, City, State, Zip and Country but never Name.
	 */
	public static class AddressParts
	{
		public String Name = null;
		public String Street =null;
		public String City = null;
	    public String State = null;
	    public String Zip = null;
	    public String Country = null;

	    /**
	     * Rebuilds display text from the parts, letting createFullAddress choose zip-before-city
	     * order from Country, then puts Name on its own first line. With an empty Name the result
	     * is whatever createFullAddress returns, which is "" when every part is empty; with only
	     * Name set, Name alone is returned.
	     */
	    public String getFullAddress()
	    {
	    	String strFullAddress = ClxContacts.createFullAddress(Street, City, State, Zip, Country);
	    	
	    	if(Name!=null && Name.length()>0)
	    	{
	    		if(strFullAddress!=null && strFullAddress.length()>0)
	    			strFullAddress = Name + "\n" + strFullAddress;
	    		else
	    			strFullAddress = Name;
	    	}
	    	
	    	return strFullAddress;
	    }
	}
		
	public static class PhoneData
	{
		public String Phone;
		/**
		 * Integer label code as read from the matching phoneLabel column.
		 */
		public int PhoneLabel;
		/**
		 * 1-based count of phones with the same PhoneLabel up to and including this one.
		 */
		public int Instance;
		public String CustomPhoneLabel = null;
		/**
		 * Stays -1 until getPhoneList records the slot the number was read from.
		 */
		public int Slot = -1; // 1-CONTACT_PHONE_MAX
		
		/**
		 * Instance values below 1, including 0 and negatives, are raised to 1, so Instance is
		 * always at least 1.
		 */
		public PhoneData(String strPhone, int lPhoneLabel, int lInstance)
		{
			Phone = strPhone;
			PhoneLabel = lPhoneLabel;
			Instance = lInstance;
			if(lInstance<1)
				Instance = 1;
		}
		
		public PhoneData(String strPhone, int lPhoneLabel)
		{
			this(strPhone, lPhoneLabel, 1);
		}
	}

	/**
	 * Parses an eight-character yyyyMMdd string into a Date at local midnight. Calendar months are
	 * 0-based, so month digits 03 become 2. Non-digit characters make Integer.parseInt throw
	 * NumberFormatException, which is not caught here. The Calendar starts from the current time
	 * and set() leaves MILLISECOND untouched, so the returned Date carries the current millisecond
	 * value.
	 */
	public static Date convertBirthdayAnniversary(String strBirthdayAnniversary)
	{
		Calendar calendar = Calendar.getInstance();
		
		// Null, empty or any length other than 8 returns null before parsing, so formats with
		// separators are rejected.
		if (strBirthdayAnniversary == null || strBirthdayAnniversary.equals("") || strBirthdayAnniversary.length() != 8)
			return null;
		
		// Get and set birthday (if it exists)
		calendar.set(Integer.parseInt(strBirthdayAnniversary.substring(0, 4)), // Year
				Integer.parseInt(strBirthdayAnniversary.substring(4, 6))-1, // Month
				Integer.parseInt(strBirthdayAnniversary.substring(6, 8)), // Day of month
				0,0,0); // Hour, minute, second
		
		return calendar.getTime();		
	}
	
	/**
	 * Inverse of the string overload: formats a Date as yyyyMMdd in the default time zone, or
	 * returns null for a null Date.
	 */
	public static String convertBirthdayAnniversary(Date dateBirthdayAnniversary)
	{
		// Creating the formatter per call means no SimpleDateFormat instance, a class that is not
		// thread-safe, is shared between callers.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		
		if(dateBirthdayAnniversary !=null)
			return df.format(dateBirthdayAnniversary);
		else
			return null;
	}
	
	/**
	 * Decides the layout from the country text alone, ignoring case: for the listed names the zip
	 * goes before the city, otherwise after the state. Sweden is not in this list, although
	 * parseAddress recognises it, so such an address is rebuilt zip-last. Name is always null on
	 * this path.
	 */
	public static String createFullAddress(String strAddress, String strCity, String strState, String strZip, String strCountry)
	{
		boolean bCountryFirst = false;
		if(strCountry!=null && (strCountry.equalsIgnoreCase("Germany") || strCountry.equalsIgnoreCase("Deutschland") ||
				strCountry.equalsIgnoreCase("Switzerland") || strCountry.equalsIgnoreCase("Schweiz") ||
				strCountry.equalsIgnoreCase("Deutsch") ||
				strCountry.equalsIgnoreCase("France") ||
				strCountry.equalsIgnoreCase("Denmark") || strCountry.equalsIgnoreCase("Danmark")))
			bCountryFirst = true;
		return createFullAddress(null, strAddress, strCity, strState, strZip, strCountry, bCountryFirst);
	}
	
	// When bCountryFirst is set the zip code is placed before the city
	public static String createFullAddress(String strName, String strAddress, String strCity, String strState, String strZip, String strCountry, boolean bCountryFirst)
	{
		// Lines in output order are name, street, the combined zip/city/state line and country; an
		// empty part never gets a line.
		ArrayList<String> listAddress = new ArrayList<String>();		
		String strFullAddress = "";		
		// strAddress2 collects the middle line. Country-first gives "zip city, state", otherwise
		// "city, state zip": with city X, state Y and zip 123 these are "123 X, Y" and "X, Y 123".
		String strAddress2 = "";

		if(strName!=null && strName.length()>0)
			listAddress.add(strName);
		
		if(strAddress!=null && strAddress.length()>0)
			listAddress.add(strAddress);
		
		if(bCountryFirst && strZip!=null && strZip.length()>0)
			strAddress2 += strZip;

		if(strCity!=null && strCity.length()>0)
		{
			// Separators are added only when something already precedes, so a missing part never
			// leaves a stray space or comma.
			if(strAddress2.length()>0)
				strAddress2 += " ";	
			strAddress2 += strCity;
		}
		
		if(strState!=null && strState.length()>0)
		{
			if(strAddress2.length()>0)
				strAddress2 += ", ";	
			strAddress2 += strState;
		}
		
		if(!bCountryFirst && strZip!=null && strZip.length()>0)
		{
			if(strAddress2.length()>0)
				strAddress2 += " ";	
			strAddress2 += strZip;
		}
		
		if(strAddress2.length()>0)
			listAddress.add(strAddress2);

		if(strCountry!=null && strCountry.length()>0)
			listAddress.add(strCountry);
		
		// Now combine all fields together with line breaks
		for (String str:listAddress)
		{			
			// Lines are joined with a bare newline, not CR-LF; with every part null or empty the
			// result is "", never null.
			if(strFullAddress.length()>0)
				strFullAddress += "\n";
			strFullAddress += str;
		}
		
		return strFullAddress;
	}
	
	/**
	 * Splits free-form address text into an AddressParts, returning null when the text is blank or
	 * the zip found is shorter than four characters. For "Elm Way 7 Town XY 12345" the single-line
	 * helper yields "Elm Way 7" and "Town XY 12345". The scan from the bottom finds that the
	 * second has three words ending in a number, so it becomes the landmark, giving city Town,
	 * state XY and zip 12345. The street is "Elm Way 7" and the country "" comes from the padding
	 * line below.
	 */
	public static AddressParts parseAddress(String strAddress)
	{
		String strLine1="";
		String strLine3=null;
		String strLine4=null;
		String strLine5=null;
		String city = null;
		String state = null;
		String zip = null;
		String country = null;
		// Stays true unless the zip-length check at the end clears it.
		boolean bResult = false;
		AddressParts addressParts = null;
		
		if (Utility.isNullOrWhiteSpace(strAddress))
			return null;

		addressParts = new AddressParts();
		
		if(!Utility.isNullOrEmpty(strAddress))
		{
			bResult = true;

			// split into lines
			ArrayList<String> arrayList = null;

			// Both CR-LF and lone CR become a newline so the split below sees one separator; CR-LF
			// is replaced first so it does not turn into two breaks.
			strAddress = strAddress.replace("\r\n", "\n");
			strAddress = strAddress.replace("\r", "\n");
			
			// With no line break, only the first comma becomes one, so "A, B, C" turns into the
			// lines "A" and " B, C", and the later commas remain for the city/state split.
			if (strAddress.indexOf("\n") < 0 && strAddress.indexOf(",")>=0)
			{
				int index = strAddress.indexOf(",");
				strAddress = strAddress.substring(0, index) + "\n" + strAddress.substring(index+1);
			}
	
			arrayList = Utility.splitStringArrayList(strAddress, "\n");
			
			// A single line, with neither a break nor a comma, is handed to
			// parseSingleLineAddressToParts, which returns street, zip-with-city and country as
			// separate entries.
			if (arrayList.size() == 1)
			{
				arrayList = parseSingleLineAddressToParts(strAddress);
			}

			// Padding to five entries means astr[lIndex+1] always exists for a landmark at index
			// 0–3, so country becomes "" rather than staying null when the landmark is the last
			// real line.
			for(int lIndex=arrayList.size(); lIndex<5; lIndex++)
				arrayList.add("");

			// Working copy that the loop trims and cuts in place as tokens are taken off the
			// landmark line.
			String[] astr = arrayList.toArray(new String[arrayList.size()]);

			// These flags are never reset, so once a lower line is a country or US line, the next
			// non-country line above it becomes the landmark even without a comma or zip.
			boolean bHasCountry = false;
			boolean bHasStateOrCountry =false;
			boolean bHasZip = false;
			int lIndex;
			for(lIndex=astr.length-1; lIndex>=0; lIndex--)
			{
				// Only lines from the bottom up to the landmark are trimmed; street lines above it
				// are copied as they were.
				astr[lIndex] = astr[lIndex].trim();

				// Country names that make this a zip-before-city address; such a line is never the
				// landmark itself, the line above it is.
				if(astr[lIndex].equalsIgnoreCase("Germany") || astr[lIndex].equalsIgnoreCase("Deutschland") ||
						astr[lIndex].equalsIgnoreCase("Switzerland") || astr[lIndex].equalsIgnoreCase("Schweiz") ||
						astr[lIndex].equalsIgnoreCase("Deutsch") ||
						astr[lIndex].equalsIgnoreCase("France") ||
						astr[lIndex].equalsIgnoreCase("Sweden") || astr[lIndex].equalsIgnoreCase("Sverige") ||
						astr[lIndex].equalsIgnoreCase("Denmark") || astr[lIndex].equalsIgnoreCase("Danmark"))
					bHasCountry=true;
				else if(astr[lIndex].equalsIgnoreCase("US") || astr[lIndex].toUpperCase().startsWith("UNITED STATES"))
					bHasStateOrCountry=true;
				else
				{
					if(astr[lIndex]!=null && astr[lIndex].length()>0)
					{
						// A line counts as having a zip when it splits into at least three
						// space-separated words and the last, with dashes removed, parses as an
						// int. "Town XY 12345" qualifies but "Town 12345" does not, and digit runs
						// too large for an int throw and count as no zip.
						String[] parts = Utility.splitString(astr[lIndex], " ");
						if(parts!=null && parts.length>=3)
						{
							try{
								Integer.parseInt(parts[parts.length-1].replace("-", ""));
								bHasZip=true;
							}catch(NumberFormatException e){}
						}
					}

					// A line is the landmark when it holds a comma or when any flag has been
					// raised by it or by a line below.
					if(astr[lIndex].indexOf(",")>=0 ||
						bHasCountry || bHasStateOrCountry || bHasZip)
					{
						// Found our land mark (but from the fifth line on we are in the street address not the city/state/zip)
						if(lIndex<4)
						{
							// The line below the landmark is taken as country; it is "" when that
							// line is padding.
							if(lIndex+1<astr.length)
								country=astr[lIndex+1];
	
							// Without a listed country the order is city, state, zip: the city
							// ends at the first comma if there is one, else at the first space,
							// then the state is the next word and the zip is whatever remains.
							if(!bHasCountry)
							{
								if(astr[lIndex].contains(","))
								{
									city = Utility.firstToken(astr[lIndex], ",");
									astr[lIndex] = Utility.removeFirstToken(astr[lIndex], ",");
								}
								else
								{
									city = Utility.firstToken(astr[lIndex], " ");
									astr[lIndex] = Utility.removeFirstToken(astr[lIndex], " ");
								}
	
								astr[lIndex] = astr[lIndex].trim();
								state = Utility.firstToken(astr[lIndex], " ");
								astr[lIndex] = Utility.removeFirstToken(astr[lIndex], " ");
								
								zip = astr[lIndex].trim();
								astr[lIndex] = astr[lIndex].trim();
							}
							else
							{								
								// For a listed country the order is zip then city, so the first
								// word is the zip and the rest of the line is the city; the state
								// stays null.
								zip = Utility.firstToken(astr[lIndex], " ");
								astr[lIndex] = Utility.removeFirstToken(astr[lIndex], " ");
								
								city=astr[lIndex];
								city = city.trim();
							}
	
							// Now get the lines before it for address lines
							if(lIndex>=3)
							{
								// Up to three lines directly above the landmark become street
								// lines in top-to-bottom order; lines further up are dropped.
								strLine5 = astr[lIndex-3];
								strLine4 = astr[lIndex-2];
								strLine3 = astr[lIndex-1];
							}
							else if(lIndex>=2)
							{
								strLine5 = astr[lIndex-2];
								strLine4 = astr[lIndex-1];						
							}
							else if(lIndex>=1)
							{
								strLine5 = astr[lIndex-1];
							}
							
							// Only the lowest qualifying landmark at index 0–3 is used; landmarks
							// at index 4 or beyond are passed over.
							break; // for
						}
					}
				}
			}
		}
		else
		{
			bResult=false;
		}		
		
		// Now fill in address with the pieces we have
		if (strLine5 != null)
			strLine1 = strLine5;
		// Street lines are joined with CR-LF, unlike the bare newline createFullAddress uses;
		// empty street lines add nothing.
		if (!Utility.isNullOrEmpty(strLine4))
		{
			if (strLine1.length() > 0)
				strLine1 += "\r\n";
			strLine1 += strLine4;			
		}
		if (!Utility.isNullOrEmpty(strLine3))
		{
			if (strLine1.length() > 0)
				strLine1 += "\r\n";
			strLine1 += strLine3;			
		}

		// A trailing comma left by the token splits is cut from each part; a null part stays null.
		if(city!=null && city.endsWith(","))
			city = city.substring(0, city.length()-1);
		if(state!=null && state.endsWith(","))
			state = state.substring(0, state.length()-1);
		if(zip!=null && zip.endsWith(","))
			zip = zip.substring(0, zip.length()-1);
		if(country!=null && country.endsWith(","))
			country = country.substring(0, country.length()-1);

		// If no landmark was found, none of the parts above were assigned: Street is "", the rest
		// are null, and the object is still returned.
		addressParts.Street = strLine1;
		addressParts.City = city;
		addressParts.State = state;
		addressParts.Zip = zip;
		addressParts.Country = country;
		
		// A zip code shorter than 4 characters means the address could not be parsed
		if(!Utility.isNullOrWhiteSpace(addressParts.Zip) && addressParts.Zip.length()<4)
			bResult=false;
		
		// A zip such as "123" clears bResult, so those parts are discarded and null is returned.
		return bResult?addressParts:null;
	}
	
	/**
	 * Rebuilds a one-line address as separate lines for parseAddress: street, then city, then zip,
	 * then country. The street is cut off with findEndOfStreetIndex. The remaining words are
	 * popped from the end: non-numeric words before any number collect into country, and the first
	 * numeric word becomes the zip, absorbing the two words in front of it. Any words left collect
	 * into city. For "Town XY 12345" the zip entry is the whole "Town XY 12345" and city stays
	 * null; parseAddress later splits that entry again.
	 */
	private static ArrayList<String> parseSingleLineAddressToParts(String strAddress)
	{
		if (Utility.isNullOrWhiteSpace(strAddress))
			return null;
		
		ArrayList<String> parts = new ArrayList<String>();
		
		// remove address line first, then zip, state, city and country
		String strIntersectionSingle = null;
		
		// Without a street keyword the whole text goes through the word scan and no street entry
		// is produced.
		int snipEnd = findEndOfStreetIndex(strAddress);
		if (snipEnd >= 0)
		{
			strIntersectionSingle = strAddress.substring(0, snipEnd).trim();
			strAddress = strAddress.substring(snipEnd).trim();
		}
		
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(Utility.splitStringArrayList(strAddress, " "));
		
		String country = null;
		String zipCode = null;
		String city = null;
				
		// Consumes words from the end until the list is empty; blank entries are skipped.
		while(list.size() > 0)
		{
			String word = list.get(list.size()-1);
			list.remove(list.size()-1);
			
			if (Utility.isNullOrWhiteSpace(word))
				continue;
			
			if (zipCode == null)
			{
				boolean bNumber = false;
				
				try 
				{
					// Dashes are removed before the int test: "12345-6789" becomes 123456789,
					// which fits in an int and counts as a number, while longer digit runs
					// overflow, throw and are treated as words.
					Integer.parseInt(word.replace("-", ""));
					// It is a number
					bNumber = true;
				}
				catch (NumberFormatException e)
				{					
				}
				
				if (bNumber)
				{
					// The word just before the number is joined to it, and then the word before
					// that, so a state or a split zip stays together; "XY 12345" with nothing
					// earlier becomes the entry "XY 12345".
					if (list.size() > 0)
					{
						String tempState = list.get(list.size()-1);
						
						zipCode = tempState + " " + word; // in case the word is actually state and zip code is one word before it
						list.remove(list.size()-1);
					}
					else
					{
						zipCode = word;
					}
					
					if (list.size() > 0)
					{
						String tempState = list.get(list.size()-1);
						
						zipCode = tempState + " " + zipCode; // in case the word is actually state and zip code is one word before it
						list.remove(list.size()-1);
					}
				}
				else
				{
					// Words after the last number are read right to left and prepended, so a
					// multi-word country such as "United States" keeps its order. With no number
					// at all, every word ends up in country and city stays null.
					if(country == null)
						country = word; // we are at the end of the word so it is probably the country
					else
						country = word + " " + country;
				}
			}
			else if (city == null)
			{
				city = word;
			}
			else
			{
				// Earlier words are prepended, so a multi-word city keeps its order.
				city = word + " " + city;
			}
		}
		
		// now add them all back to the string in order
		if(!Utility.isNullOrWhiteSpace(strIntersectionSingle))
			parts.add(strIntersectionSingle);
		
		// Blank pieces are left out, so the list can hold fewer than four entries; parseAddress
		// pads it afterwards.
		if(!Utility.isNullOrWhiteSpace(city))
			parts.add(city);
		
		if(!Utility.isNullOrWhiteSpace(zipCode))
			parts.add(zipCode);
		
		if(!Utility.isNullOrWhiteSpace(country))
			parts.add(country);
		
		return parts;
	}

	/**
	 * Given an address finds the index of where to cut the address so everything up to that index is the street
	 */
	private static int findEndOfStreetIndex(String strAddress)
	{
		// Blank input has no street and gives -1.
		if (Utility.isNullOrWhiteSpace(strAddress))
			return -1;
		
		ArrayList<String> arrayList = new ArrayList<String>();
		
		int index = 0;
		
		// Or look for words commonly in a street address
		arrayList.add("Ave");
		arrayList.add("St");			
		arrayList.add("Street");
		arrayList.add("Avenue");
		arrayList.add("Way");
		arrayList.add("Place");
		arrayList.add("Road");
		arrayList.add("Rd");	
		arrayList.add("Apt");
		
		for (String highIndexWord:arrayList)
		{
			// Keywords are tried in list order and the first one found anywhere wins, not the one
			// nearest the start; the match needs a space before it and ignores case. When nothing
			// matches, index keeps the -1 of the last failed search.
			index = strAddress.toUpperCase().indexOf(" " + highIndexWord.toUpperCase());
			if (index >= 0)
			{
				// Moves past the space and the keyword: " Way" found at 3 in "Elm Way 7 Town"
				// gives 3+3+1 = 7.
				index += highIndexWord.length() + 1;
				break;
			}
		}
		
		// if we found the street type word, skip the house number if it has one
		if (index >= 0)
		{
			// Skips spaces, '#' and digits after the keyword so a house or unit number stays with
			// the street: from 7 in "Elm Way 7 Town" it stops at 10, just before "Town".
			while (index < strAddress.length() && (strAddress.charAt(index) == ' ' || strAddress.charAt(index) == '#' || Character.isDigit(strAddress.charAt(index))))
			{
				index++;				
			}
			
			return index;
		}
		
		return -1;
	}
	
	/**
	 * Joins title, first, middle, last and suffix with single spaces. Null parts are skipped, and
	 * a space is added only when text already precedes a non-empty part: a null title, first A,
	 * null middle, last B and suffix Jr give "A B Jr". Parts are not trimmed, so any whitespace
	 * inside them is kept.
	 */
	public static String createFullName(String strFirst, String strMiddle, String strLast, String strTitle, String strSuffix)
	{
		if(strTitle==null)
			strTitle="";

		if(!strTitle.equals("") && strFirst!=null && !strFirst.equals(""))
			strTitle += " ";
		if(strFirst!=null)
			strTitle += strFirst;
		
		if(!strTitle.equals("") && strMiddle!=null && !strMiddle.equals(""))
			strTitle += " ";		
		if(strMiddle!=null)
			strTitle += strMiddle;
		
		if(!strTitle.equals("") && strLast!=null && !strLast.equals(""))
			strTitle += " ";		
		if(strLast!=null)
			strTitle += strLast;
		
		if(!strTitle.equals("") && strSuffix!=null && !strSuffix.equals(""))
			strTitle += " ";
		if(strSuffix!=null)
			strTitle += strSuffix;
		
		return strTitle;
	}
	
	/**
	 * Builds a filing string from the trimmed parts. First and last become "first last", or first
	 * alone when last is empty, and a non-empty strMiddle is put in front, followed by ", ". With
	 * first A, last B and an empty middle the result is "A B"; with middle M it is "M, A B". The
	 * company is returned only when every name part is empty; the parameter order is first, last,
	 * middle, company.
	 */
	public static String createFileAs(String strFirst, String strLast, String strMiddle, String strCompany)
	{
		String strFileAs;
		
		if (strFirst != null)
			strFirst = strFirst.trim();		
		if (strLast != null)
			strLast = strLast.trim();		
		if (strMiddle != null)
			strMiddle = strMiddle.trim();		
		if (strCompany != null)
			strCompany = strCompany.trim();
					
		strFileAs = strMiddle == null ? "" : strMiddle;
		if (strFirst == null)
			strFirst = "";

		if (strLast == null || strLast.equals(""))
			strLast = strFirst;
		else if (!strFirst.equals(""))
			strLast = strFirst + " " + strLast;
		
		if (!strLast.equals(""))
		{
			if (strFileAs.equals(""))
				strFileAs = strLast;
			else
				strFileAs += ", " + strLast;
		}
		
		if (strFileAs.equals("") && strCompany != null && !strCompany.equals(""))
			return strCompany;

		return strFileAs;
	}
	
	/**
	 * Joins trimmed first, middle and last with single spaces, skipping empty ones, and falls back
	 * to the company only when all three are empty; nulls count as empty. First A, a null middle
	 * and last B give "A B"; all names empty with company C gives "C", and everything empty gives
	 * "".
	 */
	public static String createFileAsFirstLast(String strFirst, String strMiddle, String strLast, String strCompany)
	{
		if (strFirst != null)
			strFirst = strFirst.trim();		
		if (strMiddle != null)
			strMiddle = strMiddle.trim();		
		if (strLast != null)
			strLast = strLast.trim();
		if (strCompany != null)
			strCompany = strCompany.trim();
		
		if(strFirst==null)
			strFirst = "";
		if(strMiddle==null)
			strMiddle = "";
		if(strLast==null)
			strLast = "";
		if(strCompany==null)
			strCompany = "";
									
		// store in file as format
		if (!strMiddle.isEmpty())
		{
			if (!strFirst.isEmpty())
			{
				strFirst += " ";
			}
			
			strFirst += strMiddle;
		}
		
		if (!strLast.isEmpty())
		{
			if (!strFirst.isEmpty())
			{
				strFirst += " ";
			}
			
			strFirst += strLast;
		}
		
		if (strFirst.isEmpty() && !strCompany.isEmpty())
			return strCompany;
		else
			return strFirst;	
	}
	
	/*
	 * NAME PARTS ARRAY
	 * retval[0] = Title
	 * retval[1] = firstName
	 * retval[2] = middleName
	 * retval[3] = lastName
	 * retval[4] = suffix
	 */

	/**
	 * @return array size 5 indexes [0-title 1-first 2-middle 3-last 4-suffix]
	 */
	public static String[] splitFullName(String strName)
	{
		// Slots start null and are set to "" only at the end; if an exception occurs first, such
		// as a null name failing in rearrangeFullName, it is logged and the array is returned with
		// nulls still in it.
		String[] saParsedName = new String[5];
		
		try
		{
			// The name is first put into space-separated first-to-last order, so "B, A" is split
			// as if it were "A B".
			strName = rearrangeFullName(strName);
			
			// split name into parts
			String[] strParts = Utility.splitString(strName, " ");
			// lUsed counts the words still to assign; taking a title lowers it by one.
			int lUsed = 0;
			
			if(strParts!=null)
				lUsed = strParts.length;
			
			// Figure out if there is a titel
			int lPart = 0;
			// Only one word is taken as the title, even when getSalutation matches several words;
			// the salutation test runs on the rearranged name.
			if(!getSalutation(strName).equals("") && strParts.length>0)
			{
				saParsedName[0] = strParts[lPart]; // salutation
				lUsed--;
				lPart++;
			}
			
			// From here on forward is just First Last, First Middle Last, etc...
			if(lUsed==0)
			{
				// Good we are done
			}
			else if(lUsed==1)
			{
				saParsedName[1] = strParts[lPart]; // first name
				lPart++;				
			}
			else if(lUsed==2)
			{
				saParsedName[1] = strParts[lPart]; // first name
				lPart++;				
				saParsedName[3] = strParts[lPart]; // last name
				lPart++;
			}			
			else // 3 or more
			{
				// With three or more remaining words the next three become first, middle and last:
				// "Dr. A B C Jr" gives Dr., A, B, C and Jr.
				saParsedName[1] = strParts[lPart]; // first name
				lPart++;				
				saParsedName[2] = strParts[lPart]; // middle name
				lPart++;
				saParsedName[3] = strParts[lPart]; // last name
				lPart++;
			}

			// Only one further word becomes the suffix; any words beyond it are dropped.
			if(strParts!=null && lPart<strParts.length)
				saParsedName[4] = strParts[lPart]; //  suffix
			
			// Make sure every value is non-null
			for(lPart=0; lPart<saParsedName.length; lPart++)
				if(saParsedName[lPart]==null)
					saParsedName[lPart] = "";
		}
		catch(Exception ex)
		{
			// Logged under the CL_Tables tag together with the name that failed.
			Log.e("CL_Tables", "splitFullName() " + strName, ex);
		}
		
		return saParsedName;
	}

	/**
	 * Turns comma forms into space-separated order ending with the last name; a name with neither
	 * a space nor a comma comes back trimmed and unchanged. Only one or two commas cause
	 * reordering; three or more come back with the spaces around commas removed. A null name
	 * throws NullPointerException at the trim.
	 */
	public static String rearrangeFullName(String strName)
	{
		strName = strName.trim();
		
		// lIndexComma is -1 when there is no comma, which makes the space-before-comma test below
		// false.
		int lIndexSpace = strName.indexOf(' ');
		int lIndexComma = strName.indexOf(',');
		
		// If there is a space and it comes before the comma, leave the name as is
		// unless the word before the last comma is a suffix
		// Example: "Sam Johnson, MD" is left as is, "Johnson Jr, Sam" is rearranged
		if(lIndexSpace!=-1 && lIndexSpace<lIndexComma)
		{			
			// Takes the word just before the last comma; only when it is a known suffix (sr, jr,
			// with or without a period, md, rn, esq, or i to iv) does the name go on to be
			// rearranged.
			String strSuffix = strName.substring(0, strName.lastIndexOf(','));
			strSuffix = strSuffix.replace(",", " ").trim();
			int lSpace = strSuffix.lastIndexOf(' ')+1;
			strSuffix = strSuffix.substring(lSpace);
			strSuffix = "/" + strSuffix.toLowerCase() + "/";
			
			String strIds = "/sr./sr/jr./jr/md/rn/esq/";
			if(strIds.indexOf(strSuffix)==-1 && "/i/ii/iii/iv/".indexOf(strSuffix)==-1)
				return strName;
		}
		
		// No spaces - no fix needed
		if(lIndexSpace==-1 && lIndexComma==-1)
			return strName;
		
		// Remove space before comma
		while(strName.indexOf(" ,")!=-1)
			strName = strName.replace(" ,", ",");
		
		// Remove space after comma
		while(strName.indexOf(", ")!=-1)
			strName = strName.replace(", ", ",");
		
		// Now count commas
		int lIndex=0;
		// After the spaces around commas are removed, only the comma count decides which form is
		// handled.
		int lCommas = 0;
		while(lIndex<strName.length())
		{
			if(strName.charAt(lIndex)==',')
				lCommas++;
			lIndex++;
		}
		
		// Exactly one or two commas are rearranged; any other count returns the name as it now
		// stands.
		if(lCommas+1>1 && lCommas+1<4)
		{
			String strFirst = "";
			String strRest = "";
			
			// If one comma - treat as last, first and create "first last" based on that
			if(lCommas+1==2)
			{
				// strFirst is the text before the first comma and strRest everything after it; the
				// substring arithmetic reduces to starting at strFirst.length()+1.
				String[] astrParts = Utility.splitString(strName, ",");
				if(astrParts!=null && astrParts.length>0)
					strFirst = astrParts[0];
				
				// Find last name
				strRest = strName.substring(strName.length()-(strName.length()-strFirst.length()-1));

				// If the remaining is a suffix then do not change
				String strRest2 = strRest.toLowerCase();
				String[] astrRestParts = Utility.splitString(strRest2, ".");
				// When the rest ends with a period, only the text before its first period is
				// compared as a suffix.
				if(strRest2.endsWith(".") && astrRestParts!=null && astrRestParts.length>0)
					strRest2 = astrRestParts[0];
				// A bare suffix after the comma stays after the name: "B, Jr" becomes "B Jr", and
				// the Roman-numeral case below turns "B, iii" into "B III".
				if("/sr./sr/jr./jr/md/rn/esq/".indexOf("/" + strRest2 + "/")!=-1)
					return strFirst + " " + strRest;

				// Roman numeral suffixes
				if("/i/ii/iii/iv/".indexOf("/" + strRest2 + "/")!=-1)
					return strFirst + " " + strRest.toUpperCase();

				// Not special case so change it				
				strName = strRest + " " + strFirst;
				
				// Convert suffix to upper case if it is Roman Numeral
				int lLastNameIndex = strName.lastIndexOf(' ')+1;
				// Otherwise the halves are swapped and a trailing Roman numeral is upper-cased: "B
				// iii, A" becomes "A B III".
				String strSuffix = strName.substring(lLastNameIndex).toLowerCase();
				String strIds = "/i/ii/iii/iv/";
				
				if(strIds.indexOf("/" + strSuffix + "/")!=-1)
				{
					strName = strName.substring(0, lLastNameIndex) + strSuffix.toUpperCase();
				}			
			}
			else if(lCommas+1==3)
			{
				// With two commas the pieces X,Y,Z are reordered as "Z X Y".
				int lFirstIndex = strName.indexOf(',');
				int lSecondIndex = strName.lastIndexOf(',');
				
				if(lFirstIndex!=-1 && lSecondIndex!=-1 && lFirstIndex!=lSecondIndex)
				{
					String[] astrParts = Utility.splitString(strName, ",");
					if(astrParts!=null && astrParts.length>0)
						strFirst = astrParts[0];

					String strPart1 = strName.substring(lFirstIndex+1, lSecondIndex);
					
					String strPart2 = strName.substring(lSecondIndex+1);
					
					strName = strPart2 + " " + strFirst + " " + strPart1;
				}
			}
		}
		
		return strName;
	}
	
	/**
	 * Peels leading title words off the name one at a time and returns them joined by spaces, or
	 * "" when the first word is not one. "Mr. and Mrs. A B" gives "Mr. and Mrs.".
	 */
	public static String getSalutation(String strName)
	{
		String strSalutation = "";
		
		boolean bFound = true;
		while(bFound)
		{
			bFound = false;
			
			// Get first word
			int lIndex = strName.indexOf(".");
			String strWord = "";
			// A word ends at a period within the first four characters, with the period kept, or
			// else at a space within the first six; otherwise the word is empty.
			if(lIndex!=-1 && lIndex<4)
				strWord = strName.substring(0, lIndex+1);
			else
			{
				lIndex = strName.indexOf(" ");
				if(lIndex!=-1 && lIndex<6)
					strWord = strName.substring(0, lIndex);
			}
			
			// is first word a salutation
			String strSaluations = "/mr/mrs/ms/dr/rev/prof/miss/and/&/";
			// The word is compared without periods and ignoring case; an empty word becomes "//",
			// which matches nothing and ends the loop.
			String strWord2 = "/" + strWord.replace(".", "") + "/";
			strWord2 = strWord2.toLowerCase();
			if(strSaluations.indexOf(strWord2)!=-1)
			{
				bFound = true;
				// drop first word
				strName = strName.substring(lIndex+1).trim();
				// Matched words are appended with their periods, so "Mr." stays "Mr."; the leading
				// space is trimmed on return.
				strSalutation += " " + strWord; // starts with and space make consistent
			}
		}
		
		return strSalutation.trim();
	}
	
	/**
	 * NFD splits each accented letter into a base letter plus combining marks, and the regex
	 * removes runs of marks in the Combining Diacritical Marks block, so "é" becomes "e".
	 * Characters with no canonical decomposition, such as "ø", pass through unchanged; null and
	 * empty strings are returned as given.
	 */
	public static String convertAccents(String strValue)
	{
	     if (strValue == null || strValue.length() == 0)
	    	 return strValue;
	     
	     strValue = Normalizer.normalize(strValue, Normalizer.Form.NFD);
	     return strValue.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
	
	/**
	 * Unlike convertAccents, null or empty input gives "" rather than the input. Otherwise the
	 * accent-stripped text is lower-cased with the default locale, so "Éclair" becomes "eclair".
	 */
	public static String getSearchName(String strName)
	{
		if(strName==null || strName.length()==0)
			return "";
		
		strName = ClxContacts.convertAccents(strName);
		if(strName!=null)
			strName = strName.toLowerCase();
		return strName;
	}
	
	/**
	 * Gives the same result as getSearchName, applied to company text for the searchCompany
	 * column.
	 */
	public static String getSearchCompany(String strName)
	{
		if(strName==null || strName.length()==0)
			return "";
		
		strName = ClxContacts.convertAccents(strName).toLowerCase();
		if(strName!=null)
			strName = strName.toLowerCase();
		return strName;
	}
	
	/**
	 * Reads the ten phone slots from the cursor's current row, which must come from a FIELDS_ALL
	 * projection, and returns one PhoneData per usable number in slot order. Blank values and a
	 * lone "-" are skipped, leaving gaps in the Slot numbers. Instance counts repeats of a label
	 * code: slots 1 and 3 with label 2 and slot 2 with label 3 give instances 1, 1 and 2.
	 */
	public static ArrayList<PhoneData> getPhoneList(Cursor cursor)
	{
		ArrayList<PhoneData> arrayList = new ArrayList<PhoneData>();
		
		// Create map of each number type and it's matching phone
		PhoneData phoneData = null;
		// Maps each label code to the number of phones with that code seen so far in this row.
		HashMap<Integer, Integer> mapInstances = new HashMap<Integer, Integer>();
		
		for (int lIndex=1; lIndex<=Fields.CONTACT_PHONE_MAX; lIndex++)
		{
			String strPhone = cursor.getString(Fields.getPhoneValueCol(lIndex));
			String strCustomPhoneLabel = cursor.getString(Fields.getPhoneCustomLabelCol(lIndex));
			int lPhoneLabel = cursor.getInt(Fields.getPhoneLabelCol(lIndex));
						
			if (strPhone != null && strPhone.trim().length() > 0 && !strPhone.equalsIgnoreCase("-"))
			{
				// Keep track each instance of each type of phone
				int lInstance = 1;
				if (mapInstances.containsKey(lPhoneLabel))
				{
					lInstance = mapInstances.get(lPhoneLabel);
					lInstance++;
				}				
				mapInstances.put(lPhoneLabel, lInstance);
				
				// Add name/instance pair to PhoneData objec
				phoneData = new PhoneData(strPhone, lPhoneLabel, lInstance);
				
				// A blank custom label leaves CustomPhoneLabel at its null default.
				if (strCustomPhoneLabel != null && strCustomPhoneLabel.trim().length() > 0)
				{
					phoneData.CustomPhoneLabel = strCustomPhoneLabel;
				}
				
				// Keep track of which slot used
				phoneData.Slot = lIndex;
				
				arrayList.add(phoneData);
			}
		}		
		
		return arrayList;
	}
	
	//allows appending the desired sort to object
	public static String getSortOrder( int sortId, String sortAscDec) {
		
		// Returns an ORDER BY clause for sort ids 1 to 10, or null for any other id. sortAscDec is
		// inserted into the SQL exactly as given, so it should be ASC, DESC or empty, and it
		// applies only to the leading key; tie-breaking keys sort ascending. nullif turns empty
		// strings into NULL so COALESCE falls through to the next name: in case 1, a row with an
		// empty last name sorts by its first name, or by company when that is also empty.
		String sortBy = null;
		
		switch(sortId) {
		
		default:
			//do nothing
			break;
		
		//sort by last, first, company
		case 1:
			// COLLATE LOCALIZED is the Android SQLite collation that orders text by the current
			// locale.
			sortBy = "COALESCE(nullif(lastName, ''), nullif(firstName, ''), nullif(companyName, ''))" + " COLLATE LOCALIZED " + sortAscDec + ", firstName COLLATE LOCALIZED";
			break;
		
		case 2:
			sortBy = "COALESCE(nullif(lastName, ''), nullif(companyName, ''), nullif(firstName, ''))" + " COLLATE LOCALIZED " + sortAscDec + ", companyName COLLATE LOCALIZED, firstName COLLATE LOCALIZED";
			break;
			
		//sort by company, last, then first			
		case 3:
			sortBy = "COALESCE(nullif(companyName, ''), nullif(lastName, ''), nullif(firstName, ''))" + " COLLATE LOCALIZED " + sortAscDec + ", lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED";
			break;
			
		//sort by first, last
		case 4:
			sortBy = "COALESCE(nullif(firstName, ''), nullif(lastName, ''), nullif(companyName, ''))" + " COLLATE LOCALIZED " + sortAscDec + ", lastName COLLATE LOCALIZED";
			break;
			
		//sort by nick name, first, last, company	
		case 5:
			sortBy = "COALESCE(nullif(nickname, ''), nullif(firstName, ''), nullif(lastName, ''), nullif(companyName, ''))" + " COLLATE LOCALIZED " + sortAscDec + ", lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED";
			break;
			
		//sort by category, last, first
		case 6:
			// Here the direction follows lastName; category always sorts ascending ahead of it.
			sortBy = Fields.CATEGORY + " COLLATE LOCALIZED, " + "lastName COLLATE LOCALIZED " + sortAscDec + ", firstName COLLATE LOCALIZED";
			break;
			
		//sort by displaytext, last, first, company
		case 7:
			sortBy = "COALESCE(nullif(displayText, ''), nullif(lastName, ''), nullif(firstName, ''), nullif(companyName, ''))" + " COLLATE LOCALIZED " + " " + sortAscDec + ", lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED";
			break;
			
		//sort by custom 1 value, last name, first name, company name
		case 8:
			sortBy = "COALESCE(nullif(customValue1, ''), nullif(lastName, ''), nullif(firstName, ''), nullif(companyName, ''))" + " COLLATE LOCALIZED " + sortAscDec  + ", firstName COLLATE LOCALIZED";
			break;
			
        //sort by modified hh, then last name/first name
		case 9:
			// The contacts. prefix keeps the column unambiguous when the query joins another
			// table, as JOINED_CATEGORY does with categories.
			sortBy = "contacts.modifiedHH " + sortAscDec + ", COALESCE(nullif(lastName, ''), nullif(firstName, ''))" + " COLLATE LOCALIZED";
			break;
			
		//sort by create date then last name/first name
		case 10:
			sortBy = "contacts.createDate " + sortAscDec + ", COALESCE(nullif(lastName, ''), nullif(firstName, ''))" + " COLLATE LOCALIZED";
			break;
		}
		
		return sortBy;
	}
}
