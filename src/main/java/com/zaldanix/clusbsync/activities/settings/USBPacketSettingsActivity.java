/*
 * Shows per-type sync direction spinners and several sync option boxes for USB packet sync.
 * onCreate runs initializeView, which inflates the layout and gives each of the seven direction
 * spinners its options. onResume then calls loadSettings and onPause calls saveSettings, so stored
 * values are read each time the screen comes back and written each time it is left. Both methods
 * depend on the control fields that initializeView assigns. Values are kept as App preferences,
 * and saving wraps them in one database transaction.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

/**
 * Implements TitleBar so it can pass itself to TitleBarHelper.addTitleBar as the title bar
 * callback.
 */
public class USBPacketSettingsActivity extends BaseActivity implements TitleBarHelper.TitleBar
{
    public static final String TAG = "USBPacketSettingsActivity";

    private SettingsCheckBox m_cCheckBoxSyncRereadHH = null;
    private SettingsCheckBox m_cCheckBoxDedupeRecords = null;
    private SettingsCheckBox m_cCheckBoxSyncAttachments = null;
    /**
     * Each direction spinner stores a value from 0 to 3 under its own usbpacketSync key;
     * initializeView sets up the mapping.
     */
    private SettingsSpinner m_spinnerSyncA = null;
    private SettingsSpinner m_spinnerSyncD = null;
    private SettingsSpinner m_spinnerSyncT = null;
    private SettingsSpinner m_spinnerSyncM = null;
    private SettingsSpinner m_spinnerSyncH = null;
    private SettingsSpinner m_spinnerSyncX = null;
    private SettingsSpinner m_spinnerSyncO = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Controls are only built here. Their values are filled by onResume, which Android calls
        // after onCreate before the screen is shown.
        initializeView();
    }
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        setContentView(R.layout.usbpacket_settings);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 79);
        
        m_cCheckBoxSyncRereadHH = (SettingsCheckBox)findViewById(R.id.CheckBoxRereadHH);
        m_cCheckBoxSyncAttachments = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncAttachments);
        m_cCheckBoxDedupeRecords = (SettingsCheckBox)findViewById(R.id.CheckBoxDedupeRecords);
        m_spinnerSyncA = (SettingsSpinner)findViewById(R.id.SpinnerSyncA);
        m_spinnerSyncD = (SettingsSpinner)findViewById(R.id.SpinnerSyncD);
        m_spinnerSyncT = (SettingsSpinner)findViewById(R.id.SpinnerSyncT);
        m_spinnerSyncM = (SettingsSpinner)findViewById(R.id.SpinnerSyncM);
        m_spinnerSyncH = (SettingsSpinner)findViewById(R.id.SpinnerSyncH);
        m_spinnerSyncX = (SettingsSpinner)findViewById(R.id.SpinnerSyncX);
        m_spinnerSyncO = (SettingsSpinner)findViewById(R.id.SpinnerSyncO);
        
        // The reread box label is built at runtime by passing the reread_target and
        // target_handheld texts to Utility.getString, and it replaces whatever text the layout
        // gave that box.
        String sHandheld = Utility.getString(getString(R.string.reread_target), getString(R.string.target_handheld));
        m_cCheckBoxSyncRereadHH.setText(sHandheld);
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutSyncTypeWireless));

        // All seven spinners get the same four choices: 1 is two-way, 2 is PC to phone, 3 is phone
        // to PC and 0 is none. None is listed last even though its value is lowest, so the stored
        // number, not the list position, identifies the choice.
        m_spinnerSyncA.addOption(getString(R.string.sync_direction_two_way), 1);
        m_spinnerSyncA.addOption(getString(R.string.sync_direction_pc_to_phone), 2);
        m_spinnerSyncA.addOption(getString(R.string.sync_direction_phone_to_pc), 3);
        m_spinnerSyncA.addOption(getString(R.string.None), 0);

        m_spinnerSyncD.addOption(getString(R.string.sync_direction_two_way), 1);
        m_spinnerSyncD.addOption(getString(R.string.sync_direction_pc_to_phone), 2);
        m_spinnerSyncD.addOption(getString(R.string.sync_direction_phone_to_pc), 3);
        m_spinnerSyncD.addOption(getString(R.string.None), 0);

        m_spinnerSyncT.addOption(getString(R.string.sync_direction_two_way), 1);
        m_spinnerSyncT.addOption(getString(R.string.sync_direction_pc_to_phone), 2);
        m_spinnerSyncT.addOption(getString(R.string.sync_direction_phone_to_pc), 3);
        m_spinnerSyncT.addOption(getString(R.string.None), 0);

        m_spinnerSyncM.addOption(getString(R.string.sync_direction_two_way), 1);
        m_spinnerSyncM.addOption(getString(R.string.sync_direction_pc_to_phone), 2);
        m_spinnerSyncM.addOption(getString(R.string.sync_direction_phone_to_pc), 3);
        m_spinnerSyncM.addOption(getString(R.string.None), 0);

        m_spinnerSyncH.addOption(getString(R.string.sync_direction_two_way), 1);
        m_spinnerSyncH.addOption(getString(R.string.sync_direction_pc_to_phone), 2);
        m_spinnerSyncH.addOption(getString(R.string.sync_direction_phone_to_pc), 3);
        m_spinnerSyncH.addOption(getString(R.string.None), 0);

        m_spinnerSyncX.addOption(getString(R.string.sync_direction_two_way), 1);
        m_spinnerSyncX.addOption(getString(R.string.sync_direction_pc_to_phone), 2);
        m_spinnerSyncX.addOption(getString(R.string.sync_direction_phone_to_pc), 3);
        m_spinnerSyncX.addOption(getString(R.string.None), 0);

        m_spinnerSyncO.addOption(getString(R.string.sync_direction_two_way), 1);
        m_spinnerSyncO.addOption(getString(R.string.sync_direction_pc_to_phone), 2);
        m_spinnerSyncO.addOption(getString(R.string.sync_direction_phone_to_pc), 3);
        m_spinnerSyncO.addOption(getString(R.string.None), 0);
    }

    @Override 
    protected void onResume()
    {
        super.onResume();
        
        // Runs on every resume, so values stored while the screen was hidden are shown when it
        // returns.
        loadSettings();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Runs on every pause, so leaving the screen by any route stores the current choices.
        saveSettings();
    }
    
    protected void loadSettings()
    {
        // Any exception stops loading at that point and is only logged, so the controls after the
        // failing one keep their previous state.
        try 
        {
            Log.d(TAG, "loadSettings()");
            // Only a stored value of exactly 1 checks the box; any other value leaves it clear.
            m_cCheckBoxSyncRereadHH.setChecked(App.getPrefLong("cloudRereadHH", 0) == 1);
            m_spinnerSyncA.setOption(App.getPrefLong("usbpacketSyncA"));
            m_spinnerSyncD.setOption(App.getPrefLong("usbpacketSyncD"));
            m_spinnerSyncT.setOption(App.getPrefLong("usbpacketSyncT"));
            m_spinnerSyncM.setOption(App.getPrefLong("usbpacketSyncM"));
            m_spinnerSyncH.setOption(App.getPrefLong("usbpacketSyncH"));
            m_spinnerSyncX.setOption(App.getPrefLong("usbpacketSyncX"));
            m_spinnerSyncO.setOption(App.getPrefLong("usbpacketSyncO"));
            m_cCheckBoxSyncAttachments.setChecked(App.getPrefLong("syncAttachmentsUSBPacket") == 1);
            m_cCheckBoxDedupeRecords.setChecked(App.getPrefBool("dedupeRecords"));
        }    
        catch(Exception ex)
        {
            Log.e(TAG, "loadSettings()", ex);
        }
    }
    
    protected void saveSettings()
    {
        // Without a database the choices made on screen are not stored, and only a debug line is
        // logged.
        if(App.DB == null)
        {
            Log.d(TAG, "saveSettings() failed, invalid db");
            return;
        }
        
        // All ten values are written between beginTransaction and endTransaction.
        App.DB.beginTransaction("saveSettings()");
        // Check box states are stored as 1 or 0 longs to match the == 1 tests in loadSettings;
        // dedupeRecords is the only exception and uses setPrefBool and getPrefBool.
        App.setPrefLong("cloudRereadHH", m_cCheckBoxSyncRereadHH.isChecked() ? 1 : 0);
        App.setPrefLong("usbpacketSyncA", m_spinnerSyncA.getSelectedItemLong());
        App.setPrefLong("usbpacketSyncD", m_spinnerSyncD.getSelectedItemLong());
        App.setPrefLong("usbpacketSyncT", m_spinnerSyncT.getSelectedItemLong());
        App.setPrefLong("usbpacketSyncM", m_spinnerSyncM.getSelectedItemLong());
        App.setPrefLong("usbpacketSyncH", m_spinnerSyncH.getSelectedItemLong());
        App.setPrefLong("usbpacketSyncX", m_spinnerSyncX.getSelectedItemLong());
        App.setPrefLong("usbpacketSyncO", m_spinnerSyncO.getSelectedItemLong());
        App.setPrefLong("syncAttachmentsUSBPacket", m_cCheckBoxSyncAttachments.isChecked() ? 1:0);
        App.setPrefBool("dedupeRecords", m_cCheckBoxDedupeRecords.isChecked());
        App.DB.endTransaction();
    }}
