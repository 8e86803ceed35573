/*
 * Lets the user pick a calendar color scheme for light and dark backgrounds and, when the custom
 * scheme is chosen, type hex colors for today, weekend, day header and weekday cells.
 * initializeView wires up two scheme spinners and eight color rows. loadSettings fills them from
 * stored preferences, enables the custom rows only for the custom scheme, and hides the section
 * that does not match the current theme. saveSettings writes everything back in one database
 * transaction as opaque ARGB values and then rebuilds App.Colors. The rows' description text is
 * the only place edited colors live until they are saved.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

public class EventColorOptionsActivity extends BaseOptionsActivity {
	public static final String TAG = "EventColorOptionsActivity";

	/**
	 * Scheme selectors; their item ids, not their positions, are what gets stored, and id 2 means
	 * custom.
	 */
	private SettingsSpinner m_spinnerCalendarColorsLightBackground = null;
	private SettingsSpinner m_spinnerCalendarColorsDarkBackground = null;
	
	/**
	 * Each row shows its color as "#RRGGBB" in its description, which saveSettings parses back
	 * into a number.
	 */
	private SettingsClickable m_clickableTodayLight            = null;
	private SettingsClickable m_clickableWeekendLight          = null;
	private SettingsClickable m_clickableDayHeaderLight        = null;
	private SettingsClickable m_clickableWeekDayLight          = null;
	private SettingsClickable m_clickableTodayDark             = null;
	private SettingsClickable m_clickableWeekendDark           = null;
	private SettingsClickable m_clickableDayHeaderDark         = null;
	private SettingsClickable m_clickableWeekDayDark           = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initializeView() {		
		super.initializeView();
		
        // Android requires the window feature to be requested before setContentView, so these two
        // calls must stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.event_color_options);

        TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 57);

        m_spinnerCalendarColorsLightBackground = (SettingsSpinner) findViewById(R.id.SpinnerCalendarColorLightBackground);
        // Interface v4 adds scheme id 3 at the top of the list. The other ids keep their meaning,
        // so a stored 0, 1 or 2 still selects the same scheme under either interface.
        if (App.useInterfaceV4OrHigher(getContext()))
        {
			m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.colors_djo_v4), 3L);
			m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.colors_djo_v3), 0L);			
			m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.colors_djo_v2), 1L);
			m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.calendar_color_custom), 2L);
        }
        else
        {	
	        m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.calendar_color_new_colors), 0L);
			m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.calendar_color_old_colors), 1L);
			m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.calendar_color_custom), 2L);
        }	
		
        m_spinnerCalendarColorsDarkBackground = (SettingsSpinner) findViewById(R.id.SpinnerCalendarColorDarkBackground);
        if (App.useInterfaceV4OrHigher(getContext()))
        {
			m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.colors_djo_v4), 3L);
			m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.colors_djo_v3), 0L);
			m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.colors_djo_v2), 1L);
			m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.calendar_color_custom), 2L);
        }
        else
        {	
			m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.calendar_color_new_colors), 0L);
			m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.calendar_color_old_colors), 1L);
			m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.calendar_color_custom), 2L);
        }	

        // One listener serves both spinners. onCalendarColorsChanged ignores which spinner fired
        // and re-reads both selections.
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { onCalendarColorsChanged(parent); }
        	public void onNothingSelected(AdapterView<?> parent) { }
        };
        
        m_spinnerCalendarColorsLightBackground.setOnItemSelectedListener(onItemSelectedListener);
        m_spinnerCalendarColorsDarkBackground.setOnItemSelectedListener(onItemSelectedListener);

        // All eight rows share one handler, which casts the clicked view back to SettingsClickable
        // to know which row to edit.
        View.OnClickListener onClickCustomListener = new View.OnClickListener() { public void onClick(View v) { onClickCustomColor(v); } };

		m_clickableTodayLight   = (SettingsClickable) findViewById(R.id.SettingsClickableCalendarColorsTodayColorLight);
		m_clickableWeekendLight = (SettingsClickable) findViewById(R.id.SettingsClickableCalendarColorsWeekendColorLight);
		m_clickableDayHeaderLight      = (SettingsClickable) findViewById(R.id.SettingsClickableCalendarColorsDayHeaderLight);
		m_clickableWeekDayLight = (SettingsClickable) findViewById(R.id.SettingsClickableCalendarColorsWeekDayLight);

		m_clickableTodayDark   = (SettingsClickable) findViewById(R.id.SettingsClickableCalendarColorsTodayColorDark);
		m_clickableWeekendDark = (SettingsClickable) findViewById(R.id.SettingsClickableCalendarColorsWeekendColorDark);
		m_clickableDayHeaderDark      = (SettingsClickable) findViewById(R.id.SettingsClickableCalendarColorsDayHeaderDark);
		m_clickableWeekDayDark = (SettingsClickable) findViewById(R.id.SettingsClickableCalendarColorsWeekDayDark);
		
		m_clickableTodayLight.setOnClickListener(onClickCustomListener);
		m_clickableWeekendLight.setOnClickListener(onClickCustomListener);
		m_clickableDayHeaderLight.setOnClickListener(onClickCustomListener);
		m_clickableWeekDayLight.setOnClickListener(onClickCustomListener);
		
		m_clickableTodayDark.setOnClickListener(onClickCustomListener);
		m_clickableWeekendDark.setOnClickListener(onClickCustomListener);
		m_clickableDayHeaderDark.setOnClickListener(onClickCustomListener);
		m_clickableWeekDayDark.setOnClickListener(onClickCustomListener);
	}

    protected void loadSettings() {
    	super.loadSettings();
		// Without App.DB nothing is read, so the controls keep whatever state initializeView gave
		// them.
		if (App.DB == null)
			return;
				
		m_spinnerCalendarColorsLightBackground.setOption(App.getPrefLong(getContext(),"calendarColorsLight"));
		m_spinnerCalendarColorsDarkBackground.setOption(App.getPrefLong(getContext(),"calendarColorsDark"));
		
		// Stored values are ARGB; colorLongToString keeps only the RGB channels. For example,
		// 0xFF1A2B3C is shown as "#1A2B3C".
		m_clickableTodayLight.setDescription(colorLongToString(App.getPrefLong(getContext(),"calendarColorsLightToday")));
		m_clickableWeekendLight.setDescription(colorLongToString(App.getPrefLong(getContext(),"calendarColorsLightWeekend")));
		m_clickableDayHeaderLight.setDescription(colorLongToString(App.getPrefLong(getContext(),"calendarColorsLightDayHeader")));
		m_clickableWeekDayLight.setDescription(colorLongToString(App.getPrefLong(getContext(),"calendarColorsLightWeekDay")));
		
		m_clickableTodayDark.setDescription(colorLongToString(App.getPrefLong(getContext(),"calendarColorsDarkToday")));
		m_clickableWeekendDark.setDescription(colorLongToString(App.getPrefLong(getContext(),"calendarColorsDarkWeekend")));
		m_clickableDayHeaderDark.setDescription(colorLongToString(App.getPrefLong(getContext(),"calendarColorsDarkDayHeader")));
		m_clickableWeekDayDark.setDescription(colorLongToString(App.getPrefLong(getContext(),"calendarColorsDarkWeekDay")));
		
		// Setting the spinner options does not by itself refresh the rows' enabled state, so it is
		// applied here from the loaded selections.
		onCalendarColorsChanged(null);

        final int theme = (int) App.getPrefLong(getContext(), App.THEME_KEY_ALL);
        // A theme of 2 defers to the phone's theme. The resolved value 0 keeps only the light
        // section; any other value keeps only the dark one.
        int themeValue = theme;
        if (theme == 2)
        	themeValue = App.getThemeFromPhone(getContext()); 

    	if (themeValue == 0)
    		findViewById(R.id.linearLayoutColorDark).setVisibility(View.GONE);
    	else
    		findViewById(R.id.linearLayoutColorLight).setVisibility(View.GONE);
	}

    protected void saveSettings() {
    	super.saveSettings();
		if (App.DB == null)
			return;
		
		// All ten preference writes go between beginTransaction and endTransaction, after which
		// the stored prefs are committed.
		App.DB.beginTransaction("EventColorOptionsActivity.saveSettings()");
		
		App.setPrefLong(getContext(), "calendarColorsLight", m_spinnerCalendarColorsLightBackground.getSelectedItemLong());
		App.setPrefLong(getContext(), "calendarColorsDark", m_spinnerCalendarColorsDarkBackground.getSelectedItemLong());
		
		
		// With the mask flag the parsed RGB value gets alpha 255. For example, "#1A2B3C" is saved
		// as the int 0xFF1A2B3C, which as a signed int widened to long is -15062212.
		App.setPrefLong(getContext(), "calendarColorsLightToday", colorStringToLong(m_clickableTodayLight.getDescription(),true));
		App.setPrefLong(getContext(), "calendarColorsLightWeekend", colorStringToLong(m_clickableWeekendLight.getDescription(),true));
		App.setPrefLong(getContext(), "calendarColorsLightDayHeader", colorStringToLong(m_clickableDayHeaderLight.getDescription(),true));
		App.setPrefLong(getContext(), "calendarColorsLightWeekDay", colorStringToLong(m_clickableWeekDayLight.getDescription(),true));
		
		App.setPrefLong(getContext(), "calendarColorsDarkToday", colorStringToLong(m_clickableTodayDark.getDescription(),true));
		App.setPrefLong(getContext(), "calendarColorsDarkWeekend", colorStringToLong(m_clickableWeekendDark.getDescription(),true));
		App.setPrefLong(getContext(), "calendarColorsDarkDayHeader", colorStringToLong(m_clickableDayHeaderDark.getDescription(),true));
		App.setPrefLong(getContext(), "calendarColorsDarkWeekDay", colorStringToLong(m_clickableWeekDayDark.getDescription(),true));
		
		App.DB.endTransaction();
		
		App.DB.checkCommitPrefs(true);
		
		// Colors are rebuilt after the commit so the rest of the app picks up the new scheme.
		App.Colors.initializeColors(getContext());
	}

	/**
	 * Opens a text dialog prefilled with the row's current hex text, then replaces that text with
	 * the normalized input.
	 */
	protected void onClickCustomColor(View v) {
		final SettingsClickable clickable = (SettingsClickable) v;
		
		showTextInputDialog(
				getString(R.string.app_name),
				getString(R.string.enter_hex_color_value),
				clickable.getDescription(),
				null,
				new TextInputDialog.OnTextInputListener() {
					
					public void onResult(String text, boolean result, GenericOptionList.GenericOption option) {
						// Only the typed text decides the outcome. If it does not parse, the row
						// keeps its previous description, so a row never shows an unparseable
						// color.
						String value = validateColor(text);
						if (value == null || value.length() == 0)
							value = clickable.getDescription();
						
						clickable.setDescription(value);
					}
				});		
	}
    
	protected String colorLongToString(long color) { return colorLongToString(color, false); }
	/**
	 * Formats the low 24 bits as "#RRGGBB", padding each channel to two uppercase hex digits, so
	 * blue 0x0C becomes "0C". With hasColorMask the result starts "#FF". Any exception leaves the
	 * result null.
	 */
	protected String colorLongToString(long color, boolean hasColorMask) {
		String value = null;
		try
		{
        	 // Narrowing to int keeps the low 32 bits, which is where Color.red/green/blue read
        	 // their channels.
        	 int intColor = (int) color;
             String r = Integer.toString(Color.red(intColor), 16);
             String g = Integer.toString(Color.green(intColor), 16);
             String b = Integer.toString(Color.blue(intColor), 16);

             while (r.length() < 2)
             	r = "0" + r;
             while (g.length() < 2)
             	g = "0" + g;
             while (b.length() < 2)
             	b = "0" + b;

             if (hasColorMask == true)
            	 value = "#FF" + r + g + b;
             else
            	 value = "#" + r + g + b; 
             value = value.toUpperCase();
		}
		catch (Exception e)
		{
		}
		
		return value;
	}
	
	protected long colorStringToLong(String value) { return colorStringToLong(value, false); }
	
	/**
	 * Parses hex text with an optional leading "#" and returns -1 when parsing throws, for example
	 * on null or non-hex text. Without the mask flag, an 8-digit input such as "80FF0000" comes
	 * back unchanged as the positive long 2164195328.
	 */
	protected long colorStringToLong(String value, boolean addColorMask) {
		long result = -1;
		
		try
		{
			String colorValue = value;
			if (colorValue.startsWith("#") == true) 
				colorValue = colorValue.substring(1);
			
			// This is parsed as a long so that 8-digit values above the int range do not throw.
			// The later int cast keeps their low 32 bits.
			result = Long.parseLong(colorValue,16);
        	 
			if (addColorMask == true)
			{
		        int color = (int) result;
		    		    
		        int r = Color.red(color);
		        int g = Color.green(color);
		        int b = Color.blue(color);
		        
		        // Color.argb returns an int, and assigning it to the long sign-extends it. That is
		        // why masked colors are stored as negative numbers.
		        result = Color.argb(255, r, g, b);
			}
		}
		catch (Exception e) { }
		
		return result;
	}
	
	/**
	 * The parameter is unused. The rows for a background are enabled only while that background's
	 * spinner holds id 2 (custom).
	 */
	protected void onCalendarColorsChanged(View v) {
		boolean lightCustom = false;
		boolean darkCustom  = false;
		
		if (m_spinnerCalendarColorsLightBackground.getSelectedItemLong() == 2)
			lightCustom = true;
		if (m_spinnerCalendarColorsDarkBackground.getSelectedItemLong() == 2)
			darkCustom = true;
		
		m_clickableTodayLight.setEnabled(lightCustom);
		m_clickableWeekendLight.setEnabled(lightCustom);
		m_clickableDayHeaderLight.setEnabled(lightCustom);
		m_clickableWeekDayLight.setEnabled(lightCustom);
		
		m_clickableTodayDark.setEnabled(darkCustom);
		m_clickableWeekendDark.setEnabled(darkCustom);
		m_clickableDayHeaderDark.setEnabled(darkCustom);
		m_clickableWeekDayDark.setEnabled(darkCustom);
	}
	
	/**
	 * Normalizes user input to "#RRGGBB", or returns null when it does not parse. Short input is
	 * read as a number, so "abc" becomes 0xABC and is shown as "#000ABC". Any alpha is dropped, so
	 * "#80FF0000" becomes "#FF0000".
	 */
	protected String validateColor(String value) {
		long color = colorStringToLong(value);
		if (color != -1)
		{
	        // Rebuilding through Color.rgb discards the alpha byte, so the later masked save
	        // always stores an opaque color.
	        int intColor = (int) color;
	        
	        int iRed   = Color.red(intColor);
	        int iGreen = Color.green(intColor);
	        int iBlue = Color.blue(intColor);
			
			return colorLongToString(Color.rgb(iRed, iGreen, iBlue));
		}
		else
			return null;
	}
}
