/*
 * Settings screen for how the app syncs. It covers the transport (sync type spinner), whether
 * native contacts and calendar sync with it, which native accounts and categories take part, and
 * deleting native data per account. Account arrays (m_accountsContacts, m_accountsCalendar) are
 * read by getAccounts. Each has a parallel boolean selection array and a default index, and the
 * picker dialogs, category pickers, description refreshes and saveSettings all index these
 * together by position. loadSettings maps stored preference strings onto those arrays, and
 * saveSettings serializes them back inside one database transaction. Deletion of native records
 * runs on a background thread and reports progress through a shared cancel flag.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.GenericOptionList.GenericOption;

import java.util.ArrayList;

public class SyncSettingsActivity extends BaseOptionsActivity
{   
    /**
     * Log tag passed to every Log call in this activity.
     */
    public final static String TAG = "SyncSettingsActivity";
    
    /** Selected contact categories */
    public static final int ACTIVITY_CONTACT_CATEGORIES      = 100;

    /** Selected calendar categories */
    public static final int ACTIVITY_CALENDAR_CATEGORIES     = 101;

    /**
     * Each option's id is a sync type code, and the selected id is stored as the "syncType"
     * preference. The codes added here are 1, 3, 6, 7, 8 and 9; onSyncTypeChanged also handles 2.
     */
    private SettingsSpinner m_cSpinnerSyncType = null;
    /**
     * State maps to preference "syncAndroidContactsToPC" as 1 or 0. The box shares
     * m_cCheckChangeListener_SyncApp with the calendar box.
     */
    private SettingsCheckBox m_cCheckBoxSyncAndroidContactsToPC = null;
    /**
     * State maps to preference "syncAndroidCalendarToPC" as 1 or 0. Checking it can raise the
     * permission request and the native-calendar warning in onSyncCalendarChanged.
     */
    private SettingsCheckBox m_cCheckBoxSyncAndroidCalendarToPC = null;
    /**
     * Opens the plain category list. updateCheckboxes disables it whenever either native sync box
     * is checked at the time onSyncAppChanged runs.
     */
    private Button m_cButtonCategories = null;

    /** Sync contact groups to categories */
    protected SettingsCheckBox   m_checkSyncGroupToCategory       = null;

    /** Manually initate USB sync */
    protected SettingsCheckBox   m_checkSyncManualMode            = null;

    /** Sync Android contact notes */
    protected SettingsCheckBox   m_checkSyncContactNotes          = null;

    /** Sync contact birthdays and anniversaries */
    protected SettingsCheckBox   m_checkSyncContactBirthdayAnnivesary = null;
    
    /**
     * Bluetooth device picker whose items are ClxBluetoothDevice objects. addBluetoothDevices
     * fills it, and saveSettings reads it only when the sync type is 7.
     */
    protected SettingsSpinner   m_cSpinnerBluetooth                 = null;

    /**
     * Per-transport sections toggled by onSyncTypeChanged, which shows at most one of them for a
     * given type. Any of them may be missing from the layout, so every use is null-checked. The
     * Bluetooth section is always set to GONE.
     */
    protected LinearLayout m_cLinearLayoutSyncTypeWireless = null;
    protected LinearLayout m_cLinearLayoutSyncTypeWifi = null;
    protected LinearLayout m_cLinearLayoutSyncTypeUsb = null;
    protected LinearLayout m_cLinearLayoutSyncTypeUsbDebugSocket = null;
    protected LinearLayout m_cLinearLayoutSyncTypeBluetooth = null;
    protected LinearLayout m_cLinearLayoutSyncTypeCloud = null;
    protected LinearLayout m_cLinearLayoutSyncTypePlanPlus = null;
    
    /**
     * Shared by both native sync checkboxes. The button passed in tells onSyncAppChanged which
     * side to refresh.
     */
    private CompoundButton.OnCheckedChangeListener m_cCheckChangeListener_SyncApp = null;
    
    /**
     * Re-entry guard for updateCheckboxes. It is set only for the duration of that method's body.
     */
    private boolean m_bInUpdateCheckboxes = false;

    /** All available contact accounts */
    protected AndroidAccount[] m_accountsContacts = null;

    /** All available calendar accounts */
    protected AndroidAccount[] m_accountsCalendar = null;

    /** All available contact accounts, with contact count */
    protected AndroidAccount[] m_accountsContactsWithCounts = null;

    /** All available calendar accounts, with record count */
    protected AndroidAccount[] m_accountsCalendarWithCounts = null;
    
    /** Indicates which accounts are selected */
    protected boolean[]  m_bSelectedAccountsContacts = null;
    
    /** Indicates which account is selected */
    protected boolean[]  m_bSelectedAccountsCalendar = null;
    
    /** Current selected default contact account */
    protected int        m_iDefaultAccountIndexContacts = -1;
    
    /** Current selected default calendar account */
    protected int        m_iDefaultAccountIndexCalendar = -1;
    
    /**
     * True only when preference "debugShowMore" equals 1. It is set in onCreate.
     */
    protected boolean m_bShowMoreSyncOptions = false;
    
    /** List of account type icons */
    protected ArrayList<OS20Helper.AccountTypeInfo>     m_arrayAccountTypeInfo = null;

    /**
     * Calendar sync preference as read in loadSettings (0 or 1, forced to 0 without calendar
     * permission). onSyncCalendarChanged compares against this load-time value, not the live
     * checkbox, to decide whether checking the box is a new switch-on or unchecking is a
     * switch-off.
     */
    protected long m_lCalendarSync = 0;
    /**
     * Last sync type accepted by onSyncTypeChanged, starting at 1 until loadSettings sets the
     * stored type. A refused choice puts the spinner back to this value. The debug-mode prompt for
     * type 6 appears only when the new type differs from it.
     */
    protected long m_lLastSyncType = 1;
    /**
     * Stored Bluetooth address and name. addBluetoothDevices uses them to preselect a bonded
     * device or to list a placeholder for one that is not bonded.
     */
    protected String m_sBluetoothDeviceAddress = null;
    protected String m_sBluetoothDeviceName = null;
    /**
     * Written by the progress dialog's cancel callback and read by the deletion worker's progress
     * callback. Returning its negation tells the purge whether to continue. It is reset to false
     * before each deletion starts.
     */
    protected boolean m_bCancelDeleteNative = false;

    /**
     * Initialize variables
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first, so anything it sets up is available before the preference and
        // account reads below.
        super.onCreate(savedInstanceState);

        // Any value other than exactly 1, including the default 0, leaves the extra options off.
        if (App.getPrefLong("debugShowMore", 0) == 1)
            m_bShowMoreSyncOptions = true;
        else
            m_bShowMoreSyncOptions = false;
        
        // Accounts are read here only in contact-2.0 mode, so the account arrays exist before
        // loadSettings matches stored preferences against them. Otherwise the arrays stay null and
        // the account rows are hidden in initializeView.
        if ( App.useContact20() )
            getAccounts();
    }

    /**
     * Get references to objects in the view 
     */
    @Override
    protected void initializeView()
    {
        // The base setup runs before the window feature request and content view below.
        super.initializeView();
        // Must come before setContentView, because the platform rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sync_settings);
    
        // Builds the custom title bar inside LinearLayoutTitle, replacing the system title removed
        // above.
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 38);

        // These three widgets are dereferenced below without null checks, so the sync_settings
        // layout must provide each id with the cast type.
        m_cCheckBoxSyncAndroidContactsToPC = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncAndroidContactsToPC);
        m_cCheckBoxSyncAndroidCalendarToPC = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncAndroidCalendarToPC);
        m_cButtonCategories = (Button)findViewById(R.id.ButtonCategories);
        
        m_cSpinnerSyncType = (SettingsSpinner)findViewById(R.id.SpinnerSyncType);
        m_cSpinnerBluetooth = (SettingsSpinner)findViewById(R.id.SettingsSpinnerBluetoothSettings);
        m_checkSyncContactNotes = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncContactNotes);
        m_checkSyncContactBirthdayAnnivesary = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncContactBirthdayAnniversary);
        
        // Each lookup may return null when a layout variant leaves the section out.
        // onSyncTypeChanged checks each one before changing visibility.
        m_cLinearLayoutSyncTypeWireless = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeWireless);
        m_cLinearLayoutSyncTypeWifi = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeWifi);
        m_cLinearLayoutSyncTypeUsb = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeUsb);
        m_cLinearLayoutSyncTypeUsbDebugSocket = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeUsbDebugSocket);
        m_cLinearLayoutSyncTypeBluetooth = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeBluetooth);
        m_cLinearLayoutSyncTypeCloud = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeCloud);
        m_cLinearLayoutSyncTypePlanPlus = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypePlanPlus);

        m_checkSyncGroupToCategory = (SettingsCheckBox) findViewById(R.id.CheckBoxSyncGroupToCategory);
        // On SDK level 4 or lower the group-to-category option is hidden, but its field is still
        // kept for loadSettings and saveSettings.
        if ( App.GetSdkVersion() <= 4 )
        {
            if ( m_checkSyncGroupToCategory != null )
                m_checkSyncGroupToCategory.setVisibility( View.GONE );
        }

        m_checkSyncManualMode = (SettingsCheckBox) findViewById(R.id.CheckBoxUsbManualSync);
        // The manual sync row and its separator bar stay hidden unless preference
        // "showManualSyncOption" is nonzero. The long-press handler near the end of this method
        // toggles that preference.
        if ( App.getPrefLong("showManualSyncOption", 0) == 0 )
        {
            if ( m_checkSyncManualMode != null )
            {
                m_checkSyncManualMode.setVisibility( View.GONE );
                findViewById(R.id.SettingsBarManualSync).setVisibility( View.GONE );
            }
        }
        
        // Category rows are optional in the layout, so each click handler is attached only when
        // its view exists.
        if ( findViewById(R.id.SettingsClickableContactCategories) != null )
        {
            findViewById(R.id.SettingsClickableContactCategories).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v) 
                {
                    onContactCategories();
                }
            });
        }

        if ( findViewById(R.id.SettingsClickableCalendarCategories) != null )
        {
            findViewById(R.id.SettingsClickableCalendarCategories).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v) 
                {
                    onCalendarCategories();
                }
            });
        }
        
        // Without contact-2.0 support, both account rows and their separator bars are hidden. This
        // check also covers the calendar account row, even though the calendar click handler below
        // depends on App.useCalendar20().
        if ( App.useContact20() == false )
        {
            findViewById(R.id.SettingsClickableContactAccounts).setVisibility(View.GONE);
            findViewById(R.id.SettingsClickableCalendarAccounts).setVisibility(View.GONE);
            if ( findViewById(R.id.ViewSettingsBarContactsSync1) != null )
                findViewById(R.id.ViewSettingsBarContactsSync1).setVisibility(View.GONE);
            if ( findViewById(R.id.ViewSettingsBarContactsSync2) != null )
                findViewById(R.id.ViewSettingsBarContactsSync2).setVisibility(View.GONE);
            if ( findViewById(R.id.ViewSettingsBarCalendarSync1) != null )
                findViewById(R.id.ViewSettingsBarCalendarSync1).setVisibility(View.GONE);
        }
        
        // One listener serves both checkboxes. The CompoundButton it receives lets
        // onSyncAppChanged refresh only the side that changed.
        m_cCheckChangeListener_SyncApp = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                onSyncAppChanged(buttonView);
            }
        };

        m_cCheckBoxSyncAndroidContactsToPC.setOnCheckedChangeListener(m_cCheckChangeListener_SyncApp);
        m_cCheckBoxSyncAndroidCalendarToPC.setOnCheckedChangeListener(m_cCheckChangeListener_SyncApp);

        // Opens CategoryListActivity with no picker extras, unlike the per-type category rows,
        // which start it for a result.
        m_cButtonCategories.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                onCategories();
            }
        });

        // sUsb stays null except on devices matched by the two checks below. There, preference
        // "mtpSyncMode" 1 or 2 picks a subtitle for the USB option, while 0 or any other value
        // leaves it null.
        String sUsb = null;
        // Show the MTP sync mode with the USB option
        if (     (App.isMotorola() && App.GetSdkVersion() >= 11)
              || App.isNookHD() )
        {
            switch( (int)App.getPrefLong("mtpSyncMode", 0) )
            {
                case 1:  sUsb = getString(R.string.mtp_sync_mode_on);  break;
                case 2:  sUsb = getString(R.string.mtp_sync_mode_off); break;
                case 0:
                default: break;
            }
        }
        
        // When App.isPlanPlus is true, only type 9 is offered and the whole sync type row is
        // hidden, so the user cannot change the transport here.
        if (App.isPlanPlus(getContext()) )
        {
            m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_planplus), 9L);
            findViewById(R.id.LinearLayoutSyncType).setVisibility(View.GONE);
        }
        else
        {
            // The cloud option (8) is always added first, and the order of the addOption calls is
            // the order shown in the spinner. The USB option (1) is skipped on devices matched by
            // either check, Wi-Fi (3) is always added, and Bluetooth (7) needs
            // DejaLink.isBluetoothSupported.
            m_cSpinnerSyncType.addOption(getString(R.string.sync_type_dejacloud), 8L);
            if ( App.isNookHD() == false )
            {
                if ( App.isChrome() == false )
                    m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_usb), null, sUsb, 1L);
            }
    
            m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_wifi), 3L);
    
            // The debug socket option (6) needs all three device checks to pass. The first allows
            // a device when isNook() is false or when isNookHD() is true.
            if ( (App.isNook() == false || App.isNookHD()) && App.isBlackBerry(getContext()) == false && App.isChrome() == false )
            {
                m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_usb_debug_socket), 6L);
            }
    
            if (DejaLink.isBluetoothSupported(getContext()) == true )
                m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_bluetooth), 7L);
        }
        
        // Validates a choice before applying it. Type 6 needs App.isDejaConnectSupported(), and
        // type 1 is refused while App.DB reports encryption. A refusal shows a message and puts
        // the spinner back on m_lLastSyncType. For example, with last type 3 and an encrypted
        // database, picking 1 shows usb_sync_not_supported_if_encrypted and the spinner returns to
        // 3.
        m_cSpinnerSyncType.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // The item may be null, in which case the selection is ignored.
                SettingsSpinner.Option option = (SettingsSpinner.Option)m_cSpinnerSyncType.getItemAtPosition(position);
                if ( option != null )
                {
                    if ( option.m_id == 6 ) 
                    {
                        // The Debug Socket option requires DejaConnect support
                        if ( App.isDejaConnectSupported() == false )
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SyncSettingsActivity.this.getContext());
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.dejaconnect_not_supported);
                            builder.setPositiveButton(R.string.ok, null);
                            builder.show();
                            m_cSpinnerSyncType.setOption(m_lLastSyncType);
                        }
                        else
                        {
                            onSyncTypeChanged(option.m_id);
                        }
                    }
                    else if ( option.m_id == 1 && App.DB != null && App.DB.isEncrypted() == true )
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SyncSettingsActivity.this.getContext());
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(R.string.usb_sync_not_supported_if_encrypted);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.show();
                        m_cSpinnerSyncType.setOption(m_lLastSyncType);
                    }
                    else 
                    {
                        onSyncTypeChanged(option.m_id);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        
        // A long press opens the Wi-Fi settings only while Wi-Fi (3) is selected. The handler
        // returns true only then, so other long presses are not consumed.
        m_cSpinnerSyncType.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                boolean bResult = false;
                if ( m_cSpinnerSyncType.getSelectedItemLong() == 3 )
                {
                    bResult = true;
                    onWifiSettings();
                }
                
                return bResult;
            }
        });
        
            
        // Clicking the contact accounts row opens a multi-select dialog with one option per
        // account, preset from m_bSelectedAccountsContacts. The callback keeps at least one
        // account checked and keeps the default index on a checked account.
        if (App.useContact20() )
        {
            findViewById(R.id.SettingsClickableContactAccounts).
                    setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            showGenericSelection(AccountsToGenericOption(m_accountsContacts), m_bSelectedAccountsContacts, false, new SelectionDlgCallback()
                            {
                                @Override
                                public void onResult(ArrayList<Object> selection, boolean[] bChecked, int iFirstSelectedIndex)
                                {
                                    int iNumContacts = 0;
                                    boolean bFoundDefault = false;

                                    // A null result array leaves the current selection untouched.
                                    if ( bChecked == null )
                                        return;
                                    
                                    // The array returned by the dialog becomes the selection
                                    // itself, so its length has to match m_accountsContacts for
                                    // later index-based reads.
                                    m_bSelectedAccountsContacts = bChecked;
                                    
                                    iNumContacts = m_bSelectedAccountsContacts.length;
                                    int iSelected = 0;
                                    for (int i=0;i < iNumContacts;i++)
                                    {
                                        if ( m_bSelectedAccountsContacts[i] == true )
                                            iSelected++;
                                    }

                                    // If the user cleared every box, the first account is
                                    // re-checked. For example, [false,false] becomes [true,false].
                                    // An empty account list is left as it is.
                                    if ( iSelected == 0 && m_bSelectedAccountsContacts.length > 0 )
                                        m_bSelectedAccountsContacts[0] = true;
                                    
                                    // If the default account is still checked it stays the
                                    // default. Otherwise the first checked account takes over. For
                                    // example, with the default at index 2 and only 0 and 1
                                    // checked, the default becomes 0.
                                    bFoundDefault = m_bSelectedAccountsContacts[m_iDefaultAccountIndexContacts];
                                    if ( bFoundDefault == false )
                                    {
                                        for (int i=0;i < iNumContacts;i++)
                                        {
                                            if ( m_bSelectedAccountsContacts[i] == true )
                                            {
                                                m_iDefaultAccountIndexContacts = i;
                                                break;
                                            }
                                        }
                                    }
                                    // Refreshes both rows' descriptions from the updated
                                    // selection.
                                    updateAccountButtons();
                                }

                                @Override
                                public void onCancel()
                                {
                                    
                                }
                            });
                        }
                    });
        }

        // Same flow as the contact picker, but for calendars and gated on App.useCalendar20().
        if (App.useCalendar20())
        {
            findViewById(R.id.SettingsClickableCalendarAccounts).
                    setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            showGenericSelection(AccountsToGenericOption(m_accountsCalendar), m_bSelectedAccountsCalendar, false, new SelectionDlgCallback()
                            {
                                @Override
                                public void onResult(ArrayList<Object> selection, boolean[] bChecked, int iFirstSelectedIndex)
                                {
                                    boolean bFoundDefault;
                                    int iNumContacts = 0;
                                    if ( bChecked == null )
                                        return;
                                    
                                    m_bSelectedAccountsCalendar = bChecked;
                                    
                                    iNumContacts = m_bSelectedAccountsCalendar.length;
                                    int iSelected = 0;
                                    for (int i=0;i < iNumContacts;i++)
                                    {
                                        if ( m_bSelectedAccountsCalendar[i] == true )
                                            iSelected++;
                                    }

                                    if ( iSelected == 0 && m_bSelectedAccountsCalendar.length > 0 )
                                        m_bSelectedAccountsCalendar[0] = true;
                                    
                                    bFoundDefault = false;
                                    // The default index can be -1 when getAccounts found no
                                    // calendar with the default id. The range check turns that
                                    // into "not found", so the first checked calendar becomes the
                                    // default.
                                    if ( (m_iDefaultAccountIndexCalendar < m_bSelectedAccountsCalendar.length) && (m_iDefaultAccountIndexCalendar >= 0) )
                                        bFoundDefault = m_bSelectedAccountsCalendar[m_iDefaultAccountIndexCalendar];
                                    
                                    if ( bFoundDefault == false )
                                    {
                                        for (int i=0;i < iNumContacts;i++)
                                        {
                                            if ( m_bSelectedAccountsCalendar[i] == true )
                                            {
                                                m_iDefaultAccountIndexCalendar = i;
                                                break;
                                            }
                                        }
                                    }
                                    updateAccountButtons();
                                }

                                @Override
                                public void onCancel()
                                {
                                    
                                }
                            });
                        }
                    });
        }

        // Each settings row below is optional in the layout and wired only when present. Every
        // click opens a separate screen.
        if ( findViewById(R.id.SettingsClickableWirelessSettings) != null )
        {
            findViewById(R.id.SettingsClickableWirelessSettings).
                    setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            onWirelessSettings();
                        }
                    });
        }
        
        if ( findViewById(R.id.SettingsClickableWifiSettings) != null )
        {
            findViewById(R.id.SettingsClickableWifiSettings).
                    setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            onWifiSettings();
                        }
                    });
        }
        
        if ( findViewById(R.id.SettingsClickableUsbDebugSocketSettings) != null )
        {
            findViewById(R.id.SettingsClickableUsbDebugSocketSettings).
                    setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            onUsbDebugSocketSettings();
                        }
                    });
        }
        
        // On devices matched by this check, the debug socket row is relabelled with
        // debug_mode_setting_adb.
        if ( App.isNookHD() && ((SettingsClickable)findViewById(R.id.SettingsClickableUsbDebugSocketSettings)) != null )
        {
            ((SettingsClickable)findViewById(R.id.SettingsClickableUsbDebugSocketSettings)).setText(getString(R.string.debug_mode_setting_adb));
        }

        if ( findViewById(R.id.SettingsClickableCloudSettings) != null )
        {
            findViewById(R.id.SettingsClickableCloudSettings).
                    setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            onCloudSettings();
                        }
                    });
        }

        if ( findViewById(R.id.SettingsClickablePlanPlusSyncSettings) != null )
        {
            findViewById(R.id.SettingsClickablePlanPlusSyncSettings).
                    setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            onPlanPlusSettings();
                        }
                    });
        }

        if ( findViewById(R.id.SettingsClickablePlanPlusSyncWizard) != null )
        {
            findViewById(R.id.SettingsClickablePlanPlusSyncWizard).
                    setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            onPlanPlusWizard();
                        }
                    });
        }

        // On SDK 5 and later, a native source that App reports as not syncable has its box
        // disabled and unchecked, so the user cannot turn it on.
        if ( App.GetSdkVersion() >= 5 )
        {
            // Disable contact sync if native contacts can't be synced
            if ( App.isNativeContactsSyncable( getContext() ) == false )
            {
                m_cCheckBoxSyncAndroidContactsToPC.setEnabled(false);
                m_cCheckBoxSyncAndroidContactsToPC.setChecked(false);
            }
            
            // Disable calendar sync if the native calendar can't be synced
            if ( App.isNativeCalendarSyncable( getContext() ) == false )
            {
                m_cCheckBoxSyncAndroidCalendarToPC.setEnabled(false);
                m_cCheckBoxSyncAndroidCalendarToPC.setChecked(false);
            }
        }

        // A long press on the content area toggles the manual sync row and stores the new state in
        // "showManualSyncOption", which initializeView reads the next time. Returning false leaves
        // the long press unconsumed.
        if (m_checkSyncManualMode != null)
        {
            findViewById(R.id.LinearLayoutContent).setOnLongClickListener(new View.OnLongClickListener() 
            {
                @Override
                public boolean onLongClick(View arg0)
                {
                    if ( App.getPrefLong("showManualSyncOption", 0) == 0 )
                    {
                        m_checkSyncManualMode.setVisibility(View.VISIBLE);
                        findViewById(R.id.SettingsBarManualSync).setVisibility(View.VISIBLE);
                        App.setPrefLong("showManualSyncOption", 1);
                    }
                    else 
                    {
                        m_checkSyncManualMode.setVisibility(View.GONE);
                        findViewById(R.id.SettingsBarManualSync).setVisibility(View.GONE);
                        App.setPrefLong("showManualSyncOption", 0);
                    }
                    return false;
                }
            });
        }
        
        // Both delete rows are required by this code, which attaches their handlers without null
        // checks.
        findViewById(R.id.SettingsClickableDeleteNativeContacts).
                setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onDeleteNativeContacts();
            }
        });
        
        findViewById(R.id.SettingsClickableDeleteNativeCalendar).
                setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onDeleteNativeCalendar();
            }
        });
        
        // On devices matched by either check, the native contact and calendar sections and both
        // delete rows are hidden.
        if (App.isNook() || App.isBlackBerry(getContext()))
        {
            findViewById(R.id.LinearLayoutNativeContacts).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutNativeCalendar).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutDeleteNativeContacts).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutDeleteNativeCalendar).setVisibility(View.GONE);
        }
    }

    /**
     * Load the settings into the view
     */
    @Override
    protected void loadSettings()
    {
        // The base class loads its own settings first, before this class reads any preferences.
        super.loadSettings();

        // Without a database nothing is loaded, and the widgets keep their layout defaults.
        if ( App.DB == null )
            return;
        
        // Defaults to 1, so contact sync shows as on when the preference has never been stored.
        long     lSyncAndroidContactsToPC     = 1;
        
        Log.d(TAG, "loadSettings() START");
        
        // When the app's own account types are supported, the app account and calendar are created
        // if missing. Each step needs its permission; without it the step is only logged.
        if ( DejaLink.isDJOContactAccountSupported() == true || DejaLink.isDJOCalendarAccountSupported() == true )
        {
            if ( hasPermission("android.permission.GET_ACCOUNTS") )
            {
                if ( AccountHelper.getDJOAccount(getContext()) == null )
                    AccountHelper.addDefaultAccount(getContext());
            }
            else
            {
                Log.d(TAG, "Unable to check/add contact account, permission not available");
            }   

            
            if ( hasPermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}) )
            {
                // A negative id from getDJOCalendarId means no app calendar exists yet, so one is
                // created.
                if ( DejaLink.isDJOCalendarAccountSupported() == true && CalendarSync.getDJOCalendarId(getContext()) < 0 )
                    CalendarSync.createDJOCalendar(getContext());
            }
            else
            {
                Log.d(TAG, "Unable to check/add calendar account, permission not available");
            }
        }
        
        lSyncAndroidContactsToPC = App.getPrefLong("syncAndroidContactsToPC", lSyncAndroidContactsToPC);
        m_lCalendarSync = App.getPrefLong("syncAndroidCalendarToPC", 0);
        
        // Without read and write contact permission the preference is forced to 0 and written
        // back. The stored value then always matches what the checkbox can show.
        if ( hasPermission(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}) == false )
        {
            // Force to no
            lSyncAndroidContactsToPC = 0;
            App.setPrefLong("syncAndroidContactsToPC", lSyncAndroidContactsToPC);
        }
        
        if ( hasPermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}) == false )
        {
            // Force to no
            m_lCalendarSync = 0;
            App.setPrefLong("syncAndroidCalendarToPC", m_lCalendarSync);
        }
        
        // A checkbox is checked only when its preference is exactly 1.
        m_cCheckBoxSyncAndroidContactsToPC.setChecked( lSyncAndroidContactsToPC == 1 );
        m_cCheckBoxSyncAndroidCalendarToPC.setChecked( m_lCalendarSync == 1 );
        
        if ( m_checkSyncGroupToCategory != null ) m_checkSyncGroupToCategory.setChecked( App.getPrefLong("syncGroupToCategory", 0) == 1 );
        if ( m_checkSyncManualMode     != null ) m_checkSyncManualMode.   setChecked( App.getPrefLong("manualSync", 0) == 1 );
        if ( m_checkSyncContactNotes   != null ) m_checkSyncContactNotes. setChecked( App.getPrefLong("syncAndroidContactNotes", 1) == 1 );
        if ( m_checkSyncContactBirthdayAnnivesary != null ) m_checkSyncContactBirthdayAnnivesary. setChecked( App.getPrefLong("syncBirthdaysAnniversary") == 1 );
        
        // Refreshes both sides before the sync type is applied. Passing null to onSyncAppChanged
        // means both contacts and calendar are refreshed.
        onSyncCategoriesChanged();
        onSyncAppChanged(null);
        
        // The sync type defaults to 8 (cloud) when never stored.
        long lSyncType = App.getPrefLong("syncType", 8);
        m_sBluetoothDeviceAddress = App.getPrefStr("bluetoothDeviceAddress", null);
        m_sBluetoothDeviceName = App.getPrefStr("bluetoothDeviceName", null);
        
        m_cSpinnerSyncType.setOption(lSyncType);
        // m_lLastSyncType is set to the loaded type before onSyncTypeChanged runs. For a stored
        // type 6, the "last != new" test then fails and the debug-mode prompt does not appear on
        // load.
        m_lLastSyncType = lSyncType;
        onSyncTypeChanged(lSyncType);
        
        try
        {
            if (    App.useContact20()
                 && this.m_accountsContacts != null
                 && this.m_accountsContacts.length > 0 )
            {
                // The default is stored as "type;name". The list is tab-separated entries of the
                // same form, for example "typeA;nameA\ttypeB;nameB".
                String sDefaultContactAccount = App.getPrefStr("accountContactDefault", null);
                String sAssociatedContactAccount = App.getPrefStr("accountContactList", null);
                String[] split;
                int iNumAccounts = this.m_accountsContacts.length;
                
                // The default is matched on both account type and name. An entry with no ";" makes
                // split[1] throw, and the catch below logs it, leaving the rest of the contact
                // matching undone.
                if (sDefaultContactAccount != null )
                {
                    split = sDefaultContactAccount.split(";");
                    for (int i = 0;i < iNumAccounts;i++)
                    {
                        if (    this.m_accountsContacts[i].m_sAccountType != null 
                             && this.m_accountsContacts[i].m_sAccountType.equals(split[0]) == true
                             && this.m_accountsContacts[i].m_sAccountName != null
                             && this.m_accountsContacts[i].m_sAccountName.equals(split[1]) == true )
                        {
                            m_iDefaultAccountIndexContacts = i;
                            break;
                        }
                    }
                }

                // A stored list replaces the selection that getAccounts made. Every box is cleared
                // first, then each stored entry re-checks every account with the same type and
                // name. If nothing matches, all accounts stay unchecked.
                if (sAssociatedContactAccount != null )
                {
                    for (int i = 0;i < iNumAccounts;i++)
                    {
                        this.m_bSelectedAccountsContacts[i] = false;
                    }

                    String[] sAllAssociatedContactAccounts = sAssociatedContactAccount.split("\t");
                    for ( String sAccount: sAllAssociatedContactAccounts )
                    {
                        split = sAccount.split(";");
                        for (int i = 0;i < iNumAccounts;i++)
                        {
                            if (    this.m_accountsContacts[i].m_sAccountType != null 
                                 && this.m_accountsContacts[i].m_sAccountType.equals(split[0]) == true
                                 && this.m_accountsContacts[i].m_sAccountName != null
                                 && this.m_accountsContacts[i].m_sAccountName.equals(split[1]) == true )
                            {
                                this.m_bSelectedAccountsContacts[i] = true;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "loadSettings() - Contact accounts", e);
        }
        
        // Load which calendar accounts are associated with this one
        try
        {
            if (     App.useCalendar20()
                  && this.m_accountsCalendar != null 
                  && this.m_accountsCalendar.length > 0
                  && this.m_bSelectedAccountsCalendar != null )
            {
                // The default calendar id preference defaults to 0. It is turned into text here
                // and parsed back below to match against each account's m_lID.
                String sDefaultCalendar = Long.toString(App.getPrefLong("calendarId", 0));
                String sAssociatedCalendar = App.getPrefStr("calendarAccountIds", null);
                int iNumAccounts = this.m_accountsCalendar.length;
                
                if ( sDefaultCalendar != null )
                {
                    long lCalendar = Long.parseLong(sDefaultCalendar);
                    for (int i = 0;i < iNumAccounts;i++)
                    {
                        if (    this.m_accountsCalendar[i].m_lID == lCalendar )
                        {
                            m_iDefaultAccountIndexCalendar = i;
                            break;
                        }
                    }
                }
    
                // Stored calendar ids are tab-separated decimals. All boxes are cleared, then
                // every calendar whose id appears is checked. A non-numeric entry throws
                // NumberFormatException, which the catch logs.
                if ( sAssociatedCalendar != null )
                {
                    for (int i = 0;i < iNumAccounts;i++)
                    {
                        this.m_bSelectedAccountsCalendar[i] = false;
                    }
                        
                    String[] sAllAssociatedCalendarAccounts = sAssociatedCalendar.split("\t");
                    for ( String sAccount: sAllAssociatedCalendarAccounts )
                    {
                        // Just in case the list ends with a trailing tab
                        if ( sAccount.length() > 0 )
                        {
                            long lCalendar = Long.parseLong(sAccount);
                            for (int i = 0;i < iNumAccounts;i++)
                            {
                                if (    this.m_accountsCalendar[i].m_lID == lCalendar )
                                {
                                    this.m_bSelectedAccountsCalendar[i] = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "loadSettings() - Calendar accounts", e);
        }
        
        // These refreshes are wrapped so a failure is logged instead of aborting the load.
        // Category types 1 and 2 are contacts and calendar.
        try
        {
            onSyncContactsChanged();
            onSyncCalendarChanged();
            updateAccountButtons();
            setSelectedCategoriesString( 1 );
            setSelectedCategoriesString( 2 );
        }
        catch (Exception e)
        {
            Log.e(TAG, "loadSettings() - Account buttons", e);
        }

        Log.d(TAG, "loadSettings() END");
    }
    
    @Override
    protected void saveSettings()
    {
        // The base class saves its own settings first.
        super.saveSettings();
        
        // Without a database nothing is saved.
        if ( App.DB == null )
            return;
        
        long lSyncAndroidContactsToPC     = 0;
        
        lSyncAndroidContactsToPC     = m_cCheckBoxSyncAndroidContactsToPC.isChecked()?1:0;
        
        // The spinner's selected option id is the sync type code stored below.
        long lSyncType = m_cSpinnerSyncType.getSelectedItemLong();
        
        // Preferences and account strings are written between this beginTransaction and the
        // endTransaction below. The two try blocks keep an exception in the account code from
        // skipping endTransaction.
        App.DB.beginTransaction("SyncSettingsActivity.saveSettings()");
        
        App.setPrefLong("syncAndroidContactsToPC", lSyncAndroidContactsToPC);
        App.setPrefLong("syncAndroidCalendarToPC", m_cCheckBoxSyncAndroidCalendarToPC.isChecked()?1:0);
        
        if (m_checkSyncGroupToCategory != null) App.setPrefLong("syncGroupToCategory", m_checkSyncGroupToCategory.isChecked()?1:0);
        if (m_checkSyncManualMode     != null) App.setPrefLong("manualSync", m_checkSyncManualMode.isChecked()?1:0);
        if (m_checkSyncContactNotes   != null) App.setPrefLong("syncAndroidContactNotes", m_checkSyncContactNotes.isChecked()?1:0);
        if (m_checkSyncContactBirthdayAnnivesary   != null) App.setPrefLong("syncBirthdaysAnniversary", m_checkSyncContactBirthdayAnnivesary.isChecked()?1:0);

        // The Bluetooth address is written only for type 7. The device name preference is not
        // written here.
        App.setPrefLong("syncType", lSyncType);
        if ( lSyncType == 7 && m_cSpinnerBluetooth != null )
        {
            // The selected item is a ClxBluetoothDevice. The "None" entry carries a null Address,
            // which is stored as null.
            ClxBluetoothDevice btDevice = (ClxBluetoothDevice)m_cSpinnerBluetooth.getSelectedItemObject();
            App.setPrefStr("bluetoothDeviceAddress", btDevice.Address);
        }
        
        try
        {
            if (    this.m_accountsContacts != null
                 && this.m_accountsContacts.length > 0 )
            {
                // This is the format loadSettings parses. The default is "type;name", or null when
                // the index is negative. The list joins checked accounts in array order with tabs,
                // for example A(t1,n1) and B(t2,n2) both checked give "t1;n1\tt2;n2".
                String sDefaultContactAccount = null;
                String sAssociatedContactAccount = "";
                int iNumAccounts = this.m_accountsContacts.length;
                
                if ( m_iDefaultAccountIndexContacts >= 0 )
                {
                    sDefaultContactAccount = this.m_accountsContacts[m_iDefaultAccountIndexContacts].m_sAccountType + ";" + this.m_accountsContacts[m_iDefaultAccountIndexContacts].m_sAccountName;
                }

                for (int i = 0;i < iNumAccounts;i++)
                {
                    if ( this.m_bSelectedAccountsContacts[i] == true )
                    {
                        // A tab is added only before the second and later entries, so the list
                        // never starts with a tab.
                        if ( sAssociatedContactAccount == null || sAssociatedContactAccount.length() > 0 )
                            sAssociatedContactAccount += "\t";
                        
                        sAssociatedContactAccount += this.m_accountsContacts[i].m_sAccountType + ";" + this.m_accountsContacts[i].m_sAccountName;
                    }
                }

                // Both preferences are written whenever this block is reached. The default may be
                // written as null.
                if ( sAssociatedContactAccount != null )
                {
                    App.setPrefStr("accountContactDefault", sDefaultContactAccount);
                    App.setPrefStr("accountContactList", sAssociatedContactAccount);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "saveSettings() - Contact Accounts", e);
        }
        
        try
        {
            if (     this.m_accountsCalendar != null 
                  && this.m_accountsCalendar.length > 0
                  && this.m_bSelectedAccountsCalendar != null )
            {
                // Checked calendars are joined by id in array order with tabs, for example
                // "12\t40".
                String sDefaultCalendar = null;
                String sAssociatedCalendar = "";
                String sCalendarValue;
                int iNumAccounts = this.m_accountsCalendar.length;
                if ( m_iDefaultAccountIndexCalendar >= 0 )
                {
                    sDefaultCalendar = Long.toString(this.m_accountsCalendar[m_iDefaultAccountIndexCalendar].m_lID);
                }

                iNumAccounts = this.m_accountsCalendar.length;
                if ( this.m_bSelectedAccountsCalendar != null )
                {
                    for (int i = 0;i < iNumAccounts;i++)
                    {
                        if ( this.m_bSelectedAccountsCalendar[i] == true )
                        {
                            if ( sAssociatedCalendar == null || sAssociatedCalendar.length() > 0 )
                                sAssociatedCalendar += "\t";
                            
                            sCalendarValue = Long.toString(this.m_accountsCalendar[i].m_lID);
                            sAssociatedCalendar += sCalendarValue;
                        }
                    }
                }
                
                // The calendar id is the first selected calendar
                App.setPrefLong("calendarId", Long.parseLong((sAssociatedCalendar != null && sAssociatedCalendar.length() != 0) ? sAssociatedCalendar.split("\t")[0] : "0"));
                App.setPrefStr("calendarAccountIds", sAssociatedCalendar);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "saveSettings() - Calendar accounts", e);
        }

        // Closes the transaction opened before the preference writes.
        App.DB.endTransaction();
        
        // Types 3 and 6 call the three-argument stopWifiService overload, and every other type
        // calls the no-argument one.
        if ( lSyncType == 3 || lSyncType == 6 )
        {
            DejaLink.stopWifiService(true, getContext(), null);
        }
        else
        {
            DejaLink.stopWifiService();
        }
        
        // Commits the preference changes to the database.
        App.DB.checkCommitPrefs(true);
    }
    
    /**
     * Opens the category list with no extras and no result handling.
     */
    protected void onCategories()
    {
        Intent intent = new Intent(this, CategoryListActivity.class);
        startActivity(intent);
    }

    /**
     * Refreshes the dependent options after a native sync checkbox changes, or for both sides when
     * cb is null.
     */
    protected void onSyncAppChanged(CompoundButton cb)
    {
        // If either sync is enabled, disable the categories button
        if ( m_cCheckBoxSyncAndroidContactsToPC.isChecked() == true || m_cCheckBoxSyncAndroidCalendarToPC.isChecked() == true )
        {
            updateCheckboxes(false);
        }

        // The listener receives the inner CompoundButton, so the comparison is with getCheckBox()
        // rather than the SettingsCheckBox wrapper.
        if ( cb == null || cb == m_cCheckBoxSyncAndroidContactsToPC.getCheckBox() )
            onSyncContactsChanged();
        
        if ( cb == null || cb == m_cCheckBoxSyncAndroidCalendarToPC.getCheckBox() )
            onSyncCalendarChanged();

        // Group-to-category is enabled only while contact sync is checked.
        if ( m_checkSyncGroupToCategory != null )
        {
            if ( m_cCheckBoxSyncAndroidContactsToPC.isChecked() == true )
            {
                m_checkSyncGroupToCategory.setEnabled(true);
            }
            else
            {
                m_checkSyncGroupToCategory.setEnabled(false);
            }
        }
    }
    
    /**
     * Refreshes both the contact and the calendar account options.
     */
    protected void onSyncCategoriesChanged()
    {
        onSyncContactsChanged();
        onSyncCalendarChanged();
    }
    
    /**
     * bFrontEndCall is not read. The guard stops a nested call from running while one is already
     * inside the body.
     */
    protected void updateCheckboxes(boolean bFrontEndCall)
    {
        if ( m_bInUpdateCheckboxes == true )
            return;

        m_bInUpdateCheckboxes = true;
        m_cButtonCategories.setEnabled(false);
        m_bInUpdateCheckboxes = false;
    }

    /**
     * Applies a sync type to the screen: it may first secure storage for USB, then shows the
     * matching section and records the type as accepted.
     */
    protected void onSyncTypeChanged(final long lSyncType)
    {
        // USB sync (1) with app-local storage needs the database moved to external storage.
        // Without permission for that, the method asks for it and returns early, leaving the
        // sections and m_lLastSyncType unchanged.
        if ( lSyncType == 1 )
        {
            // Make sure we are allowed to move the db to the SDCard for USB sync
            if ( App.useLocalStorageForApp(getContext()) == true )
            {
                Log.d(TAG, "Requesting SDCard permission for USB sync");
                if ( hasPermissionForDBMove() == false )
                {
                    requestPermissionForDBMove(
                        new Runnable() 
                        { 
                            @Override
                            public void run()
                            {
                                // On grant the same type is applied again. This time
                                // hasPermissionForDBMove passes and the database is moved.
                                onSyncTypeChanged(lSyncType);
                            } 
                        }, 
                        
                        new Runnable() 
                        { 
                            @Override
                            public void run()
                            {
                                // On denial the spinner falls back to the last accepted type, but
                                // a last type of 1 becomes 8. For example, with USB loaded from
                                // preferences and permission denied, the spinner shows cloud.
                                if ( m_lLastSyncType == 1 )
                                    m_lLastSyncType = 8;
                                
                                m_cSpinnerSyncType.setOption(m_lLastSyncType);
                                showSDCardRequiredButDenied();
                            } 
                        });
                    return;
                }
                else
                {
                    Log.d(TAG, "Moving db to SDCard for USB Sync");
                    // The database is moved only when permission is already held.
                    App.moveAppToSDCardStorage(getContext());
                }
            }            
        }

        // Each recognised type sets at most one flag. Any other code leaves every flag off, so
        // every section is hidden.
        int iShowPlanetWireless = 0;
        int iShowWirelessSettings = 0;
        int iShowUsbSettings = 0;
        boolean bShowUsbDebugSocketSettings = false;
        int iShowCloudSettings = 0;
        int iShowPlanPlusSettings = 0;
        // Type 2 shows the wireless section. Type 3 uses the flag named iShowPlanetWireless, which
        // controls the Wi-Fi section.
        if ( lSyncType == 2 )
        {
            iShowWirelessSettings = 1;
            iShowPlanetWireless = 0;
            iShowCloudSettings = 0;
        }
        else if ( lSyncType == 3 )
        {
            iShowCloudSettings = 0;
            iShowPlanetWireless = 1;
        }
        else if ( lSyncType == 1 )
        {
            iShowUsbSettings = 1;
            iShowCloudSettings = 0;
        }
        else if ( lSyncType == 6 )
        {
            // Type 6 shows the debug socket section except on devices matched by this check.
            if ( App.isKindleFire() == false )
                bShowUsbDebugSocketSettings = true;
            
            iShowCloudSettings = 0;
            // If USB debugging is off and 6 is a new choice, a prompt offers to open the
            // development settings by component name. If that activity cannot start, the failure
            // is logged.
            if (    App.isDebuggingEnabled( getContext() ) == false
                 && m_lLastSyncType != lSyncType )
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.wizard_dejaconnectsync_step2);
                builder.setPositiveButton(R.string.debug_mode_setting, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        Intent myIntent = new Intent(Intent.ACTION_MAIN);
                        myIntent.setComponent(ComponentName.unflattenFromString("com.android.settings/.DevelopmentSettings"));
                        try
                        {
                            startActivity(myIntent);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "onSyncTypeChanged()", e);
                        }
                    }
                });
                builder.setNegativeButton(R.string.Cancel, null);
                builder.show();
            }
        }
        else if ( lSyncType == 7 )
        {
            // On SDK 5 and later, type 7 refreshes the Bluetooth device list. The Bluetooth
            // section itself is still hidden below.
            if ( App.GetSdkVersion() >= 5 )
                addBluetoothDevices();
            
            iShowCloudSettings = 0;
        }
        else if ( lSyncType == 8 )
        {
            iShowCloudSettings = 1;
        }
        else if ( lSyncType == 9 )
        {
            iShowPlanPlusSettings = 1;
            iShowCloudSettings = 0;
        }

        // Sets each section to VISIBLE when its flag is on and GONE otherwise, skipping any
        // section absent from the layout.
        if ( m_cLinearLayoutSyncTypeWireless != null )
        {
            m_cLinearLayoutSyncTypeWireless.setVisibility(iShowWirelessSettings==1?View.VISIBLE:View.GONE);
        }

        if ( m_cLinearLayoutSyncTypeWifi != null )
        {
            m_cLinearLayoutSyncTypeWifi.
                    setVisibility((iShowPlanetWireless) == 1?View.VISIBLE:View.GONE);
        }
        
        if ( m_cLinearLayoutSyncTypeUsb != null )
        {
            m_cLinearLayoutSyncTypeUsb.
                    setVisibility((iShowUsbSettings) == 1?View.VISIBLE:View.GONE);
        }

        if ( m_cLinearLayoutSyncTypeUsbDebugSocket!= null )
        {
            m_cLinearLayoutSyncTypeUsbDebugSocket.setVisibility(bShowUsbDebugSocketSettings?View.VISIBLE:View.GONE);
        }
        
        if ( m_cLinearLayoutSyncTypeBluetooth != null )
        {
            m_cLinearLayoutSyncTypeBluetooth.
                    setVisibility(View.GONE);
        }
        
        if ( m_cLinearLayoutSyncTypeCloud != null )
        {
            m_cLinearLayoutSyncTypeCloud.
                    setVisibility(iShowCloudSettings==1?View.VISIBLE:View.GONE);
        }
        
        if ( m_cLinearLayoutSyncTypePlanPlus != null )
        {
            m_cLinearLayoutSyncTypePlanPlus.
                    setVisibility(iShowPlanPlusSettings==1?View.VISIBLE:View.GONE);
        }
            
        
        // The type is recorded as accepted only after the sections are updated. The early return
        // above skips this.
        m_lLastSyncType = lSyncType;
    }
    
    /**
     * Shows the contact account options when contact sync is checked and permission is held. It
     * asks for permission first if it is missing.
     */
    protected void onSyncContactsChanged()
    {
        if ( App.useContact20() == false )
        {
            findViewById(R.id.SettingsClickableContactAccounts).setVisibility(View.GONE);
        }
        else
        {
            // While contact sync is checked without read and write permission, the method asks for
            // both and returns before enabling anything. A grant re-runs this method and then
            // re-reads accounts, because getAccounts skips contacts without READ_CONTACTS. A
            // denial unchecks the box.
            if ( m_cCheckBoxSyncAndroidContactsToPC.isChecked() )
            {
                // If sync is enabled, check permission
                if ( hasPermission(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}) == false )
                {
                    requestPermission
                    (
                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 
                        
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Re-run this method now that we have contact permission
                                onSyncContactsChanged();
                                
                                // Refresh the contact accounts now that we have some permission
                                getAccounts();
                                updateAccountButtons();
                            }
                        }, 
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Permission denied for read/write contacts, disable sync option
                                m_cCheckBoxSyncAndroidContactsToPC.setChecked(false);
                            }
                        } 
                    );
                    
                    return;
                }
                
                // With permission in hand, App.setDefaultAccounts runs and the contact options are
                // enabled.
                App.setDefaultAccounts(getContext());
                enableContactAccountsOptions(true);
            }
            else
            {
                enableContactAccountsOptions(false);
            }
        }
    }
    
    /**
     * Same permission flow as contacts. It also shows a one-time style warning when calendar sync
     * is switched on and moves alarm ringing when it is switched off.
     */
    protected void onSyncCalendarChanged()
    {
        if ( App.useCalendar20() == false )
        {
            findViewById(R.id.SettingsClickableCalendarAccounts).setVisibility(View.GONE);
        }
        else
        {
            if ( m_cCheckBoxSyncAndroidCalendarToPC.isChecked() )
            {
                // If sync is enabled, check permission
                if ( hasPermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}) == false )
                {
                    requestPermission
                    (
                        new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 
                        
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Re-run this method now that we have calendar permission
                                onSyncCalendarChanged();
                                
                                // Refresh the calendar accounts now that we have some permission
                                getAccounts();
                                updateAccountButtons();
                            }
                        }, 
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Permission denied for read/write calendar, disable sync option
                                m_cCheckBoxSyncAndroidCalendarToPC.setChecked(false);
                            }
                        } 
                    );
                    
                    return;
                }
                
                // The warning appears when the load-time value was 0. That value is not updated
                // during the session, so each re-check shows it again. OK moves alarm ringing to
                // the native calendar and then asks which alarms to ring; Cancel unchecks the box.
                if ( m_lCalendarSync == 0 )
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.native_calendar_sync_not_recommended);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            App.setPrefLong(SyncSettingsActivity.this.getContext(), "ringAlarmInNative"   , 1 );
                            App.setPrefLong(SyncSettingsActivity.this.getContext(), "calendarAlarmRing", 0 );

                            showSyncAlarmsPrompt();
                        }
                    });
                    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            m_cCheckBoxSyncAndroidCalendarToPC.setChecked(false);
                        }
                    });
                    builder.show();
                }
                
                // App.setDefaultAccounts runs and the calendar options are enabled right away,
                // even while the warning dialog is still open.
                App.setDefaultAccounts(getContext());
                enableCalendarAccountsOptions(true);

            }
            else
            {
                // Unchecking a sync that was on at load restores ringing to the app:
                // "ringAlarmInNative" 0 and "calendarAlarmRing" 1.
                if ( m_lCalendarSync == 1 )
                {
                    App.setPrefLong(getContext(), "ringAlarmInNative"   , 0 );
                    App.setPrefLong(getContext(), "calendarAlarmRing", 1 );
                }

                enableCalendarAccountsOptions(false);
            }
        }
    }
    
    /**
     * Reads the native contact and calendar accounts, each only with its read permission. It
     * rebuilds the selection arrays with just the default account checked. Any exception is logged
     * and ends the method.
     */
    protected void getAccounts()
    {
        try
        {
            long lCalendarId = 0;
            
            if ( hasPermission(new String[]{Manifest.permission.READ_CONTACTS}) == true )
            {
                // The phone account is checked before listing, so the list returned next reflects
                // that check.
                ContactsSync.checkForPhoneAccount(this);
                ArrayList<AndroidAccount> listAccounts = ContactsSync.getContactAccounts(this, true);
                m_accountsContacts = listAccounts.toArray(new AndroidAccount[listAccounts.size()]);
                m_iDefaultAccountIndexContacts = ContactsSync.getDefaultContactAccount(this, listAccounts);
            }
            else
            {
                Log.d(TAG, "getAccounts() failed to retrieve contact accounts, permission READ_CONTACTS not available");
                m_accountsContacts = null;
            }
            
            if ( hasPermission(new String[]{Manifest.permission.READ_CALENDAR}) == true )
            { 
                ArrayList<AndroidAccount> listAccounts = CalendarSync.getCalendarAccounts(this, false);
                m_accountsCalendar = listAccounts.toArray(new AndroidAccount[listAccounts.size()]);
                lCalendarId = CalendarSync.getDefaultCalendarId(this);
            }
            else
            {
                Log.d(TAG, "getAccounts() failed to retrieve calendar accounts, permission READ_CALENDAR not available");
                m_accountsCalendar = null;
            }
            
            // A fresh selection array is made with only the default contact account checked. The
            // "< iNumContacts" test guards an index past the end of the list.
            if ( this.m_accountsContacts != null )
            {
                int iNumContacts = this.m_accountsContacts.length;
                this.m_bSelectedAccountsContacts = new boolean[iNumContacts];
    
                for (int i = 0; i < iNumContacts; i ++)
                {
                    this.m_bSelectedAccountsContacts[i] = false;
                }    
                
                if ( this.m_iDefaultAccountIndexContacts < iNumContacts )
                {
                    this.m_bSelectedAccountsContacts[this.m_iDefaultAccountIndexContacts] = true;
                }
            }
            
            // Every calendar whose id equals the default id is checked. The last such calendar
            // becomes the default index. When none matches, nothing is checked and the default
            // index keeps its previous value.
            if ( this.m_accountsCalendar != null )
            {
                int iNumCalendar = this.m_accountsCalendar.length;
                this.m_bSelectedAccountsCalendar = new boolean[iNumCalendar];
    
                for (int i = 0; i < iNumCalendar; i ++)
                {
                    if ( this.m_accountsCalendar[i].m_lID == lCalendarId )
                    {
                        this.m_bSelectedAccountsCalendar[i] = true;
                        this.m_iDefaultAccountIndexCalendar = i;
                    }
                    else
                        this.m_bSelectedAccountsCalendar[i] = false;
                }
            }
            
            // Account type info supplies the icons and type names for the account dialogs. It is
            // only read on SDK 5 and later.
            if ( App.GetSdkVersion() >= 5 )
                m_arrayAccountTypeInfo = OS20Helper.getAccountTypeInfo(getContext());
        }
        catch(Exception e)
        { Log.e(TAG, "getAccounts()", e); }
    }

    /**
     * Writes the display names of checked accounts, joined by ", ", as each account row's
     * description. For example, checks [true,false,true] over A, B, C give "A, C", and no checks
     * give an empty string. Each selection array must be the same length as its account array.
     */
    protected void updateAccountButtons()
    {
        if ( m_bSelectedAccountsContacts != null )
        {
            String sAccounts = "";
            int iNumAccounts = m_bSelectedAccountsContacts.length;
            for (int i = 0;i < iNumAccounts;i++)
            {
                if ( m_bSelectedAccountsContacts[i] == true )
                {
                    if ( sAccounts.length() > 0 )
                        sAccounts += ", ";
                    
                    sAccounts += m_accountsContacts[i].m_sDisplayName;
                }
            }
            
            ((SettingsClickable)findViewById(R.id.SettingsClickableContactAccounts)).setDescription(sAccounts);
        }
        
        if ( this.m_bSelectedAccountsCalendar != null )
        {
            String sAccounts = "";
            int iNumAccounts = this.m_bSelectedAccountsCalendar.length;
            
            for (int i = 0;i < iNumAccounts;i++)
            {
                if ( this.m_bSelectedAccountsCalendar[i] == true )
                {
                    if ( sAccounts.length() > 0 )
                        sAccounts += ", ";
                    sAccounts += m_accountsCalendar[i].m_sDisplayName;
                }
            }
            
            ((SettingsClickable)findViewById(R.id.SettingsClickableCalendarAccounts)).setDescription(sAccounts);
        }
        
    }
    
    /**
     * Opens the wireless settings screen.
     */
    protected void onWirelessSettings()
    {
        Intent intent = new Intent(this, WirelessSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the cloud settings screen.
     */
    protected void onCloudSettings()
    {
        Intent intent = new Intent(this, CloudSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the Wi-Fi settings screen, also reached by long-pressing the spinner on type 3.
     */
    protected void onWifiSettings()
    {
        Intent intent = new Intent(this, WifiSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the same screen as the wizard, but without the wizard extra.
     */
    protected void onPlanPlusSettings()
    {
        Intent intent = new Intent(this, PlanPlusSyncSettingsActivity.class);
        startActivity(intent);
    }

    protected void onPlanPlusWizard()
    {
        Intent intent = new Intent(this, PlanPlusSyncSettingsActivity.class);
        // The same activity, with "extraIsWizard" set to true.
        intent.putExtra("extraIsWizard", true);
        startActivity(intent);
    }

    /**
     * The account row is required by this code. The category, notes and birthday rows are each
     * optional.
     */
    protected void enableContactAccountsOptions(boolean bEnable)
    {
        findViewById(R.id.SettingsClickableContactAccounts).setEnabled(bEnable);
        if ( findViewById(R.id.SettingsClickableContactCategories) != null )
            findViewById(R.id.SettingsClickableContactCategories).setEnabled(bEnable);
        if ( findViewById(R.id.CheckBoxSyncContactNotes) != null )
            findViewById(R.id.CheckBoxSyncContactNotes).setEnabled(bEnable);
        if ( findViewById(R.id.CheckBoxSyncContactBirthdayAnniversary) != null )
            findViewById(R.id.CheckBoxSyncContactBirthdayAnniversary).setEnabled(bEnable);
    }

    /**
     * The calendar account row is required. The categories row is optional.
     */
    protected void enableCalendarAccountsOptions(boolean bEnable)
    {
        findViewById(R.id.SettingsClickableCalendarAccounts).setEnabled(bEnable);
        if ( findViewById(R.id.SettingsClickableCalendarCategories) != null )
            findViewById(R.id.SettingsClickableCalendarCategories).setEnabled(bEnable);
    }

    /**
     * Opens the category picker preset with the contact categories that currently sync for the
     * first checked account.
     */
    protected void onContactCategories()
    {
        ArrayList<Long> arrayCategories = new ArrayList<Long>();
        
        Intent intent = new Intent(getContext(), CategoryListActivity.class);
        intent.putExtra("extraMultiPicker", true);
        intent.putExtra("extraShowNoCategory", true);
        
        // Only the first checked account's name is used. It stays null when none is checked, in
        // which case only unbound categories count below.
        String sAccountName = null;
        int iNumAccounts = ( this.m_accountsContacts != null ) ? this.m_accountsContacts.length : 0;
        for (int i = 0;i < iNumAccounts;i++)
        {
            if ( m_bSelectedAccountsContacts[i] == true )
            {
                sAccountName = this.m_accountsContacts[i].m_sAccountName;
                break;
            }
        }
        
        // For category type 1, column 0 is the category id and column 3 is the account name the
        // category is bound to.
        Cursor cursor = App.DB.getCategoryCursor(1, null, null, null, false, true);
        boolean bAllCategoriesAdded = true;
        if ( cursor != null )
        {
            boolean bMoved = cursor.moveToFirst();
            while( bMoved )
            {
                long lCategoryId = cursor.getLong(0);
                String sAccount = cursor.getString(3);

                // A category counts as synced when its account is empty or matches the selected
                // name, ignoring case. The "-" value that onUpdateContactCategories writes fails
                // these tests for any other account name.
                if (    sAccount == null 
                     || sAccount.length() == 0 
                     || sAccount.equalsIgnoreCase(sAccountName) == true )
                {
                    arrayCategories.add(lCategoryId);
                }
                else
                {
                    bAllCategoriesAdded = false;
                }

                bMoved = cursor.moveToNext();
            }
            
            cursor.close();
            cursor = null;
        }
        
        // If every category counted, only "extraInputAllSelected" is sent. Otherwise the counted
        // ids are sent, for example categories 1(""), 2("n1") and 3("n2") with n1 selected send
        // {1,2}. If none counted, no selection extra is sent.
        if ( bAllCategoriesAdded == true )
        {
            intent.putExtra("extraInputAllSelected", true);
        }
        else
        {
            int iNumCategories = arrayCategories.size();
            if ( iNumCategories > 0 )
            {
                long[] iSelected = new long[iNumCategories];
                int i = 0;
                for (i = 0;i < iNumCategories;i++)
                    iSelected[i] = arrayCategories.get(i).longValue();
                intent.putExtra("extraInputSelectedCategories", iSelected);
            }
        }
        
        startActivityForResult(intent, ACTIVITY_CONTACT_CATEGORIES);
    }

    /**
     * Calendar version of the preset picker. Column 9 holds the category's calendar id, where 0
     * means any calendar.
     */
    protected void onCalendarCategories()
    {
        ArrayList<Long> arrayCategories = new ArrayList<Long>();
        
        Intent intent = new Intent(getContext(), CategoryListActivity.class);
        intent.putExtra("extraMultiPicker", true);
        intent.putExtra("extraShowNoCategory", true);
        
        // Stays 0 when no calendar is checked, and then only categories with calendar id 0 count.
        long lCalendarId = 0;
        int iNumAccounts = this.m_accountsCalendar.length;
        for (int i = 0;i < iNumAccounts;i++)
        {
            if ( m_bSelectedAccountsCalendar[i] == true )
            {
                lCalendarId = this.m_accountsCalendar[i].m_lID;
                break;
            }
        }

        Cursor cursor = App.DB.getCategoryCursor(2, null, null, null, false, true);
        boolean bAllCategoriesAdded = true;
        if ( cursor != null )
        {
            boolean bMoved = cursor.moveToFirst();
            while( bMoved )
            {
                long lCategoryId = cursor.getLong(0);
                long lCalendar = cursor.getLong(9);

                // Calendar id 0 counts for every calendar. The -1 written by
                // onUpdateCalendarCategories only counts if the selected id is also -1.
                if (    lCalendar == 0 
                     || (lCalendar == lCalendarId) )
                {
                    arrayCategories.add(lCategoryId);
                }
                else
                {
                    bAllCategoriesAdded = false;
                }

                bMoved = cursor.moveToNext();
            }
            
            cursor.close();
            cursor = null;
        }
        
        if ( bAllCategoriesAdded == true )
        {
            intent.putExtra("extraInputAllSelected", true);
        }
        else
        {
            int iNumCategories = arrayCategories.size();
            if ( iNumCategories > 0 )
            {
                long[] iSelected = new long[iNumCategories];
                int i = 0;
                for (i = 0;i < iNumCategories;i++)
                    iSelected[i] = arrayCategories.get(i).longValue();
                intent.putExtra("extraInputSelectedCategories", iSelected);
            }
        }
        
        startActivityForResult(intent, ACTIVITY_CALENDAR_CATEGORIES);
    }

    /**
     * Builds the description for category type 1 (contacts) or 2 (calendar). It uses the same
     * inclusion rules as the pickers, applied to the first checked account.
     */
    protected void setSelectedCategoriesString(int iCategoryType)
    {
        SettingsClickable SettingsClickableCategories = null;

        String sCategoryList = null;
        String sAccountNameSelected = null;
        long lCalendarSelected = 0;
        
        if ( iCategoryType == 1 )
        {
            SettingsClickableCategories = (SettingsClickable)findViewById(R.id.SettingsClickableContactCategories);
            if ( m_accountsContacts != null )
            {
                int iNumAccounts = m_accountsContacts.length;
                for (int i = 0;i < iNumAccounts;i++)
                {
                    if ( m_bSelectedAccountsContacts[i] == true )
                    {
                        sAccountNameSelected = m_accountsContacts[i].m_sAccountName;
                        break;
                    }
                }
            }
        }
        else if ( iCategoryType == 2 )
        {
            SettingsClickableCategories = ((SettingsClickable)findViewById(R.id.SettingsClickableCalendarCategories));
            if ( m_accountsCalendar != null )
            {
                int iNumAccounts = m_accountsCalendar.length;
                for (int i = 0;i < iNumAccounts;i++)
                {
                    if ( m_bSelectedAccountsCalendar[i] == true )
                    {
                        lCalendarSelected = m_accountsCalendar[i].m_lID;
                        break;
                    }
                }
            }
        }
        
        Cursor cursorCategories = null;
        if ( App.DB != null )
            cursorCategories = App.DB.getCategoryCursor(iCategoryType, null, null, "specialCode DESC, clxcategory COLLATE NOCASE", false, true);
        
        boolean bAllCategoriesAdded = true;
        if ( cursorCategories != null )
        {
            boolean bMoved = cursorCategories.moveToFirst();
            while( bMoved )
            {
                String sCategory = cursorCategories.getString(1);
                boolean bIsSelected = false;
                
                String sAccount = null;
                long lCalendar = 0;

                // Only the column relevant to the type is read: 3 for the contact account name, 9
                // for the calendar id.
                if ( iCategoryType == 1 )
                {
                    sAccount = cursorCategories.getString(3);
                }
                else if ( iCategoryType == 2 )
                {
                    lCalendar = cursorCategories.getLong(9);
                }

                if ( iCategoryType == 1 )
                {
                    if (    sAccount == null 
                         || sAccount.length() == 0 
                         || sAccount.equalsIgnoreCase(sAccountNameSelected) == true )
                    {
                        bIsSelected = true;
                    }
                }
                else if ( iCategoryType == 2 )
                {
                    if ( lCalendar == lCalendarSelected || lCalendar == 0 )
                        bIsSelected = true;
                }
                
                if ( bIsSelected == true )
                {
                    // Names are joined with ", ". The first name starts the list, so there is no
                    // leading separator.
                    if ( sCategoryList == null )
                    {
                        sCategoryList = sCategory;
                    }
                    else
                    {
                        sCategoryList += ", " + sCategory;
                    }
                }
                else
                {
                    bAllCategoriesAdded = false;
                }
                
                bMoved = cursorCategories.moveToNext();
            }
            
            cursorCategories.close();
            cursorCategories = null;
        }
        
        // With every category included, which is also the case for zero categories or no database,
        // the text is all_categories. With none included it is no_categories. Otherwise it is the
        // joined names.
        if ( bAllCategoriesAdded == true )
            sCategoryList = getContext().getString(R.string.all_categories);
        else if ( sCategoryList == null )
            sCategoryList = getContext().getString(R.string.no_categories);
        
        SettingsClickableCategories.setDescription(sCategoryList);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // The base class handles the result first.
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) 
        {
            case ACTIVITY_CONTACT_CATEGORIES:
            {
                // Only a RESULT_OK with data updates categories. A cancel changes nothing.
                if ( (data != null) && (resultCode == RESULT_OK) )
                {
                    onUpdateContactCategories(data);
                }
                break;
            }
            
            case ACTIVITY_CALENDAR_CATEGORIES:
            {
                if ( (data != null) && (resultCode == RESULT_OK) )
                {
                    onUpdateCalendarCategories(data);
                }
                break;
            }
        }
    }


    /**
     * Stores the picker's contact category choice for the first checked account. "All" clears
     * every category's binding, and a partial choice excludes then re-includes.
     */
    protected void onUpdateContactCategories(Intent data) 
    {
        ContentValues cv = new ContentValues();
        
        long[] laCategoryIds = data.getLongArrayExtra("extraCategoryIds");
        boolean bAllCategories = data.getBooleanExtra("extraAllCategories", false);
        // The picker must return either an id array or the all flag. With neither, nothing
        // changes.
        if ( laCategoryIds == null && bAllCategories == false )
            return;
        
        String sAccountNameSelected = null;
        int iNumAccounts = this.m_accountsContacts.length;
        for (int i = 0;i < iNumAccounts;i++)
        {
            if ( m_bSelectedAccountsContacts[i] == true )
            {
                sAccountNameSelected = this.m_accountsContacts[i].m_sAccountName;
                break;
            }
        }

        // All category updates below run in one transaction, which closes before the description
        // refresh.
        App.DB.beginTransaction("onUpdateContactCategories()");
        
        // "All" sets accountName and accountType to "" on every contact category, which makes each
        // one count for any account.
        if ( bAllCategories == true )
        {
            cv.clear();
            cv.put("accountName", "");
            cv.put("accountType", "");

            Cursor cursor = App.DB.getCategoryCursor(1, null, null, null, false, true);
            if ( cursor != null )
            {
                boolean bMoved = cursor.moveToFirst();
                while( bMoved )
                {
                    long lID = cursor.getLong(0);
                    App.DB.updateCategory(lID, cv);
                    bMoved = cursor.moveToNext();
                }
                
                cursor.close();
                cursor = null;
            }
        }
        else
        {
            // First every category currently counted for this account is marked "-". Categories
            // bound to other accounts are left alone. The returned ids are then reset to "". The
            // order matters: for 1(""), 2("n1"), 3("n2") with n1 selected and {2} returned, 1 and
            // 2 become "-", then 2 becomes "", and 3 stays "n2".
            cv.clear();
            cv.put("accountName", "-");
            cv.put("accountType", "-");

            Cursor cursor = App.DB.getCategoryCursor(1, null, null, null, false, true);
            if ( cursor != null )
            {
                boolean bMoved = cursor.moveToFirst();
                while( bMoved )
                {
                    String sAccount = cursor.getString(3);

                    if (    sAccount == null 
                         || sAccount.length() == 0 
                         || sAccount.equalsIgnoreCase(sAccountNameSelected) == true )
                    {
                        long lID = cursor.getLong(0);
                        App.DB.updateCategory(lID, cv);
                    }
                    bMoved = cursor.moveToNext();
                }
                
                cursor.close();
                cursor = null;
            }
            
            if ( laCategoryIds != null )
            {
                if ( laCategoryIds.length > 0 )
                {
                    cv.clear();
                    cv.put("accountName", "");
                    cv.put("accountType", "");
                    for( long lID: laCategoryIds )
                    {
                        App.DB.updateCategory(lID, cv);
                    }
                }
            }
        }
        
        App.DB.endTransaction();

        // The description is refreshed from the updated rows.
        setSelectedCategoriesString(1);
    }

    /**
     * Calendar version of the same update. It writes accountCalendarId 0 to include a category
     * everywhere and -1 to exclude it.
     */
    protected void onUpdateCalendarCategories(Intent data) 
    {
        ContentValues cv = new ContentValues();
        
        long[] laCategoryIds = data.getLongArrayExtra("extraCategoryIds");
        boolean bAllCategories = data.getBooleanExtra("extraAllCategories", false);
        if ( laCategoryIds == null && bAllCategories == false )
            return;
        
        // The first checked calendar's id is used, or 0 when none is checked.
        long lCalendarSelected = 0;
        int iNumCalendars = this.m_accountsCalendar.length;
        for (int i = 0;i < iNumCalendars;i++)
        {
            if ( m_bSelectedAccountsCalendar[i] == true )
            {
                lCalendarSelected = this.m_accountsCalendar[i].m_lID;
                break;
            }
        }

        App.DB.beginTransaction("onUpdateCalendarCategories()");

        // "All" sets accountCalendarId to 0 on every calendar category.
        if ( bAllCategories == true )
        {
            cv.clear();
            cv.put("accountCalendarId", 0);
            
            Cursor cursor = App.DB.getCategoryCursor(2, null, null, null, false, true);
            if ( cursor != null )
            {
                boolean bMoved = cursor.moveToFirst();
                while( bMoved )
                {
                    long lID = cursor.getLong(0);
                    App.DB.updateCategory(lID, cv);
                    bMoved = cursor.moveToNext();
                }
                
                cursor.close();
                cursor = null;
            }
        }
        else
        {
            // Categories counted for this calendar (id 0 or the selected id) are first set to -1,
            // then the returned ids are set back to 0. Categories bound to other calendars are
            // left unchanged.
            cv.clear();
            cv.put("accountCalendarId", -1);
            
            Cursor cursor = App.DB.getCategoryCursor(2, null, null, null, false, true);
            if ( cursor != null )
            {
                boolean bMoved = cursor.moveToFirst();
                while( bMoved )
                {
                    long lCalendar = cursor.getLong(9);
                    if (    lCalendar == 0 
                         || lCalendar == lCalendarSelected )
                    {
                        long lID = cursor.getLong(0);
                        App.DB.updateCategory(lID, cv);
                    }
                    bMoved = cursor.moveToNext();
                }
                
                cursor.close();
                cursor = null;
            }
            
            if ( laCategoryIds != null )
            {
                if ( laCategoryIds.length > 0 )
                {
                    cv.clear();
                    cv.put("accountCalendarId", 0);

                    for( long lID: laCategoryIds )
                    {
                        App.DB.updateCategory(lID, cv);
                    }
                }
            }
        }

        App.DB.endTransaction();

        setSelectedCategoriesString(2);
    }
    
    /**
     * Builds dialog options without record counts.
     */
    protected GenericOption[] AccountsToGenericOption(AndroidAccount[] arrayaccounts)
    {
        return AccountsToGenericOption(arrayaccounts, false);
    }
    
    /**
     * Turns accounts into dialog options whose id is the array index, so a dialog result maps
     * straight back to the same index in the account and selection arrays. It returns null when
     * there are no accounts or no type info, which includes SDK below 5.
     */
    protected GenericOption[] AccountsToGenericOption(AndroidAccount[] arrayaccounts, boolean bAddCount)
    {
        if ( m_arrayAccountTypeInfo == null && App.GetSdkVersion() >= 5 )
            m_arrayAccountTypeInfo = OS20Helper.getAccountTypeInfo(getContext());

        GenericOption[] arrayResult = null;
        if ( arrayaccounts == null || m_arrayAccountTypeInfo == null )
            return arrayResult;
        
        OS20Helper.AccountTypeInfo accountTypeInfo = null;
        
        int iNumEntries = arrayaccounts.length;
        arrayResult = new GenericOption[iNumEntries];

        for (int i = 0;i < iNumEntries;i++)
        {
            accountTypeInfo = null;
            // The first type whose name equals the account type, ignoring case, supplies the icon
            // and subtitle.
            for ( OS20Helper.AccountTypeInfo type: m_arrayAccountTypeInfo )
            {
                if ( type.Type.equalsIgnoreCase(arrayaccounts[i].m_sAccountType) == true )
                {
                    accountTypeInfo = type;
                    break;
                }
            }
            
            // Each option is labelled with the account's display name, and its subtitle defaults
            // to empty rather than null.
            arrayResult[i] = new GenericOption(i, arrayaccounts[i].m_sDisplayName);
            if ( accountTypeInfo != null )
            {
                arrayResult[i].m_cIconDrawable = accountTypeInfo.Icon;
                arrayResult[i].m_sSelection = accountTypeInfo.Name;
                if ( arrayResult[i].m_sSelection == null )
                    arrayResult[i].m_sSelection = "";
                
                // With counts, the subtitle becomes the name_record_count template filled with the
                // current subtitle and the record count. For example, "X" with 42 records passes
                // "X" and "42".
                if ( bAddCount == true )
                {
                    arrayResult[i].m_sSelection = Utility.getString(
                            getString(R.string.name_record_count), 
                            arrayResult[i].m_sSelection, 
                            Long.toString(arrayaccounts[i].m_lRecordCount));
                }
            }
            else
            {
                // For an account with no matching type, the subtitle repeats the label only when
                // the label equals the phone account name. Otherwise it is empty.
                if (arrayResult[i].m_sLabel.equals(getContext().getString(R.string.phone_account_name)) == true)
                    arrayResult[i].m_sSelection = arrayResult[i].m_sLabel;
                
                if ( arrayResult[i].m_sSelection == null )
                    arrayResult[i].m_sSelection = "";
                
                if ( bAddCount == true )
                {
                    arrayResult[i].m_sSelection = Utility.getString(
                            getString(R.string.name_record_count), 
                            arrayResult[i].m_sSelection, 
                            Long.toString(arrayaccounts[i].m_lRecordCount));
                }
            }
        }
        
        return arrayResult;
    }

    /**
     * Opens the system development settings. If no activity handles the action, the error is
     * logged and a short toast is shown.
     */
    protected void onUsbDebugSocketSettings()
    {
        try
        {
            Intent intentApplicationHelp = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            startActivity(intentApplicationHelp);
        }
        catch(Exception e)
        { 
            Log.e(TAG, "onUsbDebugSocketSettings()", e);
            Toast.makeText(getContext(), R.string.unable_to_open_app, Toast.LENGTH_SHORT).show();
        }
    }

    /** Bluetooth device entry for the device spinner */
    protected class ClxBluetoothDevice
    {
        /**
         * Name is shown to the user; it is the None text, the device name, or the stored name plus
         * a not-in-range tag.
         */
        public String Name = null;
        /**
         * Address is null only for the None entry. saveSettings stores it as
         * "bluetoothDeviceAddress".
         */
        public String Address = null;
        /**
         * Returns Name, so any view that renders this object with toString shows the device name.
         */
        public String toString()
        {
            return Name;
        }
    }

    /**
     * Rebuilds the Bluetooth spinner: a None entry, then bonded devices, then possibly a
     * placeholder. It selects the bonded device whose address matches the stored one, or None.
     */
    protected void addBluetoothDevices()
    {
        if ( m_cSpinnerBluetooth == null )
            return;

        
        BluetoothAdapterHelper blueToothAdapter = BluetoothAdapterHelper.getDefaultAdapter();
        // The method returns before touching the spinner when Bluetooth is unsupported, so the
        // spinner keeps its old items.
        if ( DejaLink.isBluetoothSupported( getContext() ) == false )
            return;
        
        ClxBluetoothDevice     clxBluetoothDeviceSelected = null;
        ArrayList<BluetoothDeviceHelper> setBondedDevices = null;
        m_cSpinnerBluetooth.clearOptions();
        
        setBondedDevices = blueToothAdapter.getBondedDevices();
        
        // The None entry is always first and is the fallback selection.
        ClxBluetoothDevice     clxBluetoothDevice = new ClxBluetoothDevice();
        clxBluetoothDevice.Name = getContext().getString(R.string.None);
        clxBluetoothDevice.Address = null;
        m_cSpinnerBluetooth.addOption(clxBluetoothDevice);
        ClxBluetoothDevice     clxBluetoothDeviceNone = clxBluetoothDevice;
        
        BluetoothDeviceHelper device = null;
        for ( int i = 0;i < setBondedDevices.size();i++ )
        {
            device = setBondedDevices.get(i);
            if ( device != null )
            {
                clxBluetoothDevice = new ClxBluetoothDevice();
                clxBluetoothDevice.Name = device.getName();
                clxBluetoothDevice.Address = device.getAddress();
                Log.d(TAG, "addBluetoothDevices() " + clxBluetoothDevice.Name + " (" + clxBluetoothDevice.Address + ")");
                // The address is matched ignoring case. With no stored address,
                // equalsIgnoreCase(null) returns false, so no bonded device is preselected.
                if ( clxBluetoothDevice.Address.equalsIgnoreCase(m_sBluetoothDeviceAddress) )
                    clxBluetoothDeviceSelected = clxBluetoothDevice;

                m_cSpinnerBluetooth.addOption(clxBluetoothDevice);
            }
        }
        
        // A stored address that is not among the bonded devices is listed as the stored name plus
        // bluetooth_device_not_in_range_tag. The placeholder is listed but not selected; None is
        // selected instead.
        if ( clxBluetoothDeviceSelected == null )
        {
            if ( m_sBluetoothDeviceAddress != null && m_sBluetoothDeviceAddress.length() > 0 )
            {
                clxBluetoothDevice = new ClxBluetoothDevice();
                clxBluetoothDevice.Name = m_sBluetoothDeviceName + " " + getContext().getString(R.string.bluetooth_device_not_in_range_tag);
                clxBluetoothDevice.Address = m_sBluetoothDeviceAddress;
                m_cSpinnerBluetooth.addOption(clxBluetoothDevice);
            }
        }
        
        if ( clxBluetoothDeviceSelected != null )
        {
            m_cSpinnerBluetooth.setSelection(clxBluetoothDeviceSelected);
        }
        else
        {
            m_cSpinnerBluetooth.setSelection(clxBluetoothDeviceNone);
        }
    }

    /**
     * Lets the user pick one native contact account, shown with record counts, and delete its
     * contacts after a yes/no warning.
     */
    protected void onDeleteNativeContacts()
    {
        // Without read and write contact permission the method asks for both and returns. A grant
        // re-runs it; no denial handler is passed.
        if ( hasPermission(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}) == false )
        {
            requestPermission
            (
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 
                
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Re-run this method now that we have contact permission
                        onDeleteNativeContacts();
                    }
                }
            );
            return;
        }
        
        // Accounts with counts are read once per activity and cached. A successful deletion sets
        // the cached count to 0, so a later dialog shows 0 for that account.
        if ( m_accountsContactsWithCounts == null )
        {
            ContactsSync.checkForPhoneAccount(getContext());
            ArrayList<AndroidAccount> listAccounts = ContactsSync.getContactAccounts(getContext(), false, true);
            m_accountsContactsWithCounts = listAccounts.toArray(new AndroidAccount[listAccounts.size()]);
        }
        // The dialog opens with nothing preselected (-1). Option ids are array indices, so
        // iFirstSelectedIndex indexes the cached array directly, and a negative index means
        // nothing was picked.
        showGenericSelection(AccountsToGenericOption(m_accountsContactsWithCounts, true), -1, false, new SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> selection, boolean[] aiSelections, final int iFirstSelectedIndex)
            {
                if ( iFirstSelectedIndex >= 0 )
                {
                    showYesNoPrompt(
                            getString(R.string.delete_native_data_warning), 
                            new OnClickListener()
                            {
                                @Override
                                public void onClick(View v) 
                                {
                                    onDeleteNativeContactAccount( m_accountsContactsWithCounts[iFirstSelectedIndex] );
                                }
                            }, 
                            null);
                }
            }
            
            @Override
            public void onCancel()
            {
            }
        });
    }
    
    /**
     * Calendar version: pick one native calendar account with counts and delete its events after a
     * warning.
     */
    protected void onDeleteNativeCalendar()
    {
        // Without read and write calendar permission the method asks for both and returns,
        // re-running only on a grant.
        if ( hasPermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}) == false )
        {
            requestPermission
            (
                new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 
                
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Re-run this method now that we have calendar permission
                        onDeleteNativeCalendar();
                    }
                }
            );
            return;
        }
        
        // Calendar accounts with counts are read once and cached, the same as for contacts.
        if ( m_accountsCalendarWithCounts == null )
        {
            ArrayList<AndroidAccount> listAccounts = CalendarSync.getCalendarAccounts(getContext(), true, true);
            m_accountsCalendarWithCounts = listAccounts.toArray(new AndroidAccount[listAccounts.size()]);
        }
        showGenericSelection(AccountsToGenericOption(m_accountsCalendarWithCounts, true), -1, false, new SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> selection, boolean[] aiSelections, final int iFirstSelectedIndex)
            {
                if ( iFirstSelectedIndex >= 0 )
                {
                    showYesNoPrompt(
                            getString(R.string.delete_native_data_warning), 
                            new OnClickListener()
                            {
                                @Override
                                public void onClick(View v) 
                                {
                                    onDeleteNativeCalendarAccount( m_accountsCalendarWithCounts[iFirstSelectedIndex] );
                                }
                            }, 
                            null);
                }
            }
            
            @Override
            public void onCancel()
            {
            }
        });
    }
    
    /**
     * Deletes all native contacts of one account on a worker thread, with a cancellable progress
     * dialog. On success it unlinks the app's contact rows from that account.
     */
    protected void onDeleteNativeContactAccount(final AndroidAccount account)
    {
        if ( account == null )
            return;
        
        // Exchange not supported for deletion
        if ( account.m_sAccountType.equalsIgnoreCase("com.android.exchange") )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.unable_to_delete_exchange_records);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
            return;
        }

        // Reset before the worker starts, so a cancel from an earlier run does not stop this one.
        m_bCancelDeleteNative = false;
        final DejaLink.GenericProgressCallback cbGenericProgress = new DejaLink.GenericProgressCallback()
        {
            @Override
            public boolean onProgress(String sStatus, final int iPercentComplete, int lIndex, int lMaxIndex)
            {
                // Progress arrives on the worker thread started below, so the dialog update is
                // posted through m_handler. Returning false once the user cancels tells the purge
                // to stop.
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateGenericProgress(getString(R.string.deleting_contacts), iPercentComplete);
                    }
                });
                
                return (m_bCancelDeleteNative == false);
            }

            @Override
            public void onComplete()
            {
                // Completion also arrives off the dialog's thread. It is posted, dismisses the
                // progress dialog and shows deletion_completed, and any failure is only logged.
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            dismissGenericProgress();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.deletion_completed);
                            builder.setPositiveButton(R.string.ok, null);
                            builder.show();
                        }
                        catch(Exception e)
                        { Log.e(TAG, "onDeleteNativeContactAccount() onComplete()", e); }
                    }
                });
            }
        };
            
        // The progress dialog's cancel only sets the flag. The worker stops at its next progress
        // callback.
        showGenericProgress(getString(R.string.deleting_contacts), 0, new ProgressCancelCallback()
        {
            @Override
            public void onCancel()
            {
                m_bCancelDeleteNative = true;
            }
        });
        
        (new Thread()
        {
            @Override
            public void run() 
            { 
                // Only when the purge reports success is the cached count zeroed and every app
                // contact row with this account name and type cleared of its account and "id", so
                // those rows no longer point at the deleted native records.
                if ( ContactsSync.newInstance(getContext(), null).purgeContactsByAccount(account.m_sAccountName, account.m_sAccountType, cbGenericProgress))
                {
                    account.m_lRecordCount = 0;
                    
                    // Clear android id and account in contact table
                    String sAndroidAccountNameExisting = account.m_sAccountName;
                    String sAndroidAccountTypeExisting = account.m_sAccountType;
                    
                    String[] sselArgs = new String[] {sAndroidAccountNameExisting, sAndroidAccountTypeExisting};
                    ContentValues cv = new ContentValues();
                    cv.put("androidAccountName", "");
                    cv.put("androidAccountType", "");
                    cv.put("id", "");
                    App.DB.updateContact("androidAccountName=? AND androidAccountType=?", sselArgs, cv);

                }
            } 
        }).start();
    }
    
    /**
     * Calendar version: deletes one account's native events on a worker thread with cancellable
     * progress.
     */
    protected void onDeleteNativeCalendarAccount(final AndroidAccount account)
    {
        if ( account == null )
            return;
        
        // Exchange not supported for deletion
        if ( account.m_sAccountType.equalsIgnoreCase("com.android.exchange") )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.unable_to_delete_exchange_records);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
            return;
        }

        // Reset before the worker starts, so an earlier cancel does not carry over.
        m_bCancelDeleteNative = false;
        final DejaLink.GenericProgressCallback cbGenericProgress = new DejaLink.GenericProgressCallback()
        {
            @Override
            public boolean onProgress(String sStatus, final int iPercentComplete, int lIndex, int lMaxIndex)
            {
                // Posted through m_handler for the same reason as in the contact version.
                // Returning false stops the purge after a cancel.
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateGenericProgress(getString(R.string.deleting_events), iPercentComplete);
                    }
                });
                
                return (m_bCancelDeleteNative == false);
            }

            @Override
            public void onComplete()
            {
                // Dismisses the progress dialog and reports completion on the posted thread,
                // logging any failure.
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            dismissGenericProgress();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.deletion_completed);
                            builder.setPositiveButton(R.string.ok, null);
                            builder.show();
                        }
                        catch(Exception e)
                        { Log.e(TAG, "OnDeleteNativeCalendarAccount() onComplete()", e); }
                    }
                });
            }
        };
            
        // Cancelling the dialog sets the flag that the progress callback returns negated.
        showGenericProgress(getString(R.string.deleting_events), 0, new ProgressCancelCallback()
        {
            @Override
            public void onCancel()
            {
                m_bCancelDeleteNative = true;
            }
        });
        
        (new Thread()
        {
            @Override
            public void run() 
            { 
                CalendarSync calendarSync = new CalendarSync(getContext(), null);
                // On success the cached count is zeroed, and both last-sync event markers are
                // reset to 0.
                if ( calendarSync.purgeEventsByAccount(account.m_sAccountName, account.m_sAccountType, cbGenericProgress) == true )
                {
                    account.m_lRecordCount = 0;
                    App.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);
                    App.setPrefLong("lastSyncToAndroidEvents", 0);
                }
            } 
        }).start();
    }

    /**
     * Asks where calendar alarms should ring and stores the answer in two preferences. Option 0 is
     * preselected.
     */
    protected void showSyncAlarmsPrompt()
    {
        RadioOption[] arrayOptions = new RadioOption[4];
        arrayOptions[0] = new RadioOption(0, getString(R.string.ring_alarms_with_native));
        arrayOptions[1] = new RadioOption(1, getString(R.string.ring_alarms_with_both  ));
        arrayOptions[2] = new RadioOption(2, getString(R.string.ring_alarms_with_self  ));
        arrayOptions[3] = new RadioOption(3, getString(R.string.never_ring));
        
        showRadioOptionPrompt(getString(R.string.enable_alarms), arrayOptions, 0, new OnRadioOptionPromptListener()
        {
            @Override
            public void onEditPrompt(RadioOption option, boolean bSelected)
            {
                // Only a selected, non-null option writes anything. Otherwise the preferences keep
                // the values the OK handler set before this prompt (native 1, app 0).
                if ( bSelected == true && option != null )
                {
                    boolean bRingNativeAndroid  = false;
                    boolean bRingAppAndroid     = false;
                    
                    // Option ids map to (native, app) ringing: 0 gives (1,0), 1 gives (1,1), 2
                    // gives (0,1) and 3 gives (0,0). Any other id would leave both false.
                    switch((int)option.ID)
                    {
                        case 0: 
                        {
                            bRingNativeAndroid   = true;
                            bRingAppAndroid      = false;
                            break;
                        }
                        
                        case 1: 
                        {
                            bRingNativeAndroid   = true;
                            bRingAppAndroid      = true;
                            break;
                        }
                        
                        case 2: 
                        {
                            bRingNativeAndroid   = false;
                            bRingAppAndroid      = true;
                            break;
                        }
                        
                        case 3: 
                        {
                            bRingNativeAndroid   = false;
                            bRingAppAndroid      = false;
                            break;
                        }
                    }
                    
                    // Both flags are stored as 1 or 0 in "ringAlarmInNative" and
                    // "calendarAlarmRing".
                    App.setPrefLong(getContext(), "ringAlarmInNative"  , bRingNativeAndroid?1:0 );
                    App.setPrefLong(getContext(), "calendarAlarmRing"   , bRingAppAndroid?1:0    );
                }
            }
        }
        );
    }
}
