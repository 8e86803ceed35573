package com.zaldanix.clusbsync.helpers;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* 
 * Linkifying of phone numbers takes a bit of tweaks in order to
 * avoid false matches of date / time stamps.
 */
public class PhoneLinkify 
{
	public static final String TAG = "PhoneLinkifyMatchFilter";

	public static final String SCHEME = "tel:";

	/**
	 * When HTML notes are supported, existing URL spans are saved before Linkify.addLinks and
	 * restored afterwards.
	 */
	public static void addLinkify(TextView textView)
	{
		// Workaround for losing URL spans since addLinks() removes URL spans not pointing to itself
		ArrayList spanList = null;
		if(App.isHTMLNoteSupported()) spanList = HtmlHelper.getSpanList(textView);
		
		Linkify.addLinks(textView, PATTERN, SCHEME, new PhoneLinkifyMatchFilter(), Linkify.sPhoneNumberTransformFilter);
		
		// Add the URL and email back if we have any
		if(App.isHTMLNoteSupported()) HtmlHelper.restoreURLSpans(textView, spanList);
	}
	
	public static void addLinkify(Spannable spannable)
	{
		// Workaround for losing URL spans since addLinks() removes URL spans not pointing to itself
		ArrayList spanList = null;
		// When HTML notes are supported, the spannable must be a SpannableString or this cast
		// throws.
		if(App.isHTMLNoteSupported()) spanList = HtmlHelper.getSpanList((SpannableString) spannable);
		
		Linkify.addLinks(spannable, PATTERN, SCHEME, new PhoneLinkifyMatchFilter(), Linkify.sPhoneNumberTransformFilter);
		
		// Add the URL and email back if we have any
		if(App.isHTMLNoteSupported()) HtmlHelper.restoreURLSpans((SpannableString) spannable, spanList);
	}
	
	/**
	 * Matches runs of 8 to 25 digits, x, dashes, spaces, parentheses, plus signs or dots. This
	 * also catches dates such as 05.03.2020, which PhoneLinkifyMatchFilter rejects.
	 */
	public static final Pattern PATTERN = Pattern.compile(
		"[0-9x\\- \\(\\)\\+.]{8,25}");
	
    /**
     * Counts only the ASCII digits 0 to 9. A null or empty string gives 0.
     */
    public static int countNumbers(String str)
    {
    	if(str == null || str.length() == 0) return 0;
    	
    	char[] chars = str.toCharArray();
    	
    	int count = 0;
    	for(char c: chars)
    	{
    		switch(c)
    		{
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
	    			count++; 
	    			break;
    		}
    	}
    	return count;
    }

    public static class PhoneLinkifyMatchFilter implements Linkify.MatchFilter
    {
        //Filter out stuff that only looks like a phone number, but can't usually be a phone number
    	@Override
    	public boolean acceptMatch(CharSequence s, int start, int end) 
        {        	
    		// When the bounds do not fit the text, the match is accepted rather than dropped.
    		if( s == null || s.length() < end || start < 0 )
	        {
    			Log.d(TAG, "acceptMatch(" + start + ", " + end + ") returning true, invalid string");
    			if( s == null ) Log.d(TAG, "String is null");
    			else Log.d(TAG, "String length: " + s.length());
    			return true;
	        }
	
	        // Trimming means spaces captured at either end do not count toward the length tests
	        // below.
	        String phoneMatch = s.subSequence(start, end).toString().trim();
	        
	        boolean acceptMatch = true;
	        // Only trimmed lengths 10, 11 and 13 are tested as dates, for example "05.03.2020",
	        // "05.03.2020." and "05.03.2020 14".
	        if( (phoneMatch.length() >= 10 && phoneMatch.length() <= 11) || phoneMatch.length() == 13 )
	        {
	        	// dd.mm.yyyy date, optionally followed by an hour
	        	if( phoneMatch.charAt(2) == '.' && phoneMatch.charAt(5) == '.' &&
	        			(phoneMatch.length() == 10 || phoneMatch.charAt(10) == '.' || phoneMatch.length() == 13) &&
	        			(phoneMatch.length() < 13 || phoneMatch.charAt(10) == ' ') )
	        	{
	        		// A value of -1 marks the hour as absent in the 10 and 11 character forms.
	        		int day = -1;
	        		int month = -1;
	        		int year = -1;
	        		int hour = -1;
	        		
	        		// If any part is not a number, parsing throws and the match stays accepted.
	        		try
	        		{
	        			day = Integer.parseInt(phoneMatch.substring(0, 2));
	        			month = Integer.parseInt(phoneMatch.substring(3, 5));
	        			year = Integer.parseInt(phoneMatch.substring(6, 10));
	        			
	        			if( phoneMatch.length() == 13 ) hour = Integer.parseInt(phoneMatch.substring(11, 13));
	        			
	        			// A valid date / time stamp is a false-positive
	        			if( day >= 1 && day <= 31 && month >= 1 && month <= 31 && year >= 1900 && year <= 2100 &&
	        					(hour == -1 || (hour >= 0 && hour <= 24)) ) acceptMatch = false;
	        		}
	        		catch(NumberFormatException ex)
	        		{
	        			
	        		}
	        	}
	        	// Other date-like separators
	        	else if( phoneMatch.charAt(4) == '.' && phoneMatch.charAt(7) == '.' || (phoneMatch.length() > 10 && phoneMatch.charAt(10) == '.') ||
	        			phoneMatch.charAt(4) == '-' && phoneMatch.charAt(7) == '-' || (phoneMatch.length() > 10 && phoneMatch.charAt(10) == '-') )
	        	{
	        		// Year-first forms such as 2020.03.05 or 2020-03-05, and any dot or dash at
	        		// index 10, are rejected without parsing.
	        		acceptMatch = false;
	        	}
	        }
	        else if( phoneMatch.length() == 0 || phoneMatch.length() < 5 )
	        {
	        	// The pattern needs 8 or more characters, so this only triggers when trimming
	        	// leaves fewer than 5.
	        	acceptMatch = false;
	        }
	        
	        Log.d(TAG, "acceptMatch() \"" + s.subSequence(start, end).toString() + "\" ( " + start + ", " + end + ") returning " + acceptMatch);
	        return acceptMatch;
        }
    }

	
    public static class PhoneLinkifyTransformFilter implements Linkify.TransformFilter
    {
	    //Modify the output of matched patterns to remove common formatting characters
	    @Override
	    public String transformUrl(final Matcher match, String url) 
	    {
	        if (url != null)
	        {
	        	// Removes parentheses, spaces and dashes and prefixes "tel:". Dots and plus signs
	        	// are kept, so "(555) 123-4567" becomes "tel:5551234567".
	        	url = SCHEME + url.replace("(", "").replace(")", "").replace(" ", "").replace("-", "");
	        	Log.d(TAG, "transformUrl(" + match + ", " + url + ")");
	        }
	        
	        return url;
	    }
    }
}
