/*
 * Turns tab-delimited header packets into a per-column list of field descriptors for five record
 * types. setHeaderMaps fills one lookup table per type, keyed by uppercase column name. Each table
 * is built only while its field is null. updateHeader picks a table from a letter code, decodes
 * and uppercases the packet, and stores the match for each column position in m_cHeaderFields.
 * setHeaderMaps has to run before updateHeader, because a null table makes updateHeader log a
 * warning and drop the packet. clearCategoryConduits is separate from this pair: it zeroes five
 * flag columns on category rows through App.DB.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxStringToken;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the five name-to-descriptor tables and the column layout of the last header accepted.
 * Callers read that layout by column index.
 */
public class PPPSync {
    /**
     * The A, D, T, M and H tables are selected in updateHeader by the character codes 'A', 'D',
     * 'T', 'M' and 'H'. Each stays null until setHeaderMaps builds it.
     */
    private Hashtable<String, FieldInfo> m_cHeaderMapA = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapD = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapT = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapM = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapH = null;
    /**
     * Index i holds the descriptor for column i of the last accepted header, or null when that
     * column's name is unknown. The size is the last known column's index plus one, so trailing
     * unknown columns add no slots.
     */
    private Vector<FieldInfo> m_cHeaderFields = null;

    /**
     * Resets the isContact, isCalendar, isTask, isMemo and isExpense flags to 0 on category rows
     * selected by "specialCode=?". It does nothing when App.DB is null.
     */
    private void clearCategoryConduits() {
        ContentValues cValues = new ContentValues();

        if(App.DB != null) {
            cValues.put("isContact",   0);
            cValues.put("isCalendar",  0);
            cValues.put("isTask",      0);
            cValues.put("isMemo",      0);
            cValues.put("isExpense",   0);

            // The single argument "0" is bound to the one ? placeholder in the where clause.
            String[] sWhere = new String[1];
            sWhere[0] = "0";
            App.DB.updateCategories(cValues, "specialCode=?", sWhere);
        }
    }

    /**
     * Rebuilds m_cHeaderFields from one header packet, using the table chosen by iType.
     */
    private void updateHeader(ClxPPPData cData, int iType)
    {
        try {
	        // Any type other than 3 is decoded with the platform default charset, so non-ASCII
	        // names may come out differently on other devices.
	        String       sData = null;
            int          iTokenField = 0;
	        
            // Data type 3 is UTF-8 encoded
            if (cData.m_iDataType == 3)
                sData = new String(cData.m_cbData, "UTF-8");
            else
                sData = new String(cData.m_cbData);

            // Uppercase the header data and make sure it has an action
            sData = sData.toUpperCase();

            // if there is no action, make a tab delimited header with the action
            // being the first field
            if(sData.indexOf("ACTION") < 0) {
                // The test matches ACTION anywhere in the text, even inside a longer column name.
                // When it is absent, prepending makes ACTION column 0 and moves every packet
                // column one index to the right.
                sData = "ACTION\t" + sData;
            }

            Hashtable<String, FieldInfo> HashMap = null;

            // Header type is given by a letter code
            switch(iType) {
            // iType is compared as a character code, so only the uppercase letters select a table.
            // For example, 'a' (97) falls to default and the packet is ignored.
            case 65: // 'A' addresses
                HashMap = m_cHeaderMapA;
                break;

            case 68: // 'D' calendar
                HashMap = m_cHeaderMapD;
                break;

            case 84: // 'T' tasks
                HashMap = m_cHeaderMapT;
                break;

            case 77: // 'M' memos
                HashMap = m_cHeaderMapM;
                break;

            case 72: // 'H' history
                HashMap = m_cHeaderMapH;
                break;

            default:
                HashMap = null;
            }

            if(HashMap != null) {
                // A fresh vector is made only once a table is found. An ignored packet therefore
                // leaves the previous column layout in place.
                m_cHeaderFields = new Vector<FieldInfo>();

                // trim removes leading and trailing characters up to a space, tabs and line breaks
                // included, so a trailing tab or newline does not become an extra column.
                sData = sData.trim();
		        final ClxStringToken cToken = new ClxStringToken(sData, '\t');

		        while(cToken.hasMoreTokens())
                {
			        final String     sField = cToken.getNextToken();
                    // Lookup is an exact match on the uppercased token. Table keys must stay
                    // uppercase, or they never match.
                    final FieldInfo  cField = HashMap.get(sField);
				
                    if(cField != null) {
                        // setSize pads with nulls so positions stay aligned. Example: for 'D' and
                        // "ACTION\tUID\tFOO\tSUBJECT", slots 0 and 1 are set and FOO is skipped.
                        // SUBJECT at index 3 then grows the size from 2 to 4, leaving slot 2 null.
                        if(iTokenField >= m_cHeaderFields.size())
                            m_cHeaderFields.setSize(iTokenField + 1);
					
                        m_cHeaderFields.set(iTokenField, cField);
                    }
				
                    // The index advances for every token, known or not, so it always equals the
                    // column position in the packet.
                    iTokenField++;
                    // After the token at index 150 is processed the counter reaches 151 and the
                    // loop stops. At most 151 columns are mapped, and the rest are dropped.
                    if(iTokenField > 150) {
                        Log.d("PPPSync", "updateHeader() - Ending early, too many fields");
                        break; //Woah, how many fields in a header???
                    }
                }
            } else {
	            Log.d("PPPSync", "WARNING!! cHash == null in updateHeader(), ignoring header packet");
            }
        } catch (Exception ex) {
    	    // A failure after the vector is created, such as an unsupported encoding or a
    	    // tokenizer error, leaves m_cHeaderFields partly filled with the columns stored so
    	    // far.
    	    Log.e("PPPSync", "updateHeader()", ex);
        }
    }

    /**
     * Builds each of the five tables only when its field is null, so repeated calls keep existing
     * tables. One try covers all five, so an exception skips every table after the failing one.
     */
    private void setHeaderMaps() {
        try {
            if(m_cHeaderMapA == null) {
                // Add all the available fields that can be synced for Addresses
                m_cHeaderMapA = new Hashtable<String, FieldInfo>(50); 
                m_cHeaderMapA.put("UID",            new FieldInfo(0L, 6));
                // UID (0L, 6) and ACTION (100000L, 7) are registered with these same arguments in
                // all five tables. The same holds for CATEGORYCOLOR, COLORINDEX and ATTACHMENTS.
                m_cHeaderMapA.put("ACTION",         new FieldInfo(100000L, 7));
                m_cHeaderMapA.put("SUFFIX",         new FieldInfo(52L));
                m_cHeaderMapA.put("NEWFNAME",       new FieldInfo(13L));
                m_cHeaderMapA.put("NEWLNAME",       new FieldInfo(15L));
                m_cHeaderMapA.put("MIDNAME",        new FieldInfo(16L));
                m_cHeaderMapA.put("SALUTATION",     new FieldInfo(50L));
                m_cHeaderMapA.put("FULLNAME",       new FieldInfo(102L));
                m_cHeaderMapA.put("EMAIL",          new FieldInfo(9L));
                m_cHeaderMapA.put("EMAIL2",         new FieldInfo(10L));
                m_cHeaderMapA.put("EMAIL3",         new FieldInfo(11L));
                m_cHeaderMapA.put("COMPANY",        new FieldInfo(77L));
                m_cHeaderMapA.put("TITLE",          new FieldInfo(78L));
                m_cHeaderMapA.put("NOTE",           new FieldInfo(79L));
                m_cHeaderMapA.put("USER1",          new FieldInfo(117L));
                m_cHeaderMapA.put("USER2",          new FieldInfo(118L));
                m_cHeaderMapA.put("USER3",          new FieldInfo(119L));
                m_cHeaderMapA.put("USER4",          new FieldInfo(120L));
                m_cHeaderMapA.put("USER5",          new FieldInfo(121L));
                m_cHeaderMapA.put("USER6",          new FieldInfo(122L));
                m_cHeaderMapA.put("USER7",          new FieldInfo(123L));
                m_cHeaderMapA.put("USER8",          new FieldInfo(124L));
                m_cHeaderMapA.put("USER9",          new FieldInfo(125L));
                m_cHeaderMapA.put("LABEL1",         new FieldInfo(100010L));
                m_cHeaderMapA.put("LABEL2",         new FieldInfo(100011L));
                m_cHeaderMapA.put("LABEL3",         new FieldInfo(100012L));
                m_cHeaderMapA.put("LABEL4",         new FieldInfo(100013L));
                m_cHeaderMapA.put("LABEL5",         new FieldInfo(100014L));
                m_cHeaderMapA.put("LABEL6",         new FieldInfo(100015L));
                m_cHeaderMapA.put("LABEL7",         new FieldInfo(100016L));
                m_cHeaderMapA.put("LABEL8",         new FieldInfo(100017L));
                m_cHeaderMapA.put("LABEL9",         new FieldInfo(100018L));
                m_cHeaderMapA.put("CATEGORY",       new FieldInfo(127L));
                // WEBURL and WEBURLW are built with identical arguments (95L, 8, 5), so either
                // column name yields an equal descriptor.
                m_cHeaderMapA.put("WEBURL",         new FieldInfo(95L, 8, 5));
                m_cHeaderMapA.put("WEBURLH",        new FieldInfo(96L, 8, 4));
                m_cHeaderMapA.put("WEBURLW",        new FieldInfo(95L, 8, 5));
                m_cHeaderMapA.put("WEBURLO",        new FieldInfo(97L, 8, 7));
                m_cHeaderMapA.put("BIRTHDAY",       new FieldInfo(105L));
                m_cHeaderMapA.put("ANNIVERS",       new FieldInfo(106L));
                m_cHeaderMapA.put("IMADDRESS1",     new FieldInfo(89L));
                m_cHeaderMapA.put("IMADDRESS2",     new FieldInfo(90L));
                m_cHeaderMapA.put("IMADDRESS3",     new FieldInfo(91L));
                m_cHeaderMapA.put("IMLABEL1",       new FieldInfo(86L));
                m_cHeaderMapA.put("IMLABEL2",       new FieldInfo(87L));
                m_cHeaderMapA.put("IMLABEL3",       new FieldInfo(88L));
                m_cHeaderMapA.put("NICKNAME",       new FieldInfo(19L));
                m_cHeaderMapA.put("SPOUSE",         new FieldInfo(107L));
                m_cHeaderMapA.put("CHILDREN",       new FieldInfo(104L));
                m_cHeaderMapA.put("CATEGORYCOLOR",  new FieldInfo(100004L));
                m_cHeaderMapA.put("COLORINDEX",     new FieldInfo(100005L));
                // LASTMODIFIED takes 9 as its second argument in every table, while its first
                // argument differs per type: 17 here, 8, 18, 7 and 5 in the others.
                m_cHeaderMapA.put("LASTMODIFIED",   new FieldInfo(17L, 9));
                m_cHeaderMapA.put("HASPICTURE",     new FieldInfo(100019L));                
                m_cHeaderMapA.put("FILEAS",         new FieldInfo(2L));
                m_cHeaderMapA.put("PRIVATE",        new FieldInfo(128L));
                m_cHeaderMapA.put("DEPARTMENT",     new FieldInfo(138L));
                // The phone entries share 0L and 1 and differ only in their later arguments.
                // CELLPHONE and MOBILE2 differ only in the last value (1 versus 2), as do
                // WORKPHONE and WKPHONE2, and HOMEPHONE and HMPHONE2.
                m_cHeaderMapA.put("WORKPHONE",      new FieldInfo(0L, 1, 3, 1));
                m_cHeaderMapA.put("HOMEPHONE",      new FieldInfo(0L, 1, 1, 1));
                m_cHeaderMapA.put("CELLPHONE",      new FieldInfo(0L, 1, 2, 1));
                m_cHeaderMapA.put("MOBILE2",		new FieldInfo(0L, 1, 2, 2));

                // These phone names pass no fourth argument, unlike the four-argument entries
                // above.
                m_cHeaderMapA.put("PAGER",          new FieldInfo(0L, 1, 6));
                m_cHeaderMapA.put("WORKFAX",        new FieldInfo(0L, 1, 4));
                m_cHeaderMapA.put("HOMEFAX",        new FieldInfo(0L, 1, 5));
                m_cHeaderMapA.put("COMPANYPH",      new FieldInfo(0L, 1, 10));
                m_cHeaderMapA.put("ASSISTPH",       new FieldInfo(0L, 1, 19));
                m_cHeaderMapA.put("OTHERPHONE",     new FieldInfo(0L, 1, 7));
                m_cHeaderMapA.put("RADIOPHONE",     new FieldInfo(0L, 1, 14));
                m_cHeaderMapA.put("CARPHONE",       new FieldInfo(0L, 1, 9));
                m_cHeaderMapA.put("MAINPHONE",      new FieldInfo(0L, 1, 12));
                m_cHeaderMapA.put("WKPHONE2",		new FieldInfo(0L, 1, 3, 2));
                m_cHeaderMapA.put("HMPHONE2",		new FieldInfo(0L, 1, 1, 2));

	            // USEPALMLBL and the PALMPHONE/PALMLABEL series take consecutive values from
	            // 100020 to 100034.
	            m_cHeaderMapA.put("USEPALMLBL",     new FieldInfo(100020L));
	            m_cHeaderMapA.put("PALMPHONE1",     new FieldInfo(100021L));
                m_cHeaderMapA.put("PALMPHONE2",     new FieldInfo(100022L));
                m_cHeaderMapA.put("PALMPHONE3",     new FieldInfo(100023L));
                m_cHeaderMapA.put("PALMPHONE4",     new FieldInfo(100024L));
                m_cHeaderMapA.put("PALMPHONE5",     new FieldInfo(100025L));
                m_cHeaderMapA.put("PALMPHONE6",     new FieldInfo(100026L));
                m_cHeaderMapA.put("PALMPHONE7",     new FieldInfo(100027L));
	            m_cHeaderMapA.put("PALMLABEL1",     new FieldInfo(100028L));
                m_cHeaderMapA.put("PALMLABEL2",     new FieldInfo(100029L));
                m_cHeaderMapA.put("PALMLABEL3",     new FieldInfo(100030L));
                m_cHeaderMapA.put("PALMLABEL4",     new FieldInfo(100031L));
                m_cHeaderMapA.put("PALMLABEL5",     new FieldInfo(100032L));
                m_cHeaderMapA.put("PALMLABEL6",     new FieldInfo(100033L));
                m_cHeaderMapA.put("PALMLABEL7",     new FieldInfo(100034L));
                
                // Each address group shares 2 as its second argument and picks its group with the
                // third: 2 for these work entries, 1 for home and 3 for other. ADDRESS1 to
                // ADDRESS3 share 71 and differ by a fourth argument of 1 to 3.
                m_cHeaderMapA.put("WORKADDR",       new FieldInfo(62L, 2, 2));
                m_cHeaderMapA.put("ADDRESS1",       new FieldInfo(71L, 2, 2, 1));
                m_cHeaderMapA.put("ADDRESS2",       new FieldInfo(71L, 2, 2, 2));
                m_cHeaderMapA.put("ADDRESS3",       new FieldInfo(71L, 2, 2, 3));
                m_cHeaderMapA.put("CITY",           new FieldInfo(53L, 2, 2));
                m_cHeaderMapA.put("STATE",          new FieldInfo(68L, 2, 2));
                m_cHeaderMapA.put("ZIP",            new FieldInfo(74L, 2, 2));
                m_cHeaderMapA.put("COUNTRY",        new FieldInfo(56L, 2, 2));
                
                m_cHeaderMapA.put("HOMEADDR",       new FieldInfo(62L, 2, 1));
                m_cHeaderMapA.put("HOMEADDR1",      new FieldInfo(71L, 2, 1, 1));
                m_cHeaderMapA.put("HOMEADDR2",      new FieldInfo(71L, 2, 1, 2));
                m_cHeaderMapA.put("HOMEADDR3",      new FieldInfo(71L, 2, 1, 3));
                m_cHeaderMapA.put("HOMECITY",       new FieldInfo(53L, 2, 1));
                m_cHeaderMapA.put("HOMESTATE",      new FieldInfo(68L, 2, 1));
                m_cHeaderMapA.put("HOMEZIP",        new FieldInfo(74L, 2, 1));
                m_cHeaderMapA.put("HOMECNTRY",      new FieldInfo(56L, 2, 1));
                
                m_cHeaderMapA.put("OTHERADDR",      new FieldInfo(62L, 2, 3));
                m_cHeaderMapA.put("OTHERADDR1",     new FieldInfo(71L, 2, 3, 1));
                m_cHeaderMapA.put("OTHERADDR2",     new FieldInfo(71L, 2, 3, 2));
                m_cHeaderMapA.put("OTHERADDR3",     new FieldInfo(71L, 2, 3, 3));
                m_cHeaderMapA.put("OTHERCITY",      new FieldInfo(53L, 2, 3));
                m_cHeaderMapA.put("OTHERSTATE",     new FieldInfo(68L, 2, 3));
                m_cHeaderMapA.put("OTHERZIP",       new FieldInfo(74L, 2, 3));
                m_cHeaderMapA.put("OTHERCNTRY",     new FieldInfo(56L, 2, 3));

                m_cHeaderMapA.put("CONTACTS",       new FieldInfo(100007L));
                m_cHeaderMapA.put("PHONES",         new FieldInfo(100008L));
                m_cHeaderMapA.put("EMAILS",         new FieldInfo(100009L));
                m_cHeaderMapA.put("ATTACHMENTS",    new FieldInfo(100035L));
            }
            
            // Names repeat across tables with different first arguments. NOTE, for example, is 79
            // in A, 17 here, 6 in T, 3 in M and 10 in H, so a column's descriptor depends on which
            // table updateHeader selected.
            if(m_cHeaderMapD == null) {
            // define the header map
            m_cHeaderMapD = new Hashtable<String, FieldInfo>(50); 
            m_cHeaderMapD.put("UID",            new FieldInfo(0L,   6));
            m_cHeaderMapD.put("ACTION",         new FieldInfo(100000L, 7));
            m_cHeaderMapD.put("SUBJECT",        new FieldInfo(1L));
            m_cHeaderMapD.put("LOCATION",       new FieldInfo(18L));
            m_cHeaderMapD.put("TYPE",           new FieldInfo(5L,  10));
            // Each date and time pair shares a first argument and differs by 3 versus 4, as
            // STARTDATE and STARTTIME do with 20. The GMT variants below add a third argument of
            // 1.
            m_cHeaderMapD.put("STARTDATE",      new FieldInfo(20L, 3));
            m_cHeaderMapD.put("STARTTIME",      new FieldInfo(20L, 4));            
            m_cHeaderMapD.put("ENDDATE",        new FieldInfo(29L, 3));
            m_cHeaderMapD.put("ENDTIME",        new FieldInfo(29L, 4));
            m_cHeaderMapD.put("HASALARM",       new FieldInfo(100001L));                
            m_cHeaderMapD.put("ALARMTIME",      new FieldInfo(6L));
            m_cHeaderMapD.put("PRIVATE",        new FieldInfo(24L));
            m_cHeaderMapD.put("NOTE",           new FieldInfo(17L));
            m_cHeaderMapD.put("GMTSTARTDATE",   new FieldInfo(3L, 3, 1));
            m_cHeaderMapD.put("GMTSTARTTIME",   new FieldInfo(3L, 4, 1));
            m_cHeaderMapD.put("GMTENDDATE",     new FieldInfo(4L, 3, 1));
            m_cHeaderMapD.put("GMTENDTIME",     new FieldInfo(4L, 4, 1));
    		m_cHeaderMapD.put("CATEGORY",       new FieldInfo(21L));
    		m_cHeaderMapD.put("CATEGORYCOLOR",  new FieldInfo(100004L));
    		m_cHeaderMapD.put("COLORINDEX",     new FieldInfo(100005L));
            m_cHeaderMapD.put("LASTMODIFIED",   new FieldInfo(8L, 9));        
            m_cHeaderMapD.put("CONTACTS",       new FieldInfo(100007L));
            m_cHeaderMapD.put("PHONES",         new FieldInfo(100008L));
            m_cHeaderMapD.put("EMAILS",         new FieldInfo(100009L));
            m_cHeaderMapD.put("EVENTTZ",        new FieldInfo(14L));
            m_cHeaderMapD.put("EVENTTZINFO",    new FieldInfo(35L));
            m_cHeaderMapD.put("COMPLETED",      new FieldInfo(36L, 10));
            m_cHeaderMapD.put("BUSYSTATUS",     new FieldInfo(37L));            

            // Every recurrence column maps to the same first and second arguments (11L, 5), told
            // apart only by the third, which runs from 1 to 14.
            m_cHeaderMapD.put("REPEAT",         new FieldInfo(11L, 5, 1));
            m_cHeaderMapD.put("INTERVAL",       new FieldInfo(11L, 5, 2));
            m_cHeaderMapD.put("DAYMASK",        new FieldInfo(11L, 5, 3));
            m_cHeaderMapD.put("DAYOFMONTH",     new FieldInfo(11L, 5, 4));
            m_cHeaderMapD.put("DAYOCCUR",       new FieldInfo(11L, 5, 5));
            m_cHeaderMapD.put("DAYTYPE",        new FieldInfo(11L, 5, 6));
            m_cHeaderMapD.put("MONTH",          new FieldInfo(11L, 5, 7));
            m_cHeaderMapD.put("REPTENDOPT",     new FieldInfo(11L, 5, 8));
            m_cHeaderMapD.put("OCCURS",         new FieldInfo(11L, 5, 9));
            m_cHeaderMapD.put("REPEATEND",      new FieldInfo(11L, 5, 10));
            m_cHeaderMapD.put("REPEATEXCEPTIONS",     new FieldInfo(11L, 5, 11));
            m_cHeaderMapD.put("ORIGDATE",       new FieldInfo(11L, 5, 12));
            m_cHeaderMapD.put("PARENTID",       new FieldInfo(11L, 5, 13));
            m_cHeaderMapD.put("REPTDAYOPT",     new FieldInfo(11L, 5, 14));
            // RDATE is the only entry in these tables with 0 as its second argument.
            m_cHeaderMapD.put("RDATE",          new FieldInfo(13L, 0));

            m_cHeaderMapD.put("ATTACHMENTS",    new FieldInfo(100035L));
            }

            // ACTION is put before UID here, unlike in A and D, but Hashtable keeps no insertion
            // order, so this has no effect on lookups.
            if(m_cHeaderMapT == null) {
            // define the header map for tasks
            m_cHeaderMapT = new Hashtable<String, FieldInfo>(50); 
            m_cHeaderMapT.put("ACTION",         new FieldInfo(100000L, 7));
            m_cHeaderMapT.put("UID",            new FieldInfo(0L,   6));
            m_cHeaderMapT.put("SUBJECT",        new FieldInfo(1L));
            m_cHeaderMapT.put("PRIORITY",       new FieldInfo(3L));
            m_cHeaderMapT.put("PRIORITYSTRING", new FieldInfo(12L));
            m_cHeaderMapT.put("PROJECT",        new FieldInfo(20L));
            m_cHeaderMapT.put("HASDUEDATE",     new FieldInfo(100002L));
            m_cHeaderMapT.put("DUEDATE",        new FieldInfo(4L, 3));
            m_cHeaderMapT.put("DUETIME",        new FieldInfo(4L, 4));
            m_cHeaderMapT.put("STARTDATE",      new FieldInfo(13L, 3));
            m_cHeaderMapT.put("STARTTIME",      new FieldInfo(13L, 4));
            m_cHeaderMapT.put("COMPLETE",       new FieldInfo(5L));

            // PERCENTCOMPLETE uses 11 as its second argument, as do TYPE and DURATION in the
            // history table.
            m_cHeaderMapT.put("PERCENTCOMPLETE",new FieldInfo(11L,  11));
            m_cHeaderMapT.put("STATUS",         new FieldInfo(10L));

            m_cHeaderMapT.put("CATEGORY",       new FieldInfo(9L));
            m_cHeaderMapT.put("HASALARM",       new FieldInfo(100001L));                
            m_cHeaderMapT.put("ALARMDATE",      new FieldInfo(8L, 3));
            m_cHeaderMapT.put("ALARMTIME",      new FieldInfo(8L, 4));
            m_cHeaderMapT.put("PRIVATE",        new FieldInfo(14L));
            
            // MAXPRIORITY (100003L) appears only in this table, as HASDUEDATE (100002L) does.
            m_cHeaderMapT.put("MAXPRIORITY",    new FieldInfo(100003L));
            m_cHeaderMapT.put("NOTE",           new FieldInfo(6L));
    		m_cHeaderMapT.put("CATEGORYCOLOR",  new FieldInfo(100004L));
    		m_cHeaderMapT.put("COLORINDEX",     new FieldInfo(100005L));
            m_cHeaderMapT.put("LASTMODIFIED",   new FieldInfo(18L, 9));                    
            m_cHeaderMapT.put("CONTACTS",       new FieldInfo(100007L));
            m_cHeaderMapT.put("PHONES",         new FieldInfo(100008L));
            m_cHeaderMapT.put("EMAILS",         new FieldInfo(100009L));
            
            m_cHeaderMapT.put("RRULE",          new FieldInfo(21L));
            m_cHeaderMapT.put("REPEATSTART",    new FieldInfo(22L, 3));
            m_cHeaderMapT.put("PARENTID",       new FieldInfo(23L));
                        
            m_cHeaderMapT.put("ATTACHMENTS",    new FieldInfo(100035L));
            }

            // The memo table has no CONTACTS, PHONES or EMAILS keys, so those columns stay null in
            // a memo header's layout.
            if(m_cHeaderMapM == null) {
            // define the header map for memos
            m_cHeaderMapM = new Hashtable<String, FieldInfo>(50); 
            m_cHeaderMapM.put("ACTION",         new FieldInfo(100000L,     7));
            m_cHeaderMapM.put("UID",            new FieldInfo(0L,             6));
            m_cHeaderMapM.put("SUBJECT",        new FieldInfo(1L));
            // NEWNOTE and NOTE are separate columns with different first arguments (9 and 3).
            m_cHeaderMapM.put("NEWNOTE",        new FieldInfo(9L));
            m_cHeaderMapM.put("NOTE",           new FieldInfo(3L));
            m_cHeaderMapM.put("CATEGORY",       new FieldInfo(4L));
            m_cHeaderMapM.put("CATEGORYCOLOR",  new FieldInfo(100004L));
            m_cHeaderMapM.put("COLORINDEX",     new FieldInfo(100005L));
            m_cHeaderMapM.put("LASTMODIFIED",   new FieldInfo(7L, 9));
            m_cHeaderMapM.put("PRIVATE",        new FieldInfo(5L));
            m_cHeaderMapM.put("ATTACHMENTS",    new FieldInfo(100035L));
            }
            
            // TIMESTAMP is built with the same second argument, 9, as LASTMODIFIED.
            if(m_cHeaderMapH == null) {
            // define the header map for history
            m_cHeaderMapH = new Hashtable<String, FieldInfo>(50); 
            m_cHeaderMapH.put("ACTION",         new FieldInfo(100000L,       7));
            m_cHeaderMapH.put("UID",            new FieldInfo(0L,               6));
            m_cHeaderMapH.put("LASTMODIFIED",   new FieldInfo(5L, 9));
            m_cHeaderMapH.put("PRIVATE",        new FieldInfo(8L));
            m_cHeaderMapH.put("SUBJECT",        new FieldInfo(9L));
            m_cHeaderMapH.put("CATEGORY",       new FieldInfo(3L));
    		m_cHeaderMapH.put("CATEGORYCOLOR",  new FieldInfo(100004L));
    		m_cHeaderMapH.put("COLORINDEX",     new FieldInfo(100005L));
            m_cHeaderMapH.put("NOTE",           new FieldInfo(10L));
            m_cHeaderMapH.put("TYPE",           new FieldInfo(11L, 11));
            m_cHeaderMapH.put("TIMESTAMP",      new FieldInfo(6L, 9));
            m_cHeaderMapH.put("DURATION",       new FieldInfo(7L,  11));
            m_cHeaderMapH.put("CONTACTS",       new FieldInfo(100007L));
            m_cHeaderMapH.put("PHONES",         new FieldInfo(100008L));
            m_cHeaderMapH.put("EMAILS",         new FieldInfo(100009L));
            m_cHeaderMapH.put("ATTACHMENTS",    new FieldInfo(100035L));
            }
        } catch (Exception ex) {
    	    // Only the tables built before the failure exist afterwards. Later headers of the
    	    // missing types are then ignored by updateHeader.
    	    Log.e("PPPSync", "setHeaderMaps()", ex);  	
        }
    }
}
