/*
 * Presents display settings as spinners and check boxes: loadSettings fills them from stored
 * preferences and theme, and saveSettings writes them back. Both depend on the widgets that
 * initializeView looks up and fills with options, and they skip those that came back null. A theme
 * change is saved through the theme store before the database transaction starts. The other
 * preferences are written inside one transaction and then committed. Two choices act at once: a
 * side menu color is applied to the live menu when selected, and switching HTML controls on may
 * create a backup.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.controls.SideMenuView;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.options.DisplaySize;

import java.util.ArrayList;

public class DisplayOptionsActivity extends BaseOptionsActivity {
	/**
	 * Log tag used by createHtmlBackup's debug and error messages.
	 */
	public String TAG = "DisplayOptionsActivity";

	private SettingsSpinner m_spColorScheme = null;
	private SettingsSpinner m_spSideMenuColor = null;
	private SettingsClickable m_buttonFont = null;
	private SettingsSpinner m_spTabletMode = null;
	private SettingsSpinner m_spinnerUseNewInterface = null;
	private SettingsSpinner m_spinnerIconStyle = null;
	private SettingsCheckBox m_checkUseClassicSetupWizard = null;
	private SettingsCheckBox m_checkShowHTMLControls = null;
	private SettingsCheckBox m_checkDisableEditAutoSelect = null;
	
	/**
	 * Theme that loadSettings read, so saveSettings can clear and re-save themes only when the
	 * user picked a different scheme.
	 */
	private int m_iOldThemeID = 0;
	/**
	 * Value of showHTMLControls when the view was built, so the listener can tell a real change
	 * from toggling back to the starting state.
	 */
	private boolean m_bShowHTMLOrig = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLanguage();
	}
	
    @Override
    protected void initializeView() {
    	super.initializeView();

    	setContentView(R.layout.display_settings);

        // Add the header
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 78);
        
        // Setup the UI
		m_spColorScheme = (SettingsSpinner)findViewById(R.id.SpinnerColorScheme);
		// Each option pairs a label with the long value that saveSettings stores as the theme and
		// loadSettings selects again with setOption.
		if (m_spColorScheme!=null) {
			m_spColorScheme.addOption(getString(R.string.colorscheme_dark), 2132017447L);
			m_spColorScheme.addOption(getString(R.string.colorscheme_light), 2132017449L);
			m_spColorScheme.addOption(getString(R.string.colorscheme_phone), 2L);
		}

        m_buttonFont = (SettingsClickable)findViewById(R.id.ButtonFont);
        if (m_buttonFont!=null) {
        	// Only opens the font screen; the button's description text is built in loadSettings.
        	m_buttonFont.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	Intent intent = new Intent(getContext(), FontSettingsActivity.class);
	        		startActivity(intent);
	            }
	        });
        }
        
        // Update the side menu color as soon as a new one is selected.
        m_spSideMenuColor = (SettingsSpinner)findViewById(R.id.SpinnerSideMenuColor);
        if (m_spSideMenuColor!=null) {
        	m_spSideMenuColor.addOption(getString(R.string.option_automatic), 0L);
	        m_spSideMenuColor.addOption(getString(R.string.colorscheme_dark), 2L);
	        m_spSideMenuColor.addOption(getString(R.string.colorscheme_light), 1L);
	        // The live menu gets the stored long (0, 2 or 1), not the position, so option order
	        // doesn't matter; the preference itself is written only in saveSettings.
	        m_spSideMenuColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
					SideMenuView sideMenu = findSideMenuView();
					if (sideMenu!=null)
						sideMenu.setSideMenuColor((int)m_spSideMenuColor.getSelectedItemLong());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
	        });
        }
        
        // Stored tabletMode values: 0 for Never, 1 for both orientations, 2 for horizontal only.
        m_spTabletMode = (SettingsSpinner)findViewById(R.id.SpinnerTabletMode);
        m_spTabletMode.addOption(getString(R.string.Never), 0L);
        m_spTabletMode.addOption(getString(R.string.tabletmode_option_horizontal_vertical), 1L);
        m_spTabletMode.addOption(getString(R.string.tabletmode_option_horizontal), 2L);

        // New v4+ Interface
        m_spinnerUseNewInterface = (SettingsSpinner)findViewById(R.id.SpinnerNewInterface);
        // Values 0 to 4 are stored as newInterface; saveSettings compares the interface version
        // before and after storing them to decide whether colors need fixing.
        if (m_spinnerUseNewInterface!=null) {
        	m_spinnerUseNewInterface.addOption(getString(R.string.interface_v3), 0L);
        	m_spinnerUseNewInterface.addOption(getString(R.string.interface_v4), 1L);
        	m_spinnerUseNewInterface.addOption(getString(R.string.interface_v5), 2L);
        	m_spinnerUseNewInterface.addOption(getString(R.string.interface_v6), 3L);
        	m_spinnerUseNewInterface.addOption(getString(R.string.interface_v7), 4L);
        }

        m_spinnerIconStyle = (SettingsSpinner)findViewById(R.id.SpinnerIconStyle);
        m_spinnerIconStyle.addOption(getString(R.string.icon_style_old), 0L);
        m_spinnerIconStyle.addOption(getString(R.string.icon_style_new_2023), 1L);

        // Classic setup wizard
        m_checkUseClassicSetupWizard = (SettingsCheckBox)findViewById(R.id.CheckBoxUseClassicSetupWizard);

        // Check box for enabling HTML control option in notes.
        m_checkShowHTMLControls = (SettingsCheckBox)findViewById(R.id.CheckBoxUseShowHTMLControls);
        // When HTML notes aren't supported, the bar and box are hidden and load and save both skip
        // this preference, so a hidden box never overwrites it.
        if (m_checkShowHTMLControls!=null) {
        	m_bShowHTMLOrig = App.getPrefBool("showHTMLControls");
        	findViewById(R.id.settingsbarHTML).setVisibility(App.isHTMLNoteSupported()?View.VISIBLE:View.GONE);
        	m_checkShowHTMLControls.setVisibility(App.isHTMLNoteSupported()?View.VISIBLE:View.GONE);
        	m_checkShowHTMLControls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// A backup is made on switching on only if none with the htmlbackup marker
					// exists, so repeated toggles don't pile up copies.
					if (isChecked && !hasHtmlBackup())
						createHtmlBackup();
					
					// Remember that the user changed the HTML setting.
					if (m_bShowHTMLOrig!=isChecked)
						App.setPrefBool("userChangedHTML", true);
				}
        	});
        }

        // Option to turn off automatic text selection when editing.
        m_checkDisableEditAutoSelect = (SettingsCheckBox)findViewById(R.id.CheckBoxDisableEditAutoSelect);
    }

    @Override
    protected void saveSettings() {
    	super.saveSettings();

    	// Without the database, nothing is saved, not even the theme.
    	if (App.DB==null)
    		return;

    	if (m_spColorScheme!=null) {
    		int iTheme = (int)m_spColorScheme.getSelectedItemLong();
    		// If the loaded theme is still selected, the themes are untouched; any other value
    		// clears the stored themes and saves the new one under App.THEME_KEY_ALL.
    		if (iTheme!=m_iOldThemeID) {
	    		App.clearThemes(getContext());
	    		App.saveTheme(getContext(), App.THEME_KEY_ALL, iTheme);
    		}
    	}
    	
		// The preference writes up to endTransaction share one database transaction, which is
		// closed before checkCommitPrefs is called.
		App.DB.beginTransaction("DisplayOptionsActivity.saveSettings()");

		if (m_spSideMenuColor!=null)
		    App.setPrefLong(getContext(), "sideMenuColor", m_spSideMenuColor.getSelectedItemLong());
    	App.setPrefLong(getContext(), "tabletMode", m_spTabletMode.getSelectedItemLong());
		DejaLink.isTabletMode(this, true);
		
		if (m_spinnerUseNewInterface!=null) {
			App.setPrefLong(getContext(), "newInterface", m_spinnerUseNewInterface.getSelectedItemLong());
			// The version is read before and after useInterfaceV4; only a difference triggers the
			// calendar color swap and the internal event rebuild.
			int iInterface = App.getInterfaceVersion(getContext());
			App.useInterfaceV4(getContext(), true);
			if (iInterface!=App.getInterfaceVersion(getContext())) {
				// they are changing between interfaces so adjust their colors.
				fixNewInterfaceColors();
			    App.DB.rebuildInternalEvents(getContext());
			}
		}
		
		if (m_spinnerIconStyle!=null)
			App.setPrefLong(getContext(), "iconStyle", m_spinnerIconStyle.getSelectedItemLong());

		if (m_checkUseClassicSetupWizard!=null)
			App.setPrefBool(getContext(), "useClassicSetupWizard", m_checkUseClassicSetupWizard.isChecked());
		if (m_checkShowHTMLControls!=null && App.isHTMLNoteSupported()) {
			App.setPrefBool(getContext(), "showHTMLControls", m_checkShowHTMLControls.isChecked());
		}
		if (m_checkDisableEditAutoSelect!=null)
			App.setPrefBool(getContext(), "disableEditAutoSelect", m_checkDisableEditAutoSelect.isChecked());

		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);
		
		// Widgets and app colors are refreshed only after all preferences have been written.
		WidgetHelper.updateWidgets(getContext(), false);
		
    	App.Colors.initializeColors(getContext());
    }
    
    @Override
    protected void loadSettings() {
    	super.loadSettings();
    	
		if (App.DB==null)
			return;
		
		if (m_spColorScheme!=null) {
			// The stored theme becomes the baseline that saveSettings compares against.
			int iTheme = App.loadTheme(getContext(), App.THEME_KEY_ALL, false);
			m_iOldThemeID = iTheme;
			m_spColorScheme.setOption(iTheme);
		}
		
    	int iFontSize = DejaLink.loadDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL);
    	// Font defaults to 5 when unset, and 5 and 6 share a label. Any unlisted value, such as 1,
    	// keeps the system font label.
    	int iFontFace = (int)App.getPrefLong("font", 5L);
    	String sFontFace = getString(R.string.font_system);
    	switch(iFontFace) {
	    	case 2: sFontFace = getString(R.string.font_monospace); break;
	    	case 3: sFontFace = getString(R.string.font_serif); break;
	    	case 4: sFontFace = getString(R.string.font_sansserif); break;
	    	case 5: // fall through
	    	case 6: sFontFace = getString(R.string.font_dejaoffice); break;
	    	case 7: sFontFace = getString(R.string.font_open_sans); break;
    	}
    	
    	String sFontSize = DisplaySize.getDisplaySizeName(getContext(), iFontSize);
    	// Description joins face and size, e.g. the serif label for font 3 followed by the size
    	// name.
    	if (m_buttonFont!=null)
    		m_buttonFont.setDescription(sFontFace + ", " + sFontSize);
    	if (m_spSideMenuColor!=null)
    		m_spSideMenuColor.setOption(App.getPrefLong("sideMenuColor", 0L));
    	
		DejaLink.isTabletMode(this);
		
    	// An unset tabletMode defaults to 0, the Never option.
    	long lTabletMode = App.getPrefLong("tabletMode", 0L);
    	m_spTabletMode.setOption(lTabletMode);
    	
    	if (m_spinnerUseNewInterface!=null)
    		m_spinnerUseNewInterface.setOption(App.getPrefLong("newInterface"));
    	
    	if (m_spinnerIconStyle!=null)
    		m_spinnerIconStyle.setOption(App.getPrefLong("iconStyle"));

    	if (m_checkUseClassicSetupWizard!=null)
    		m_checkUseClassicSetupWizard.setChecked(App.getPrefBool("useClassicSetupWizard"));
    	
    	if (m_checkShowHTMLControls!=null && App.isHTMLNoteSupported())
    		m_checkShowHTMLControls.setChecked(App.getPrefBool("showHTMLControls"));
    	
    	if (m_checkDisableEditAutoSelect!=null)
    		m_checkDisableEditAutoSelect.setChecked(App.getPrefBool("disableEditAutoSelect"));
    }
    
    // The v3 and v4+ interfaces have different things selected for calendar colors.  So, if they switch
    // their interface we should make sure these are switched properly.
    private void fixNewInterfaceColors() {
    	boolean bNewInterface = App.useInterfaceV4OrHigher(getContext());
		long lCalendarColorsLight = App.getPrefLong(getContext(), "calendarColorsLight");
		// If calendarColorsLight is 0 and the interface is now v4 or higher, it becomes 3; if it
		// is 3 and back on v3, it becomes 0. Other values are left alone, and the dark setting
		// below follows the same rule.
		if (lCalendarColorsLight==0L && bNewInterface)
			App.setPrefLong(getContext(), "calendarColorsLight", 3L);
		else if (lCalendarColorsLight==3L && !bNewInterface)
			App.setPrefLong(getContext(), "calendarColorsLight", 0L);

		long lCalendarColorsDark = App.getPrefLong(getContext(), "calendarColorsDark");
		if (lCalendarColorsDark==0L && bNewInterface)
			App.setPrefLong(getContext(), "calendarColorsDark", 3L);
		else if (lCalendarColorsDark==3L && !bNewInterface)
			App.setPrefLong(getContext(), "calendarColorsDark", 0L);
    }

    // Check if a backup file exists with 'htmlbackup' in the name.
    private boolean hasHtmlBackup() {
    	// A null or empty list means no backup. Matching ignores case, so a name containing
    	// HTMLBackup also counts.
    	ArrayList<BackupHelper.BackupFile> files = BackupHelper.getBackupFiles(getContext());
    	if (files!=null && files.size()>0) {
	    	for(BackupHelper.BackupFile file:files) {
	    		if (file.getName().toLowerCase().contains("htmlbackup"))
	    			return true;
	    	}
    	}
    	return false;
    }
    
    private void createHtmlBackup() {
    	// Failures are only logged, so the box stays checked even if no backup was made.
    	try {
    		Log.d(TAG, "createHtmlBackup()");
    		BackupHelper.createHTMLBackup(getContext());
    	} 
    	catch(Exception e) {
    		Log.e(TAG, "createHTMLBackup()", e);
    	}
    }
}
