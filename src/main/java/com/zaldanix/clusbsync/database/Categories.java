/*
 * Holds the schema of the categories table and the helpers that work on category colors and
 * category lists. Colors come from one of two 25-entry palettes chosen by COLOR_VERSION. Palette
 * indexes are turned into colors, localized names and random picks, and stored hex strings are
 * converted to and from Android color ints. The luminosity helpers convert a color to Utility's
 * HSL form, change or test its luminosity, and convert it back; the tests use the shared
 * WhiteFontLuminosity threshold. Category lists are strings of names between semicolons, such as
 * ";Work;Home;", and the list helpers split, join, dedupe and repair them, with the non-empty join
 * paths ending in getNormalizedCategoryList.
 */
package com.zaldanix.clusbsync.database;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

public final class Categories 
{
	// 1 selects COLORS_V1, 5 selects COLORS_V5
	public static int COLOR_VERSION = 1;
	
    public static class Fields implements BaseColumns 
    {
    	public static final String AUTOID = "autoid";
    	public static final String CATEGORY = "clxcategory";
    	public static final String COLOR = "color";
    	public static final String MODIFIED_PC = "modifiedPC";
    	public static final String MODIFIED_HH = "modifiedHH";
    	public static final String CLX_DELETED = "clxdeleted";
    	public static final String IS_TASK = "isTask";
    	public static final String IS_MEMO = "isMemo";
    	public static final String IS_CALENDAR = "isCalendar";
    	public static final String IS_CONTACT = "isContact";
    	public static final String ACCOUNT_NAME = "accountName";
    	public static final String ACCOUNT_TYPE = "accountType";
    	public static final String SPECIALCODE = "specialCode";
    	public static final String COLORINDEX = "colorIndex";
    	public static final String ACCOUNT_CALENDAR_ID = "accountCalendarId";
    	public static final String IS_EXPENSE = "isExpense";
    	public static final String RINGTONEID = "ringtoneID";
    	public static final String IS_HISTORY = "isHistory";
    	public static final String PRIVATE = "private";
    	public static final String WIRELESSID = "wirelessID";
    	public static final String EVENT_ALARM_ID = "eventAlarmID";
    	public static final String TASK_ALARM_ID = "taskAlarmID";

    	/**
    	 * Each COL_ constant is the position of a column in FIELDS_ALL, so a cursor queried with
    	 * FIELDS_ALL can be read by these indexes; reordering either list without the other makes
    	 * reads land on the wrong columns.
    	 */
    	public static final short COL_ID = 0;
    	public static final short COL_CATEGORY = 1;
    	public static final short COL_COLOR = 2;
    	public static final short COL_ACCOUNTNAME = 3;
    	public static final short COL_ACCOUNTTYPE = 4;
    	public static final short COL_SPECIALCODE = 5;
    	public static final short COL_COLORINDEX = 6;
    	public static final short COL_MODIFIEDPC = 7;
    	public static final short COL_MODIFIEDHH = 8;
    	public static final short COL_ACCOUNTCALENDARID = 9;
    	public static final short COL_IS_CONTACT = 10;
    	public static final short COL_IS_CALENDAR = 11;
    	public static final short COL_IS_TASK = 12;
    	public static final short COL_IS_MEMO = 13;
    	public static final short COL_IS_EXPENSE = 14;
    	public static final short COL_RINGTONEID = 15;
    	public static final short COL_IS_HISTORY = 16;
    	public static final short COL_PRIVATE = 17;
    	public static final short COL_WIRELESSID = 18;
    	public static final short COL_EVENT_ALARM_ID = 19;
    	public static final short COL_TASK_ALARM_ID = 20;
    	
    	/**
    	 * Projection for full-row queries; CLX_DELETED is a table column but is not in this list,
    	 * so it has no COL_ index.
    	 */
    	public static final String[] FIELDS_ALL = {
    		Categories.Fields._ID,
    		Categories.Fields.CATEGORY,
    		Categories.Fields.COLOR,
    		Categories.Fields.ACCOUNT_NAME,
    		Categories.Fields.ACCOUNT_TYPE,
    		Categories.Fields.SPECIALCODE,
    		Categories.Fields.COLORINDEX,
    		Categories.Fields.MODIFIED_PC,
    		Categories.Fields.MODIFIED_HH,
    		Categories.Fields.ACCOUNT_CALENDAR_ID,
    		Categories.Fields.IS_CONTACT,
    		Categories.Fields.IS_CALENDAR,
    		Categories.Fields.IS_TASK,
    		Categories.Fields.IS_MEMO,
    		Categories.Fields.IS_EXPENSE,
    		Categories.Fields.RINGTONEID,
    		Categories.Fields.IS_HISTORY,
    		Categories.Fields.PRIVATE,
    		Categories.Fields.WIRELESSID,
    		Categories.Fields.EVENT_ALARM_ID,
    		Categories.Fields.TASK_ALARM_ID
    	};
    }	
	
    /**
     * Single shared generator behind getRandomColorIndex, created once when the class loads.
     */
    private static Random m_randColor = new Random();
    public static final int ACCOUNT_CONTACTS = 1;
    
    public static final int ACCOUNT_CALENDAR = 2;
    public static final int SPECIALCODE_NONE = 0;
    public static final int SPECIALCODE_ALLCATEGORIES = 90;
    public static final int SPECIALCODE_UNFILED = 100;
    /**
     * Number of palette entries; COLORS_V1 and COLORS_V5 each hold exactly this many (indexes 0 to
     * 24), and findCategoryIndex scans this many.
     */
    public static final int COLOR_COUNT = 25;
    /**
     * Palette index used as the fallback color when ColorToAndroid gets a blank, placeholder or
     * unparseable string.
     */
    public static final int DEFAULT_COLORINDEX_NOCATEGORY = 10;
    public static final String TABLE_NAME = "categories";
	public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/categories");
	/**
	 * COLOR holds the hex string read by ColorToAndroid, and its empty default makes
	 * ColorToAndroid return the fallback color; COLORINDEX defaults to -1, outside the 0-24
	 * palette range, so readers must check it before passing it to getColorByIndex.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
											Fields.AUTOID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
											Fields.CATEGORY + " TEXT DEFAULT '', " +
											Fields.COLOR + " TEXT DEFAULT '', " +
											Fields.MODIFIED_PC + " INTEGER DEFAULT 0, " +
											Fields.MODIFIED_HH + " INTEGER DEFAULT 0, " +
											Fields.CLX_DELETED + " INTEGER DEFAULT 0, " +
											Fields.IS_TASK + " INTEGER DEFAULT 0, " +
											Fields.IS_MEMO + " INTEGER DEFAULT 0, " +
											Fields.IS_CALENDAR + " INTEGER DEFAULT 0, " +
											Fields.IS_CONTACT + " INTEGER DEFAULT 0, " +
											Fields.ACCOUNT_NAME + " TEXT, " +
											Fields.ACCOUNT_TYPE + " TEXT, " +
											Fields.SPECIALCODE + " INTEGER DEFAULT 0, " +
											Fields.COLORINDEX + " INTEGER DEFAULT -1, " +
											Fields.ACCOUNT_CALENDAR_ID + " INTEGER DEFAULT 0," +
											Fields.IS_EXPENSE + " INTEGER DEFAULT 0, " +
											Fields.RINGTONEID + " INTEGER DEFAULT 0, " +
											Fields.IS_HISTORY + " INTEGER DEFAULT 0, " +
											Fields.PRIVATE + " INTEGER DEFAULT 0, " +
											Fields.WIRELESSID + " TEXT DEFAULT '', " +
											Fields.EVENT_ALARM_ID + " TEXT DEFAULT '', " +
											Fields.TASK_ALARM_ID + " TEXT DEFAULT '')";
	
	/**
	 * Queries default to ordering by the category name column.
	 */
	public static final String DEFAULT_SORT_ORDER = Fields.CATEGORY;
    private static final String TAG = "Categories";

	/**
	 * Index-aligned with the names in getColorNameByIndex: slots 0-9 carry the plain names, 10-14
	 * the steel, gray and black run that getRandomColorIndex skips, and 15-24 the dark_ names.
	 */
	public static final int[] COLORS_V1 = new int[] {
			Color.rgb(236, 147, 150), // 0
			Color.rgb(246, 178, 128), // 1
			Color.rgb(255, 218, 125), // 2
			Color.rgb(255, 250, 135), // 3
			Color.rgb(166, 221, 158), // 4
			Color.rgb(156, 221, 200), // 5
			Color.rgb(194, 207, 165), // 6
			Color.rgb(151, 179, 221), // 7
			Color.rgb(176, 156, 221), // 8
			Color.rgb(214, 170, 191), // 9
			Color.rgb(214, 217, 228), // 10
			Color.rgb( 95, 109, 138), // 11
			Color.rgb(188, 188, 188), // 12
			Color.rgb(101, 101, 101), // 13
			Color.rgb( 49,  49,  49), // 14
			Color.rgb(192,  32,  42), // 15
			Color.rgb(203,  91,  16), // 16
			Color.rgb(193, 146,  34), // 17
			Color.rgb(181, 176,   0), // 18
			Color.rgb( 61, 147,  51), // 19
			Color.rgb( 53, 150, 119), // 20
			Color.rgb(114, 131,  71), // 21
			Color.rgb( 46,  90, 161), // 22
			Color.rgb( 92,  62, 161), // 23
			Color.rgb(147,  67, 108), // 24
	};

	/**
	 * Alternate palette with the same 25 index positions, so an index stored under one version
	 * still maps to the same named slot under the other.
	 */
	public static final int[] COLORS_V5 = new int[] {
			Color.rgb(239, 154, 154), // 0
			Color.rgb(255, 171, 145), // 1
			Color.rgb(255, 204, 128), // 2
			Color.rgb(255, 245, 157), // 3
			Color.rgb(165, 214, 167), // 4
			Color.rgb(128, 203, 196), // 5
			Color.rgb(197, 225, 165), // 6
			Color.rgb(159, 168, 218), // 7
			Color.rgb(179, 157, 219), // 8
			Color.rgb(244, 143, 177), // 9
			Color.rgb(208, 208, 208), // 10
			Color.rgb(176, 190, 197), // 11
			Color.rgb(189, 189, 189), // 12
			Color.rgb(158, 158, 158), // 13
			Color.rgb(  66,  66,  66), // 14
			Color.rgb(239,  83,  80), // 15
			Color.rgb(255, 112,  67), // 16
			Color.rgb(255, 167,  38), // 17
			Color.rgb(255, 238,  88), // 18
			Color.rgb(102, 187, 106), // 19
			Color.rgb( 38, 166, 154), // 20
			Color.rgb(104, 159,  56), // 21
			Color.rgb( 63,  81, 181), // 22
			Color.rgb(103,  58, 183), // 23
			Color.rgb(136,  14,  79), // 24
	};

	/**
	 * Private constructor: the class only offers static members.
	 */
	private Categories() {}

	/**
	 * No bounds check: nIndex must be 0 to COLOR_COUNT - 1, otherwise the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getColorByIndex(int nIndex) {
		int nColor = 0;

		if(COLOR_VERSION == 5)
			nColor = COLORS_V5[nIndex];
		else
			nColor = COLORS_V1[nIndex];

		return nColor;
	}
	
	/**
	 * Returns null, after logging, for a null context or an index outside the checked range, and
	 * also null for any index that has no case below, so callers must handle null.
	 */
	public static String getColorNameByIndex(Context context, int nIndex)
	{
		String strColor = null;
		
		if(context == null)
			Log.e(TAG, "getColorNameByIndex() failed, invalid context");
		else if(nIndex < 0)
			Log.e(TAG, "getColorNameByIndex() failed, index is negative");
		else if(nIndex > COLOR_COUNT)
			Log.e(TAG, "getColorNameByIndex() failed, index is too high");
		else {
			// Each case maps a palette index to its localized name, in the same order as the color
			// arrays.
			switch(nIndex) {
				case 0:
					strColor = context.getString(R.string.color_red);
					break;
				case 1:
					strColor = context.getString(R.string.color_orange);
					break;
					
				case 2:
					strColor = context.getString(R.string.color_peach);
					break;
				case 3:
					strColor = context.getString(R.string.color_yellow);
					break;
				case 4:
					strColor = context.getString(R.string.color_green);
					break;
				case 5:
					strColor = context.getString(R.string.color_teal);
					break;
				case 6:
					strColor = context.getString(R.string.color_olive);
					break;
				case 7:
					strColor = context.getString(R.string.color_blue);
					break;
				case 8:
					strColor = context.getString(R.string.color_purple);
					break;
				case 9:
					strColor = context.getString(R.string.color_maroon);
					break;
				case 10:
					strColor = context.getString(R.string.color_steel);
					break;
				case 11:
					strColor = context.getString(R.string.color_dark_steel);
					break;
				case 12:
					strColor = context.getString(R.string.color_gray);
					break;
				case 13:
					strColor = context.getString(R.string.color_dark_gray);
					break;
				case 14:
					strColor = context.getString(R.string.color_black);
					break;
				case 15:
					strColor = context.getString(R.string.color_dark_red);
					break;
				case 16:
					strColor = context.getString(R.string.color_dark_orange);
					break;
				case 17:
					strColor = context.getString(R.string.color_dark_peach);
					break;
				case 18:
					strColor = context.getString(R.string.color_dark_yellow);
					break;
				case 19:
					strColor = context.getString(R.string.color_dark_green);
					break;
				case 20:
					strColor = context.getString(R.string.color_dark_teal);
					break;
				case 21:
					strColor = context.getString(R.string.color_dark_olive);
					break;
				case 22:
					strColor = context.getString(R.string.color_dark_blue);
					break;
				case 23:
					strColor = context.getString(R.string.color_dark_purple);
					break;
				case 24:
					strColor = context.getString(R.string.color_dark_maroon);
					break;
			}
		}
		
		return strColor;
	}
	
	public static int getRandomColorIndex()
	{
		int nIndex = 0;
		
		// Randomize our index, skipping the gray/black indexes 10 to 14
		nIndex = m_randColor.nextInt(COLOR_COUNT - 5);
		// The checks must run in this order, each seeing the previous increment: a draw of 10
		// passes all five and becomes 15, 12 becomes 17, 19 becomes 24, while 9 passes none and
		// stays 9, so results are 0-9 or 15-24 with equal odds.
		if(nIndex >= 10)
			nIndex++;
		if(nIndex >= 11)
			nIndex++;
		if(nIndex >= 12)
			nIndex++;
		if(nIndex >= 13)
			nIndex++;
		if(nIndex >= 14)
			nIndex++;
		
		return nIndex;
	}
	
	public static int getRandomColor() 
	{
		// Picks an index first, so the result is always an entry of the active palette outside
		// slots 10-14.
		return getColorByIndex(getRandomColorIndex());
	}
	
	/**
	 * Replaces the color's HSL luminosity with fLum, clamped to 0.0-1.0, keeping hue and
	 * saturation; e.g. fLum 1.4 is stored as 1.0.
	 */
	public static int changeColorLuminosity(int nColor, double fLum)
	{
    	Utility.ColorHSL hsl = Utility.convertColor(nColor);

    	// Change the luminosity value
    	hsl.l = fLum;
    	
    	if(hsl.l < 0.0)
    		hsl.l = 0.0;
    	if(hsl.l > 1.0)
    		hsl.l = 1.0;
    	
    	// Convert back to RGB and return the new color
    	return Utility.convertColor(hsl);
	}
	
	/**
	 * Caps luminosity at fLum: a color at 0.7 with fLum 0.5 drops to 0.5, one at 0.3 stays at 0.3,
	 * and the result is then kept within 0.0-1.0.
	 */
	public static int maxLuminosity(int nColor, double fLum)
	{
    	Utility.ColorHSL hsl = Utility.convertColor(nColor);

    	// Change the luminosity value
    	if(hsl.l > fLum)
    		hsl.l = fLum;
    	
    	if(hsl.l < 0.0)
    		hsl.l = 0.0;
    	if(hsl.l > 1.0)
    		hsl.l = 1.0;
    	
    	// Convert back to RGB and return the new color
    	return Utility.convertColor(hsl);
	}	
	
	/**
	 * Floor counterpart of maxLuminosity: raises luminosity to fLum when below it, e.g. 0.2
	 * becomes 0.4 for fLum 0.4, and leaves brighter colors as they are.
	 */
	public static int minLuminosity(int nColor, double fLum)
	{
    	Utility.ColorHSL hsl = Utility.convertColor(nColor);

    	// Change the luminosity value
    	if(hsl.l < fLum)
    		hsl.l = fLum;
    	
    	if(hsl.l < 0.0)
    		hsl.l = 0.0;
    	if(hsl.l > 1.0)
    		hsl.l = 1.0;
    	
    	// Convert back to RGB and return the new color
    	return Utility.convertColor(hsl);
	}
	
	/**
	 * Darkens by a fixed 0.25 of luminosity, floored at 0.0: 0.6 becomes 0.35 and 0.1 becomes 0.0;
	 * only the low end needs a clamp since the value only falls.
	 */
	public static int borderColor(int color)
	{
    	Utility.ColorHSL hsl = Utility.convertColor(color);

    	// Change the luminosity value
    	hsl.l = hsl.l - 0.25;
    	
    	if(hsl.l < 0.0)
    		hsl.l = 0.0;

    	return Utility.convertColor(hsl);
	}
	
	/**
	 * Lightens by a fixed 0.1 of luminosity, capped at 1.0, so 0.95 becomes 1.0; only the high end
	 * needs a clamp since the value only rises.
	 */
	public static int topGariantColor(int color)
	{
    	Utility.ColorHSL hsl = Utility.convertColor(color);

    	// Change the luminosity value
    	hsl.l += 0.1;

    	if(hsl.l > 1.0)
    		hsl.l = 1.0;

    	return Utility.convertColor(hsl);
	}	
	
	/**
	 * Fixed gray for items without a category; only the CLTheme_Black theme id gets the lighter
	 * gray, and every other value, unknown ids included, gets the darker one.
	 */
	public static int getNoCategoryColor(int theme)
	{
		int color = Color.rgb(100, 100, 100);

		if(theme == R.style.CLTheme_Black)
			color = Color.rgb(155, 155, 155);
		
		return color;
	}
	
	/**
	 * Border counterpart of getNoCategoryColor: black normally, light gray for CLTheme_Black.
	 */
	public static int getNoCategoryBorderColor(int theme)
	{
		int color = Color.rgb(0, 0, 0);

		if(theme == R.style.CLTheme_Black)
			color = Color.rgb(200, 200, 200);
		
		return color;
	}	
	
	/*
	 * Convert from a color string such as "FFBBGGRR" to an integer containing the color
	 */
	public static int ColorToAndroid(String strColor)
	{
		int r;
		int b;
		int g;
	
		try
		{
			// Null, empty, "ffffffff", "0", "000" and any string of 8 or more characters starting
			// with F are not parsed and return the fallback palette color.
			if(strColor != null && strColor.length() > 0 && !strColor.equalsIgnoreCase("ffffffff") && !strColor.equalsIgnoreCase("0") && !strColor.equalsIgnoreCase("000") && !(strColor.length() >= 8 && strColor.substring(0, 1).equalsIgnoreCase("F")))
			{
				// The value is read as BBGGRR hex: the low byte is red, the next green, the next
				// blue, and higher bits are dropped; e.g. "0080FF" gives r=255, g=128, b=0.
				int nColor = Integer.parseInt(strColor, 16);
				r = nColor & 0xFF;
				g = (nColor & 0xFF00) >> 8;
				b = (nColor & 0xFF0000) >> 16;
				// Color.rgb sets full alpha, so the returned color is always opaque.
				nColor = Color.rgb(r, g, b);
				return nColor;
			}
			else
			{
				return getColorByIndex(DEFAULT_COLORINDEX_NOCATEGORY);
			}
		}
		catch ( Exception e ) 
		{
			// Non-hex text makes parseInt throw NumberFormatException; it is logged and falls
			// through to the same fallback color as blank input.
			Log.e("CL_Tables", "ColorToAndroid(" + strColor + ")", e);
		}
		
		return getColorByIndex(DEFAULT_COLORINDEX_NOCATEGORY);
	}	
	
	/*
	 * Convert from an android color value to the ZaldaNix color string
	 */
	public static String AndroidToColor(int nColor)
	{
		// Builds the inverse of ColorToAndroid: two lowercase hex digits per channel, blue first,
		// alpha dropped; e.g. Color.rgb(255, 128, 0) gives "0080ff", which ColorToAndroid turns
		// back into the same color.
		String strColor = null;
		int nRed = Color.red(nColor);
		int nGreen = Color.green(nColor);
		int nBlue = Color.blue(nColor);
	    String strRed = Integer.toString(nRed, 16);
	    String strGreen = Integer.toString(nGreen, 16);
	    String strBlue = Integer.toString(nBlue, 16);
	    // Integer.toString drops leading zeros, so single-digit channels are padded to keep every
	    // channel two characters wide; without this a 5 would become "5" and shift the other
	    // channels.
	    if(strRed.length() == 1)
	    	strRed = "0" + strRed;
	    if(strGreen.length() == 1)
	    	strGreen = "0" + strGreen;
	    if(strBlue.length() == 1)
	    	strBlue = "0" + strBlue;
	
		strColor = strBlue + strGreen + strRed;
	    return strColor;
	}
	
	/**
	 * Strips all leading and trailing semicolons and turns the inner ones into ", ", e.g.
	 * ";Work;Home;" becomes "Work, Home"; null comes back as null.
	 */
	public static String getFriendlyName(String strCategories)
	{
		if(strCategories != null)
		{
			while(strCategories.startsWith(";"))
				strCategories = strCategories.substring(1);
			while(strCategories.endsWith(";"))
				strCategories = strCategories.substring(0, strCategories.length() - 1);
			strCategories = strCategories.replace(";", ", ");
		}
		
		return strCategories;
	}
	
	/**
	 * Uses ";" as the separator for the standard list form; the overload below takes any
	 * separator.
	 */
	public static String getFirstCategory(String strCategories)
	{
		return CL_Tables.getFirstEntryInList(strCategories, ";");
	}
	
	public static String getFirstCategory(String strCategories, String strSeperator)
	{
		return CL_Tables.getFirstEntryInList(strCategories, strSeperator);
	}
	
	/**
	 * Adds missing semicolons to the beginning or end of the category list
	 * 
	 * @return Normalized category list
	 */
	public static String getNormalizedCategoryList(String strList)
	{
		// Null and empty become ""; otherwise the list is wrapped in semicolons, e.g. "Work;Home"
		// becomes ";Work;Home;" and "Work" becomes ";Work;".
		if(strList != null && strList.length() > 0)
		{
			// Lists are deliminated by ; like: ;Orange;Peach;Yellow;
			if(!strList.startsWith(";"))
				strList = ";" + strList;
			if(!strList.endsWith(";"))
				strList += ";";
			// Collapses doubled separators, e.g. ";Work;;Home;" to ";Work;Home;"; a list that
			// reduces to a lone ";" has no names and becomes "".
			strList = strList.replace(";;", ";");
			
			if(strList.equals(";"))
				strList = "";
		}
		else
			strList = "";
	
		return strList;
	}
	
	/**
	 * Finds the palette index nearest to color by summing the absolute red, green and blue
	 * differences against each entry of the palette selected by COLOR_VERSION.
	 */
	public static int findCategoryIndex(int color, boolean matchExact)
	{
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int bestMatch = -1;
		int bestIndex = -1;
		
		for(int i=0;i<COLOR_COUNT;i++)
		{
			int currentVal = Math.abs(Color.red(getColorByIndex(i)) - red) + Math.abs(Color.green(getColorByIndex(i)) - green) + Math.abs(Color.blue(getColorByIndex(i)) - blue);
			// Strict less-than keeps the lower index when two entries are equally close.
			if(bestMatch == -1 || currentVal < bestMatch)
			{
				bestMatch = currentVal;
				bestIndex = i;
			}
		}
		
		// With matchExact, a best distance above 30 counts as no match and gives -1; without it
		// the nearest index is always returned. E.g. under COLORS_V1, rgb(236,147,150) matches
		// index 0 at distance 0.
		if(matchExact && bestMatch > 30)
			bestIndex = -1;
		
		return bestIndex;
	}
	
	/**
	 * This defines the luminosity that decides whether the text on a color
	 * will be white or black. The values can be from 2 to 8. Values greater
	 * then that are adjusted down to 8 and less that that and up to 2. Note:
	 * The default is 5
	 */
	private static int WhiteFontLuminosity = 5;

	/**
	 * Stored in the shared static field, so the change applies to every later isColorDark and
	 * isColorLight call.
	 */
	public static void setWhiteFontLuminosity(int nLum)
	{
		if(nLum < 2)
			nLum = 2;
		if(nLum > 8)
			nLum = 8;
		WhiteFontLuminosity = nLum;
	}
	
	public static int getWhiteFontLuminosity()
	{
		return WhiteFontLuminosity;
	}
	
	public static boolean isColorDark(int nColor)
	{
    	Utility.ColorHSL hsl = null;
    	boolean bDark = false;

    	// Tenths scale: the stored 2-8 becomes a 0.2-0.8 threshold on HSL luminosity; with the
    	// default 5, a color at exactly 0.5 counts as dark.
    	double fLum = (double)WhiteFontLuminosity / 10;
    	
    	// Calculate the hue, saturation and luminance for this color
    	hsl = Utility.convertColor(nColor);

    	// Dark means luminosity at or below the threshold; a null HSL result returns false.
    	if(hsl != null && hsl.l <= fLum)
    		bDark = true;
    	
    	return bDark;
	}
	
	/**
	 * Complement of isColorDark for any non-null HSL result, since it tests strictly above the
	 * same threshold; when convertColor returns null both methods return false.
	 */
	public static boolean isColorLight(int nColor)
	{
    	Utility.ColorHSL hsl = null;
    	boolean bLight = false;

    	double fLum = (double)WhiteFontLuminosity / 10;
    	
    	// Calculate the hue, saturation and luminance for this color
    	hsl = Utility.convertColor(nColor);

    	if(hsl != null && hsl.l > fLum)
    		bLight = true;
    	
    	return bLight;
	}
	
	/**
	 * Convert from a semicolon delimited category list to an array
	 * 
	 * @param strCategories List of category name seperated by ";"
	 * @return Array of categories, or null for a null or empty list
	 */
	public static String[] categoriesToArray(String strCategories)
	{
		ArrayList<String> arrayList = categoriesToList(strCategories);
		String[] strCategoriesArray = null;
		

		// Null or empty input returns null rather than an empty array, while input holding only
		// separators, such as ";;", returns a zero-length array.
		if(strCategories != null && strCategories.length() > 0) strCategoriesArray = arrayList.toArray(new String[arrayList.size()]);
		
		return strCategoriesArray;
	}
	
	/**
	 * Convert from a semicolon delimited category list to an array list
	 * 
	 * @param strCategories List of category name seperated by ";"
	 * @return Array list of categories
	 */
	public static ArrayList<String> categoriesToList(String strCategories)
	{
		ArrayList<String> arrayCategories = new ArrayList<String>();
		String categoryArray[] = null;
		
		if(strCategories != null && strCategories.length() > 0)
		{
			// split leaves an empty first piece for a leading ";" and empty pieces between doubled
			// ones; the length check drops them, so ";Work;;Home;" gives [Work, Home]. Names are
			// kept as they are, spaces included.
			categoryArray = strCategories.split(";");
			for(String strCategory : categoryArray)
			{
				if(strCategory != null && strCategory.length() > 0)
					arrayCategories.add(strCategory);
			}
		}
		
		return arrayCategories;
	}
	
	/**
	 * Convert an array of categories to a delimited category string 
	 * 
	 * @param categoryArray Array of category names
	 */
	public static String arrayToCategories(String[] categoryArray)
	{
		String strCategories = "";
		
		if(categoryArray != null && categoryArray.length > 0)
		{
			for(String strCategory : categoryArray)
			{
				if(strCategory != null && strCategory.length() > 0)
				{
					// Joins non-empty names with ";" and skips null or empty ones, e.g. {"Work",
					// "", "Home"} gives "Work;Home" before normalizing.
					if(strCategories.length() > 0) strCategories += ";";
					strCategories += strCategory;
				}
			}
			
			// Normalizing adds the outer semicolons, giving ";Work;Home;"; an array holding only
			// empty names stays "".
			strCategories = getNormalizedCategoryList(strCategories);
		}
		
		return strCategories;
	}

	/**
	 * Convert an array list of categories to a delimited category string
	 * 
	 * @param categoryList List of category names
	 */
	public static String arrayToCategories(ArrayList<String> categoryList)
	{
		// Same join and normalize as the array overload; a null or empty list returns "" without
		// normalizing.
		String strCategories = "";
		
		if(categoryList != null && categoryList.size() > 0)
		{
			for(int i=0;i<categoryList.size();i++)
			{
				if(categoryList != null && categoryList.get(i) != null && categoryList.get(i).length() > 0)
				{
					if(strCategories.length() > 0) strCategories += ";";
					strCategories += categoryList.get(i);
				}
			}
			
			strCategories = getNormalizedCategoryList(strCategories);
		}
		
		return strCategories;
	}
	
	/**
	 * Removes duplicate categories from the passed category list
	 * 
	 * @param strCategories Category list to remove duplicates from
	 * @return String with any duplicates removed
	 */
	public static String removeDuplicates(String strCategories)
	{
		// Null or empty input is returned unchanged.
		if(strCategories != null && strCategories.length() != 0)
		{
			ArrayList<String> categoryList = categoriesToList(strCategories);
			
			// If we split out the categories into multiple values then we need to rebuild our category list
			if(categoryList != null && categoryList.size() > 0)
			{
				// Create a new array list and add only categories that have not been
				// seen before.
				ArrayList<String> newList = new ArrayList<String>();
				// The Hashtable lookup is exact and case-sensitive, so "Work" and "work" both
				// stay; the first occurrence keeps its place, e.g. ";Work;Home;Work;" becomes
				// ";Work;Home;".
				Hashtable<String, Boolean> seenHash = new Hashtable<String, Boolean>();
				for(String strName : categoryList)
				{
					if(!seenHash.containsKey(strName))
					{
						newList.add(strName);
						seenHash.put(strName, true);
					}
				}
				
				categoryList = newList;
			}
			
			// Rebuilding through arrayToCategories also normalizes, so a list with no duplicates
			// still comes back wrapped, e.g. "Work" becomes ";Work;".
			strCategories = arrayToCategories(categoryList);
		}
		
		return strCategories;
	}
	
	/**
	 * In some cases we get the categories in CR+LF format while some are in just CR and some
	 * are in LF format. We should always just use ";". Sometimes the no empties are also
	 * removed and spaces exists in the category name. This function should fix the category
	 * string in all these cases.
	 * 
	 * @param strCategories Category string to correct and fix up
	 * @return The corrected category string
	 */
	public static String fixCategories(String strCategories)
	{
		// Strings without CR or LF are returned untouched, not even normalized.
		if(strCategories != null && strCategories.length() != 0)
		{
			// Categories can be stored with CR+LF, CR or LF values. 
			if(strCategories.contains("\n") || strCategories.contains("\r"))
			{
				// Without a semicolon the line-break characters are simply deleted, e.g.
				// "Work\r\n" becomes "Work".
				if(!strCategories.contains(";"))
					strCategories = strCategories.replace("\r", "").replace("\n", "");
				else
				{
					// With semicolons each name is trimmed, which removes surrounding spaces and
					// line breaks, and the list is rebuilt and normalized; names that trim to
					// empty are skipped by the join. E.g. ";Work\r\n; Home;" becomes
					// ";Work;Home;".
					ArrayList<String> categoryList = Categories.categoriesToList(strCategories);
					for(int i=0;i<categoryList.size();i++)
						categoryList.set(i, categoryList.get(i).trim());
					strCategories = Categories.arrayToCategories(categoryList);
				}
			}
		}
		
		return strCategories;
	}
}
