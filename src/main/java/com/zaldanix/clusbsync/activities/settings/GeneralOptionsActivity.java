/*
 * Settings screen for general app options, wired to stored preferences. initializeView inflates
 * the layout, fills each spinner with label/id pairs and attaches listeners. loadSettings reads
 * preferences into the controls and remembers the loaded values. saveSettings writes the controls
 * back inside one database transaction and then does follow-up work based on what changed: a
 * changed phone-local-time choice or home zone rebuilds internal events, and a changed UI mode
 * updates the mode's preferences. Picking a new language saves at once and then either restarts
 * the activity or re-inflates and reloads it in place. FCM enabling runs on a background thread,
 * and the display refresh is posted back through m_handler.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.options.Language;
import com.zaldanix.clusbsync.services.FirebaseMessageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Overrides the base options activity's initializeView, loadSettings and saveSettings hooks, and
 * adds handlers for note links, time-zone shifting and FCM.
 */
public class GeneralOptionsActivity
	extends BaseOptionsActivity
{
    /**
     * Used as the tag for debug logging and for the alarm log entry written when events are
     * rebuilt.
     */
    public String TAG = "GeneralOptionsActivity";
    
	/**
	 * Its options carry Language objects rather than numeric ids, so saveSettings reads the
	 * selected object.
	 */
	private SettingsSpinner 	 m_spLanguage							  = null;
	private SettingsSpinner 	 m_spTechTips 							  = null;
	/**
	 * Stored ids are -1 undecided, 1 no, 2 no with home zone only, and 0 yes. These differ from
	 * the display order.
	 */
	private SettingsSpinner 	 m_spUsePhoneLocalTime 					  = null;
	private SettingsSpinner		 m_spSearch								  = null;
	private SettingsSpinner		 m_spLocationPicker						  = null;
	private SettingsCheckBox 	 m_checkAutocomplete 					  = null;
	/**
	 * Clicking this deletes every stored autocomplete entry.
	 */
	private SettingsClickable	 m_clickableClearAutocomplete			  = null;
	private SettingsCheckBox 	 m_checkTemplatePrompt 					  = null;
	/**
	 * Holds the note-link bitmask as its value, and a readable summary as its description.
	 */
	private SettingsClickable	 m_clickableNoteLinks					  = null;
	private SettingsCheckBox	 m_checkUseISODates						  = null;
	/**
	 * Options pair a country display name with its ISO code. The code is what gets saved.
	 */
	private SettingsSpinner		 m_spinnerCountry					      = null;
	private SettingsSpinner		 m_spinnerUIMode						  = null;
	private SettingsCheckBox     m_checkFillLocationFromContact           = null;
    private SettingsSpinner      m_spinnerMapSource                       = null;
    private SettingsSpinner      m_spinnerLocationSearch                  = null;
    private SettingsCheckBox     m_checkSearchAtStartOfWords              = null;
    /**
     * Its description shows either the FCM token or a prompt to enable FCM.
     */
    private SettingsClickable    m_clickableFCMID                         = null;
    private SettingsCheckBox     m_checkHighlightSearchOnView             = null;
    private SettingsCheckBox     m_checkMultilineSubject                  = null;
    
	private int m_iOldThemeID 					= 0;
	private int m_iOldDisplay 					= 0;
	/**
	 * UI mode captured at load time. saveSettings compares against it to decide whether
	 * mode-specific preferences need updating.
	 */
	private int m_iOldUIMode  			  		= 0;
	/**
	 * Stays -1 until loadSettings picks an entry. The language listener ignores selections while
	 * it is negative or equal to the clicked index, so programmatic selections do not trigger a
	 * save.
	 */
	private int m_iSelectedLanguageIndex        = -1;
    /**
     * Loaded phone-local-time value. Save compares against it to decide whether events must be
     * rebuilt.
     */
    private long m_lOldUsePhoneLocalTime        = 0;
    /**
     * Set once the user picks a value different from the loaded one, and never reset afterwards.
     * It lets the home-zone dialog open on later selections of option 2.
     */
    private boolean m_bUsePhoneLocalTimeChanged = false;
    /**
     * Home zone ID as loaded. Save compares it case-insensitively with the current one.
     */
    private String  m_sOldUsePhoneLocalTimeHomeTimeZone = null;
    /**
     * Home zone ID currently chosen. Written to preferences on save and shown beside option 2's
     * label.
     */
    private String  m_sUsePhoneLocalTimeHomeTimeZone    = null;
    /**
     * While true, initializeView skips inflating the layout and adding the title bar, and only
     * re-finds and refills the controls.
     */
    private boolean m_bRefreshingControls               = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
	   // Applies the stored language after the base class has finished its own creation.
	   setLanguage();
	} // onCreate()
	/******************************************************************************
	**
	** Function: initializeView()
	**
	** Initializes the view to reference the screen
	**
	*******************************************************************************/
    @Override
    protected void initializeView() 
    {	
    	// Runs again from the language listener in non-edge-to-edge mode. setContentView then
    	// builds fresh views, so the option lists below are filled from scratch with strings in
    	// the new language.
    	super.initializeView();
    	
        if (!m_bRefreshingControls)
        {
    	    setContentView(R.layout.general_options);
        
    	    TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 33);
        }

        // Ids 0 to 3 go from never to always, and are stored under the "advertisements"
        // preference.
        m_spTechTips = (SettingsSpinner)findViewById(R.id.SpinnerTechTips);
        m_spTechTips.addOption(getString(R.string.Never),                        0L);
        m_spTechTips.addOption(getString(R.string.show_occasionally),            1L);
        m_spTechTips.addOption(getString(R.string.show_often),                   2L);
        m_spTechTips.addOption(getString(R.string.show_always),                  3L);    
        
        // Id 0 searches all applications and 1 only the active one. loadSettings defaults to 1.
        m_spSearch = (SettingsSpinner)findViewById(R.id.SpinnerSearch);
        m_spSearch.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_multiline);
        m_spSearch.addOption(getString(R.string.search_all_apps),                0L);
        m_spSearch.addOption(getString(R.string.search_only_active_application), 1L);
        
        m_checkUseISODates = (SettingsCheckBox)findViewById(R.id.CheckBoxUseISODates);
      
        m_spinnerCountry = (SettingsSpinner)findViewById(R.id.SpinnerCountry);
      
        m_spinnerUIMode = (SettingsSpinner)findViewById(R.id.SpinnerUIMode);
        // Both the spinner and its settings bar are hidden when UI mode is not supported, so no
        // empty row is left.
        if (!App.isUIModeSupported() && (m_spinnerUIMode != null))
        {   
            m_spinnerUIMode.setVisibility(View.GONE);
            findViewById(R.id.SettingsBarUIMode).setVisibility(View.GONE);
        }
            
        // The listener is attached before the options are added further down. It writes "uiMode"
        // immediately instead of waiting for saveSettings, so the cached mode and the direct-mode
        // visibility follow the selection at once.
        if ((m_spinnerUIMode != null) && App.isUIModeSupported())
            m_spinnerUIMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	    {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int iIndex, long iID)
    		    {	
                    if ((m_spinnerUIMode != null) && App.isUIModeSupported())
                        App.setPrefLong("uiMode", m_spinnerUIMode.getSelectedItemLong());
                    
                    // Passing true makes App re-read the just-written preference before the
                    // direct-mode check below uses it.
                    App.getUIMode(getContext(), true);
                    
                    showDirectOptions(App.getUIMode() == CLPreferences.UI_MODE_DIRECT);
    		    }
    			// This method is required due to the inheritance: 
    			public void onNothingSelected(AdapterView<?> arg0)
    			{
    			}      
    		});
            
        // Options are added in display order, but each carries its stored id. Saved values
        // therefore stay valid however the list is arranged.
        m_spUsePhoneLocalTime = (SettingsSpinner)findViewById(R.id.SpinnerUsePhoneLocalTime);
        if (m_spUsePhoneLocalTime != null)
        {
            m_spUsePhoneLocalTime.addOption(getString(R.string.notdecided),     getString(R.string.timezoneshift_description_undecided), -1L);
            m_spUsePhoneLocalTime.addOption(getString(R.string.No),             getString(R.string.timezoneshift_description_no),        1L); 
            m_spUsePhoneLocalTime.addOption(getString(R.string.no_home_tz_only),getString(R.string.timezoneshift_description_no_hometzonly), 2L);
            m_spUsePhoneLocalTime.addOption(getString(R.string.Yes),            getString(R.string.timezoneshift_description_yes),       0L);  
            // Multi-line mode and the theme let the option descriptions passed above be shown
            // under each label.
            m_spUsePhoneLocalTime.setMultiLineMode(true);
            m_spUsePhoneLocalTime.setTheme(m_iThemeID);            
            m_spUsePhoneLocalTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int iIndex, long iID)
                {   
                    // The selected Option's own id is passed on rather than iID, so the handler
                    // sees the stored value (for example 2 for home-zone-only) and not the list
                    // position.
                    SettingsSpinner.Option o = (SettingsSpinner.Option)m_spUsePhoneLocalTime.getItemAtPosition(iIndex);
                    long lValue = o.m_id;
                    onUsePhoneLocalTimeItemSelected(lValue);
                }
                // This method is required due to the inheritance: 
                public void onNothingSelected(AdapterView<?> arg0)
                {
                }      
            });
        }
            
        m_spLanguage = (SettingsSpinner)findViewById(R.id.SpinnerLanguage);
        if (m_spLanguage != null)
        {
            // One option is added per entry of Language.getAll, and each option keeps its Language
            // object for saveSettings and the matching in loadSettings.
            Language languages[] = Language.getAll(this);
            for(Language language: languages)
                m_spLanguage.addOption(language);
        
            m_spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int iIndex, long iID)
                {  
                    // Acts only on a real change after loadSettings has run. The index is updated
                    // first so the re-selection made by the reload below is ignored.
                    if ((iIndex != m_iSelectedLanguageIndex) && (m_iSelectedLanguageIndex >= 0))
                    {
                        m_iSelectedLanguageIndex = iIndex;
                        
                        // Saving first puts the new language code and country into preferences
                        // before the screen is rebuilt or restarted.
                        saveSettings();
                        
                        // In edge-to-edge mode the activity restarts with its own intent.
                        // Otherwise the language is re-applied in place, and the view and values
                        // are rebuilt on this instance.
                        if (App.isEdgeToEdge())
                        {
                            Intent intent = getIntent();
                            finish();
                            startActivity(intent);                            
                        }
                        else
                        {
                            setLanguage();
                            initializeView();
                            loadSettings();
                            
                            // Update the category names to use the new language
                            updateCategoryLanguage();
                        }
                    }
                }
                // This method is required due to the inheritance: 
                public void onNothingSelected(AdapterView<?> arg0)
                {
                }      
            });
        }
        
        m_checkAutocomplete = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxAutocomplete);
        m_checkTemplatePrompt = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxTemplatePrompt);
        
        m_clickableClearAutocomplete = (SettingsClickable)findViewById(R.id.ClickableClearAutocomplete);
        m_clickableClearAutocomplete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClearAutocomplete();
            }
        });
        
        // Id 0 always shows the picker and 1 is manual. loadSettings defaults to 1.
        m_spLocationPicker = (SettingsSpinner)findViewById(R.id.SpinnerLocationPicker);
        m_spLocationPicker.addOption(getString(R.string.option_always),     0L);
        m_spLocationPicker.addOption(getString(R.string.option_manual),     1L); 
        
        m_clickableNoteLinks = (SettingsClickable)findViewById(R.id.ClickableNoteLinks);
        m_clickableNoteLinks.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View arg0) 
            {
                onNoteLinks();
            }
        });
        
        if (m_spinnerCountry != null)
        {
            // Builds one Locale per ISO country code with an empty language, so only the country
            // part is used for display names.
            String [] countryCodes = Locale.getISOCountries();
            String currentCountryCode = Locale.getDefault().getCountry();
            
            ArrayList<Locale> listLocales = new ArrayList<Locale>();
            for(String countryCode: countryCodes)
            {
                Locale locale = new Locale("", countryCode);
                listLocales.add(locale);
            }
            
            // Sorts by the country name shown in the device's default locale, ignoring case, so
            // the list reads alphabetically to the user.
            Collections.sort( listLocales, new Comparator<Locale>()
            {
                @Override
                public int compare(Locale o1, Locale o2) 
                {
                    return o1.getDisplayCountry().compareToIgnoreCase(o2.getDisplayCountry());
                }
            });
            
            for(Locale locale: listLocales)
                m_spinnerCountry.addOption(locale.getDisplayCountry(), locale.getCountry());
        }

        // Ids are stored rather than positions, which is why 6 can be listed before 5 without
        // affecting saved values.
        if ((m_spinnerUIMode != null) && App.isUIModeSupported())
        {
            m_spinnerUIMode.addOption(getString(R.string.ui_mode_dejaoffice),      0L);
            m_spinnerUIMode.addOption(getString(R.string.ui_mode_act),             1L);
            m_spinnerUIMode.addOption(getString(R.string.ui_mode_goldmine),        2L);
            m_spinnerUIMode.addOption(getString(R.string.ui_mode_outlook),         3L);
            m_spinnerUIMode.addOption(getString(R.string.ui_mode_palm),            4L);
            
            m_spinnerUIMode.addOption(getString(R.string.ui_mode_franklin_covey),  6L);    
            
            m_spinnerUIMode.addOption(getString(R.string.ui_mode_dejaconnect),     5L);
        }
        
        m_checkFillLocationFromContact = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxFillLocationFromContact);
        
        m_spinnerMapSource = (SettingsSpinner)findViewById(R.id.SpinnerMapSource);
        // Google (id 1) is always added. Bing (0) and OpenStreetMap (2) are added only when App
        // reports support for them.
        if (App.isBingMapsSupported())
            m_spinnerMapSource.addOption(getString(R.string.map_source_bing), 0L);  
        if (App.isOpenStreetMapsSupported())
            m_spinnerMapSource.addOption(getString(R.string.map_source_openstreetmap), 2L);
        m_spinnerMapSource.addOption(getString(R.string.map_source_google), 1L); 
        
        // With only Google available there is nothing to choose, so the row and its bar are
        // hidden. showDirectOptions does not unhide it later because it also checks the count.
        if (m_spinnerMapSource.getCount() <= 1)
        {
            m_spinnerMapSource.setVisibility(View.GONE);
            findViewById(R.id.SettingsBarMapSource).setVisibility(View.GONE);
        }

        // Id 0 searches manually and 1 searches while typing.
        m_spinnerLocationSearch = (SettingsSpinner)findViewById(R.id.SpinnerLocationSearch);
        m_spinnerLocationSearch.addOption(getString(R.string.option_manual),                    0L);
        m_spinnerLocationSearch.addOption(getString(R.string.location_search_while_typing),     1L); 
        
        m_checkSearchAtStartOfWords = (SettingsCheckBox)findViewById(R.id.CheckBoxSearchAtStartOfWords);
        
        // Its click listener, or its hiding, is set up in loadSettings once FCM support is known.
        m_clickableFCMID = (SettingsClickable)findViewById(R.id.SettingsClickableFCMID);
            
        m_checkHighlightSearchOnView = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxHighlightSearchOnView);
        
        m_checkMultilineSubject = (SettingsCheckBox)findViewById(R.id.CheckBoxMultilineSubject);
        
        // Runs last because it reaches every row by ID, and all controls have been set up by now.
        showDirectOptions(App.getUIMode() == CLPreferences.UI_MODE_DIRECT);
    } // initializeView()    
    /**********************************************************************************************
    ** Method: saveSettings()
    **********************************************************************************************/
    @Override
    protected void saveSettings() 
    {
        Language language = null;
        
        // Base-class settings are saved before this screen's preferences.
        super.saveSettings();
        
        // With no database, nothing is written and none of the follow-up work runs.
        if (App.DB != null)
        {
            // Groups all the preference writes below into one transaction, closed by
            // endTransaction before the rebuild work starts.
            App.DB.beginTransaction("GeneralOptionsActivity.saveSettings()");

            if (m_spLanguage != null)
            {
                // Writes nothing for the language when no Language object is selected.
                language = (Language)m_spLanguage.getSelectedItemObject();
                if (language != null)
                {
                    App.setPrefStr(getContext(), "languageCode", language.m_sLanguageCode);
                    App.setPrefStr(getContext(), "languageCountry", language.m_sLanguageCountry);
                    
                    Log.d(TAG, "Setting language: " + language.m_sLanguageCode + "-" + (language.m_sLanguageCountry != null?language.m_sLanguageCountry:"<null>"));
                }
            }

            App.setPrefLong(getContext(), "advertisements",      m_spTechTips.getSelectedItemLong());
            if (m_spUsePhoneLocalTime != null)
                App.setPrefLong(getContext(), "usePhoneLocalTime",  m_spUsePhoneLocalTime.getSelectedItemLong());
            App.setPrefLong(getContext(), "searchMode",         m_spSearch.getSelectedItemLong());
            App.setPrefLong(getContext(), "autoComplete",       m_checkAutocomplete.isChecked()?1L:0L);            
            if (m_checkTemplatePrompt != null)
                App.setPrefLong(getContext(), "templatePrompt",       m_checkTemplatePrompt.isChecked()?1L:0L);
            App.setPrefLong(getContext(), "locationPicker",     m_spLocationPicker.getSelectedItemLong());
            // Stores the bitmask kept by the note-links clickable. getNoteLinks supplies 7 if the
            // clickable holds no integer.
            App.setPrefLong(getContext(), "noteLinks",          getNoteLinks());
            
            // Written even when no home zone was chosen, so the stored value may be null or empty.
            App.setPrefStr(getContext(), "usePhoneLocalTimeHomeTimezone", m_sUsePhoneLocalTimeHomeTimeZone);
            if (m_checkUseISODates != null)
            {
                App.setPrefLong(getContext(), "useISODates",    m_checkUseISODates.isChecked()?1L:0L);
                // Also updates the static flag, so date formatting follows the new choice without
                // re-reading the preference.
                ClxSimpleDateFormat.m_bUseISODate = m_checkUseISODates.isChecked();
            }
            if (m_spinnerCountry != null)
                App.setPrefStr("countryCode",  m_spinnerCountry.getSelectedItemObject().toString());

            if ((m_spinnerUIMode != null) && App.isUIModeSupported())
                App.setPrefLong("uiMode", m_spinnerUIMode.getSelectedItemLong());
            
            if (m_checkFillLocationFromContact != null)
                App.setPrefBool("locationLinkedContacts", m_checkFillLocationFromContact.isChecked());
            
            if (m_spinnerMapSource != null)
            {
                App.setPrefLong("mapSource", m_spinnerMapSource.getSelectedItemLong());
                // The static map source is set as well, so place autocomplete uses the new source
                // straight away.
                PlacesAutocomplete.MAPSOURCE = (int)m_spinnerMapSource.getSelectedItemLong();
            }
            
            if (m_spinnerLocationSearch != null)
                App.setPrefLong("locationSearch", m_spinnerLocationSearch.getSelectedItemLong());

            if (m_checkSearchAtStartOfWords != null)
                App.setPrefBool("searchTermsStartOfWord", m_checkSearchAtStartOfWords.isChecked());

            if (m_checkHighlightSearchOnView != null)
                App.setPrefBool("searchHighlight", m_checkHighlightSearchOnView.isChecked());

            if (m_checkMultilineSubject != null)
                App.setPrefBool("multilineSubject", m_checkMultilineSubject.isChecked());
            
            App.DB.endTransaction();
            
            // Nulls are turned into empty strings so the case-insensitive comparison below cannot
            // fail on null. For example, loaded "No" (1) with no zone, saved as 2 with a zone ID:
            // the value differs, so events are rebuilt. A change of zone alone while staying on 2
            // also triggers the rebuild.
            if (m_spUsePhoneLocalTime != null)
            {
                if (m_sOldUsePhoneLocalTimeHomeTimeZone == null)
                    m_sOldUsePhoneLocalTimeHomeTimeZone = "";
                if (m_sUsePhoneLocalTimeHomeTimeZone == null)
                    m_sUsePhoneLocalTimeHomeTimeZone = "";
                
                if ( (m_lOldUsePhoneLocalTime != m_spUsePhoneLocalTime.getSelectedItemLong()) 
                  || !m_sOldUsePhoneLocalTimeHomeTimeZone.equalsIgnoreCase(m_sUsePhoneLocalTimeHomeTimeZone)
                   )
                {
                    // After logging the reason, the cached local-time setting is refreshed, fake
                    // events are cleaned, local times are updated and internal events are rebuilt,
                    // in that order, outside the transaction above.
                    AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to use phone local time setting changing");
                    App.usePhoneLocalTime(true);
                    App.DB.cleanFakeEvents();
                    App.DB.updateEventLocalTimes();
                    App.DB.rebuildInternalEvents(this);
                }
            }
            // Preferences are committed only after any rebuild has run.
            App.DB.checkCommitPrefs(true);
            
            // Widgets are refreshed so they reflect the new settings.
            WidgetHelper.updateWidgets(getContext(), false);
            
            checkAndLaunchSpeechRecognition();
            
            // Choose the correct color table
            App.Colors.initializeColors(getContext());
            
            // Re-reads the just-saved mode. Mode-specific preferences are updated only when it
            // differs from the mode captured in loadSettings.
            App.getUIMode(getContext(), true);
            if (App.isUIModeSupported() && (m_iOldUIMode != App.getUIMode()))
                App.DB.updatePreferencesForUIMode(App.getUIMode());
            
            return;
        }
    } // saveSettings()
    /**********************************************************************************************
    ** Method: loadSettings()
    **********************************************************************************************/
    @Override
    protected void loadSettings() 
    {
        // Base-class settings are loaded first, matching the order in saveSettings.
        super.loadSettings();
        
        // With no database, the controls keep whatever state initializeView gave them.
        if (App.DB != null)
        {
            if (m_spLanguage != null)
            {
                // Both values default to the device locale when no preference is stored.
                String sLanguageCode = App.getPrefStr("languageCode", Locale.getDefault().getLanguage());
                String sLanguageCountry = App.getPrefStr("languageCountry", Locale.getDefault().getCountry());
                
                // The first entry whose code matches is kept as a fallback. An exact match also
                // needs the countries to be both null or equal ignoring case. Example: stored
                // "pt"/"BR" with pt-PT at 3 and pt-BR at 5 selects 5. Stored "pt"/"AO" falls back
                // to 3. If no code matches, the selection and index are left as they were.
                int iBestIndex = -1;
                boolean fExactFound = false;
                int iIndexCount = m_spLanguage.getCount();
                for(int i=0;i < iIndexCount;i++)
                {
                    Language language = (Language)m_spLanguage.getItemObject(i);
                    
                    if (language.m_sLanguageCode.equalsIgnoreCase(sLanguageCode))
                    {
                        if (iBestIndex < 0)
                            iBestIndex = i;
                        
                        if ( ((sLanguageCountry == null) && (language.m_sLanguageCountry == null))
                          || ((sLanguageCountry != null) && (language.m_sLanguageCountry != null) && sLanguageCountry.equalsIgnoreCase(language.m_sLanguageCountry))
                           )
                        {
                            Log.d(TAG, "Found exact match for language selection (" + (sLanguageCode != null?sLanguageCode:"<null>") + "-" + (sLanguageCountry != null?sLanguageCountry:"<null>") + ")");
                            // The index is set before setSelection, so the listener sees an equal
                            // index and does not treat this as a user change.
                            m_iSelectedLanguageIndex = i;
                            m_spLanguage.setSelection(i);
                            fExactFound = true;
                            break;
                        }
                    }
                }
                
                if (!fExactFound && (iBestIndex >= 0))
                {
                    m_iSelectedLanguageIndex = iBestIndex;
                    m_spLanguage.setSelection(iBestIndex);
                    Log.d(TAG, "Using possible match for language selection (" + (sLanguageCode != null?sLanguageCode:"<null>") + "-" + (sLanguageCountry != null?sLanguageCountry:"<null>") + ")");
                }
            }
            
            // Defaults to 0, the "never" option.
            m_spTechTips.setOption(App.getPrefLong("advertisements", 0));
            
            if (m_spUsePhoneLocalTime != null)
            {
                // -1 is "not decided", used when nothing is stored. The loaded value is remembered
                // for change detection on save.
                m_lOldUsePhoneLocalTime = App.getPrefLong(getContext(), "usePhoneLocalTime", -1);
                m_spUsePhoneLocalTime.setOption(m_lOldUsePhoneLocalTime);
            }
            
            m_sUsePhoneLocalTimeHomeTimeZone    = App.getPrefStr(getContext(), "usePhoneLocalTimeHomeTimezone");
            // Keeps the loaded zone so saveSettings can tell whether the user changed it.
            m_sOldUsePhoneLocalTimeHomeTimeZone = m_sUsePhoneLocalTimeHomeTimeZone;
            // Appends the stored zone's display name to option 2's label.
            updateUsePhoneLocalTimeSpinnerNames();
            
            // Defaults to 1, searching only the active application.
            m_spSearch.setOption(App.getPrefLong("searchMode", 1));
            // The checkbox is ticked only when the stored value is exactly 1. Autocomplete
            // defaults to on.
            m_checkAutocomplete.setChecked(App.getPrefLong("autoComplete", 1) == 1?true:false);
            
            if (m_checkTemplatePrompt != null)
                m_checkTemplatePrompt.setChecked(App.getPrefLong("templatePrompt", 1) == 1?true:false);
            
            m_spLocationPicker.setOption(App.getPrefLong("locationPicker", 1));
           
            if (m_checkUseISODates != null)
                m_checkUseISODates.setChecked(App.getPrefLong("useISODates", 0)==1?true:false);
           
            if (m_spinnerCountry != null)
                m_spinnerCountry.setOptionByObject(App.getCountryCode());
            
            if ((m_spinnerUIMode != null) && App.isUIModeSupported())
                m_spinnerUIMode.setOption(App.getPrefLong(getContext(), "uiMode"));

            // Default: URL, email and phone number links
            setNoteLinks( (int)App.getPrefLong("noteLinks", 7) );
            
            // Taken after the UI-mode spinner is set, as the baseline for the comparison in
            // saveSettings.
            m_iOldUIMode = App.getUIMode();
            
            if (m_checkFillLocationFromContact != null)
                m_checkFillLocationFromContact.setChecked(App.getPrefBool("locationLinkedContacts"));
            
            if (m_spinnerMapSource != null)
                m_spinnerMapSource.setOption(App.getPrefLong("mapSource"));
            
            if (m_spinnerLocationSearch != null)
                m_spinnerLocationSearch.setOption(App.getPrefLong("locationSearch"));

            if (m_checkSearchAtStartOfWords != null)
                m_checkSearchAtStartOfWords.setChecked(App.getPrefBool("searchTermsStartOfWord"));

            if (m_clickableFCMID != null)
            {
                // When FCM is supported, the current token or status is shown and clicks open the
                // enable/disable menu. Otherwise the row and its bar are hidden.
                if (App.isFCMSupported(getContext()))
                {
                    updateFCMIDDisplay();
                
                    m_clickableFCMID.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            onFCMIDClicked();
                        }
                    });
                }
                else
                {
                    // Hide the FCM settings
                    m_clickableFCMID.setVisibility(View.GONE);
                    findViewById(R.id.SettingsBarFCM).setVisibility(View.GONE);
                }
            }
            
            if (m_checkHighlightSearchOnView != null)
                m_checkHighlightSearchOnView.setChecked(App.getPrefBool("searchHighlight"));
            
            if (m_checkMultilineSubject != null)
                m_checkMultilineSubject.setChecked(App.getPrefBool("multilineSubject"));
        }
    } // loadSettings()
    
	/*********************************************************************************************
	**
	** Method: onShake()
	**
	** Callback for when the phone is shaken
	**
	**********************************************************************************************/
    @Override
	protected void onShake()
	{
		super.onShake();
		
		// Shows a short toast after the base class has handled the shake.
		Toast.makeText(this, getString(R.string.shake_detected), Toast.LENGTH_SHORT).show();
	} // onShake()

	/**************************************************************************************************
	**
	** onClearAutocomplete()
	**
	**************************************************************************************************/
	protected void onClearAutocomplete()
	{
	   Log.d(TAG, "onClearAutocomplete()");
	   
       // The confirmation dialog below is shown even when no database exists and nothing was
       // deleted.
       if (App.DB != null)
       {
           App.DB.deleteAllAutocompletes();
       }
    
       AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
       builder.setTitle(R.string.app_name);
       builder.setMessage(R.string.autocompletes_cleared);
       builder.setPositiveButton(R.string.ok, null);
       builder.show();
	} // onClearAutocomplete()
	
    /**************************************************************************************************
    **
    ** setNoteLinks()
    **
    **************************************************************************************************/
    protected void setNoteLinks(int iNoteLinks)
    {
        // Bits 1, 2, 4 and 8 select URL, email, phone-number and map links. For example, 5 (1|4)
        // gives the URL and phone-number labels joined by a comma, and 0 shows the "None" string.
        String sText = "";
        ArrayList<String> list = new ArrayList<String>();
        
        if ((iNoteLinks & 1) != 0) list.add(getString(R.string.label_contact_url));
        if ((iNoteLinks & 2) != 0) list.add(getString(R.string.label_contact_email));
        if ((iNoteLinks & 4) != 0) list.add(getString(R.string.label_contact_phonenumbers));
        if ((iNoteLinks & 8) != 0) list.add(getString(R.string.map));
        
        for(int i=0;i < list.size();i++)
        {
            // Add a comma to separate the names
            if (i > 0) sText += ", ";
            sText += list.get(i);
        }
        
        if (sText.length() == 0)
            sText = getString(R.string.None);
        
        m_clickableNoteLinks.setDescription(sText);
        // The raw bitmask is kept as the clickable's value, which getNoteLinks reads back for
        // saving and for the selection dialog.
        m_clickableNoteLinks.setValue(iNoteLinks);
        
        return;
    } // setNoteLinks()
    
    /**************************************************************************************************
    **
    ** getNoteLinks()
    **
    **************************************************************************************************/
    protected int getNoteLinks()
    {
        // Returns the stored Integer value, or the default of 7 when the clickable is missing or
        // holds no Integer.
        Object o = null;
        
        if (m_clickableNoteLinks != null)
        {
            o = m_clickableNoteLinks.getValue();
            if ( (o != null) && (o instanceof Integer) )
                return (Integer)o;
        }
        
        return 7;
    } // getNoteLinks()
    
    /**************************************************************************************************
    **
    ** onNoteLinks()
    **
    **************************************************************************************************/
    protected void onNoteLinks()
    {
        // Offers only the URL, email and phone-number bits, each pre-checked from the current
        // mask.
        ArrayList<GenericOptionList.GenericOption> list = new ArrayList<GenericOptionList.GenericOption>();
        int iOptions = getNoteLinks();
        
        list.add(new GenericOptionList.GenericOption(1L,  getString(R.string.label_contact_url)));
        list.add(new GenericOptionList.GenericOption(2L,  getString(R.string.label_contact_email)));
        list.add(new GenericOptionList.GenericOption(4L,  getString(R.string.label_contact_phonenumbers)));
        
        list.get(0).m_bChecked = (iOptions & 1) != 0;
        list.get(1).m_bChecked = (iOptions & 2) != 0;
        list.get(2).m_bChecked = (iOptions & 4) != 0;
        
        // Multi-selection dialog. The callback rebuilds the mask from the chosen entries alone;
        // for example, choosing URL and phone numbers gives 1|4 = 5, which then refreshes the
        // summary.
        showGenericSelection(list, null, true, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> arrResults, boolean[] bArrSelected, int iIndex)
            {
                int iOptions = 0;
                
                for (Object o: arrResults)
                    iOptions |= (int)((GenericOptionList.GenericOption)o).m_lID;
                
                setNoteLinks(iOptions);
            }

            @Override
            public void onCancel()
            {
                // User canceled
            }
        });
    } // onNoteLinks()
    
    /**************************************************************************************************
    **
    ** onUsePhoneLocalTimeItemSelected()
    **
    **************************************************************************************************/
    protected void onUsePhoneLocalTimeItemSelected(long lValue)
    {
        // Called for every selection, including the one made programmatically by loadSettings.
        if (m_spUsePhoneLocalTime != null)
        {
            // Sticky: once the user has moved away from the loaded value, the flag stays set.
            if (m_lOldUsePhoneLocalTime != lValue)
                m_bUsePhoneLocalTimeChanged = true;
            
            // 2 = "No, home time zone only"
            if ( (lValue == 2L) 
              && (m_bUsePhoneLocalTimeChanged || m_spUsePhoneLocalTime.wasClicked()) 
               )
            {
                // The dialog opens with the current home zone as its starting value.
                showTimeZoneSelectionDialog(m_sUsePhoneLocalTimeHomeTimeZone, new BaseActivity.TimeZoneSelectionDialogCallback()
                {
                    @Override
                    public void onSelected(TimeZone tz) 
                    {
                        // With no zone chosen, the device's default zone is used, so a home zone
                        // ID is always recorded.
                        if (tz == null)
                            tz = TimeZone.getDefault();
                        
                        m_sUsePhoneLocalTimeHomeTimeZone = tz.getID();
                        updateUsePhoneLocalTimeSpinnerNames();
                    }
                });
            }
        }
    } // onUsePhoneLocalTimeItemSelected()
    
    /**************************************************************************************************
    **
    ** updateUsePhoneLocalTimeSpinnerNames()
    **
    **************************************************************************************************/
    protected void updateUsePhoneLocalTimeSpinnerNames()
    {
        // Only the option with id 2 is relabelled, and only when a non-empty zone ID is set. Its
        // name is overridden with the base label followed by the zone's display name.
        if (m_spUsePhoneLocalTime == null)
            return;
        
        int iCount = m_spUsePhoneLocalTime.getCount();
        for(int i=0;i < iCount;i++)
        {
            SettingsSpinner.Option o = (SettingsSpinner.Option)m_spUsePhoneLocalTime.getItemAtPosition(i);
            if ( o != null ) 
            {
                if (o.m_id == 2L)
                {
                    if ( (m_sUsePhoneLocalTimeHomeTimeZone != null) && (m_sUsePhoneLocalTimeHomeTimeZone.length() > 0) )
                    {
                        // An ID TimeZone does not recognise yields GMT here rather than null, so
                        // GMT's name would be shown.
                        TimeZone tz = TimeZone.getTimeZone(m_sUsePhoneLocalTimeHomeTimeZone);
                        if (tz != null)
                        {
                            o.m_sNameOverride = o.m_sName + " " + tz.getDisplayName();
                        }
                    }
                }
            }
        }
        
        // Tells the spinner to redraw so the changed label appears.
        m_spUsePhoneLocalTime.notifyDataSetChanged();
    } // updateUsePhoneLocalTimeSpinnerNames()
    
    /**************************************************************************************************
    **
    ** showDirectOptions()
    **
    **************************************************************************************************/
    private void showDirectOptions(boolean bShow)
    {
        // A true argument (direct UI mode) hides the rows and a false one shows them again.
        int visibility = bShow?View.GONE:View.VISIBLE;
        
        // With UI mode unsupported, visibility is left entirely as the layout and initializeView
        // set it.
        if (!App.isUIModeSupported())
            return;
        
        findViewById(R.id.SpinnerCountry).setVisibility(visibility);                    
        findViewById(R.id.SettingsBarCountry).setVisibility(visibility);
        
        findViewById(R.id.SpinnerUsePhoneLocalTime).setVisibility(visibility);
        findViewById(R.id.SettingsBarPhoneLocalTime).setVisibility(visibility);

        findViewById(R.id.SpinnerLocationPicker).setVisibility(visibility);
        findViewById(R.id.SettingsBarLocationPicker).setVisibility(visibility);
        
        findViewById(R.id.SettingsCheckBoxFillLocationFromContact).setVisibility(visibility);
        findViewById(R.id.SettingsBarLocationFromContact).setVisibility(visibility);
        
        findViewById(R.id.ClickableNoteLinks).setVisibility(visibility);
        findViewById(R.id.SettingsBarNoteLinks).setVisibility(visibility);
        
        findViewById(R.id.SettingsCheckBoxAutocomplete).setVisibility(visibility);
        findViewById(R.id.SettingsBarAutocomplete).setVisibility(visibility);
        findViewById(R.id.ClickableClearAutocomplete).setVisibility(visibility);
        findViewById(R.id.SettingsBarClearAutocomplete).setVisibility(visibility);

        findViewById(R.id.SettingsCheckBoxTemplatePrompt).setVisibility(visibility);
        findViewById(R.id.SettingsBarTemplates).setVisibility(visibility);
        
        findViewById(R.id.CheckBoxUseISODates).setVisibility(visibility);
        findViewById(R.id.SettingsBarUseISODates).setVisibility(visibility);
        
        // The map source row is touched only when there is a real choice, so a row hidden for
        // having a single option stays hidden.
        if (m_spinnerMapSource.getCount() > 1)
        {
            findViewById(R.id.SpinnerMapSource).setVisibility(visibility);
            findViewById(R.id.SettingsBarMapSource).setVisibility(visibility);
        }


        findViewById(R.id.SpinnerLocationSearch).setVisibility(visibility);
        findViewById(R.id.SettingsBarLocationSearch).setVisibility(visibility);
        
        findViewById(R.id.SettingsSearchTermsAtStart).setVisibility(visibility);
        findViewById(R.id.CheckBoxSearchAtStartOfWords).setVisibility(visibility);

        // The FCM row is touched only when supported, so the hiding done in loadSettings is kept.
        if (App.isFCMSupported(getContext()))
        {
            findViewById(R.id.SettingsClickableFCMID).setVisibility(visibility);
            findViewById(R.id.SettingsBarFCM).setVisibility(visibility);
        }

        findViewById(R.id.SettingsCheckBoxHighlightSearchOnView).setVisibility(visibility);
        findViewById(R.id.SettingsBarHighlightSearchOnView).setVisibility(visibility);

        findViewById(R.id.CheckBoxMultilineSubject).setVisibility(visibility);
        findViewById(R.id.SettingsBarMultilineSubject).setVisibility(visibility);
    } // showDirectOptions()
    
    /**************************************************************************************************
    **
    ** onFCMIDClicked()
    **
    **************************************************************************************************/
    private void onFCMIDClicked()
    {
        // The menu depends on the current state. When disabled it offers only Enable (1); when
        // enabled it offers Disable (2) and Email ID (3).
        if (!App.isFCMSupported(getContext()))
            return;
        
        ArrayList<GenericOptionList.GenericOption> list = new ArrayList<GenericOptionList.GenericOption>();
        
        if (!App.isFCMEnabled(getContext()))
        {
            list.add(new GenericOptionList.GenericOption(1L, getString(R.string.enable)));
        }
        else
        {
            list.add(new GenericOptionList.GenericOption(2L, getString(R.string.disable)));
            list.add(new GenericOptionList.GenericOption(3L, getString(R.string.email_fcm_id)));
        }
        
        // Single-selection dialog. Only the first result's id is dispatched, and ids outside 1 to
        // 3 fall through the switch without action.
        showGenericSelection(list, -1, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> arrResults, boolean[] bArrSelected, int iIndex)
            {
                if ( (arrResults != null) && (arrResults.size() > 0) )
                {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrResults.get(0);
                    if (option != null)
                    {
                        switch((int)option.m_lID)
                        {
                        case 1: // Enable
                            enableFCM(true);
                            break;
                            
                        case 2: // Disable
                            enableFCM(false);
                            break;
                            
                        case 3: // Email ID
                            emailFCMID();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onCancel()
            {
                // User canceled
            }
        });
    } // onFCMIDClicked()

    /**************************************************************************************************
    **
    ** enableFCM()
    **
    **************************************************************************************************/
    private void enableFCM(final boolean bEnable)
    {
        // The change runs off the UI thread, and the display refresh is posted back through
        // m_handler.
        if (!App.isFCMSupported(getContext()))
            return;
        
        // Enable or disable in a background thread
        new Thread()
        {
            public void run()
            {   
                super.run();
                
                // "useFCM" is written only when the service reports success. "manualDisabledFCM"
                // is written either way, true exactly when disabling.
                if (FirebaseMessageService.enableFCM(getContext(), bEnable))
                {                   
                    App.setPrefBool(getContext(), "useFCM", bEnable);
                }
                
                // Always indicate they manually disabled it unless they are enabling it
                App.setPrefBool("manualDisabledFCM", !bEnable);
                
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateFCMIDDisplay();
                    }
                });
            }
        }.start();
    } // enableFCM()
    
    /**************************************************************************************************
    **
    ** emailFCMID()
    **
    **************************************************************************************************/
    private void emailFCMID()
    {
        if (!App.isFCMSupported(getContext()))
            return;
        
        // Sends whatever text the FCM row currently shows, which is the token once
        // updateFCMIDDisplay has received it.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/csv");          
        intent.putExtra(android.content.Intent.EXTRA_TEXT,    "FCM ID:\n\n" + m_clickableFCMID.getDescription());          
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " FCM ID");
        startActivity(intent);         
    } // emailFCMID()
    
    /**************************************************************************************************
    **
    ** updateFCMIDDisplay()
    **
    **************************************************************************************************/
    private void updateFCMIDDisplay()
    {
        // When enabled, the token arrives through a callback and replaces the description then.
        // When disabled, a prompt to enable is shown instead. When unsupported, the row and its
        // bar are hidden.
        if (App.isFCMSupported(getContext()))
        {
            if (App.isFCMEnabled(getContext()))
            {       
                FirebaseMessageService.getToken(getContext(), new FirebaseMessageService.TokenResultCallback()
                {        
                    @Override
                    public void onTokenResult(String sToken)
                    {
                        m_clickableFCMID.setDescription(sToken);
                    }
                });
            }
            else
            {
                m_clickableFCMID.setDescription(getString(R.string.disabled_click_to_enable));
            }
        }
        else
        {
            // Hide the FCM settings
            m_clickableFCMID.setVisibility(View.GONE);
            findViewById(R.id.SettingsBarFCM).setVisibility(View.GONE);
        }
    } // updateFCMIDDisplay()
}
