package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase 
{
    /**
     * This will check the users language to determine if spaces should be placed
     * between letters for the search field.
     *
     * @param sLanguage The language to use or null to force the device language
     * @return true if spaces should be between letters false otherwise
     */
    protected boolean useSpaceInSearch(String sLanguage)
    {
        // Spaced, word-start matching is the default. Only the languages listed below switch to
        // plain substring matching.
        boolean bReturn = true;

        // Null means the device language, read on every call.
        if(sLanguage == null)
            sLanguage = Locale.getDefault().getLanguage();

        if(sLanguage != null)
        {
            sLanguage = sLanguage.toLowerCase();
            // Prefix checks also accept region forms such as "zh_tw" or "ja-jp". "jpn" is listed
            // separately because it does not start with "ja".
            if( sLanguage.startsWith("zh") ||
                sLanguage.startsWith("ja") ||
                sLanguage.startsWith("jpn")||
                sLanguage.startsWith("ko"))
            {
                bReturn = false;
            }
        }

        return bReturn;
    }

    /**
     * This will try and construct a generic contact query that will search through most fields in the specified
     * fields. This routine uses the prefs:contactSortOptions value to construct the search.
     *
     * @param sFields Fields to return
     * @param sSearch The search to perform
     * @param iPrivacyFilter 0 to search all contacts, 1 to only search non-private contacts
     * @param sLanguage The language to use or null to force the device language
     * @param sCategories The category filter to use
     * @return The query with the specified fields plus the special field "searchField", which is the data
     *          from the columns searched, the selection, its args and the sort order
     */
    protected ClSqlDatabase.QueryInfo getContactSearchQuery(String[] sFields, String sSearch, int iPrivacyFilter, String sLanguage, String[] sCategories)
    {
        // Every '?' appended to sSelection needs one entry in sNewSelectionArgs, in the same
        // order, because the arguments are bound by position. When sSearch is null, the selection
        // stays null, no arguments are added and no searchField column is appended. sFields must
        // be non-null in every case.
        String          sSearchField          = null;
        String          sSelection            = null;
        String			sColName			  = null;
        ClSqlDatabase.QueryInfo queryInfo     = new ClSqlDatabase.QueryInfo();
        ArrayList<String>   sColumns          = new ArrayList<String>();
        ArrayList<String>   sNewFields        = new ArrayList<String>();
        ArrayList<String>   sNewSelectionArgs = new ArrayList<String>();
        long            iSearchType   = 0;

        boolean bSearchBetweenWords = useSpaceInSearch(sLanguage);

        //Add each field we want in the result of the query
        for(String sField : sFields)
        {
            sNewFields.add(sField);
        }

        // 1 adds notes. 2 adds notes plus the extended columns. 3 adds the extended columns
        // without notes. Any other value searches only the five base columns.
        iSearchType = App.getPrefLong("contactSortOptions", 1);

        if(sSearch != null)
        {
            //Fields we would want to search through, these are the options from
            //prefs:contactSortOptions
            sColumns.add("firstName");
            sColumns.add("lastName");
            sColumns.add("companyName");
            sColumns.add("fullName");
            sColumns.add("multiCategory");

            //notes, etc... aka: options 1 & 2
            if(iSearchType == 1)
            {
                sColumns.add("notes");
            }
            else if( (iSearchType == 2) || (iSearchType == 3) )
            {
                //notes, except for option 3
                if(iSearchType != 3)
                    sColumns.add("notes");

                sColumns.add("children");
                sColumns.add("jobTitle");
                sColumns.add("nickname");
                sColumns.add("prefix");
                sColumns.add("spouse");
                sColumns.add("suffix");
                sColumns.add("urlURL1");
                sColumns.add("urlURL2");
                sColumns.add("urlURL3");
                sColumns.add("addrStreetAddress1");
                sColumns.add("addrCity1");
                sColumns.add("addrState1");
                sColumns.add("addrZipCode1");
                sColumns.add("addrCountry1");
                sColumns.add("addrStreetAddress2");
                sColumns.add("addrCity2");
                sColumns.add("addrState2");
                sColumns.add("addrZipCode2");
                sColumns.add("addrCountry2");
                sColumns.add("addrStreetAddress3");
                sColumns.add("addrCity3");
                sColumns.add("addrState3");
                sColumns.add("addrZipCode3");
                sColumns.add("addrCountry3");
                sColumns.add("customValue1");
                sColumns.add("customValue2");
                sColumns.add("customValue3");
                sColumns.add("customValue4");
                sColumns.add("customValue5");
                sColumns.add("customValue6");
                sColumns.add("customValue7");
                sColumns.add("customValue8");
                sColumns.add("customValue9");
                sColumns.add("emailValue1");
                sColumns.add("emailValue2");
                sColumns.add("emailValue3");
                sColumns.add("imValue1");
                sColumns.add("imValue2");
                sColumns.add("imValue3");
                sColumns.add("clxcategory");
                sColumns.add("department");

            }

            // Splitting on a single space leaves empty entries for runs of spaces, and those are
            // skipped below. Trailing spaces produce no entries.
            String[] sSearchWords = sSearch.split(" ");

            int iCountIndex = 0;
            int iSearchWordsCount;

            iSearchWordsCount = sSearchWords.length;

            for(String sCol : sColumns)
            {
                // With spaces, the columns are joined with ' ' and a leading ' ' is added. That
                // way every column value begins after a space, and "% word%" matches the start of
                // any word. Example: firstName "Ann" and lastName "Lee" give " Ann Lee ...", which
                // "% Lee%" matches and "% ee%" does not.
                if(sSearchField != null)
                {
                    if(bSearchBetweenWords)
                        sSearchField += " || ' ' || ";
                    else
                        sSearchField += " || ";
                }
                else
                {
                    if(bSearchBetweenWords)
                        sSearchField = "(' ' || ";
                    else
                        sSearchField = "(";
                }

                // COALESCE stops one NULL column from making the whole concatenation NULL, since
                // || with a NULL operand yields NULL.
                sSearchField += "COALESCE(" + sCol + ",\"\")";
            }
            // The selection refers to this alias. It exists only because the expression is
            // appended to the returned fields further down.
            sSearchField += ") AS searchField";

            sSelection = null;
            String sWord = null;

            for(iCountIndex = 0; iCountIndex < iSearchWordsCount; iCountIndex++)
            {
                // Each word gets its own group, and the groups are ANDed, so every word must match
                // somewhere in the row.
                if( iCountIndex == 0)
                    sSelection = "(";

                sWord= sSearchWords[iCountIndex];

                if(sWord != null)
                {
                    if(sWord.length() > 0)
                    {
                        // This adds eleven placeholders, matched by the eleven arguments added
                        // just below: three case forms of the word, then eight uppercase forms
                        // that follow a bracket, CR or LF. If you change either side, change the
                        // other so the count still agrees.
                        if(iCountIndex == 0)
                            sSelection += "((searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
                        else
                            sSelection += " AND ((searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";

                        if(bSearchBetweenWords)
                        {
                            sNewSelectionArgs.add("% " + sWord + "%");
                            sNewSelectionArgs.add("% " + sWord.toLowerCase() + "%");
                            sNewSelectionArgs.add("% " + sWord.toUpperCase() + "%");
                        }
                        else
                        {
                            sNewSelectionArgs.add("%" + sWord + "%");
                            sNewSelectionArgs.add("%" + sWord.toLowerCase() + "%");
                            sNewSelectionArgs.add("%" + sWord.toUpperCase() + "%");
                        }
                        // These match a word that starts right after a bracket or a line break,
                        // where no space precedes it. Only the uppercase form is tried for these.
                        sNewSelectionArgs.add("%(" + sWord.toUpperCase() + "%");
                        sNewSelectionArgs.add("%)" + sWord.toUpperCase() + "%");
                        sNewSelectionArgs.add("%[" + sWord.toUpperCase() + "%");
                        sNewSelectionArgs.add("%]" + sWord.toUpperCase() + "%");
                        sNewSelectionArgs.add("%{" + sWord.toUpperCase() + "%");
                        sNewSelectionArgs.add("%}" + sWord.toUpperCase() + "%");
                        // Carriage Return or New Line
                        sNewSelectionArgs.add("%\r" + sWord.toUpperCase() + "%");
                        sNewSelectionArgs.add("%\n" + sWord.toUpperCase() + "%");

                        //Search on name & company, if we have one
                        sSelection += " OR (";
                        String sName = CL_Tables.ClxContacts.getSearchName(sWord);
                        String sCompany = CL_Tables.ClxContacts.getSearchCompany(sWord);
                        // The name and company clause is built only when both helper results are
                        // non-empty. Its placeholders and arguments are added together inside this
                        // block.
                        if( (sName != null) && (sName.length() > 0) &&
                            (sCompany != null) && (sCompany.length() > 0))
                        {
                            // With spaces, four placeholders take "% X%" and "X%" for the name and
                            // for the company. The second form matches a value that starts with X,
                            // which has no leading space to match "% X%". Without spaces, two
                            // plain substring patterns are enough.
                            if(bSearchBetweenWords)
                            {
                                sSelection += "searchName LIKE ?";
                                sSelection += " OR searchCompany LIKE ?";

                                sSelection += " OR searchName LIKE ?";
                                sSelection += " OR searchCompany LIKE ?";
                            }
                            else
                            {
                                sSelection += "searchName LIKE ?";
                                sSelection += " OR searchCompany LIKE ?";
                            }
                            sSelection += ")";

                            if(bSearchBetweenWords)
                            {
                                sNewSelectionArgs.add("% " + sName + "%");
                                sNewSelectionArgs.add("% " + sCompany + "%");
                                sNewSelectionArgs.add(sName + "%");
                                sNewSelectionArgs.add(sCompany + "%");
                            }
                            else
                            {
                                sNewSelectionArgs.add("%" + sName + "%");
                                sNewSelectionArgs.add("%" + sCompany + "%");
                            }
                        }

                        sSelection += ")";
                    }
                }
            }
            sSelection += ")";

            // The phone group is ORed with the whole word group, so a phone match alone selects
            // the row. The privacy, deleted and category filters are wrapped around it afterwards
            // and still apply. Each of the ten columns gets one argument built from sWord, which
            // after the word loop holds the last entry of sSearchWords.
            if( (iSearchType == 2) || (iSearchType == 3))
            {
                sSelection += " OR ";
                sSelection += "(";
                for(iCountIndex = 1; iCountIndex <= 10; iCountIndex++)
                {
                    if(iCountIndex > 1)
                        sSelection += " OR ";

                    // Phone columns are numbered 1 through 10, one placeholder per column.
                    sColName = CL_Tables.ClxContacts.getPhoneValue(iCountIndex);

                    sSelection += sColName + " LIKE ?";
                    sNewSelectionArgs.add("%" + sWord + "%");
                }
                sSelection += ")";
            }

            // searchField is appended after the caller's fields, so the caller's column indices
            // stay unchanged.
            sNewFields.add(sSearchField);

            if(iPrivacyFilter == 1)
            {
                //We want to filter out this data based on it being non-private
                sSelection = "(" + sSelection + ") AND private=?";
                sNewSelectionArgs.add("0");
            }

            // Rows marked deleted are always excluded from a search.
            sSelection = "(" + sSelection + ") AND clxdeleted=?";
            sNewSelectionArgs.add("0");

            // A null or empty array, a null first entry, or "*" as the first entry means no
            // category filter. Only the first entry is checked for "*".
            if( (sCategories != null) &&
                (sCategories.length > 0) &&
                (sCategories[0] != null) &&
                (sCategories[0].equalsIgnoreCase("*") == false))
            {
                iCountIndex = 0;
                //We want to filter out this data based on it being in one of the categories specified
                sSelection = "(" + sSelection + ") AND (";
                for(String sCategory : sCategories)
                {
                    if(iCountIndex > 0)
                        sSelection += " OR ";

                    // "-" selects rows that have no categories at all.
                    if(sCategory.equalsIgnoreCase("-"))
                    {
                        sSelection += "length(multiCategory)=0";
                    }
                    else
                    {
                        //Not sure if comparing the actual name is a good idea of not so for now only compare against categories without any support for sub-categories
                        sSelection += "multiCategory LIKE ?";
                        // The pattern expects each category name to be enclosed by ';' in
                        // multiCategory. Example: "%;Work;%" matches ";Home;Work;" but not
                        // ";Workshop;".
                        sNewSelectionArgs.add("%;" + sCategory + ";%");
                    }
                    iCountIndex++;
                }
                sSelection += ")";
            }
        }

        queryInfo.m_sFields = sNewFields.toArray(new String[sNewFields.size()]);
        queryInfo.m_sSelection = sSelection;
        queryInfo.m_sSelectionArgs = sNewSelectionArgs.toArray(new String[sNewSelectionArgs.size()]);
        // nullif turns an empty fullName into NULL, so COALESCE falls back to companyName. COLLATE
        // LOCALIZED uses Android's locale-aware ordering.
        queryInfo.m_sSortOrder = "COALESCE(nullif(fullName, ''), nullif(companyName, '')) COLLATE LOCALIZED";

        return queryInfo;
    }

    /**
     * This routine will return the query string and selection args
     * for a search on the events
     *
     * @param sFields The fields to return
     * @param sSearch The search term to use
     * @param iPrivacyFilter 1 to filter out private events, 0 to ignore privacy
     * @param sLanguage The language to use or null to force the device language
     * @param sCategories The category filter to use
     * @return The actual query to perform and the sort order to use
     */
    protected ClSqlDatabase.QueryInfo getEventSearchQuery(String[] sFields, String sSearch, int iPrivacyFilter, String sLanguage, String[] sCategories)
    {
        // 1 adds note. 2 adds note plus contact names and location. 3 adds contact names and
        // location only. Any other value searches subject and categories.
        long            iSearchType           = App.getPrefLong("calendarSortOptions", 1);
        ArrayList<String>   sColumns          = new ArrayList<String>();
        ArrayList<String>   sNewFields        = new ArrayList<String>();
        ArrayList<String>   sNewSelectionArgs = new ArrayList<String>();
        ClSqlDatabase.QueryInfo queryInfo = new ClSqlDatabase.QueryInfo();
        String          sSearchField          = null;
        String          sSelection            = null;

        boolean bSearchBetweenWords = useSpaceInSearch(sLanguage);

        //Add each field we want in the result of the query
        for(String sField : sFields)
        {
            sNewFields.add(sField);
        }

        if(sSearch != null)
        {
            //Fields we would want to search through, these are the options from
            //prefs:calendarSortOptions
            sColumns.add("subject");
            sColumns.add("multiCategory");

            //notes, etc... aka: options 1 & 2
            if((iSearchType == 1) || (iSearchType == 2))
            {
                sColumns.add("note");
            }

            //contact names & location, aka: options 2 & 3
            if((iSearchType == 2) || (iSearchType == 3))
            {
                sColumns.add("multiContactNames");
                sColumns.add("location");
            }

            String[] sSearchWords = sSearch.split(" ");

            int iCountIndex = 0;
            int iSearchWordsCount;

            iSearchWordsCount = sSearchWords.length;

            for(String sCol : sColumns)
            {
                if(sSearchField != null)
                {
                    if(bSearchBetweenWords)
                        sSearchField += " || ' ' || ";
                    else
                        sSearchField += " || ";
                }
                else
                {
                    if(bSearchBetweenWords)
                        sSearchField = "(' ' || ";
                    else
                        sSearchField = "(";
                }

                sSearchField += "COALESCE(" + sCol + ",\"\")";
            }
            sSearchField += ") AS searchField";

            sSelection = null;
            String sWord = null;

            // Each word gets one parenthesized group. The first word also opens an outer
            // parenthesis that is closed after the loop. Example with two words: "((...) AND
            // (...))".
            for(iCountIndex = 0; iCountIndex < iSearchWordsCount; iCountIndex++)
            {
                sWord= sSearchWords[iCountIndex];

                if(sWord == null)
                    continue;
                if(sWord.length() <= 0)
                    continue;

                if( iCountIndex == 0)
                    sSelection = "((searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
                else
                    sSelection += " AND (searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";

                // Eleven arguments per word, in the same order as the eleven placeholders above.
                if(bSearchBetweenWords)
                {
                    sNewSelectionArgs.add("% " + sWord + "%");
                    sNewSelectionArgs.add("% " + sWord.toLowerCase() + "%");
                    sNewSelectionArgs.add("% " + sWord.toUpperCase() + "%");
                }
                else
                {
                    sNewSelectionArgs.add("%" + sWord + "%");
                    sNewSelectionArgs.add("%" + sWord.toLowerCase() + "%");
                    sNewSelectionArgs.add("%" + sWord.toUpperCase() + "%");
                }
                sNewSelectionArgs.add("%(" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%)" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%[" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%]" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%{" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%}" + sWord.toUpperCase() + "%");
                // Carriage Return or New Line
                sNewSelectionArgs.add("%\r" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%\n" + sWord.toUpperCase() + "%");
            }
            sSelection += ")";

            // searchField goes after the caller's fields, so their indices are unchanged.
            sNewFields.add(sSearchField);

            if(iPrivacyFilter == 1)
            {
                //We want to filter out this data based on it being non-private
                sSelection = "(" + sSelection + ") AND private=?";
                sNewSelectionArgs.add("0");
            }

            // Deleted events are always excluded from a search.
            sSelection = "(" + sSelection + ") AND clxdeleted=?";
            sNewSelectionArgs.add("0");

            if( (sCategories != null) &&
                (sCategories.length > 0) &&
                (sCategories[0] != null) &&
                (sCategories[0].equalsIgnoreCase("*") == false))
            {
                iCountIndex = 0;
                //We want to filter out this data based on it being in one of the categories specified
                sSelection = "(" + sSelection + ") AND (";
                for(String sCategory : sCategories)
                {
                    if(iCountIndex > 0)
                        sSelection += " OR ";

                    if(sCategory.equalsIgnoreCase("-"))
                    {
                        sSelection += "length(multiCategory)=0";
                    }
                    else
                    {
                        //Not sure if comparing the actual name is a good idea of not so for now only compare against categories without any support for sub-categories
                        sSelection += "multiCategory LIKE ?";
                        sNewSelectionArgs.add("%;" + sCategory + ";%");
                    }
                    iCountIndex++;
                }
                sSelection += ")";
            }
        }

        queryInfo.m_sFields = sNewFields.toArray(new String[sNewFields.size()]);
        queryInfo.m_sSelection = sSelection;
        queryInfo.m_sSelectionArgs = sNewSelectionArgs.toArray(new String[sNewSelectionArgs.size()]);
        // Newest start time first, then by subject in locale order.
        queryInfo.m_sSortOrder = "startTimestampUTC DESC, subject COLLATE LOCALIZED";

        return queryInfo;
    }

    /**
     * This will search the task database
     *
     * @param sFields The fields to return
     * @param sSearch The search term to use
     * @param iPrivacyFilter 1 to filter out private tasks, 0 to ignore privacy
     * @param bIncludeCompleted true if completed tasks shall be included false to not include them
     * @param sLanguage The language to use or null to force the device language
     * @param sCategories The category filter to use
     * @return The actual query to perform and the sort order to use
     */
    protected ClSqlDatabase.QueryInfo getTaskSearchQuery(String[] sFields, String sSearch, int iPrivacyFilter, boolean bIncludeCompleted, String sLanguage, String[] sCategories)
    {
        ArrayList<String>   sColumns          = new ArrayList<String>();
        ArrayList<String>   sNewFields        = new ArrayList<String>();
        ArrayList<String>   sNewSelectionArgs = new ArrayList<String>();
        ClSqlDatabase.QueryInfo queryInfo = new ClSqlDatabase.QueryInfo();

        String          sSearchField          = null;
        String          sSelection            = null;
        long            iSearchType           = 0;

        boolean bSearchBetweenWords = useSpaceInSearch(sLanguage);

        //Add each field we want in the result of the query
        for(String sField : sFields)
        {
            sNewFields.add(sField);
        }

        // 1 adds the note column to the searched fields. Any other value leaves notes out.
        iSearchType = getPrefLong("taskSearchFields");

        if(sSearch != null)
        {
            sColumns.add("subject");
            sColumns.add("multiCategory");
            sColumns.add("location");
            if (iSearchType == 1)
            {
                sColumns.add("note");
            }

            String[] sSearchWords = sSearch.split(" ");

            int iCountIndex = 0;
            int iSearchWordsCount;

            iSearchWordsCount = sSearchWords.length;

            for(String sCol : sColumns)
            {
                if(sSearchField != null)
                {
                    if(bSearchBetweenWords)
                        sSearchField += " || ' ' || ";
                    else
                        sSearchField += " || ";
                }
                else
                {
                    if(bSearchBetweenWords)
                        sSearchField = "(' ' || ";
                    else
                        sSearchField = "(";
                }

                sSearchField += "COALESCE(" + sCol + ",\"\")";
            }
            sSearchField += ") AS searchField";

            sSelection = null;
            String sWord = null;

            for(iCountIndex = 0; iCountIndex < iSearchWordsCount; iCountIndex++)
            {
                sWord= sSearchWords[iCountIndex];

                if(sWord == null)
                    continue;
                if(sWord.length() <= 0)
                    continue;

                if( iCountIndex == 0)
                    sSelection = "((searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
                else
                    sSelection += " AND (searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";

                // Eleven arguments per word, in the same order as the eleven placeholders above.
                if(bSearchBetweenWords)
                {
                    sNewSelectionArgs.add("% " + sWord + "%");
                    sNewSelectionArgs.add("% " + sWord.toLowerCase() + "%");
                    sNewSelectionArgs.add("% " + sWord.toUpperCase() + "%");
                }
                else
                {
                    sNewSelectionArgs.add("%" + sWord + "%");
                    sNewSelectionArgs.add("%" + sWord.toLowerCase() + "%");
                    sNewSelectionArgs.add("%" + sWord.toUpperCase() + "%");
                }
                sNewSelectionArgs.add("%(" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%)" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%[" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%]" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%{" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%}" + sWord.toUpperCase() + "%");
                // Carriage Return & New Line
                sNewSelectionArgs.add("%\r" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%\n" + sWord.toUpperCase() + "%");

            }
            sSelection += ")";

            sNewFields.add(sSearchField);

            if(iPrivacyFilter == 1)
            {
                //We want to filter out this data based on it being non-private
                sSelection = "(" + sSelection + ") AND private=?";
                sNewSelectionArgs.add("0");
            }

            sSelection = "(" + sSelection + ") AND clxdeleted=?";
            sNewSelectionArgs.add("0");

            // This needs no extra parentheses, because the selection before it is already wrapped
            // and the AND applies to it as a whole.
            if(!bIncludeCompleted)
            {
                // do not include completed tasks
                sSelection = sSelection + " AND completed=?";
                sNewSelectionArgs.add("0");
            }

            // The same category rule as the other searches applies: "*" first means no filter and
            // "-" means uncategorized.
            if( (sCategories != null) &&
                    (sCategories.length > 0) &&
                    (sCategories[0] != null) &&
                    (sCategories[0].equalsIgnoreCase("*") == false))
            {
                iCountIndex = 0;
                //We want to filter out this data based on it being in one of the categories specified
                sSelection = "(" + sSelection + ") AND (";
                for(String sCategory : sCategories)
                {
                    if(iCountIndex > 0)
                        sSelection += " OR ";

                    if(sCategory.equalsIgnoreCase("-"))
                    {
                        sSelection += "length(multiCategory)=0";
                    }
                    else
                    {
                        //Not sure if comparing the actual name is a good idea of not so for now only compare against categories without any support for sub-categories
                        sSelection += "multiCategory LIKE ?";
                        sNewSelectionArgs.add("%;" + sCategory + ";%");
                    }
                    iCountIndex++;
                }
                sSelection += ")";
            }
        }

        queryInfo.m_sFields = sNewFields.toArray(new String[sNewFields.size()]);
        queryInfo.m_sSelection = sSelection;
        queryInfo.m_sSelectionArgs = sNewSelectionArgs.toArray(new String[sNewSelectionArgs.size()]);
        queryInfo.m_sSortOrder = "subject COLLATE LOCALIZED";

        return queryInfo;
    }

    /**
     * This routine will return the query string and selection args
     * for a search on the memos
     *
     * @param sFields The fields to return
     * @param sSearch The search term to use
     * @param iPrivacyFilter 1 to filter out private memos, 0 to ignore privacy
     * @param sLanguage The language to use or null to force the device language
     * @param sCategories The category filter to use
     * @return The actual query to perform and the sort order to use
     */
    protected ClSqlDatabase.QueryInfo getMemoSearchQuery(String[] sFields, String sSearch, int iPrivacyFilter, String sLanguage, String[] sCategories)
    {
        ArrayList<String>   sColumns          = new ArrayList<String>();
        ArrayList<String>   sNewFields        = new ArrayList<String>();
        ArrayList<String>   sNewSelectionArgs = new ArrayList<String>();
        ClSqlDatabase.QueryInfo queryInfo = new ClSqlDatabase.QueryInfo();

        String          sSearchField          = null;
        String          sSelection            = null;

        boolean bSearchBetweenWords = useSpaceInSearch(sLanguage);

        //Add each field we want in the result of the query
        for(String sField : sFields)
        {
            sNewFields.add(sField);
        }

        if(sSearch != null)
        {
            // Memos search newnote rather than a note column, and there is no preference for
            // choosing fields.
            sColumns.add("subject");
            sColumns.add("newnote");
            sColumns.add("multiCategory");

            String[] sSearchWords = sSearch.split(" ");

            int iCountIndex = 0;
            int iSearchWordsCount;

            iSearchWordsCount = sSearchWords.length;

            for(String sCol : sColumns)
            {
                if(sSearchField != null)
                {
                    if(bSearchBetweenWords)
                        sSearchField += " || ' ' || ";
                    else
                        sSearchField += " || ";
                }
                else
                {
                    if(bSearchBetweenWords)
                        sSearchField = "(' ' || ";
                    else
                        sSearchField = "(";
                }

                sSearchField += "COALESCE(" + sCol + ",\"\")";
            }
            sSearchField += ") AS searchField";

            sSelection = null;
            String sWord = null;

            for(iCountIndex = 0; iCountIndex < iSearchWordsCount; iCountIndex++)
            {
                sWord= sSearchWords[iCountIndex];

                if(sWord == null)
                    continue;
                if(sWord.length() <= 0)
                    continue;

                if( iCountIndex == 0)
                    sSelection = "((searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
                else
                    sSelection += " AND (searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";

                // Eleven arguments per word, in the same order as the eleven placeholders above.
                if(bSearchBetweenWords)
                {
                    sNewSelectionArgs.add("% " + sWord + "%");
                    sNewSelectionArgs.add("% " + sWord.toLowerCase() + "%");
                    sNewSelectionArgs.add("% " + sWord.toUpperCase() + "%");
                }
                else
                {
                    sNewSelectionArgs.add("%" + sWord + "%");
                    sNewSelectionArgs.add("%" + sWord.toLowerCase() + "%");
                    sNewSelectionArgs.add("%" + sWord.toUpperCase() + "%");
                }
                sNewSelectionArgs.add("%(" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%)" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%[" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%]" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%{" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%}" + sWord.toUpperCase() + "%");
                // Carriage Return & New Line
                sNewSelectionArgs.add("%\r" + sWord.toUpperCase() + "%");
                sNewSelectionArgs.add("%\n" + sWord.toUpperCase() + "%");
            }
            sSelection += ")";

            sNewFields.add(sSearchField);

            if(iPrivacyFilter == 1)
            {
                //We want to filter out this data based on it being non-private
                sSelection = "(" + sSelection + ") AND private=?";
                sNewSelectionArgs.add("0");
            }

            // Deleted memos are always excluded from a search.
            sSelection = "(" + sSelection + ") AND clxdeleted=?";
            sNewSelectionArgs.add("0");

            if( (sCategories != null) &&
                    (sCategories.length > 0) &&
                    (sCategories[0] != null) &&
                    (sCategories[0].equalsIgnoreCase("*") == false))
            {
                iCountIndex = 0;
                //We want to filter out this data based on it being in one of the categories specified
                sSelection = "(" + sSelection + ") AND (";
                for(String sCategory : sCategories)
                {
                    if(iCountIndex > 0)
                        sSelection += " OR ";

                    if(sCategory.equalsIgnoreCase("-"))
                    {
                        sSelection += "length(multiCategory)=0";
                    }
                    else
                    {
                        //Not sure if comparing the actual name is a good idea of not so for now only compare against categories without any support for sub-categories
                        sSelection += "multiCategory LIKE ?";
                        sNewSelectionArgs.add("%;" + sCategory + ";%");
                    }
                    iCountIndex++;
                }
                sSelection += ")";
            }
        }

        queryInfo.m_sFields = sNewFields.toArray(new String[sNewFields.size()]);
        queryInfo.m_sSelection = sSelection;
        queryInfo.m_sSelectionArgs = sNewSelectionArgs.toArray(new String[sNewSelectionArgs.size()]);
        // Memos and tasks sort only by subject in locale order.
        queryInfo.m_sSortOrder = "subject COLLATE LOCALIZED";

        return queryInfo;
    }
}
