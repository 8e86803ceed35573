/*
 * Holds one activity type's localized and English names and abbreviations, and uses them to
 * recognize, remove or add a type prefix on a subject line. stripTypeEx does the matching: it
 * accepts "(Type) rest" and "Type-rest" prefixes case-insensitively, tries each name in a fixed
 * order and records which format matched. stripType, combineType and getFormatType all build on
 * it. getHistoryType and isTodo map the English name to History categories, with getHistoryType
 * also depending on UIMode.
 */
package com.zaldanix.clusbsync.helpers;

import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.helpers.ActivityTypeHelper.FormatType;

public class ActivityTypeData
{
	public long ID = 0;
	
	/**
	 * When this is null or empty, stripTypeEx strips nothing and combineType leaves the full-name
	 * formats unchanged.
	 */
	public String Name = null;
	
	public String NameEnglish = null;

	public String NameEnglishVariant1 = null;

	public String Abbreviation = null;

	public String AbbreviationEnglish = null;
	
	/**
	 * Compared with CLPreferences.UI_MODE_ACT and UI_MODE_GOLDMINE in getHistoryType; any other
	 * value yields TYPE_OTHER there.
	 */
	public int UIMode = 0;
	
	public String Emoji = null;

	public ActivityTypeData()
	{
		
	}
	
	/**
	 * Returns the subject unchanged when no prefix matches, and the trimmed remainder when one
	 * does.
	 */
	public String stripType(String subject)
	{
		String subjectNoType = subject;
		ActivityTypeInfo info = stripTypeEx(subject);
		if (info != null)
			subjectNoType = info.SubjectNoType;
			
		return subjectNoType;		
	}

	/**
	 * Names are tried in order Name, NameEnglish, NameEnglishVariant1, Abbreviation,
	 * AbbreviationEnglish, and the first match wins. Example with Name "Sale": "(sale) Follow up"
	 * uppercases to "(SALE) FOLLOW UP", "SALE" is found at index 1 and ")" at index 5, so
	 * substring(6) trimmed gives "Follow up" with FullWithParenthesis. "Sale-Follow up" gives
	 * substring(5) = "Follow up" with FullWithDash.
	 */
	public ActivityTypeInfo stripTypeEx(String subject)
	{
		String subjectNoType = subject;
		ActivityTypeInfo info = null;

		if ((null == subject) || (0 == subject.length()))
		{
    		// A null or empty subject is returned as given, null included, with format None.
    		info = new ActivityTypeInfo(subject, subject, ActivityTypeHelper.FormatType.None);
    		return info;
		}
		
		//If we have no Name there isn't anything to strip
		if ((null == Name) || (0 == Name.length()))
		{
    		info = new ActivityTypeInfo(subject, subject, ActivityTypeHelper.FormatType.None);
    		return info;
		}
		
		//We will force checking in uppercase to avoid case sensitivity
		String subjectUpper = subject.toUpperCase();
		
		//Check if the subject starts with ( and not a dash
		if (subjectUpper.startsWith("("))
		{
			//Verify that the first part of the subject contains the type name
			//check if the subject has format (Sale) etc...
			if ((subjectUpper.indexOf(Name.toUpperCase()) == 1) && (subjectUpper.startsWith(")", Name.length()+1)))
			{
				subjectNoType = subject.substring(Name.length()+2);
				info = new ActivityTypeInfo(subjectNoType, subject, FormatType.FullWithParenthesis);
			}
			else if ((NameEnglish != null) && (NameEnglish.length() > 0) && (subjectUpper.indexOf(NameEnglish.toUpperCase()) == 1) && (subjectUpper.startsWith(")", NameEnglish.length()+1)))
			{
				subjectNoType = subject.substring(NameEnglish.length()+2);
				info = new ActivityTypeInfo(subjectNoType, subject, FormatType.FullWithParenthesis);
			}
			else if ((NameEnglishVariant1 != null) && (NameEnglishVariant1.length() > 0) && (subjectUpper.indexOf(NameEnglishVariant1.toUpperCase()) == 1) && (subjectUpper.startsWith(")", NameEnglishVariant1.length()+1)))
			{
				subjectNoType = subject.substring(NameEnglishVariant1.length()+2);
				info = new ActivityTypeInfo(subjectNoType, subject, FormatType.FullWithParenthesis);
			}
			else if ((Abbreviation != null) && (Abbreviation.length() > 0) && (subjectUpper.indexOf(Abbreviation.toUpperCase()) == 1) && (subjectUpper.startsWith(")", Abbreviation.length()+1)))
			{
				subjectNoType = subject.substring(Abbreviation.length()+2);
				info = new ActivityTypeInfo(subjectNoType, subject, FormatType.AbbreviationWithParenthesis);
			}
			else if ((AbbreviationEnglish != null) && (AbbreviationEnglish.length() > 0) && (subjectUpper.indexOf(AbbreviationEnglish.toUpperCase()) == 1) && (subjectUpper.startsWith(")", AbbreviationEnglish.length()+1)))
			{
				subjectNoType = subject.substring(AbbreviationEnglish.length()+2);
				info = new ActivityTypeInfo(subjectNoType, subject, FormatType.AbbreviationWithParenthesis);
			}
			
			//Remove leading and trailing spaces
			if ((info != null) && (info.SubjectNoType != null))
				info.SubjectNoType = info.SubjectNoType.trim();
			
			if ((info != null) && (info.SubjectWithType != null))
				info.SubjectWithType = info.SubjectWithType.trim();
		}
		else //check if the subject has format Sale-...
		if (subject.contains("-"))
		{
			//Verify that the first part of the subject contains the type name
			if ((subjectUpper.startsWith(Name.toUpperCase())) && (subjectUpper.startsWith("-", Name.length())))
			{
				subjectNoType = subject.substring(Name.length()+1);
				info = new ActivityTypeInfo(subjectNoType, subject, FormatType.FullWithDash);
			}
			else if ((NameEnglish != null) && (NameEnglish.length() > 0) && (subjectUpper.startsWith(NameEnglish.toUpperCase())) && (subjectUpper.startsWith("-", NameEnglish.length())))
			{
				subjectNoType = subject.substring(NameEnglish.length()+1);
				info = new ActivityTypeInfo(subjectNoType, subject, FormatType.FullWithDash);
			}
			else if ((NameEnglishVariant1 != null) && (NameEnglishVariant1.length() > 0) && (subjectUpper.startsWith(NameEnglishVariant1.toUpperCase())) && (subjectUpper.startsWith("-", NameEnglishVariant1.length())))
			{
				subjectNoType = subject.substring(NameEnglishVariant1.length()+1);
				info = new ActivityTypeInfo(subjectNoType, subject, FormatType.FullWithDash);
			}
			else if ((Abbreviation != null) && (Abbreviation.length() > 0) && (subjectUpper.startsWith(Abbreviation.toUpperCase())) && (subjectUpper.startsWith("-", Abbreviation.length())))
			{
				subjectNoType = subject.substring(Abbreviation.length()+1);
				info = new ActivityTypeInfo(subjectNoType, subject, FormatType.AbbreviationWithDash);
			}
			else if ((AbbreviationEnglish != null) && (AbbreviationEnglish.length() > 0) && (subjectUpper.startsWith(AbbreviationEnglish.toUpperCase())) && (subjectUpper.startsWith("-", AbbreviationEnglish.length())))
			{
				subjectNoType = subject.substring(AbbreviationEnglish.length()+1);
				info = new ActivityTypeInfo(subjectNoType, subject, FormatType.AbbreviationWithDash);
			}
			
			//Remove leading and trailing spaces
			if ((info != null) && (info.SubjectNoType != null))
				info.SubjectNoType = info.SubjectNoType.trim();
			
			if ((info != null) && (info.SubjectWithType != null))
				info.SubjectWithType = info.SubjectWithType.trim();
		}
		
		// With no match the subject is returned untrimmed and the format is None.
		if (null == info)
		{
    		info = new ActivityTypeInfo(subject, subject, ActivityTypeHelper.FormatType.None);
		}
		
		// Records which type produced the match so callers can use this instance afterwards.
		if (info != null)
			info.TypeData = this;

		return info;
	}	

	/**
	 * Combine subject with text without type
	 * @param subject The subject, with or without type information
	 * @param type Type of subject to produce
	 */
	public String combineType(String subject, ActivityTypeHelper.FormatType type)
	{
		if (subject == null)
			return null;
		
		// A format that needs a missing name returns the subject exactly as given, without
		// stripping any prefix it has.
		if (((Name == null) || (Name.length() == 0)) && ((type == FormatType.FullWithDash) || (type == FormatType.FullWithParenthesis)))
			return subject;

		if (((Abbreviation == null) || (Abbreviation.length() == 0)) && ((type == FormatType.AbbreviationWithDash) || (type == FormatType.AbbreviationWithParenthesis)))
			return subject;

		if (subject == null)
			subject = "";
		
		// Stripping first keeps the prefix from doubling and allows switching formats: with Name
		// "Sale" and Abbreviation "S", "(Sale) Lunch" and AbbreviationWithDash give "S-Lunch". The
		// parenthesis formats add a space after ")" that stripTypeEx later trims off.
		String subjectNoType = stripType(subject);
		switch (type)
		{
		case FullWithDash:
			return Name + "-" + subjectNoType;
		case AbbreviationWithDash:
			return Abbreviation + "-" + subjectNoType;
		case FullWithParenthesis:
			return "(" + Name + ") " + subjectNoType;
		case AbbreviationWithParenthesis:
			return "(" + Abbreviation + ") " + subjectNoType;
		// None and any other format return the subject with its prefix removed.
		default:
			return subjectNoType;
		}
	}

	/**
	 * Returns the format of the subject's existing prefix, or None when no name of this type
	 * matches.
	 */
	public FormatType getFormatType(String subject)
	{
		ActivityTypeInfo info = stripTypeEx(subject);
		
		if (info != null)
		{
			return info.Type;
		}
		
		return ActivityTypeHelper.FormatType.None;
	}
	
	public int getHistoryType()
	{
		// Only NameEnglish is consulted, case-insensitively. An empty name, an unlisted name or
		// another UIMode keeps TYPE_OTHER; for example "call" in UI_MODE_ACT gives TYPE_CALL.
		int historyType = History.TYPE_OTHER;
		
		if ((NameEnglish != null) && (NameEnglish.length() > 0))
		{
			if (UIMode == CLPreferences.UI_MODE_ACT)
			{
	    		if (NameEnglish.equalsIgnoreCase("Call"))
	    			historyType = History.TYPE_CALL;
	    		else if (NameEnglish.equalsIgnoreCase("Meet"))
	    			historyType = History.TYPE_EVENT;
	    		else if (NameEnglish.equalsIgnoreCase("To-Do"))
	    			historyType = History.TYPE_TASK;
	    		else if (NameEnglish.equalsIgnoreCase("Personal Activity"))
	    			historyType = History.TYPE_OTHER;
	    		else if (NameEnglish.equalsIgnoreCase("Vacation"))
	    			historyType = History.TYPE_OTHER;
	    		else if (NameEnglish.equalsIgnoreCase("Opportunity"))
	    			historyType = History.TYPE_OTHER;
	    		else if (NameEnglish.equalsIgnoreCase("Event"))
	    			historyType = History.TYPE_EVENT;
	    		else if (NameEnglish.equalsIgnoreCase("Other"))
	    			historyType = History.TYPE_OTHER;
			}
			else if (UIMode == CLPreferences.UI_MODE_GOLDMINE)
			{
	    		if (NameEnglish.equalsIgnoreCase("Form"))
	    			historyType = History.TYPE_OTHER;
	    		else if (NameEnglish.equalsIgnoreCase("Appt"))
	    			historyType = History.TYPE_EVENT;
	    		else if (NameEnglish.equalsIgnoreCase("Action"))
	    			historyType = History.TYPE_OTHER;
	    		else if (NameEnglish.equalsIgnoreCase("E-Mail"))
	    			historyType = History.TYPE_EMAIL;
	    		else if (NameEnglish.equalsIgnoreCase("Event"))
	    			historyType = History.TYPE_EVENT;
	    		else if (NameEnglish.equalsIgnoreCase("Other"))
	    			historyType = History.TYPE_OTHER;
	    		else if (NameEnglish.equalsIgnoreCase("Call"))
	    			historyType = History.TYPE_CALL;
	    		else if (NameEnglish.equalsIgnoreCase("Sale"))
	    			historyType = History.TYPE_OTHER;
	    		else if (NameEnglish.equalsIgnoreCase("Todo"))
	    			historyType = History.TYPE_TASK;
	    		else if (NameEnglish.equalsIgnoreCase("Anniversary"))
	    			historyType = History.TYPE_OTHER;
	    		else if (NameEnglish.equalsIgnoreCase("Birthday"))
	    			historyType = History.TYPE_OTHER;
	    		else if (NameEnglish.equalsIgnoreCase("Festival"))
	    			historyType = History.TYPE_OTHER;
	    		else if (NameEnglish.equalsIgnoreCase("Reunion"))
	    			historyType = History.TYPE_OTHER;
	    		else if (NameEnglish.equalsIgnoreCase("Retreat"))
	    			historyType = History.TYPE_OTHER;
	    		else if (NameEnglish.equalsIgnoreCase("Occasion"))
	    			historyType = History.TYPE_OTHER;
			}
		}
		
		return historyType;
	}
	
	/**
	 * Accepts both spellings whatever UIMode is, so it can be true while getHistoryType still
	 * returns TYPE_OTHER.
	 */
	public boolean isTodo()
	{
		if (NameEnglish == null)
			return false;
		
		if (NameEnglish.equalsIgnoreCase("To-Do"))
			return true;
		else if (NameEnglish.equalsIgnoreCase("Todo"))
			return true;
		
		return false;
	}
}
