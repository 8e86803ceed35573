/*
 * Caches the activity-type records for one UI mode and uses them to recognise, add and strip type
 * prefixes on calendar subjects. The constructor calls load, which queries ActivityTypes for rows
 * matching the mode, indexes each record by its upper-cased names and abbreviations and by its ID,
 * and sets the default event and task type names. Name lookups parse a "(Type)" prefix or a
 * "Type-" prefix and consult the name map; ID lookups consult the ID map; getActivityTypeInfo and
 * combineType build on these two. Name and ID lookups return null until load sets the loaded flag,
 * which it does only for the two modes in its switch. The static stripType needs no cache and
 * removes fixed prefixes and contact-type markers.
 */
package com.zaldanix.clusbsync.helpers;

import android.database.Cursor;

import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.CLPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityTypeHelper
{
    /**
     * Several keys point to one record (name, English name, optional English variant,
     * abbreviation, English abbreviation), and when two records share a key the later row read
     * replaces the earlier one.
     */
    private HashMap<String, ActivityTypeData> DictionaryCachedTypes = new HashMap<String, ActivityTypeData>();
    /**
     * Record ID to record, filled from the same rows as the name map and used by
     * getActivityTypeDataByID and combineType.
     */
    private HashMap<Long, ActivityTypeData> DictionaryCachedTypesByID = new HashMap<Long, ActivityTypeData>();
    /**
     * UI mode passed to the last load; the constructor always overwrites this initial value.
     */
    private long CachedTypeUIMode=1;

    /**
     * Emoji given by getActivityTypeInfo to subjects whose type is not recognised.
     */
    private String EmojiDefault = null;
    private String m_sDefaultEventTypeEnglish = null;
    private String m_sDefaultTaskTypeEnglish = null;
    /**
     * Set only by load for the two UI modes it handles; every lookup method checks it first.
     */
    private boolean m_bIsLoaded = false;
    private String m_sEmojiDefault = "\uD83D\uDCC5";
    public boolean isLoaded()
    {
        return m_bIsLoaded;
    }

    public String getDefaultEventTypeEnglish()
    {
        return m_sDefaultEventTypeEnglish;
    }

    /**
     * Wraps the default name in parentheses so getActivityTypeData takes its "(Type)" branch, e.g.
     * "Meet" becomes "(Meet)" and is looked up as "MEET". Returns 0 when nothing is loaded or no
     * record has that name.
     */
    public long getDefaultEventTypeEnglishID()
    {
        ActivityTypeData activityType = getActivityTypeData("(" + m_sDefaultEventTypeEnglish + ")");
        if (activityType != null)
            return activityType.ID;
        return 0;
    }

    public String getDefaultTaskTypeEnglish()
    {
        return m_sDefaultTaskTypeEnglish;
    }

    /**
     * Same parenthesis trick as the event variant, e.g. "To-Do" is looked up as "TO-DO"; 0 means
     * not found.
     */
    public long getDefaultTaskTypeEnglishID()
    {
        ActivityTypeData activityType = getActivityTypeData("(" + m_sDefaultTaskTypeEnglish + ")");
        if (activityType != null)
            return activityType.ID;
        return 0;
    }

    /**
     * Rebuilds both maps from the database rows for one UI mode, then sets the mode-specific
     * default type names and the loaded flag.
     */
    private void load(long lUIMode)
    {
        ActivityTypes at = ActivityTypes.Instance;
        Cursor cursor = null;
        boolean bMoreRecords;
        ArrayList<String> WhereArgs = new ArrayList<String>();

        // Clearing first means a reload never keeps types from a previously loaded mode.
        DictionaryCachedTypes.clear();
        DictionaryCachedTypesByID.clear();

        // The mode is bound to the "?" in the selection rather than concatenated into it.
        WhereArgs.add(Long.toString(lUIMode));

        try
        {
            cursor = at.getRecords("uiMode=?" ,
                    WhereArgs.toArray(new String[WhereArgs.size()]));
            if (cursor != null)
            {
                // moveToFirst returns false on an empty result, so the loop is skipped and both
                // maps stay empty while the flag below can still be set.
                bMoreRecords = cursor.moveToFirst();
                while (bMoreRecords)
                {
                    ActivityTypeData activityType = at.getRecordData(cursor);
                    // Name, NameEnglish, Abbreviation and AbbreviationEnglish are upper-cased with
                    // no null check, so each row must supply them; only the English variant is
                    // optional.
                    DictionaryCachedTypes.put(activityType.Name.toUpperCase(), activityType);
                    DictionaryCachedTypes.put(activityType.NameEnglish.toUpperCase(), activityType);
                    if (activityType.NameEnglishVariant1 != null && activityType.NameEnglishVariant1.length() > 0)
                        DictionaryCachedTypes.put(activityType.NameEnglishVariant1.toUpperCase(), activityType);
                    DictionaryCachedTypes.put(activityType.Abbreviation.toUpperCase(), activityType);
                    DictionaryCachedTypes.put(activityType.AbbreviationEnglish.toUpperCase(), activityType);

                    DictionaryCachedTypesByID.put(activityType.ID, activityType);
                    bMoreRecords = cursor.moveToNext();
                }
            }
        }
        finally
        {
            // The finally block closes the cursor even when reading a row throws.
            if (cursor != null)
                cursor.close();
        }

        // Any mode other than these two leaves the defaults and the loaded flag unchanged, so
        // after a first load with such a mode every lookup returns null.
        switch ((int)lUIMode)
        {
            case CLPreferences.UI_MODE_ACT:
                m_sDefaultEventTypeEnglish = "Meet";
                m_sDefaultTaskTypeEnglish = "To-Do";
                m_bIsLoaded = true;
                break;

            case CLPreferences.UI_MODE_GOLDMINE:
                m_sDefaultEventTypeEnglish = "Appt";
                m_sDefaultTaskTypeEnglish = "Todo";
                m_bIsLoaded = true;
                break;
        }

        // Recorded whatever the mode, including modes the switch ignores.
        CachedTypeUIMode = lUIMode;
    }
    /**
     * Returns the cached record named by the subject's type prefix, or null. "(Meet) Lunch" gives
     * the token "Meet"; a subject with "(" and no ")" gives none. Without a leading "(", the text
     * before the first "-" is tried and then the text before the second: for "To-Do-Review" the
     * tokens are "To" and "To-Do", so the lookup falls back to "TO-DO" when "TO" is not a key. A
     * subject with neither form returns null.
     */
    public ActivityTypeData getActivityTypeData(String sTypeName)
    {
        String sActivityString;
        String sActivityString2 = null;
        int idxTypeEnd;
        ActivityTypeData ActivityTypeUpdate = null;

        if (isLoaded() == false)
            return null;

        if (sTypeName == null || sTypeName.length() == 0)
            return null;

        if (sTypeName.startsWith("("))
        {
            if (sTypeName.contains(")"))
            {
                // "()" yields an empty token, which the length check below treats as no match.
                sActivityString = sTypeName.substring(1, sTypeName.indexOf(")"));
            }
            else
                sActivityString = null;
        }
        else if (sTypeName.contains("-"))
        {
            idxTypeEnd = sTypeName.indexOf("-");
            sActivityString = sTypeName.substring(0, idxTypeEnd);

            if (sTypeName.indexOf("-", idxTypeEnd + 1) >= 0)
                sActivityString2 = sTypeName.substring(0, sTypeName.indexOf("-", idxTypeEnd + 1));
        }
        else
            sActivityString = null;

        if (sActivityString != null && sActivityString.length() > 0)
        {
            // Upper-casing matches the way load built the keys, so the lookup ignores case.
            if (DictionaryCachedTypes.containsKey(sActivityString.toUpperCase()))
                ActivityTypeUpdate = DictionaryCachedTypes.get(sActivityString.toUpperCase());

            if (ActivityTypeUpdate == null && sActivityString2 != null && sActivityString2.length() > 0)
            {
                if (DictionaryCachedTypes.containsKey(sActivityString2.toUpperCase()))
                    ActivityTypeUpdate = DictionaryCachedTypes.get(sActivityString2.toUpperCase());
            }
        }
        return ActivityTypeUpdate;
    }

    /**
     * Splits a subject into type and remaining text and picks the emoji to show, or returns null
     * when nothing is loaded or the subject is null. A matched record does the splitting through
     * stripTypeEx and supplies its emoji; otherwise both subject fields hold the subject unchanged
     * and the default emoji is used.
     */
    public ActivityTypeInfo getActivityTypeInfo(String sTypeName)
    {
        String sStartEmoji = null;

        if (isLoaded() == false)
            return null;

        if (sTypeName == null)
            return null;

        // Remove any emoji from the front
        if (sTypeName.length() > 0 && EmojiHelper.isEmoji(sTypeName, 0))
        {
            sStartEmoji = EmojiHelper.getEmojiFromFront(sTypeName);
            sTypeName = EmojiHelper.removeEmojiFromFront(sTypeName);
        }

        ActivityTypeInfo result;
        ActivityTypeData activityType = getActivityTypeData(sTypeName);

        if (activityType != null)
        {
            result = activityType.stripTypeEx(sTypeName);
            result.Emoji = activityType.Emoji;
        }
        else
        {
            result = new ActivityTypeInfo();
            result.SubjectWithType = sTypeName;
            result.SubjectNoType = sTypeName;
            result.Emoji = EmojiDefault;
        }

        // The removed emoji is put back in front of both subject fields unless one already starts
        // with it, so the caller still sees it.
        if (Utility.isNullOrEmpty(sStartEmoji) == false)
        {
            if (result.SubjectNoType != null && result.SubjectNoType.startsWith(sStartEmoji) == false)
                result.SubjectNoType = sStartEmoji + result.SubjectNoType;

            if (result.SubjectWithType != null && result.SubjectWithType.startsWith(sStartEmoji) == false)
                result.SubjectWithType = sStartEmoji + result.SubjectWithType;
        }
        return result;
    }

    /**
     * Returns null both when nothing is loaded and when the ID is not cached.
     */
    public ActivityTypeData getActivityTypeDataByID(long lID)
    {
        if (isLoaded() == false)
            return null;

        if (DictionaryCachedTypesByID.containsKey(lID))
        {
            return DictionaryCachedTypesByID.get(lID);
        }
        return null;
    }

    /**
     * Returns sSubject unchanged when nothing is loaded or lType is not a cached ID.
     */
    public String combineType(String sSubject, long lType, CalendarFormatOption calFormat)
    {
        String sResult = sSubject;
        FormatType ft = FormatType.FullWithParenthesis;

        // Only ZaldaNixOriginal produces the parenthesis form. Every other option uses the
        // dash form.
        switch (calFormat)
        {
            case ZaldaNixOriginal:
                ft = FormatType.FullWithParenthesis;
                break;

            case SubjectLink:
            case LinkSubject:
            case CompanyLink:
            case None:
                ft = FormatType.FullWithDash;
                break;
        }

        // The record builds the combined text from the subject and the chosen format.
        ActivityTypeData activityType = getActivityTypeDataByID(lType);
        if (activityType != null)
            sResult = activityType.combineType(sSubject, ft);

        return sResult;
    }

    /**
     * With no contact type, only the generic colon and parenthesis trimming at the end can apply.
     */
    public static String stripType(String sSubject)
    {
        return stripType(sSubject, null);
    }

    /**
     * Removes type prefixes in three stages. The first stage tests upperBody, the upper-cased
     * original, not sResult, so each test sees the whole original subject and an earlier removal
     * does not stop a later match. Each hit passes the current sResult to Utility.removeFirstToken
     * with the delimiter of its form: a space, ")" or "-".
     */
    public static String stripType(String sSubject, String sContactType)
    {
        String sResult;

        String upperBody = sSubject.toUpperCase();
        if ((upperBody.startsWith("C ")) || (upperBody.equalsIgnoreCase("C")))
            sResult = Utility.removeFirstToken(sSubject, " ");
        else
            sResult = sSubject;

        if ((upperBody.startsWith("M ")) || (upperBody.equalsIgnoreCase("M")))
            sResult = Utility.removeFirstToken(sResult, " ");

        if ((upperBody.startsWith("T ")) || (upperBody.equalsIgnoreCase("T")))
            sResult = Utility.removeFirstToken(sResult, " ");

        if ((upperBody.startsWith("P ")) || (upperBody.equalsIgnoreCase("P")))
            sResult = Utility.removeFirstToken(sResult, " ");

        if ((upperBody.startsWith("V ")) || (upperBody.equalsIgnoreCase("V")))
            sResult = Utility.removeFirstToken(sResult, " ");

        if ((upperBody.startsWith("OP ")) || (upperBody.equalsIgnoreCase("OP")))
            sResult = Utility.removeFirstToken(sResult, " ");

        if ((upperBody.startsWith("O ")) || (upperBody.equalsIgnoreCase("O")))
            sResult = Utility.removeFirstToken(sResult, " ");

        if ((upperBody.startsWith("E ")) || (upperBody.equalsIgnoreCase("E")))
            sResult = Utility.removeFirstToken(sResult, " ");

        // Strip out (Call)
        if (upperBody.startsWith("(CALL)") || (upperBody.startsWith("(C)")))
            sResult = Utility.removeFirstToken(sResult, ")");

        // Strip out (Meet)
        if (upperBody.startsWith("(MEET)") || (upperBody.startsWith("(M)")))
            sResult = Utility.removeFirstToken(sResult, ")");

        // Strip out (To-Do)
        if (upperBody.startsWith("(TO-DO)") || (upperBody.startsWith("(TODO)")) || (upperBody.startsWith("(T)")))
            sResult = Utility.removeFirstToken(sResult, ")");

        // Strip out (Personal Activity)
        if (upperBody.startsWith("(PERSONAL ACTIVITY)") || (upperBody.startsWith("(PERSONALACTIVITY)")) || (upperBody.startsWith("(PERSONAL-ACTIVITY)")) || (upperBody.startsWith("(P)")))
            sResult = Utility.removeFirstToken(sResult, ")");

        // Strip out (Vacation)
        if (upperBody.startsWith("(VACATION)") || (upperBody.startsWith("(V)")))
            sResult = Utility.removeFirstToken(sResult, ")");

        // Strip out (Opportunity)
        if (upperBody.startsWith("(OPPORTUNITY)") || (upperBody.startsWith("(OP)")))
            sResult = Utility.removeFirstToken(sResult, ")");

        // Strip out (Other)
        if (upperBody.startsWith("(OTHER)") || (upperBody.startsWith("(O)")))
            sResult = Utility.removeFirstToken(sResult, ")");

        // Strip out (Event)
        if (upperBody.startsWith("(EVENT)") || (upperBody.startsWith("(E)")))
            sResult = Utility.removeFirstToken(sResult, ")");

        // Strip out CALL-
        if (upperBody.startsWith("CALL-") || (upperBody.startsWith("C-")))
            sResult = Utility.removeFirstToken(sResult, "-");

        // Strip out MEET-
        if (upperBody.startsWith("MEET-") || (upperBody.startsWith("M-")))
            sResult = Utility.removeFirstToken(sResult, "-");

        // Strip out T-
        if (upperBody.startsWith("T-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        // Strip out TO-DO-
        if (upperBody.startsWith("TO-DO-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        // Strip out PERSONAL ACTIVITY-
        if (upperBody.startsWith("PERSONAL ACTIVITY-") || (upperBody.startsWith("P-")) || (upperBody.startsWith("PERSONALACTIVITY-")))
            sResult = Utility.removeFirstToken(sResult, "-");

        // Strip out PERSONAL-ACTIVITY-
        if (upperBody.startsWith("PERSONAL-ACTIVITY-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        // Strip out VACATION-
        if (upperBody.startsWith("VACATION-") || (upperBody.startsWith("V-")))
            sResult = Utility.removeFirstToken(sResult, "-");

        // Strip out OPPORTUNITY-
        if (upperBody.startsWith("OPPORTUNITY-") || (upperBody.startsWith("OP-")))
            sResult = Utility.removeFirstToken(sResult, "-");

        // Strip out OTHER-
        if (upperBody.startsWith("OTHER-") || (upperBody.startsWith("O-")))
            sResult = Utility.removeFirstToken(sResult, "-");

        // Strip out EVENT-
        if (upperBody.startsWith("EVENT-") || (upperBody.startsWith("E-")))
            sResult = Utility.removeFirstToken(sResult, "-");

        // The following checks all test the subject as it was after the steps above
        String sStripped = sResult;

        // Unlike the first stage, these prefixes are compared as they stand, without upper-casing,
        // so they match only when the subject text is upper case, e.g. "(APPT)" but not "(Appt)".
        if (sStripped.startsWith("(FORM)") || sStripped.startsWith("(L)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(APPT)") || sStripped.startsWith("(A)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(ACTION)") || sStripped.startsWith("(T)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(EMAIL)") || sStripped.startsWith("(M)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(EVENT)") || sStripped.startsWith("(E)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(OTHER)") || sStripped.startsWith("(O)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(CALL)") || sStripped.startsWith("(C)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(SALE)") || sStripped.startsWith("(S)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(TODO)") || sStripped.startsWith("(D)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(ANNIVERSARY)") || sStripped.startsWith("(B)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(BIRTHDAY)") || sStripped.startsWith("(B)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(FESTIVAL)") || sStripped.startsWith("(B)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(REUNION)") || sStripped.startsWith("(B)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(RETREAT)") || sStripped.startsWith("(B)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("(OCCASION)") || sStripped.startsWith("(B)"))
            sResult = Utility.removeFirstToken(sResult, ")");

        if (sStripped.startsWith("FORM-") || sStripped.startsWith("L-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("APPT-") || sStripped.startsWith("A-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("ACTION-") || sStripped.startsWith("T-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("EMAIL-") || sStripped.startsWith("M-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("EVENT-") || sStripped.startsWith("E-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("OTHER-") || sStripped.startsWith("O-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("CALL-") || sStripped.startsWith("C-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("SALE-") || sStripped.startsWith("S-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("TODO-") || sStripped.startsWith("D-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("ANNIVERSARY-") || sStripped.startsWith("B-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("BIRTHDAY-") || sStripped.startsWith("B-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("FESTIVAL-") || sStripped.startsWith("B-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("REUNION-") || sStripped.startsWith("B-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("RETREAT-") || sStripped.startsWith("B-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        if (sStripped.startsWith("OCCASION-") || sStripped.startsWith("B-"))
            sResult = Utility.removeFirstToken(sResult, "-");

        // The block runs only when a contact type other than "-" is given or the prefix stages
        // changed the subject (case is ignored when comparing). An unchanged subject with no
        // contact type is returned trimmed, with any colon or parentheses kept.
        sResult = sResult.trim();
        String sSubjectTmp = sSubject.trim();
        if ((!Utility.isNullOrEmpty(sContactType) && !sContactType.equalsIgnoreCase("-")) || sSubjectTmp.equalsIgnoreCase(sResult) == false)
        {
            // Example with contact type "Client" and sResult "Client: Bob (Client)": this step
            // leaves "Bob (Client)", and the step below cuts at "(Client)" and leaves "Bob".
            if (!Utility.isNullOrEmpty(sContactType) && sResult.indexOf(sContactType + ":") == 0)
            {
                sResult = sResult.substring(sContactType.length() + 1).trim();
            }
            else if (sSubjectTmp.equalsIgnoreCase(sResult) == false && sResult.contains(":"))
            {
                // With no "Type:" lead-in, the text after the first colon is kept, but only if the
                // prefix stages changed the subject.
                sResult = sResult.substring(sResult.indexOf(":") + 1).trim();
            }

            if (!Utility.isNullOrEmpty(sContactType) && sResult.contains("(" + sContactType + ")"))
            {
                sResult = sResult.substring(0, sResult.indexOf("(" + sContactType + ")")).trim();
            }
            else if (sSubjectTmp.equalsIgnoreCase(sResult) == false && sResult.contains("(") && sResult.contains(")"))
            {
                // Without a contact-type match, this keeps the text before the first "(".
                sResult = sResult.substring(0, sResult.indexOf("(")).trim();
            }
        }
        return sResult;
    }

    public long getUIMode()
    {
        return CachedTypeUIMode;
    }

    /**
     * The int mode widens to long; lookups work only if it is one of the two modes load handles.
     */
    public ActivityTypeHelper(int iUIMode)
    {
        load(iUIMode);
    }

    /**
     * None is the default in ActivityTypeInfo; combineType picks only FullWithParenthesis or
     * FullWithDash.
     */
    public enum FormatType
    {
        None,
        FullWithParenthesis,
        FullWithDash,
        AbbreviationWithParenthesis,
        AbbreviationWithDash
    }

    /**
     * Calendar-level choice that combineType maps to a FormatType.
     */
    public enum CalendarFormatOption
    {
        ZaldaNixOriginal,
        SubjectLink,
        LinkSubject,
        CompanyLink,
        None
    }
}
