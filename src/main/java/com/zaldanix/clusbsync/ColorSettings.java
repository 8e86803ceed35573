/*
 * Resolves the calendar color palette from the stored theme, the interface version and the
 * per-theme color scheme preference, and hands the results out as public int fields and as border
 * drawables. initializeColors must run before the other methods are useful, because it sets
 * m_iThemeID and m_lCalendarColorsPref, which isThemeWhite, the isColors checks and the
 * has...Background checks then read. verifyTheme compares a caller's theme with the stored one and
 * reruns the whole resolution only when they differ. The drawable getters combine the resolved
 * colors with a density-scaled border width and the shared selected color.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.zaldanix.clusbsync.controls.BorderDrawable;
import com.zaldanix.clusbsync.controls.BorderDrawableSelector;
import com.zaldanix.clusbsync.database.Categories;

public class ColorSettings {
    /**
     * -1 marks a color as not yet resolved, and initializeColors tests for it before filling in
     * fallbacks; as an ARGB int, -1 is the same value as opaque white.
     */
    public int      ColorTodayBackground             = -1;
    public int      ColorWeekendBackground           = -1;
    public int      ColorDayHeaderBackground         = -1;
    public int      ColorDayOfWeekBackground         = -1;
    public int      ColorWeekdayBackground           = -1;
    public int      ColorTodayBorder                 = -1;
    public int      ColorDejaBlue                    = -1;
    public int      ColorMainScreenBackground        = -1;
    public int      ColorUnlockBackground  		     = -1;
    public int      ColorGroupByBackground           = -1;
    public int      ColorDatePickerButtonBackground  = -1;
    public int      ColorActivityBackground			 = -1;
    public int      ColorCardBackground     		 = -1;

    /**
     * Starts as the white theme, so until the first initializeColors call isThemeWhite returns
     * true and isThemeBlack false.
     */
    private int  m_iThemeID = R.style.CLTheme_White;
    private long m_lCalendarColorsPref = 3; // 0=V3, 1=V2, 2=Custom, 3=V4. Default is v4 if useInterfaceV4OrHigher() true, default v3 if false
    
    /**
     * Resolves every color from the current theme, interface version and preferences. A null
     * context leaves all fields unchanged. ColorTodayBackground is not reset; a scheme that
     * assigns no today color keeps the one it held before this call.
     */
    public void initializeColors(Context context) {
    	if(context == null) return;
		boolean bInterfaceV4OrHigher = App.useInterfaceV4OrHigher(context);
		boolean bInterfaceV7 = App.useInterfaceV7(context);
		
		// Store the theme first, the defaults below depend on it
		m_iThemeID = App.loadTheme(context, App.THEME_KEY_ALL);
		
		// Reset the colors
		ColorWeekendBackground   		 = -1;
		// ColorDayHeaderBackground is also left out of this reset, so like the today color it
		// keeps its earlier value when the scheme preference is outside 0 to 3.
		ColorTodayBorder         		 = -1;
		ColorDayOfWeekBackground 		 = -1;
		ColorWeekdayBackground   		 = -1;
		ColorMainScreenBackground  		 = -1;
		ColorUnlockBackground  		     = -1;
		ColorGroupByBackground   		 = -1;
		ColorDatePickerButtonBackground  = -1;
		ColorActivityBackground 		 = -1;
		ColorCardBackground     		 = -1;

		// Initialize all our colors
        // Theme fallbacks. The branches below override some of them, depending on the scheme.
        if(ColorDayOfWeekBackground == -1)     ColorDayOfWeekBackground     = isThemeWhite() ? Color.WHITE : Color.BLACK;
        if(ColorWeekendBackground == -1)       ColorWeekendBackground       = isThemeWhite() ? Color.WHITE : Color.BLACK;
        if(ColorMainScreenBackground == -1)    ColorMainScreenBackground    = isThemeWhite() ? Color.WHITE : Color.BLACK;
        if(ColorUnlockBackground == -1)        ColorUnlockBackground        = isThemeWhite() ? Color.WHITE : Color.BLACK;
        // The group-by fallback is one resource for both themes; scheme 3 replaces it with the
        // day-of-week color.
        if(ColorGroupByBackground == -1)       ColorGroupByBackground       = context.getResources().getColor(R.color.groupby_header);
        // A fixed dark grey for both themes unless scheme 3 supplies a themed resource.
        if(ColorDatePickerButtonBackground == -1) ColorDatePickerButtonBackground = Color.rgb(60, 60, 60);
        // The weekday fallback is the plain screen background; only the custom scheme (2) replaces
        // it.
        if(ColorWeekdayBackground == -1)       ColorWeekdayBackground       = context.getResources().getColor(isThemeWhite() ? R.color.color_screen_background_white : R.color.color_screen_background_black);

		// Any theme ID other than CLTheme_White takes this branch, so between them the two
		// branches cover every theme.
		if(this.isThemeBlack()) {
			// weekendColorThemeBlack 0 keeps the fallback weekend color set above; under schemes 0
			// and 1, 2 picks the dark variant and any other value the light one, while scheme 3
			// uses a single resource for every non-zero value.
			boolean bWeekendColorDark  = (App.getPrefLong(context, "weekendColorThemeBlack") == 2);
			boolean bWeekendColorGrey  = (App.getPrefLong(context, "weekendColorThemeBlack") == 0);

    		// This value picks the branch below; a value outside 0 to 3 runs none of them.
    		m_lCalendarColorsPref = App.getPrefLong(context, "calendarColorsDark", (bInterfaceV4OrHigher ? 3 : 0)); // Black theme

            ColorActivityBackground = context.getResources().getColor(R.color.color_screen_background_black);
            // In the black theme only the card background varies with V7; the white branch varies
            // the activity background instead.
            if (bInterfaceV7) {
                ColorCardBackground = context.getResources().getColor(R.color.color_card_screen_background_black_v7);
            }
            else
            {
                ColorCardBackground = context.getResources().getColor(R.color.color_card_screen_background_black);
            }

			// Scheme 3 is the only scheme that sets its own today border, day-of-week, main
			// screen, unlock and date picker colors; the other schemes keep the fallbacks.
			if(m_lCalendarColorsPref == 3) {
	        	ColorTodayBackground           = context.getResources().getColor(R.color.today_themeblack_newinterface);
	        	if(!bWeekendColorGrey) ColorWeekendBackground = context.getResources().getColor(R.color.weekend_themeblack_dark_newinterface);
	        	ColorTodayBorder               = context.getResources().getColor(R.color.today_themeblack_border_newinterface);
	        	ColorDayHeaderBackground       = context.getResources().getColor(R.color.dayheader_themeblack_newinterface);
	        	ColorDayOfWeekBackground       = context.getResources().getColor(R.color.dayofweek_themeblack_newinterface);
	        	ColorMainScreenBackground      = context.getResources().getColor(R.color.mainscreen_themeblack_newinterface);
	        	ColorUnlockBackground      	   = context.getResources().getColor(R.color.unlock_background_themeblack);
	        	// Reuses the day-of-week color assigned just above, so this line must stay after
	        	// that assignment.
	        	ColorGroupByBackground         = ColorDayOfWeekBackground;
	        	ColorDatePickerButtonBackground = context.getResources().getColor(R.color.datepicker_button_themeblack);
			} else if(m_lCalendarColorsPref == 0) {
	        	ColorTodayBackground     = context.getResources().getColor(R.color.today_themeblack);
	        	if(!bWeekendColorGrey) ColorWeekendBackground   = context.getResources().getColor(bWeekendColorDark ? R.color.weekend_themeblack_dark : R.color.weekend_themeblack_light);
	        	ColorDayHeaderBackground = context.getResources().getColor(R.color.calendar_list_subheader_themeblack);
			} else if(m_lCalendarColorsPref == 1) {
	        	ColorTodayBackground     = context.getResources().getColor(R.color.today_themeblack_old);
	        	if(!bWeekendColorGrey) ColorWeekendBackground   = context.getResources().getColor(bWeekendColorDark ? R.color.weekend_themeblack_dark_old : R.color.weekend_themeblack_light_old);
	        	ColorDayHeaderBackground = context.getResources().getColor(R.color.calendar_list_subheader_themeblack);
			} else if(m_lCalendarColorsPref == 2) {
    			// Custom colors are stored as longs and cast to int, keeping the low 32 bits as
    			// the ARGB color; this scheme sets the weekend color even when bWeekendColorGrey
    			// is true.
    			ColorTodayBackground           = (int)App.getPrefLong(context, "calendarColorsDarkToday");
    			ColorWeekendBackground         = (int)App.getPrefLong(context, "calendarColorsDarkWeekend");
    			ColorDayHeaderBackground       = (int)App.getPrefLong(context, "calendarColorsDarkDayHeader");
    			ColorWeekdayBackground         = (int)App.getPrefLong(context, "calendarColorsDarkWeekDay");
			}
		} else if(this.isThemeWhite()) {
			// Same weekend and scheme logic as the black branch, using the white-theme preference
			// keys and resources.
			boolean bWeekendColorDark  = (App.getPrefLong(context, "weekendColorThemeWhite") == 2);
			boolean bWeekendColorGrey  = (App.getPrefLong(context, "weekendColorThemeWhite") == 0);

    		m_lCalendarColorsPref = App.getPrefLong(context, "calendarColorsLight", (bInterfaceV4OrHigher ? 3 : 0));  // White theme

            if (bInterfaceV7) {
				ColorActivityBackground = context.getResources().getColor(R.color.color_screen_background_white_v7);
            }
            else
            {
                ColorActivityBackground = context.getResources().getColor(R.color.color_screen_background_white);
            }
            ColorCardBackground = context.getResources().getColor(R.color.color_card_screen_background_white);

			if(m_lCalendarColorsPref == 3) {
	        	ColorTodayBackground           = context.getResources().getColor(R.color.today_themewhite_newinterface);
	        	if(!bWeekendColorGrey) ColorWeekendBackground = context.getResources().getColor(R.color.weekend_themewhite_dark_newinterface);
	        	ColorTodayBorder               = context.getResources().getColor(R.color.today_themewhite_border_newinterface);
	        	ColorDayHeaderBackground       = context.getResources().getColor(R.color.dayheader_themewhite_newinterface);
	        	ColorDayOfWeekBackground       = context.getResources().getColor(R.color.dayofweek_themewhite_newinterface);
	        	ColorMainScreenBackground      = context.getResources().getColor(R.color.mainscreen_themewhite_newinterface);
	        	ColorUnlockBackground      	   = context.getResources().getColor(R.color.unlock_background_themewhite);
	        	ColorGroupByBackground         = ColorDayOfWeekBackground;
	        	ColorDatePickerButtonBackground = context.getResources().getColor(R.color.datepicker_button_themewhite);
			} else if(m_lCalendarColorsPref == 0) {
        		ColorTodayBackground     = context.getResources().getColor(R.color.today_themewhite);
        		if(!bWeekendColorGrey) ColorWeekendBackground   = context.getResources().getColor(bWeekendColorDark  ? R.color.weekend_themewhite_dark  : R.color.weekend_themewhite_light);
        		ColorDayHeaderBackground = context.getResources().getColor(R.color.calendar_list_subheader_themewhite);
			} else if(m_lCalendarColorsPref == 1) {
	        	ColorTodayBackground     = context.getResources().getColor(R.color.today_themewhite_old);
	        	if(!bWeekendColorGrey) ColorWeekendBackground   = context.getResources().getColor(bWeekendColorDark  ? R.color.weekend_themewhite_dark_old  : R.color.weekend_themewhite_light_old);
	        	ColorDayHeaderBackground = context.getResources().getColor(R.color.calendar_list_subheader_themewhite);
			} else if(m_lCalendarColorsPref == 2) {
    			ColorTodayBackground           = (int)App.getPrefLong(context, "calendarColorsLightToday");
    			ColorWeekendBackground         = (int)App.getPrefLong(context, "calendarColorsLightWeekend");
    			ColorDayHeaderBackground       = (int)App.getPrefLong(context, "calendarColorsLightDayHeader");
    			ColorWeekdayBackground         = (int)App.getPrefLong(context, "calendarColorsLightWeekDay");
			}
		}

		// Schemes other than 3 derive the today border from the today color set above
		if(ColorTodayBorder == -1) ColorTodayBorder = Categories.borderColor(ColorTodayBackground);

		// Brand color depends on the interface version
		boolean bInterfaceV4OrHigher2 = App.useInterfaceV4OrHigher(context);
		// Set outside the theme branches, so it depends only on the interface version, not on
		// theme or scheme.
		ColorDejaBlue = context.getResources().getColor(bInterfaceV4OrHigher2 ? R.color.dejablue_newinterface : R.color.dejablue);
    }
    
    /**
     * Returns a 4 dp width in whole pixels, truncated: density 2.0 gives 8, density 2.625 gives
     * 10.5 and so 10.
     */
    public int getTodayBorderSize(Context context) {
		DisplayMetrics dm = App.getDisplayMetrics(context);
		return (int)(4.0 * dm.density);
    }
    
    /**
     * Uses whatever today fill and border initializeColors last resolved, at the
     * getTodayBorderSize width.
     */
    public BorderDrawable getDrawableCalendarTodayBackground(Context context) {		
		return new BorderDrawable(ColorTodayBackground, ColorTodayBorder, this.getTodayBorderSize(context));
    }
    
    /**
     * Weekend fill with a zero-width border of the same color, or null when
     * hasColorCalendarWeekendBackground is false, so callers must handle null.
     */
    public BorderDrawable getDrawableCalendarWeekendBackground(Context context) {
    	if(this.hasColorCalendarWeekendBackground() == false) return null;
		return new BorderDrawable(ColorWeekendBackground, ColorWeekendBackground, 0);
    }
    
    /**
     * Uses the resolved today border; the overload below lets a caller swap in another border
     * color while keeping the today fill, the border width and the selected color.
     */
    public BorderDrawableSelector getDrawableCalendarTodayBackgroundSelector(Context context) {
    	return getDrawableCalendarTodayBackgroundSelector(context, ColorTodayBorder);
    }
    
    public BorderDrawableSelector getDrawableCalendarTodayBackgroundSelector(Context context, int cBorderColor) {
    	return new BorderDrawableSelector(ColorTodayBackground, cBorderColor, this.getTodayBorderSize(context), context.getResources().getColor(R.color.selected));
    }
    
    /**
     * Defaults the border to the weekend fill itself, which together with width 0 draws no
     * separate border.
     */
    public BorderDrawableSelector getDrawableCalendarWeekendBackgroundSelector(Context context) {
    	if(this.hasColorCalendarWeekendBackground() == false) return null;
    	return getDrawableCalendarWeekendBackgroundSelector(context, ColorWeekendBackground);
    }
    
    public BorderDrawableSelector getDrawableCalendarWeekendBackgroundSelector(Context context, int cBorderColor) {
    	if(this.hasColorCalendarWeekendBackground() == false) return null;
    	return new BorderDrawableSelector(ColorWeekendBackground, cBorderColor, 0, context.getResources().getColor(R.color.selected));
    }
    
    public BorderDrawableSelector getDrawableCalendarWeekdayBackgroundSelector(Context context) {
    	if(this.hasColorCalendarWeekendBackground() == false) return null;
    	return getDrawableCalendarWeekdayBackgroundSelector(context, ColorWeekdayBackground);
    }
    
    public BorderDrawableSelector getDrawableCalendarWeekdayBackgroundSelector(Context context, int cBorderColor) {
    	if(this.hasColorCalendarWeekendBackground() == false) return null;
    	return new BorderDrawableSelector(ColorWeekdayBackground, cBorderColor, 0, context.getResources().getColor(R.color.selected));
    }

    /**
     * False under schemes 0 and 1, and false when the weekend color is 0, which the custom scheme
     * can store. Example: scheme 3 gives true even with the weekend preference at 0, since the
     * fallback is white or black.
     */
    public boolean hasColorCalendarWeekendBackground() {
    	if(isColorsV2() || isColorsV3()) return false;  // Under the old colors they are fixed, so don't use this function
    	      
    	if(ColorWeekendBackground == 0) return false;
    	
    	return true;
    }
    
    /**
     * Example: scheme 2 with a stored weekday value of 0 gives false, and any other scheme gives
     * false regardless of the color.
     */
    public boolean hasColorCalendarWeekdayBackground() {
    	if(this.isWeekdayColorSet() == false) return false;  // Only custom colors set a weekday color
    	      
    	if(ColorWeekdayBackground == 0) return false;
    	
    	return true;
    }

    public static boolean isColorLight(int color) {
    	return Categories.isColorLight(color);
    }

    public static boolean isColorDark(int color) {
    	return Categories.isColorDark(color);
    }    
      
    public boolean isThemeWhite() {
      if ( m_iThemeID == R.style.CLTheme_White ) return true; else return false;
    }
    
    public boolean isThemeBlack() {
      return !isThemeWhite();
    }
    
    public boolean isColorsV2() {
    	if(m_lCalendarColorsPref == 1) return true; else return false;
    }
    
    public boolean isColorsV3() {
    	if(m_lCalendarColorsPref == 0) return true; else return false;
    }
    
    public boolean isColorsV4() {
    	if(m_lCalendarColorsPref == 3) return true; else return false;  // Using the new interface
    }
    
    public boolean isWeekdayColorSet() {
		if(m_lCalendarColorsPref == 2) return true; else return false;
    }
    
    /**
     * Reruns initializeColors only when iThemeID differs from the stored ID; the new m_iThemeID
     * then comes from App.loadTheme, not from iThemeID.
     */
    public void verifyTheme(Context context, int iThemeID) {
    	// Verify if the theme has changed since the last usage of this class
    	if(m_iThemeID != iThemeID) {
    		this.initializeColors(context);
    	}
    }
}
