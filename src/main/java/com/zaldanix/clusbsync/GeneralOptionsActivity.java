/*
 * Builds the general-settings screen, fills its controls from stored preferences, and writes them
 * back when saving. initializeView inflates the layout, looks up each spinner and check box, and
 * adds its options and listeners. loadSettings then selects the stored values and records the old
 * theme, UI mode, phone-local-time choice and home time zone. saveSettings writes every preference
 * inside one database transaction and compares against those recorded values to decide on
 * follow-up work such as resetting themes, rebuilding internal events or updating UI-mode
 * preferences. Note links are kept as a bit mask held in the note-links clickable's value.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fields named m_iOld, m_lOld and m_sOld are captured in loadSettings so that saveSettings can
 * tell which settings the user changed.
 */
public class GeneralOptionsActivity extends BaseOptionsActivity 
{
    /**
     * Used as the tag for the debug log in onClearAutocomplete and for the alarm log entry written
     * when the phone-local-time setting changes.
     */
    public String                       TAG                     = "GeneralOptionsActivity";

	private SettingsSpinner 			m_spColorScheme 		= null;
	private SettingsSpinner 			m_spLanguage 			= null;
	private SettingsSpinner 			m_spTabletMode 			= null;
	private SettingsSpinner 			m_spTechTips 			= null;
	private SettingsSpinner             m_spUsePhoneLocalTime   = null;
	private SettingsSpinner             m_spSearch              = null;
    private SettingsSpinner             m_spSideMenuColor       = null;
    private SettingsSpinner             m_spLocationPicker      = null;
	private SettingsClickable 			m_buttonFont 			= null;
	private SettingsCheckBox            m_checkAutocomplete     = null;
	private SettingsClickable 			m_clickableClearAutocomplete = null;
    private SettingsCheckBox            m_checkTemplatePrompt   = null;
	private SettingsClickable 			m_clickableNoteLinks 	= null;
	private SettingsCheckBox 			m_checkUseISODates      = null;
	private SettingsSpinner             m_spinnerUseNewInterface = null;
	private SettingsSpinner             m_spinnerCountry        = null;
	private SettingsSpinner             m_spinnerUIMode         = null;
	private SettingsCheckBox            m_checkFillLocationFromContact = null;
	
	/**
	 * Theme ID read in loadSettings; saveSettings clears and re-saves themes only when the
	 * selected theme differs from it.
	 */
	private int							m_iOldThemeID 			= 0;
	private int                         m_iOldDisplay           = 0;
	/**
	 * UI mode captured at the end of loadSettings and passed to updatePreferencesForUIMode when
	 * the mode has changed by the time saveSettings finishes.
	 */
	private int                         m_iOldUIMode            = 0;
	/**
	 * Stays -1 until loadSettings finds a matching language. The language listener does nothing
	 * while it is negative, so selections made while the screen is being set up never trigger a
	 * reload.
	 */
	private int                         m_iSelectedLanguageIndex = -1;
	/**
	 * Stored "usePhoneLocalTime" value as loaded; defaults to -1, the "not decided" option.
	 */
	private long                        m_lOldUsePhoneLocalTime = 0;
	/**
	 * Set to true the first time the user picks a value different from the loaded one, and not
	 * cleared anywhere in this class.
	 */
	private boolean                     m_bUsePhoneLocalTimeChanged = false;
	/**
	 * Home time zone ID as loaded; saveSettings compares it case-insensitively with the current
	 * value below.
	 */
	private String                      m_sOldUsePhoneLocalTimeHomeTimeZone = null;
    private String                      m_sUsePhoneLocalTimeHomeTimeZone = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// setLanguage is also called by the language listener before the view is rebuilt.
		setLanguage();
	}

	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		// Inflating a fresh layout means a second call from the language listener gets new
		// controls with empty option lists, so the addOption calls below do not add duplicates.
		setContentView(R.layout.general_options);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 33);                                            
		
		m_spColorScheme = (SettingsSpinner)findViewById(R.id.SpinnerColorScheme);
		if(m_spColorScheme != null)
		{
			// The option values are theme IDs: saveSettings casts the selected long to int for
			// saveTheme, and loadSettings selects by the value returned from loadTheme, so these
			// values must match what the theme functions store.
			m_spColorScheme.addOption(getString(R.string.colorscheme_dark),  2131427336L);
			m_spColorScheme.addOption(getString(R.string.colorscheme_light), 2131427338L);
		}
		
		m_spTabletMode = (SettingsSpinner)findViewById(R.id.SpinnerTabletMode);
		m_spTechTips = (SettingsSpinner)findViewById(R.id.SpinnerTechTips);
		// Saved as the "advertisements" preference; loadSettings defaults it to 0, which selects
		// Never.
		m_spTechTips.addOption(getString(R.string.Never),             0); 
		m_spTechTips.addOption(getString(R.string.show_occasionally), 1);
		m_spTechTips.addOption(getString(R.string.show_often),        2);
		m_spTechTips.addOption(getString(R.string.show_always),       3);
		
		
		// Saved as "tabletMode"; a missing preference loads as 0 (Never).
		m_spTabletMode.addOption(getString(R.string.Never),                         0);
		m_spTabletMode.addOption(getString(R.string.tabletmode_option_horizontal_vertical),  1);
		m_spTabletMode.addOption(getString(R.string.tabletmode_option_horizontal),  2);

        m_spSearch = (SettingsSpinner)findViewById(R.id.SpinnerSearch);
        m_spSearch.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);
        // loadSettings defaults "searchMode" to 1, the active-application-only option.
        m_spSearch.addOption(getString(R.string.search_all_apps),              0);
        m_spSearch.addOption(getString(R.string.search_only_active_application),  1);

        m_checkUseISODates = (SettingsCheckBox)findViewById(R.id.CheckBoxUseISODates);

		m_spinnerUseNewInterface = (SettingsSpinner)findViewById(R.id.SpinnerNewInterface);
		// Only the row is hidden; the spinner is still found and gets its options, so
		// "newInterface" is still loaded and saved.
		if(App.isPlanPlus(getContext()) && findViewById(R.id.linearLayoutNewInterface) != null)
		    findViewById(R.id.linearLayoutNewInterface).setVisibility(View.GONE);

		m_spinnerCountry = (SettingsSpinner)findViewById(R.id.SpinnerCountry);
		m_spinnerUIMode = (SettingsSpinner)findViewById(R.id.SpinnerUIMode);
        // When UI modes are unsupported the spinner gets no options, because the block below
        // checks the same condition, and loadSettings and saveSettings skip it as well.
        if(!App.isUIModeSupported() && m_spinnerUIMode != null)
        {
            m_spinnerUIMode.setVisibility(View.GONE);
            findViewById(R.id.SettingsBarUIMode).setVisibility(View.GONE);
        }
		
		m_spUsePhoneLocalTime = (SettingsSpinner)findViewById(R.id.SpinnerUsePhoneLocalTime);
		if(m_spUsePhoneLocalTime != null)
		{
			// The option IDs are not in display order (-1 undecided, 1 no, 2 home time zone only,
			// 0 yes). The ID, not the position, is what gets saved, and ID 2 is the one that opens
			// the time zone dialog.
			m_spUsePhoneLocalTime.addOption(getString(R.string.notdecided),  getString(R.string.timezoneshift_description_undecided), -1);
			m_spUsePhoneLocalTime.addOption(getString(R.string.No),          getString(R.string.timezoneshift_description_no),          1);
			m_spUsePhoneLocalTime.addOption(getString(R.string.no_home_tz_only), getString(R.string.timezoneshift_description_no_hometzonly),          2);
			m_spUsePhoneLocalTime.addOption(getString(R.string.Yes),         getString(R.string.timezoneshift_description_yes),         0);
			m_spUsePhoneLocalTime.setMultiLineMode(true);
			m_spUsePhoneLocalTime.setTheme(m_iThemeID);
			m_spUsePhoneLocalTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		    {
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			    {
			        // Looking the Option up by position gives its stored ID rather than the
			        // adapter row ID.
			        SettingsSpinner.Option option = (SettingsSpinner.Option)m_spUsePhoneLocalTime.getItemAtPosition(position);
			        
			        onUsePhoneLocalTimeItemSelected(option.m_id);
			    }
			
			    @Override
			    public void onNothingSelected(AdapterView<?> parent)
			    {
			    }
		    });
		}
		
		// Language selection spinner
		m_spLanguage = (SettingsSpinner)findViewById(R.id.SpinnerLanguage);
		if(m_spLanguage != null)
		{
			// One option per Language; the Language object itself is what loadSettings matches
			// against and saveSettings reads the code and country from.
			Language languages[] = Language.getAll(this);
			int      iLanguageCount = languages.length;
			
			for(int i=0; i<iLanguageCount; i++)
				m_spLanguage.addOption(languages[i]);
			
			m_spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		    {
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			    {
			        // Acts only on a real change after loading. Settings are saved first because
			        // initializeView replaces every control and loadSettings reads back from
			        // preferences, so unsaved edits would otherwise be lost. The order save,
			        // setLanguage, initializeView, loadSettings redraws the screen in the new
			        // language with the user's values.
			        if(position != m_iSelectedLanguageIndex && m_iSelectedLanguageIndex >= 0)
			        {
			            // loadSettings sets this index again from the saved language code and
			            // country.
			            m_iSelectedLanguageIndex = position;
			            
			            saveSettings();
			            setLanguage();
			            initializeView();
			            loadSettings();
                        updateCategoryLanguage();
			        }
			    }
			
			    @Override
			    public void onNothingSelected(AdapterView<?> parent)
			    {
			    }
		    });
		}
		
		m_buttonFont = (SettingsClickable)findViewById(R.id.ButtonFont);
		if(m_buttonFont != null)
		{
			m_buttonFont.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The font button's description is built only in loadSettings.
					Intent intentFontSettings = new Intent(GeneralOptionsActivity.this, FontSettingsActivity.class);
					
					startActivity(intentFontSettings);
				}
			});
		}

        // Autocomplete preference
        m_checkAutocomplete = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxAutocomplete);

        // Template prompting preference
        m_checkTemplatePrompt = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxTemplatePrompt);

        // Side menu color
        m_spSideMenuColor = (SettingsSpinner)findViewById(R.id.SpinnerSideMenuColor);
        if(m_spSideMenuColor != null)
        {
            // IDs are 0 automatic, 2 dark, 1 light; the stored "sideMenuColor" value is the ID,
            // which defaults to 0 at load.
            m_spSideMenuColor.addOption(getString(R.string.option_automatic), 0);
            m_spSideMenuColor.addOption(getString(R.string.colorscheme_dark), 2);
            m_spSideMenuColor.addOption(getString(R.string.colorscheme_light), 1);
            m_spSideMenuColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Applies the colour to the side menu straight away as a preview; the
                    // preference is written only in saveSettings.
                    SideMenuView menuView = findSideMenuView();

                    if(menuView != null)
                        menuView.setSideMenuColor((int)m_spSideMenuColor.getSelectedItemLong());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }

		// Clear autocomplete option
		m_clickableClearAutocomplete = (SettingsClickable)findViewById(R.id.ClickableClearAutocomplete);
		// Clearing happens at click time, independent of whether settings are later saved.
		m_clickableClearAutocomplete.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) 
			{
				onClearAutocomplete();
			};
		});

		// Location picker
		m_spLocationPicker = (SettingsSpinner)findViewById(R.id.SpinnerLocationPicker);
		// Saved as "locationPicker"; the load default of 1 selects the manual option.
		m_spLocationPicker.addOption(getString(R.string.option_always), 0);
		m_spLocationPicker.addOption(getString(R.string.option_manual), 1);
		
		m_clickableNoteLinks = (SettingsClickable)findViewById(R.id.ClickableNoteLinks);
		// Opens the checklist dialog that edits the note-links bit mask.
		m_clickableNoteLinks.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) 
			{
				onNoteLinks();
			};
		});
		
		if(m_spinnerUseNewInterface != null)
        {
            // Values 0, 1 and 2 are saved as "newInterface"; changing the value makes saveSettings
            // compare interface versions.
            m_spinnerUseNewInterface.addOption(getString(R.string.interface_v3), 0L);
            m_spinnerUseNewInterface.addOption(getString(R.string.interface_v4), 1L);
            m_spinnerUseNewInterface.addOption(getString(R.string.interface_v5), 2L);
        }
		
		if(m_spinnerCountry != null)
		{
			// Each ISO code is wrapped in a Locale with an empty language so getDisplayCountry
			// returns the country name in the current default locale.
			String sCountries[] = Locale.getISOCountries();
			String sDefaultCountryCode = Locale.getDefault().getCountry();
			
			ArrayList<Locale> countryData = new ArrayList<Locale>();
	        for(String countryCode : sCountries) 
	        	countryData.add(new Locale("", countryCode));

	        // Sort our country list
	        Collections.sort(countryData, new Comparator<Locale>() 
	        {
	            // Case-insensitive comparison of names in the current display language, so the
	            // order follows that language rather than the codes.
	            @Override
	            public int compare(Locale c1, Locale c2) 
	            {
	                return c1.getDisplayCountry().compareToIgnoreCase(c2.getDisplayCountry());
	            }
	        });
	        
	        // The option shows the name but holds the two-letter code as its object; saveSettings
	        // stores it through toString and loadSettings selects it with setOptionByObject.
	        for(Locale country : countryData)
	        	m_spinnerCountry.addOption(country.getDisplayCountry(), country.getCountry());
		}
		
		if(m_spinnerUIMode != null && App.isUIModeSupported())
		{
			// Values 0 to 5 are stored as "uiMode".
			m_spinnerUIMode.addOption(getString(R.string.ui_mode_dejaoffice),  0L);
			m_spinnerUIMode.addOption(getString(R.string.ui_mode_act),         1L);
			m_spinnerUIMode.addOption(getString(R.string.ui_mode_goldmine),    2L);
			m_spinnerUIMode.addOption(getString(R.string.ui_mode_outlook),     3L);
			m_spinnerUIMode.addOption(getString(R.string.ui_mode_palm),        4L);
			m_spinnerUIMode.addOption(getString(R.string.ui_mode_dejaconnect), 5L);
		}
        
		m_checkFillLocationFromContact = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxFillLocationFromContact);
	}
	
	@Override
	protected void saveSettings() 
	{
		super.saveSettings();

		// Without a database nothing beyond the base class is saved.
		if(App.DB == null)
			return;
		
		if(m_spColorScheme != null)
		{
		    // A changed theme clears all stored themes and saves the new one under THEME_KEY_ALL;
		    // an unchanged theme leaves them alone.
		    int iNewThemeID = (int)m_spColorScheme.getSelectedItemLong();
		    if(iNewThemeID != m_iOldThemeID)
		    {
		        App.clearThemes(getContext());
		        App.saveTheme(getContext(), App.THEME_KEY_ALL, iNewThemeID);
		    }
		}

		// All preference writes up to endTransaction are grouped in this transaction; the string
		// labels the transaction.
		App.DB.beginTransaction("GeneralOptionsActivity.saveSettings()");
		App.setPrefLong   (getContext(), "tabletMode",           m_spTabletMode.getSelectedItemLong());
		DejaLink.isTabletMode(this, true);		
		
		if(m_spLanguage != null)
		{
			// Both the language code and the country are stored so loadSettings can pick the exact
			// regional variant.
			Language language = (Language)m_spLanguage.getSelectedItemObject();
			if(language != null)
			{
				App.setPrefStr(getContext(), "languageCode",    language.m_sLanguageCode);
				App.setPrefStr(getContext(), "languageCountry", language.m_sLanguageCountry);
			}
		}
		App.setPrefLong(getContext(), "advertisements",      m_spTechTips.getSelectedItemLong());
		if(m_spUsePhoneLocalTime != null)
			App.setPrefLong(getContext(), "usePhoneLocalTime",   m_spUsePhoneLocalTime.getSelectedItemLong());
        App.setPrefLong(getContext(), "searchMode",          m_spSearch.getSelectedItemLong());
        App.setPrefLong  (getContext(), "autoComplete",      m_checkAutocomplete.isChecked() ? 1 : 0);
        if(m_spSideMenuColor != null)
            App.setPrefLong  (getContext(), "sideMenuColor",     m_spSideMenuColor.getSelectedItemLong());
        if(m_checkTemplatePrompt != null)
            App.setPrefLong  (getContext(), "templatePrompt",    m_checkTemplatePrompt.isChecked() ? 1 : 0);
		App.setPrefLong  (getContext(), "locationPicker",    m_spLocationPicker.getSelectedItemLong());
		// getNoteLinks falls back to 0x07 if the clickable holds no Integer.
		App.setPrefLong  (getContext(), "noteLinks",         getNoteLinks());
		// Written whichever phone-local-time option is selected; it holds the zone last chosen in
		// the dialog, or the loaded value.
		App.setPrefStr   (getContext(), "usePhoneLocalTimeHomeTimezone", m_sUsePhoneLocalTimeHomeTimeZone);

		if(m_checkUseISODates != null)
		{
			App.setPrefLong  (getContext(), "useISODates",   m_checkUseISODates.isChecked() ? 1 : 0);
	        // The static flag makes date formatting follow the new setting without reloading
	        // preferences.
	        ClxSimpleDateFormat.m_bUseISODate = m_checkUseISODates.isChecked();
		}
		
		if(m_spinnerUseNewInterface != null)
        {
            App.setPrefLong  (getContext(), "newInterface",         m_spinnerUseNewInterface.getSelectedItemLong());

			// The version is read before and after useInterfaceV4; only a real change adjusts
			// calendar colours and rebuilds internal events.
			int iOldInterfaceVersion = App.getInterfaceVersion(getContext());
			App.useInterfaceV4(getContext(), true);
            if(iOldInterfaceVersion != App.getInterfaceVersion(getContext()))
            {
            	fixNewInterfaceColors();
	            App.DB.rebuildInternalEvents(getContext());
            }
        }
        if(m_spinnerCountry != null)
        	App.setPrefStr("countryCode", m_spinnerCountry.getSelectedItemObject().toString());
        if(m_spinnerUIMode != null && App.isUIModeSupported())
        	App.setPrefLong("uiMode", m_spinnerUIMode.getSelectedItemLong());
		if(m_checkFillLocationFromContact != null)
			App.setPrefBool("locationLinkedContacts", m_checkFillLocationFromContact.isChecked());
        App.DB.endTransaction();

        // This check runs after the transaction is closed and uses values captured in
        // loadSettings.
        if(m_spUsePhoneLocalTime != null)
		{
			// Null becomes "" so equalsIgnoreCase cannot be called on null; this also replaces a
			// null current zone with "".
			if(m_sOldUsePhoneLocalTimeHomeTimeZone == null)
				m_sOldUsePhoneLocalTimeHomeTimeZone = "";
			if(m_sUsePhoneLocalTimeHomeTimeZone == null)
				m_sUsePhoneLocalTimeHomeTimeZone = "";
			
			// If they changed the time zone selection, update the application
			if(    m_lOldUsePhoneLocalTime != m_spUsePhoneLocalTime.getSelectedItemLong()
				|| !m_sOldUsePhoneLocalTimeHomeTimeZone.equalsIgnoreCase(m_sUsePhoneLocalTimeHomeTimeZone))
			{
				AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to use phone local time setting changing");
				// The order is to switch local-time handling, remove fake events, recompute local
				// times and then rebuild internal events from them.
				App.usePhoneLocalTime(true);
				
				App.DB.cleanFakeEvents();
				App.DB.updateEventLocalTimes();
				App.DB.rebuildInternalEvents(this);
			}
		}

        App.DB.checkCommitPrefs(true);
		WidgetHelper.updateWidgets(getContext(), false);
		checkAndLaunchSpeechRecognition();
		App.Colors.initializeColors(getContext());
		// The call with true comes before the comparison below, which reads App.getUIMode()
		// against the mode recorded at load.
		App.getUIMode(getContext(), true);

		// The previous mode is passed so the database can move preferences from the old mode to
		// the new one.
		if(App.isUIModeSupported() && m_iOldUIMode != App.getUIMode())
		    App.DB.updatePreferencesForUIMode(m_iOldUIMode);
	}
	
	@Override
	protected void loadSettings() 
	{
		super.loadSettings();

		if(App.DB == null)
			return;

		if(m_spColorScheme != null)
		{
			// Remembered so saveSettings resets themes only on a change.
			m_iOldThemeID = App.loadTheme(getContext(), App.THEME_KEY_ALL);
			m_spColorScheme.setOption(m_iOldThemeID);
		}
				
        // Used only for the font button description below.
        int      iDisplaySize = DejaLink.loadDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL);
		
		DejaLink.isTabletMode(this);
		long lTabletMode = App.getPrefLong("tabletMode", 0);
		m_spTabletMode.setOption(lTabletMode);
		
        if(m_spLanguage != null)
        {
            // Without a stored preference the device locale's language and country are used.
            String sLanguageCode    = App.getPrefStr("languageCode",    Locale.getDefault().getLanguage());
            String sLanguageCountry = App.getPrefStr("languageCountry", Locale.getDefault().getCountry());
            int    iCount           = m_spLanguage.getCount();
            int    iFirstMatch      = -1;
            boolean bFound          = false;

            // Picks an entry with the same language and country (case-insensitive, or both null)
            // and remembers the first same-language entry as a fallback. Example: stored en/GB
            // with en/US at 3 and en/GB at 5 selects 5; stored en/AU with no such entry selects 3;
            // no same-language entry leaves the index and selection unchanged.
            for(int i=0; i<iCount && !bFound; i++)
            {
                Language language = (Language)m_spLanguage.getItemObject(i);
                if(language.m_sLanguageCode.equalsIgnoreCase(sLanguageCode))
                {
                    if(iFirstMatch < 0)
                        iFirstMatch = i;
                    
                    // If the countries match
                    if(   (sLanguageCountry == null && language.m_sLanguageCountry == null)
                       || (    sLanguageCountry != null
                            && language.m_sLanguageCountry != null
                            && sLanguageCountry.equalsIgnoreCase(language.m_sLanguageCountry)) )
                    {
                        // The index is set before setSelection so the listener sees position equal
                        // to the index and does not reload.
                        m_iSelectedLanguageIndex = i;
                        m_spLanguage.setSelection(i);
                        bFound = true;
                    }
                }
            }
            
            if(!bFound && iFirstMatch >= 0)
            {
                m_iSelectedLanguageIndex = iFirstMatch;
                m_spLanguage.setSelection(iFirstMatch);
            }
        }
        
        m_spTechTips.setOption(App.getPrefLong("advertisements", 0));
        if(m_spUsePhoneLocalTime != null)
        {
        	// Missing preference loads as -1, selecting "not decided".
        	m_lOldUsePhoneLocalTime = App.getPrefLong(getContext(), "usePhoneLocalTime", -1);
        	m_spUsePhoneLocalTime.setOption(m_lOldUsePhoneLocalTime);
        }
        m_sUsePhoneLocalTimeHomeTimeZone = App.getPrefStr(getContext(), "usePhoneLocalTimeHomeTimezone");
        // Kept as the baseline for the zone comparison in saveSettings.
        m_sOldUsePhoneLocalTimeHomeTimeZone = m_sUsePhoneLocalTimeHomeTimeZone;
        // Adds the zone's display name to the "home time zone only" option.
        updateUsePhoneLocalTimeSpinnerNames();
        m_spSearch.setOption(App.getPrefLong("searchMode", 1));
        // Defaults to 5 when unset; values 2 to 7 have their own names, while 1 and any unknown
        // value show the system font name.
        int iFont = (int)App.getPrefLong("font", 5);
        
        String sFont = getString(R.string.font_system);
        switch (iFont)
        {
        	// default falls into case 1, leaving the system font string.
        	default:
        	case 1: break;
        	case 2: sFont = getString(R.string.font_monospace);             break;
        	case 3: sFont = getString(R.string.font_serif);                 break;
        	case 4: sFont = getString(R.string.font_sansserif);             break;
        	case 5: sFont = getString(R.string.font_dejaoffice);            break;
        	case 6: sFont = getString(R.string.font_dejaoffice_decorative); break;
        	case 7: sFont = getString(R.string.font_open_sans);             break;
        }
        
        // The description reads "font, size", for example the serif name followed by the size
        // name.
        String sDisplaySize = DisplaySize.getDisplaySizeName(getContext(), iDisplaySize);
        if(m_buttonFont != null)
        	m_buttonFont.setDescription(sFont + ", " + sDisplaySize);
        // Autocomplete counts as on when the preference is missing.
        m_checkAutocomplete.setChecked(App.getPrefLong("autoComplete", 1) == 1);
        if(m_spSideMenuColor != null)
            m_spSideMenuColor.setOption(App.getPrefLong("sideMenuColor", 0));
        if(m_checkTemplatePrompt != null)
            m_checkTemplatePrompt.setChecked(App.getPrefLong("templatePrompt", 1) == 1);
		m_spLocationPicker.setOption(App.getPrefLong("locationPicker", 1));
		if(m_checkUseISODates != null)
			m_checkUseISODates.setChecked(App.getPrefLong("useISODates", 0) == 1);
		if(m_spinnerUseNewInterface != null)
        {
            // No default is given here, unlike the other preferences.
            m_spinnerUseNewInterface.setOption(App.getPrefLong("newInterface"));
        }
        if(m_spinnerCountry != null)
        	m_spinnerCountry.setOptionByObject(App.getCountryCode());
        if(m_spinnerUIMode != null && App.isUIModeSupported())
        	m_spinnerUIMode.setOption(App.getPrefLong(getContext(), "uiMode"));
		
		// 0x07 is 1|2|4 (URL, email, phone), matching the fallback in getNoteLinks.
		setNoteLinks((int)App.getPrefLong("noteLinks", 0x07));
		
		// Read after the other settings are loaded and compared again after saving.
		m_iOldUIMode = App.getUIMode();

		if(m_checkFillLocationFromContact != null)
			m_checkFillLocationFromContact.setChecked(App.getPrefBool("locationLinkedContacts"));
	}
	
    @Override
    protected void onShake()
    {
        super.onShake();
        Toast.makeText(this, getString(R.string.shake_detected), Toast.LENGTH_SHORT).show();
    }

	protected void onClearAutocomplete() 
	{
		// Autocompletes are deleted only when the database exists, but the confirmation dialog is
		// shown either way.
		Log.d(TAG, "onClearAutocomplete()");
		
        if(App.DB != null)
        	App.DB.deleteAllAutocompletes();
        
        AlertDialog.Builder alert = new AlertDialog.Builder(getDialogContext());
		alert.setTitle(R.string.app_name);
		alert.setMessage(R.string.autocompletes_cleared);
		alert.setPositiveButton(R.string.ok, null);
		alert.show();
	}
	
	/**
	 * Sets the note links setting, which defines the linkify types
	 * @param iTypes bit flags: 1 url, 2 email, 4 phone, 8 map
	 */
	protected void setNoteLinks(int iTypes)
	{
		// Builds a comma-separated list of labels in bit order. Example: iTypes 5 (1|4) gives the
		// URL label, then the phone label; 0 gives the None string.
		ArrayList<String> descriptions = new ArrayList<String>();
		String            sDescription = "";
		int               iCount       = 0; 
		
		if((iTypes & 1) != 0)
			descriptions.add(getString(R.string.label_contact_url));
		if((iTypes & 2) != 0)
			descriptions.add(getString(R.string.label_contact_email));
		if((iTypes & 4) != 0)
			descriptions.add(getString(R.string.label_contact_phonenumbers));
		if((iTypes & 8) != 0)
			descriptions.add(getString(R.string.map));

		iCount = descriptions.size();
		for(int i=0; i<iCount; i++)
		{
			if(i > 0)
				sDescription += ", ";
			sDescription += descriptions.get(i);
		}

		if(sDescription.length() == 0)
			sDescription = getString(R.string.None);
		
		m_clickableNoteLinks.setDescription(sDescription);
		// The int is boxed as Integer, which is the type getNoteLinks checks for.
		m_clickableNoteLinks.setValue(iTypes);
	}
	
	/**
	 * Returns the mask stored on the clickable, or 0x07 when the clickable is missing or holds no
	 * Integer.
	 */
	protected int getNoteLinks()
	{
		if(m_clickableNoteLinks != null)
		{
			Object objValue = m_clickableNoteLinks.getValue();
			if(objValue != null && objValue instanceof Integer)
				return (Integer)objValue;
		}
		
		return 0x07;
	}

	protected void onNoteLinks() 
	{
        // Only bits 1, 2 and 4 are offered, so a mask built from this dialog never contains bit 8.
        ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();
        int    iNoteLinks = getNoteLinks();
            
        options.add(new GenericOptionList.GenericOption(1L, getString(R.string.label_contact_url)));
        options.add(new GenericOptionList.GenericOption(2L, getString(R.string.label_contact_email)));
        options.add(new GenericOptionList.GenericOption(4L, getString(R.string.label_contact_phonenumbers)));
        
        options.get(0).m_bChecked = (iNoteLinks & 1) != 0;
        options.get(1).m_bChecked = (iNoteLinks & 2) != 0;
        options.get(2).m_bChecked = (iNoteLinks & 4) != 0;
        
        // The callback ORs the ID of every option returned in choices. Example: URL and phone
        // returned gives 1|4 = 5, which setNoteLinks shows and stores.
        showGenericSelection(options, null, true, new BaseActivity.SelectionDlgCallback()
        {
           	@Override public void onResult(ArrayList<Object>choices, boolean[] bChecked, int iSelected)
			{
                int iOptionsSelected = 0;
                
           		for(GenericOptionList.GenericOption genericOption: (ArrayList<GenericOptionList.GenericOption>)(ArrayList<?>)choices)
           			iOptionsSelected |= (int)genericOption.m_lID;
           		
           		setNoteLinks(iOptionsSelected);
			}
			
			@Override public void onCancel()
			{
			}
        });
	}
	
	/**
	 * ID 2 opens the zone dialog only when the choice differs from the loaded value or wasClicked
	 * reports true, so selecting a stored 2 during load does not open the dialog unless wasClicked
	 * reports true.
	 */
	protected void onUsePhoneLocalTimeItemSelected(long lID)
	{
		if(m_spUsePhoneLocalTime == null)
			return;
		
		if(m_lOldUsePhoneLocalTime != lID)
			m_bUsePhoneLocalTimeChanged = true;
		
		// Option 2 is "no, home time zone only"
		if(   lID == 2L
		   && (m_bUsePhoneLocalTimeChanged || m_spUsePhoneLocalTime.wasClicked()))
			showTimeZoneSelectionDialog(m_sUsePhoneLocalTimeHomeTimeZone, new BaseActivity.TimeZoneSelectionDialogCallback()
			{
				@Override
				public void onSelected(TimeZone timeZone)
				{
					// Closing the dialog without a zone falls back to the device's default zone.
					if(timeZone == null)
						timeZone = TimeZone.getDefault();
					
					m_sUsePhoneLocalTimeHomeTimeZone = timeZone.getID();
					updateUsePhoneLocalTimeSpinnerNames();
				}
			});
	}
	
	protected void updateUsePhoneLocalTimeSpinnerNames()
	{
		if(m_spUsePhoneLocalTime == null)
			return;
		
		// Append the home time zone to the "home time zone only" option
		int iCount = m_spUsePhoneLocalTime.getCount();
		for(int i=0; i<iCount; i++)
		{
			SettingsSpinner.Option option = (SettingsSpinner.Option)m_spUsePhoneLocalTime.getItemAtPosition(i);
			if(    option != null
			    && option.m_id == 2L
			    && m_sUsePhoneLocalTimeHomeTimeZone != null
			    && m_sUsePhoneLocalTimeHomeTimeZone.length() > 0)
			{
				// For an unknown ID Java returns the GMT zone, so the suffix then shows the GMT
				// name.
				TimeZone timeZone = TimeZone.getTimeZone(m_sUsePhoneLocalTimeHomeTimeZone);
				
				if(timeZone != null)
					option.m_sNameOverride = option.m_sName + " " + timeZone.getDisplayName();
			}
		}
		
		// Refreshes the spinner so the changed label is displayed.
		m_spUsePhoneLocalTime.notifyDataSetChanged();
	}

	/**
	 * Applies the same rule to the light and dark calendar colour preferences: 0 becomes 3 when
	 * interface v4 or later is in use, 3 becomes 0 when it is not, and any other value is left as
	 * it is.
	 */
	private void fixNewInterfaceColors()
	{
		boolean bUseNewInterface = App.useInterfaceV4OrHigher(getContext());
		long    lColorScheme     = App.getPrefLong(getContext(), "calendarColorsLight");
		if(lColorScheme == 0 && bUseNewInterface)
			App.setPrefLong(getContext(), "calendarColorsLight", 3);
		else if(lColorScheme == 3 && !bUseNewInterface)
			App.setPrefLong(getContext(), "calendarColorsLight", 0);

		lColorScheme = App.getPrefLong(getContext(), "calendarColorsDark");
		if(lColorScheme == 0 && bUseNewInterface)
			App.setPrefLong(getContext(), "calendarColorsDark", 3);
		else if(lColorScheme == 3 && !bUseNewInterface)
			App.setPrefLong(getContext(), "calendarColorsDark", 0);
	}
}
