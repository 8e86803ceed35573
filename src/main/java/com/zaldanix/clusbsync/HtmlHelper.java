package com.zaldanix.clusbsync;

import android.text.Html;
import android.text.Spanned;

public class HtmlHelper {
	public final static String TAG = "HtmlHelper";
	
	/* 
	 * Remove the tag specified, if the input string is null,
	 * empty, or if the tag character sequence is null, empty,
	 * or not found, or if the matching closing tag is not
	 * found then the input string is returned. If the match
	 * is found it is the location of the start tag to the end
	 * of the end tag that is removed.
	 */
	public static String stripTag(String sInput, String sTag) {
		// Only the first occurrence is removed. Matching is case-insensitive because both the
		// input and the tags are lowercased.
		String sReturn = null;
		String sOpeningTag, sClosingTag;
		int iStart, iEnd;
		
		if (sInput == null || sInput.length() == 0)
			return sInput;
		
		// If there is no tag specified return the unaltered input
		if (sTag == null || sTag.length() == 0)
			return sInput;
	
		sReturn = sInput;
		
		String sInputLowerCase = sInput.toLowerCase(); 
		
		// The trailing '>' is dropped so tags with attributes also match. For example, "<script>"
		// becomes "<script", which matches "<script type=x>", and the closing tag is "</script>".
		sOpeningTag = sTag;  // We want to eliminate non closing tags as well
		if (sOpeningTag.startsWith("<") == false) {
			sOpeningTag = "<" + sOpeningTag;
		}
		if (sOpeningTag.endsWith(">") == true) {
			sOpeningTag = sOpeningTag.substring(0, sOpeningTag.length() - 1);
		}
		sOpeningTag = sOpeningTag.toLowerCase();
		
		sClosingTag = sTag;
		if (sClosingTag.startsWith("<") == false) {
			sClosingTag = "<" + sClosingTag;
		}
		if (sClosingTag.charAt(1) != '/') {
			sClosingTag = sClosingTag.substring(0, 1) + "/" + sClosingTag.substring(1);
		}
		if (sClosingTag.endsWith(">") == false) {
			sClosingTag = sClosingTag + ">";
		}
		sClosingTag = sClosingTag.toLowerCase();
		
		iStart = sInputLowerCase.indexOf(sOpeningTag);
		if (iStart >= 0) {
			iEnd = sInputLowerCase.indexOf(sClosingTag, iStart);  
			if (iEnd >= 0) {
				sReturn = sReturn.substring(0, iStart) + sReturn.substring(iEnd + sClosingTag.length());
			}
		}
		
		return sReturn;
	}
	
	/**
	 * Removes every "<img ...>" and an immediately following "</img>". For example, 'a<img
	 * alt="x>y">b' gives "ab" because the '>' inside quotes is skipped.
	 */
	public static String stripAllImgTags(String sInput) {
		String sInputLowerCase;
		int iOpenStartPosition, iCloseStartPosition, iCloseEndPosition, iReadPosition;
		int iLength;
		int iMode;
		String sOpeningImgTagLowerCase = "<img";
		String sClosingImgTagLowerCase = "</img>";
		String sReturn = null;
		
		if (sInput == null || sInput.length() == 0)
			return sInput;
		
		iLength = sInput.length();
		sReturn = "";
		sInputLowerCase = sInput.toLowerCase();
		iReadPosition = 0;

		iOpenStartPosition = sInputLowerCase.indexOf(sOpeningImgTagLowerCase);
		if (iOpenStartPosition < 0)
			sReturn = sInput;
		
		while (iOpenStartPosition >= 0) {
			// Copy what has been read up to here
			sReturn += sInput.substring(iReadPosition, iOpenStartPosition);
			
			// Move to the end of the opening tag
			iMode = 0; // Mode is used to track if we are in a string passed to a parameter. Mode 1 is in param
			iCloseStartPosition = iOpenStartPosition;
			while (iCloseStartPosition + 1 < iLength) {
				// A '>' ends the tag only outside a double-quoted value. A quote preceded by a
				// backslash does not toggle quoting.
				if (iMode == 0 && sInputLowerCase.charAt(iCloseStartPosition + 1) == '>') {
					iCloseStartPosition++;
					break;
				} else if (sInputLowerCase.charAt(iCloseStartPosition + 1) == '"' &&
						sInputLowerCase.charAt(iCloseStartPosition) != '\\') {
					iMode ^= 1;
				}
				
				iCloseStartPosition++;
			}
				
			// Move to the end of the closing tag
			iCloseEndPosition = iCloseStartPosition + 1 + sClosingImgTagLowerCase.length();
			// If the tag never closes, scanning stops at the last character, so an unterminated
			// "<img" drops everything after it.
			if (iCloseEndPosition < iLength) {
				if (sInputLowerCase.substring(iCloseStartPosition + 1, iCloseEndPosition).equalsIgnoreCase(sClosingImgTagLowerCase) == false) {
					iCloseEndPosition = iCloseStartPosition + 1;
				}
			} else {
				iCloseEndPosition = iCloseStartPosition + 1;				
			}
				
			iReadPosition = iCloseEndPosition;
			
			// Check for another open tag
			iOpenStartPosition = sInputLowerCase.indexOf(sOpeningImgTagLowerCase, iReadPosition);
			if (iOpenStartPosition < 0)
				sReturn += sInput.substring(iReadPosition);
		}
		
		return sReturn;		
	}
	
	private static String stripAllTag(String sInput, String sTag) {
		String sPrevious;
		do {
			sPrevious = sInput;
			sInput = stripTag(sInput, sTag);
		} while (sInput != null && !sInput.equals(sPrevious));
		return sInput;
	}
	
	public static String stripHtml(String sInput) {
		String sReturn = null;
		
		sReturn = stripHtml(sInput, "\n");
		
		return sReturn;
	}
	
	/**
	 * Null or empty input returns null, not the input. An empty separator falls back to "\n".
	 */
	public static String stripHtml(String sInput, String sSeparator) {
		String sReturn = null;
		Spanned spanned;
		
		if (sInput == null || sInput.length() == 0)
			return null;
		
		if (sSeparator == null || sSeparator.length() == 0)
			sSeparator = "\n";
	
		// Script and style blocks are removed, then numeric entities are decoded. Encoded markup
		// such as "&#60;script&#62;" becomes a real tag that the next steps remove.
		if (sInput.indexOf("&#") >= 0) {
			sInput = stripAllTag(stripAllTag(sInput, "<script>"), "<style>");
			try {
				spanned = Html.fromHtml(sInput);
				sInput = spanned.toString();
			} catch (Exception e) {
				Log.e(TAG, "stripHtml() failed", e);
			}
		}
		
		sReturn = sInput;

		// Remove the script, style and img tags and their contents
		sReturn = stripAllTag(sReturn, "<script>");
		sReturn = stripAllTag(sReturn, "<style>");
        sReturn = stripAllImgTags(sReturn);

		// Now that we have bitmap information removed use Html.fromHtml to remove the tags
		try {
			spanned = Html.fromHtml(sReturn);
			sReturn = spanned.toString();
		} catch (Exception e) {
			Log.e(TAG, "stripHtml() failed", e);
		}
		
		if (sReturn != null) {
			sReturn = sReturn.replace('\u00A0', ' ');
			sReturn = sReturn.replace("\uFFFD", "");
			// CRLF is handled before a lone CR, so "\r\n" becomes one newline, not two.
			sReturn = sReturn.replace("\r\n", "\n");
			sReturn = sReturn.replace("\r", "\n");
			// This is a single pass, so "\n\n\n" becomes "\n\n", not "\n".
			sReturn = sReturn.replace("\n\n", "\n");
			
			// If there is a custom separator then replace all \n with that character
			if (sSeparator.equalsIgnoreCase("\n") == false) {
				sReturn = sReturn.replace("\n", sSeparator);				
			}
		}
		
		return sReturn;
	}
}
