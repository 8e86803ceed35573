/*
 * Lets the user pick a calendar color scheme for the light and for the dark theme and, when the
 * custom scheme is chosen, edit four colors per theme as hex text. initializeView fills both
 * spinners and wires one shared selection listener and one shared click listener. loadSettings
 * reads the stored preferences into the views and shows only the section for the current theme.
 * saveSettings writes everything back in one App.DB transaction, then calls checkCommitPrefs and
 * App.Colors.initializeColors. Colors move between preferences and views through colorLongToString
 * and colorStringToLong.
 */
package com.zaldanix.clusbsync;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

public class EventColorOptionsActivity extends BaseOptionsActivity
{
    public static final String TAG = "EventColorOptionsActivity";

    /**
     * Scheme pickers whose option values are stored as calendarColorsLight and calendarColorsDark;
     * value 2 is the custom scheme that enables the matching clickables.
     */
    private SettingsSpinner  m_spinnerCalendarColorsLightBackground = null;
    private SettingsSpinner  m_spinnerCalendarColorsDarkBackground = null;
    
    /**
     * Custom light-theme colors, each shown as "#RRGGBB" in its description. The description text
     * is the only copy of the color until saveSettings parses it.
     */
    private SettingsClickable m_clickableTodayLight = null;
    private SettingsClickable m_clickableWeekendLight = null;
    private SettingsClickable m_clickableDayHeaderLight = null;
    private SettingsClickable m_clickableWeekDayLight = null;
    
    /**
     * Dark-theme counterparts of the fields above, enabled only when the dark spinner holds value
     * 2.
     */
    private SettingsClickable m_clickableTodayDark = null;
    private SettingsClickable m_clickableWeekendDark = null;
    private SettingsClickable m_clickableDayHeaderDark = null;
    private SettingsClickable m_clickableWeekDayDark = null;
    
    
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.event_color_options);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), (BaseOptionsActivity)this, 57);

        //
        // Setup our selection lists
        //
        m_spinnerCalendarColorsLightBackground = (SettingsSpinner)findViewById(R.id.SpinnerCalendarColorLightBackground);
        // On the V4 interface an extra option with value 3 is listed first. Custom keeps value 2
        // in both lists, so onCalendarColorsChanged and the stored preference mean the same in
        // either case.
        if ( App.useInterfaceV4OrHigher(getContext()) == true )
        {
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.colors_djo_v4), 3);
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.colors_djo_v3), 0);
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.colors_djo_v2), 1);
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.calendar_color_custom), 2);
        }
        else
        {
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.calendar_color_new_colors), 0);
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.calendar_color_old_colors), 1);
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.calendar_color_custom), 2);
        }
        
        m_spinnerCalendarColorsDarkBackground = (SettingsSpinner)findViewById(R.id.SpinnerCalendarColorDarkBackground);
        if ( App.useInterfaceV4OrHigher(getContext()) == true )
        {
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.colors_djo_v4), 3);
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.colors_djo_v3), 0);
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.colors_djo_v2), 1);
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.calendar_color_custom), 2);
        }
        else
        {
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.calendar_color_new_colors), 0);
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.calendar_color_old_colors), 1);
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.calendar_color_custom), 2);
        }
        
        // One listener serves both spinners and recomputes the enabled state of both groups,
        // whichever spinner fired.
        AdapterView.OnItemSelectedListener onSpinnerCalendarColorChanged = new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> av, View v, int pos, long id)
            {
                onCalendarColorsChanged(av);
            }

            @Override
            public void onNothingSelected(AdapterView<?> av) {}
        };
        m_spinnerCalendarColorsLightBackground.setOnItemSelectedListener(onSpinnerCalendarColorChanged);
        m_spinnerCalendarColorsDarkBackground.setOnItemSelectedListener(onSpinnerCalendarColorChanged);

        // One handler serves all eight clickables; onClickCustomColor edits the description of
        // whichever view was clicked.
        View.OnClickListener onClickColorChanged = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { onClickCustomColor(v); }
        };

        
        m_clickableTodayLight = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsTodayColorLight);
        m_clickableTodayLight.setOnClickListener(onClickColorChanged);
        m_clickableWeekendLight = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsWeekendColorLight);
        m_clickableWeekendLight.setOnClickListener(onClickColorChanged);
        m_clickableDayHeaderLight = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsDayHeaderLight);
        m_clickableDayHeaderLight.setOnClickListener(onClickColorChanged);
        m_clickableWeekDayLight = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsWeekDayLight);
        m_clickableWeekDayLight.setOnClickListener(onClickColorChanged);

        m_clickableTodayDark = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsTodayColorDark);
        m_clickableTodayDark.setOnClickListener(onClickColorChanged);
        m_clickableWeekendDark = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsWeekendColorDark);
        m_clickableWeekendDark.setOnClickListener(onClickColorChanged);
        m_clickableDayHeaderDark = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsDayHeaderDark);
        m_clickableDayHeaderDark.setOnClickListener(onClickColorChanged);
        m_clickableWeekDayDark = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsWeekDayDark);
        m_clickableWeekDayDark.setOnClickListener(onClickColorChanged);        
    }
    
    @Override
    protected void loadSettings()
    {
        super.loadSettings();

        if ( App.DB == null ) return;
        
        //
        // Get our calendar color information
        //
        m_spinnerCalendarColorsLightBackground.setOption(App.getPrefLong(getContext(), "calendarColorsLight"));
        m_spinnerCalendarColorsDarkBackground.setOption(App.getPrefLong(getContext(), "calendarColorsDark"));
        
        // Colors written by saveSettings carry alpha 0xFF, but colorLongToString shows only the
        // RGB part as "#RRGGBB".
        m_clickableTodayLight.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsLightToday")));
        m_clickableWeekendLight.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsLightWeekend")));
        m_clickableDayHeaderLight.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsLightDayHeader")));
        m_clickableWeekDayLight.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsLightWeekDay")));

        m_clickableTodayDark.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsDarkToday")));
        m_clickableWeekendDark.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsDarkWeekend")));
        m_clickableDayHeaderDark.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsDarkDayHeader")));
        m_clickableWeekDayDark.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsDarkWeekDay")));
        
        // Brings the enabled state of the clickables in line with the loaded spinner values
        // without waiting for a selection event.
        onCalendarColorsChanged(null);
        
        // A theme value of 0 shows only the light section; any other value shows only the dark
        // one.
        if ( App.getPrefLong(getContext(), App.THEME_KEY_ALL) == 0 )
            findViewById(R.id.linearLayoutColorDark).setVisibility(View.GONE);
        else
            findViewById(R.id.linearLayoutColorLight).setVisibility(View.GONE);
    }

    @Override
    protected void saveSettings()
    {
        super.saveSettings();

        if ( App.DB == null ) return;        

        App.DB.beginTransaction("EventColorOptionsActivity.saveSettings()");
        {
            App.setPrefLong(getContext(), "calendarColorsLight", m_spinnerCalendarColorsLightBackground.getSelectedItemLong());
            App.setPrefLong(getContext(), "calendarColorsDark", m_spinnerCalendarColorsDarkBackground.getSelectedItemLong());
            
            // Descriptions are parsed with alpha forced to 0xFF. For example, "#3366CC" becomes
            // the int 0xFF3366CC, which is stored as the negative long -13408564. Text that fails
            // to parse is stored as -1.
            App.setPrefLong(getContext(), "calendarColorsLightToday", colorStringToLong(m_clickableTodayLight.getDescription(), true));
            App.setPrefLong(getContext(), "calendarColorsLightWeekend", colorStringToLong(m_clickableWeekendLight.getDescription(), true));
            App.setPrefLong(getContext(), "calendarColorsLightDayHeader", colorStringToLong(m_clickableDayHeaderLight.getDescription(), true));
            App.setPrefLong(getContext(), "calendarColorsLightWeekDay", colorStringToLong(m_clickableWeekDayLight.getDescription(), true));
            
            App.setPrefLong(getContext(), "calendarColorsDarkToday", colorStringToLong(m_clickableTodayDark.getDescription(), true));
            App.setPrefLong(getContext(), "calendarColorsDarkWeekend", colorStringToLong(m_clickableWeekendDark.getDescription(), true));
            App.setPrefLong(getContext(), "calendarColorsDarkDayHeader", colorStringToLong(m_clickableDayHeaderDark.getDescription(), true));
            App.setPrefLong(getContext(), "calendarColorsDarkWeekDay", colorStringToLong(m_clickableWeekDayDark.getDescription(), true));
        }
        App.DB.endTransaction();

        App.DB.checkCommitPrefs(true);
        App.Colors.initializeColors(getContext());
    }

    protected void onClickCustomColor(View v)
    {
        final SettingsClickable clickable = (SettingsClickable)v;
        
        // Opens the dialog prefilled with the current hex text; the listener keeps the old
        // description whenever validateColor rejects the input.
        showTextInputDialog(getString(R.string.app_name), getString(R.string.enter_hex_color_value), clickable.getDescription(), null, new TextInputDialog.OnTextInputListener()
        {
            @Override
            public void onResult(String sText, boolean bCancelled)
            {
                String sColor = validateColor(sText);
                if ( sColor == null || sColor.length() == 0 ) sColor = clickable.getDescription();
                clickable.setDescription(sColor);
            }
        });    
    }

    /**
     * Convert the color long to a string (text). Does not add #FF
     */
    protected String colorLongToString(long lColor)
    {
        return colorLongToString(lColor, false);
    }
    
    /**
     * Convert the color long to a string (text).
     * @param bAppendFF - if true append #FF to the front. 
     */
    protected String colorLongToString(long lColor, boolean bAppendFF)
    {
        String sColor = null;
        
        try
        {
            // The cast keeps the low 32 bits, which recovers the ARGB int even from the
            // sign-extended longs written by saveSettings. Color.red, green and blue read bits
            // 16-23, 8-15 and 0-7.
            int iColor = (int)lColor;
            
            int iRed = Color.red(iColor);
            int iGreen = Color.green(iColor);
            int iBlue = Color.blue(iColor);
            
            String sRed = Integer.toString(iRed, 16);
            String sGreen = Integer.toString(iGreen, 16);
            String sBlue = Integer.toString(iBlue, 16);
            
            while ( sRed.length() < 2 ) sRed = "0" + sRed;
            while ( sGreen.length() < 2 ) sGreen = "0" + sGreen;
            while ( sBlue.length() < 2 ) sBlue = "0" + sBlue;
            
            if ( bAppendFF == true ) sColor = "#FF" + sRed + sGreen + sBlue;
            else                     sColor = "#" + sRed + sGreen + sBlue;
            
            // Upper-casing yields "#3366CC" for the int 0xFF3366CC.
            sColor = sColor.toUpperCase();
        }
        catch(Exception err)
        {
            sColor = null;
        }
        
        return sColor;
    }
    
    protected long colorStringToLong(String sColor)
    {
        return colorStringToLong(sColor, false);
    }
    
    /**
     * Parse a hex color string; returns -1 if it can't be parsed.
     * @param bForceOpaque - if true the alpha channel is set to 0xFF.
     */
    protected long colorStringToLong(String sColor, boolean bForceOpaque)
    {
        long lColor = -1;
        
        try { 
            // Clean the string
            if ( sColor.startsWith("#") ) sColor = sColor.substring(1);
            lColor = Long.parseLong(sColor, 16);
            
            // With bForceOpaque set, only the RGB bytes of the parsed value are kept and alpha is
            // set to 0xFF. The int result is sign-extended when widened to long.
            if ( bForceOpaque == true )
            {
                int iColor = (int)lColor;
                lColor = Color.argb(0xFF, Color.red(iColor), Color.green(iColor), Color.blue(iColor));
            }
        }
        catch(Exception err) { lColor = -1; }
        
        return lColor;
    }
    
    /**
     * The View argument is not read, so callers may pass null. Each group of four clickables is
     * enabled only when its own spinner holds the custom value 2.
     */
    protected void onCalendarColorsChanged(View v)
    {
        boolean bEnableLight = false;
        boolean bEnableDark = false;
        
        if ( m_spinnerCalendarColorsLightBackground.getSelectedItemLong() == 2 )
            bEnableLight = true;
        
        if ( m_spinnerCalendarColorsDarkBackground.getSelectedItemLong() == 2 )
            bEnableDark = true;
        
        m_clickableTodayLight.setEnabled(bEnableLight);
        m_clickableWeekendLight.setEnabled(bEnableLight);
        m_clickableDayHeaderLight.setEnabled(bEnableLight);
        m_clickableWeekDayLight.setEnabled(bEnableLight);
        
        m_clickableTodayDark.setEnabled(bEnableDark);
        m_clickableWeekendDark.setEnabled(bEnableDark);
        m_clickableDayHeaderDark.setEnabled(bEnableDark);
        m_clickableWeekDayDark.setEnabled(bEnableDark);
    }   
    
    /**
     * Returns the input normalised to upper-case "#RRGGBB", or null when it can't be parsed. Alpha
     * is dropped through Color.rgb, so "ff3366cc" and "#3366cc" both give "#3366CC".
     */
    protected String validateColor(String sColor)
    {
        long lColor = colorStringToLong(sColor);
        sColor = null;
        
        if ( lColor != -1 )
        {
            int iColor = (int)lColor;
            int iRed = Color.red(iColor);
            int iGreen = Color.green(iColor);
            int iBlue = Color.blue(iColor);
            sColor = colorLongToString(Color.rgb(iRed, iGreen, iBlue));
        }
        
        return sColor;
    }
}
