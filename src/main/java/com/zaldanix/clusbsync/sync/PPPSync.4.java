package com.zaldanix.clusbsync.sync;

import com.zaldanix.clusbsync.helpers.Log;
import java.util.Hashtable;

/**
 * Holds one header-name table per record type, keyed by the upper-case names shown. Lookups are
 * case-sensitive, so a header must match the key text exactly to be found.
 */
public class PPPSync
{
	/**
	 * Each table stays null until setHeaderMaps() runs, so code that reads one before that call
	 * gets null.
	 */
	private Hashtable<String,FieldInfo> m_cHeaderMapA = null;
	private Hashtable<String,FieldInfo> m_cHeaderMapD = null;
	private Hashtable<String,FieldInfo> m_cHeaderMapT = null;
	private Hashtable<String,FieldInfo> m_cHeaderMapM = null;
	private Hashtable<String,FieldInfo> m_cHeaderMapH = null;
	private Hashtable<String,FieldInfo> m_cHeaderMapO = null;

	// Builds the field-name lookup tables for each record type, each only once
	private void setHeaderMaps()
	{
		// Every table is assigned before it is filled. If a put throws partway, that table stays
		// non-null but partial, and the null check keeps later calls from refilling it. The tables
		// after it stay null until the next call.
		try
		{
			if ( m_cHeaderMapA == null )
			{
				// 50 is only a starting capacity. This table holds well over a hundred entries and
				// Hashtable grows as needed. Hashtable refuses null keys and values, so every
				// entry here must be non-null.
				m_cHeaderMapA = new Hashtable<String,FieldInfo>(50);
				// UID (0, 6) and ACTION (100000, 7) have the same values in all six tables. So do
				// the 100004, 100005, 100007–100009 and 100035 entries wherever they appear.
				m_cHeaderMapA.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapA.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapA.put("SUFFIX", new FieldInfo(52));
				m_cHeaderMapA.put("NEWFNAME", new FieldInfo(13));
				m_cHeaderMapA.put("NEWLNAME", new FieldInfo(15));
				m_cHeaderMapA.put("MIDNAME", new FieldInfo(16));
				m_cHeaderMapA.put("SALUTATION", new FieldInfo(50));
				m_cHeaderMapA.put("FULLNAME", new FieldInfo(102));
				m_cHeaderMapA.put("EMAIL", new FieldInfo(9));
				m_cHeaderMapA.put("EMAIL2", new FieldInfo(10));
				m_cHeaderMapA.put("EMAIL3", new FieldInfo(11));
				m_cHeaderMapA.put("COMPANY", new FieldInfo(77));
				m_cHeaderMapA.put("TITLE", new FieldInfo(78));
				m_cHeaderMapA.put("NOTE", new FieldInfo(79));
				// USER1–USER9 run 117–125, but USER10–USER20 restart at 184–194, so the value
				// can't be computed from the number in the name.
				m_cHeaderMapA.put("USER1", new FieldInfo(117));
				m_cHeaderMapA.put("USER2", new FieldInfo(118));
				m_cHeaderMapA.put("USER3", new FieldInfo(119));
				m_cHeaderMapA.put("USER4", new FieldInfo(120));
				m_cHeaderMapA.put("USER5", new FieldInfo(121));
				m_cHeaderMapA.put("USER6", new FieldInfo(122));
				m_cHeaderMapA.put("USER7", new FieldInfo(123));
				m_cHeaderMapA.put("USER8", new FieldInfo(124));
				m_cHeaderMapA.put("USER9", new FieldInfo(125));
				m_cHeaderMapA.put("USER10", new FieldInfo(184));
				m_cHeaderMapA.put("USER11", new FieldInfo(185));
				m_cHeaderMapA.put("USER12", new FieldInfo(186));
				m_cHeaderMapA.put("USER13", new FieldInfo(187));
				m_cHeaderMapA.put("USER14", new FieldInfo(188));
				m_cHeaderMapA.put("USER15", new FieldInfo(189));
				m_cHeaderMapA.put("USER16", new FieldInfo(190));
				m_cHeaderMapA.put("USER17", new FieldInfo(191));
				m_cHeaderMapA.put("USER18", new FieldInfo(192));
				m_cHeaderMapA.put("USER19", new FieldInfo(193));
				m_cHeaderMapA.put("USER20", new FieldInfo(194));
				// LABEL1–LABEL9 run 100010–100018, then LABEL10–LABEL20 jump to 100036–100046.
				// 100019 belongs to HASPICTURE and 100035 to ATTACHMENTS, so a new label needs the
				// next free value, not index arithmetic.
				m_cHeaderMapA.put("LABEL1", new FieldInfo(100010));
				m_cHeaderMapA.put("LABEL2", new FieldInfo(100011));
				m_cHeaderMapA.put("LABEL3", new FieldInfo(100012));
				m_cHeaderMapA.put("LABEL4", new FieldInfo(100013));
				m_cHeaderMapA.put("LABEL5", new FieldInfo(100014));
				m_cHeaderMapA.put("LABEL6", new FieldInfo(100015));
				m_cHeaderMapA.put("LABEL7", new FieldInfo(100016));
				m_cHeaderMapA.put("LABEL8", new FieldInfo(100017));
				m_cHeaderMapA.put("LABEL9", new FieldInfo(100018));
				m_cHeaderMapA.put("LABEL10", new FieldInfo(100036));
				m_cHeaderMapA.put("LABEL11", new FieldInfo(100037));
				m_cHeaderMapA.put("LABEL12", new FieldInfo(100038));
				m_cHeaderMapA.put("LABEL13", new FieldInfo(100039));
				m_cHeaderMapA.put("LABEL14", new FieldInfo(100040));
				m_cHeaderMapA.put("LABEL15", new FieldInfo(100041));
				m_cHeaderMapA.put("LABEL16", new FieldInfo(100042));
				m_cHeaderMapA.put("LABEL17", new FieldInfo(100043));
				m_cHeaderMapA.put("LABEL18", new FieldInfo(100044));
				m_cHeaderMapA.put("LABEL19", new FieldInfo(100045));
				m_cHeaderMapA.put("LABEL20", new FieldInfo(100046));
				m_cHeaderMapA.put("CATEGORY", new FieldInfo(127));
				// WEBURL and WEBURLW carry identical values (95, 8, 5), so either header name ends
				// up in the same place.
				m_cHeaderMapA.put("WEBURL", new FieldInfo(95,8,5));
				m_cHeaderMapA.put("WEBURLH", new FieldInfo(96,8,4));
				m_cHeaderMapA.put("WEBURLW", new FieldInfo(95,8,5));
				m_cHeaderMapA.put("WEBURLO", new FieldInfo(97,8,7));
				m_cHeaderMapA.put("BIRTHDAY", new FieldInfo(105));
				m_cHeaderMapA.put("ANNIVERS", new FieldInfo(106));
				m_cHeaderMapA.put("IMADDRESS1", new FieldInfo(89));
				m_cHeaderMapA.put("IMADDRESS2", new FieldInfo(90));
				m_cHeaderMapA.put("IMADDRESS3", new FieldInfo(91));
				m_cHeaderMapA.put("IMLABEL1", new FieldInfo(86));
				m_cHeaderMapA.put("IMLABEL2", new FieldInfo(87));
				m_cHeaderMapA.put("IMLABEL3", new FieldInfo(88));
				m_cHeaderMapA.put("NICKNAME", new FieldInfo(19));
				m_cHeaderMapA.put("SPOUSE", new FieldInfo(107));
				m_cHeaderMapA.put("CHILDREN", new FieldInfo(104));
				m_cHeaderMapA.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapA.put("COLORINDEX", new FieldInfo(100005));
				// The second value 9 goes with LASTMODIFIED in every table, while the first value
				// differs per table (17 here, 8 in D, 18 in T).
				m_cHeaderMapA.put("LASTMODIFIED", new FieldInfo(17,9));
				m_cHeaderMapA.put("HASPICTURE", new FieldInfo(100019));
				m_cHeaderMapA.put("FILEAS", new FieldInfo(2));
				m_cHeaderMapA.put("PRIVATE", new FieldInfo(128));
				m_cHeaderMapA.put("DEPARTMENT", new FieldInfo(138));
				// Every phone name shares the leading 0, 1. The third value picks the kind and the
				// optional fourth orders entries of one kind. For example, CELLPHONE, MOBILE2 and
				// MOBILE3 are (0,1,2,1), (0,1,2,2) and (0,1,2,3).
				m_cHeaderMapA.put("WORKPHONE", new FieldInfo(0,1,3,1)); 
				m_cHeaderMapA.put("HOMEPHONE", new FieldInfo(0,1,1,1)); 
				m_cHeaderMapA.put("CELLPHONE", new FieldInfo(0,1,2,1));
				m_cHeaderMapA.put("MOBILE2", new FieldInfo(0,1,2,2));
				m_cHeaderMapA.put("MOBILE3", new FieldInfo(0,1,2,3));
				m_cHeaderMapA.put("PAGER", new FieldInfo(0,1,6));
				m_cHeaderMapA.put("WORKFAX", new FieldInfo(0,1,4));
				m_cHeaderMapA.put("HOMEFAX", new FieldInfo(0,1,5));
				m_cHeaderMapA.put("COMPANYPH", new FieldInfo(0,1,10));
				m_cHeaderMapA.put("ASSISTPH", new FieldInfo(0,1,19));
				m_cHeaderMapA.put("OTHERPHONE", new FieldInfo(0,1,7));
				m_cHeaderMapA.put("RADIOPHONE", new FieldInfo(0,1,14));
				m_cHeaderMapA.put("CARPHONE", new FieldInfo(0,1,9));
				m_cHeaderMapA.put("MAINPHONE", new FieldInfo(0,1,12));
				m_cHeaderMapA.put("WKPHONE2", new FieldInfo(0,1,3,2));
				m_cHeaderMapA.put("HMPHONE2", new FieldInfo(0,1,1,2));
				m_cHeaderMapA.put("WKPHONE3", new FieldInfo(0,1,3,3));
				m_cHeaderMapA.put("HMPHONE3", new FieldInfo(0,1,1,3));
				m_cHeaderMapA.put("USEPALMLBL", new FieldInfo(100020));
				// PALMPHONE1–7 take 100021–100027 and PALMLABEL1–7 the next seven, 100028–100034,
				// so the n-th label is its phone's value plus 7.
				m_cHeaderMapA.put("PALMPHONE1", new FieldInfo(100021));
				m_cHeaderMapA.put("PALMPHONE2", new FieldInfo(100022));
				m_cHeaderMapA.put("PALMPHONE3", new FieldInfo(100023));
				m_cHeaderMapA.put("PALMPHONE4", new FieldInfo(100024));
				m_cHeaderMapA.put("PALMPHONE5", new FieldInfo(100025));
				m_cHeaderMapA.put("PALMPHONE6", new FieldInfo(100026));
				m_cHeaderMapA.put("PALMPHONE7", new FieldInfo(100027));
				m_cHeaderMapA.put("PALMLABEL1", new FieldInfo(100028));
				m_cHeaderMapA.put("PALMLABEL2", new FieldInfo(100029));
				m_cHeaderMapA.put("PALMLABEL3", new FieldInfo(100030));
				m_cHeaderMapA.put("PALMLABEL4", new FieldInfo(100031));
				m_cHeaderMapA.put("PALMLABEL5", new FieldInfo(100032));
				m_cHeaderMapA.put("PALMLABEL6", new FieldInfo(100033));
				m_cHeaderMapA.put("PALMLABEL7", new FieldInfo(100034));
				m_cHeaderMapA.put("WORKADDR", new FieldInfo(62,2,2));  
				m_cHeaderMapA.put("ADDRESS1", new FieldInfo(71,2,2,1));
				m_cHeaderMapA.put("ADDRESS2", new FieldInfo(71,2,2,2));
				m_cHeaderMapA.put("ADDRESS3", new FieldInfo(71,2,2,3));
				m_cHeaderMapA.put("CITY", new FieldInfo(53,2,2));
				m_cHeaderMapA.put("STATE", new FieldInfo(68,2,2));
				m_cHeaderMapA.put("ZIP", new FieldInfo(74,2,2));
				m_cHeaderMapA.put("COUNTRY", new FieldInfo(56,2,2));
				m_cHeaderMapA.put("HOMEADDR", new FieldInfo(62,2,1));  
				m_cHeaderMapA.put("HOMEADDR1", new FieldInfo(71,2,1,1));
				m_cHeaderMapA.put("HOMEADDR2", new FieldInfo(71,2,1,2));
				m_cHeaderMapA.put("HOMEADDR3", new FieldInfo(71,2,1,3));
				m_cHeaderMapA.put("HOMECITY", new FieldInfo(53,2,1));
				m_cHeaderMapA.put("HOMESTATE", new FieldInfo(68,2,1));
				m_cHeaderMapA.put("HOMEZIP", new FieldInfo(74,2,1));
				m_cHeaderMapA.put("HOMECNTRY", new FieldInfo(56,2,1));
				m_cHeaderMapA.put("OTHERADDR", new FieldInfo(62,2,3));  
				m_cHeaderMapA.put("OTHERADDR1", new FieldInfo(71,2,3,1));
				m_cHeaderMapA.put("OTHERADDR2", new FieldInfo(71,2,3,2));
				m_cHeaderMapA.put("OTHERADDR3", new FieldInfo(71,2,3,3));
				m_cHeaderMapA.put("OTHERCITY", new FieldInfo(53,2,3));
				m_cHeaderMapA.put("OTHERSTATE", new FieldInfo(68,2,3));
				m_cHeaderMapA.put("OTHERZIP", new FieldInfo(74,2,3));
				m_cHeaderMapA.put("OTHERCNTRY", new FieldInfo(56,2,3));
				m_cHeaderMapA.put("CONTACTS", new FieldInfo(100007));
				m_cHeaderMapA.put("PHONES", new FieldInfo(100008));
				m_cHeaderMapA.put("EMAILS", new FieldInfo(100009));
				m_cHeaderMapA.put("ATTACHMENTS", new FieldInfo(100035));
			}

			if ( m_cHeaderMapD == null )
			{
				m_cHeaderMapD = new Hashtable<String,FieldInfo>(50);
				m_cHeaderMapD.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapD.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapD.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapD.put("LOCATION", new FieldInfo(18));
				m_cHeaderMapD.put("TYPE", new FieldInfo(5, 10));
				// A date header and its time header share the first value and differ only in the
				// second, 3 for the date and 4 for the time. ENDDATE/ENDTIME and the GMT pairs
				// follow the same rule.
				m_cHeaderMapD.put("STARTDATE", new FieldInfo(20, 3));
				m_cHeaderMapD.put("STARTTIME", new FieldInfo(20, 4));
				m_cHeaderMapD.put("ENDDATE", new FieldInfo(29, 3));
				m_cHeaderMapD.put("ENDTIME", new FieldInfo(29, 4));
				m_cHeaderMapD.put("HASALARM", new FieldInfo(100001)); 
				m_cHeaderMapD.put("ALARMTIME", new FieldInfo(6));
				m_cHeaderMapD.put("PRIVATE", new FieldInfo(24));
				m_cHeaderMapD.put("NOTE", new FieldInfo(17));
				m_cHeaderMapD.put("GMTSTARTDATE", new FieldInfo(3,3,1));
				m_cHeaderMapD.put("GMTSTARTTIME", new FieldInfo(3,4,1));           
				m_cHeaderMapD.put("GMTENDDATE", new FieldInfo(4,3,1));     
				m_cHeaderMapD.put("GMTENDTIME", new FieldInfo(4,4,1));   
				m_cHeaderMapD.put("CATEGORY", new FieldInfo(21));
				m_cHeaderMapD.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapD.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapD.put("LASTMODIFIED", new FieldInfo(8, 9));
				m_cHeaderMapD.put("CONTACTS", new FieldInfo(100007));
				m_cHeaderMapD.put("PHONES", new FieldInfo(100008));
				m_cHeaderMapD.put("EMAILS", new FieldInfo(100009));
				m_cHeaderMapD.put("EVENTTZ", new FieldInfo(14));
				m_cHeaderMapD.put("EVENTTZINFO", new FieldInfo(35));
				m_cHeaderMapD.put("COMPLETED", new FieldInfo(36, 10));
				m_cHeaderMapD.put("BUSYSTATUS", new FieldInfo(37));
				// All fourteen recurrence headers share (11, 5), and the third value 1–14 tells
				// them apart. A new one needs the next unused third value.
				m_cHeaderMapD.put("REPEAT", new FieldInfo(11, 5, 1));
				m_cHeaderMapD.put("INTERVAL", new FieldInfo(11, 5, 2));
				m_cHeaderMapD.put("DAYMASK", new FieldInfo(11, 5, 3));
				m_cHeaderMapD.put("DAYOFMONTH", new FieldInfo(11, 5, 4));
				m_cHeaderMapD.put("DAYOCCUR", new FieldInfo(11, 5, 5));
				m_cHeaderMapD.put("DAYTYPE", new FieldInfo(11, 5, 6));
				m_cHeaderMapD.put("MONTH", new FieldInfo(11, 5, 7));
				m_cHeaderMapD.put("REPTENDOPT", new FieldInfo(11, 5, 8));
				m_cHeaderMapD.put("OCCURS", new FieldInfo(11, 5, 9));
				m_cHeaderMapD.put("REPEATEND", new FieldInfo(11, 5, 10));
				m_cHeaderMapD.put("REPEATEXCEPTIONS", new FieldInfo(11, 5, 11));
				m_cHeaderMapD.put("ORIGDATE", new FieldInfo(11, 5, 12));
				m_cHeaderMapD.put("PARENTID", new FieldInfo(11, 5, 13));
				m_cHeaderMapD.put("REPTDAYOPT", new FieldInfo(11, 5, 14));
				m_cHeaderMapD.put("RDATE", new FieldInfo(13,0));
				m_cHeaderMapD.put("ATTACHMENTS", new FieldInfo(100035));
			}

			if ( m_cHeaderMapT == null )
			{
				m_cHeaderMapT = new Hashtable<String,FieldInfo>(50);
				// Insertion order has no effect on lookup, and Hashtable does not enumerate in
				// insertion order, so ACTION coming before UID here changes nothing.
				m_cHeaderMapT.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapT.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapT.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapT.put("PRIORITY", new FieldInfo(3));
				m_cHeaderMapT.put("PRIORITYSTRING", new FieldInfo(12));
				m_cHeaderMapT.put("PROJECT", new FieldInfo(20));
				m_cHeaderMapT.put("HASDUEDATE", new FieldInfo(100002)); 
				m_cHeaderMapT.put("DUEDATE", new FieldInfo(4, 3));
				m_cHeaderMapT.put("DUETIME", new FieldInfo(4, 4));
				m_cHeaderMapT.put("STARTDATE", new FieldInfo(13, 3));
				m_cHeaderMapT.put("STARTTIME", new FieldInfo(13, 4));
				m_cHeaderMapT.put("COMPLETE", new FieldInfo(5));
				m_cHeaderMapT.put("PERCENTCOMPLETE", new FieldInfo(11, 11));
				m_cHeaderMapT.put("STATUS", new FieldInfo(10));
				m_cHeaderMapT.put("CATEGORY", new FieldInfo(9));
				m_cHeaderMapT.put("HASALARM", new FieldInfo(100001));
				m_cHeaderMapT.put("ALARMDATE", new FieldInfo(8, 3));
				m_cHeaderMapT.put("ALARMTIME", new FieldInfo(8, 4));
				m_cHeaderMapT.put("PRIVATE", new FieldInfo(14));
				m_cHeaderMapT.put("MAXPRIORITY", new FieldInfo(100003));
				m_cHeaderMapT.put("NOTE", new FieldInfo(6));
				m_cHeaderMapT.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapT.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapT.put("LASTMODIFIED", new FieldInfo(18, 9));
				m_cHeaderMapT.put("CONTACTS", new FieldInfo(100007));
				m_cHeaderMapT.put("PHONES", new FieldInfo(100008));
				m_cHeaderMapT.put("EMAILS", new FieldInfo(100009));
				m_cHeaderMapT.put("RRULE", new FieldInfo(21));
				m_cHeaderMapT.put("REPEATSTART", new FieldInfo(22, 3));		
				m_cHeaderMapT.put("PARENTID", new FieldInfo(23));				
				m_cHeaderMapT.put("ATTACHMENTS", new FieldInfo(100035));
				m_cHeaderMapT.put("LOCATION", new FieldInfo(7));				
			}
			
			if ( m_cHeaderMapM == null )
			{
				m_cHeaderMapM = new Hashtable<String,FieldInfo>(50);
				m_cHeaderMapM.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapM.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapM.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapM.put("NEWNOTE", new FieldInfo(9));
				m_cHeaderMapM.put("NOTE", new FieldInfo(3));
				m_cHeaderMapM.put("CATEGORY", new FieldInfo(4));
				m_cHeaderMapM.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapM.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapM.put("LASTMODIFIED", new FieldInfo(7, 9));
				m_cHeaderMapM.put("PRIVATE", new FieldInfo(5));
				m_cHeaderMapM.put("CONTACTS", new FieldInfo(100007));
				m_cHeaderMapM.put("PHONES", new FieldInfo(100008));
				m_cHeaderMapM.put("EMAILS", new FieldInfo(100009));
				m_cHeaderMapM.put("ATTACHMENTS", new FieldInfo(100035));
			}
			
			if ( m_cHeaderMapH == null )
			{
				m_cHeaderMapH = new Hashtable<String,FieldInfo>(50);
				m_cHeaderMapH.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapH.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapH.put("LASTMODIFIED", new FieldInfo(5, 9));
				m_cHeaderMapH.put("PRIVATE", new FieldInfo(8));
				m_cHeaderMapH.put("SUBJECT", new FieldInfo(9));
				m_cHeaderMapH.put("CATEGORY", new FieldInfo(3));
				m_cHeaderMapH.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapH.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapH.put("NOTE", new FieldInfo(10));
				m_cHeaderMapH.put("TYPE", new FieldInfo(11, 11));
				m_cHeaderMapH.put("RESULT", new FieldInfo(35, 11));
				m_cHeaderMapH.put("TIMESTAMP", new FieldInfo(6, 9));
				m_cHeaderMapH.put("DURATION", new FieldInfo(7, 11));
				m_cHeaderMapH.put("CONTACTS", new FieldInfo(100007));
				m_cHeaderMapH.put("PHONES", new FieldInfo(100008));
				m_cHeaderMapH.put("EMAILS", new FieldInfo(100009));
				m_cHeaderMapH.put("ATTACHMENTS", new FieldInfo(100035));
			}
			
			if ( m_cHeaderMapO == null )
			{
				m_cHeaderMapO = new Hashtable<String,FieldInfo>(50);
				m_cHeaderMapO.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapO.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapO.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapO.put("NOTE", new FieldInfo(5));
				m_cHeaderMapO.put("CATEGORY", new FieldInfo(8));
				m_cHeaderMapO.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapO.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapO.put("LASTMODIFIED", new FieldInfo(16, 9));
				m_cHeaderMapO.put("PRIVATE", new FieldInfo(12));
				m_cHeaderMapO.put("OPENDATE", new FieldInfo(11, 9));
				m_cHeaderMapO.put("ESTIMATEDCLOSEDATE", new FieldInfo(3, 9));
				m_cHeaderMapO.put("ACTUALCLOSEDATE", new FieldInfo(4, 9));
				m_cHeaderMapO.put("STATUS", new FieldInfo(9));
				m_cHeaderMapO.put("STAGE", new FieldInfo(37));
				m_cHeaderMapO.put("SOURCE", new FieldInfo(18));
				m_cHeaderMapO.put("TOTAL", new FieldInfo(45));
				m_cHeaderMapO.put("PRICE", new FieldInfo(46));
				m_cHeaderMapO.put("CURRENCY", new FieldInfo(39));
				m_cHeaderMapO.put("USER1", new FieldInfo(40));
				m_cHeaderMapO.put("USER2", new FieldInfo(41));
				m_cHeaderMapO.put("CONTACTS", new FieldInfo(100007));
				m_cHeaderMapO.put("PHONES", new FieldInfo(100008));
				m_cHeaderMapO.put("EMAILS", new FieldInfo(100009));
				m_cHeaderMapO.put("ATTACHMENTS", new FieldInfo(100035));
			}
		}
		catch(Exception e)
		{
			// The exception is logged and not rethrown, so the caller cannot tell whether all six
			// tables were built.
			Log.e("PPPSync", "setHeaderMaps()", e);
		}
	}
}
