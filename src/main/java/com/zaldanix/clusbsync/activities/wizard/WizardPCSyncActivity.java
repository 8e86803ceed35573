/*
 * Wizard step where the user picks one of eight sync methods. Each choice is kept as a number (1,
 * 2, 3, 5, 6, 7, 8 or 10), and that number decides which screen comes next. initializeView wires
 * each row so a tap checks its radio button. A single shared listener then keeps exactly one
 * option checked, runs the storage-permission and FCM side steps, and records the choice in
 * m_lSyncType. load restores that choice, from the "syncType" preference when nothing has been
 * picked this session. getSyncTypeFromUI turns the checked button into the number that
 * getIntentNext switches on and that fillIntentWithSettings passes on as the "syncType" extra.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.services.FirebaseMessageService;

import java.util.ArrayList;

public class WizardPCSyncActivity extends BaseWizardActivity
{
    public static final String TAG = "WizardPCSyncActivity";

    /**
     * Holds all eight option buttons in the order they are added in initializeView.
     * uncheckAllButtons walks this list, so a button left out would never be cleared when another
     * is picked.
     */
    protected ArrayList<RadioButton>m_arrayRadioButtons = new ArrayList<RadioButton>();

    // Sync type selected in the UI, used when the settings are loaded again
    private long m_lSyncType = -1;

    @Override
    protected void initializeView()
    {
        super.initializeView();

        // Android requires window features to be requested before any content is added, so this
        // has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard_pcsync);

        // The list has to be filled after setContentView, because findViewById only finds these
        // buttons once the layout is inflated.
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionUsb));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionWifi));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionWireless));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionNoPC));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud));
        m_arrayRadioButtons.add((RadioButton)findViewById(R.id.RadioButtonOptionUsbPacket));

        // Each row layout checks its own radio button, so a tap anywhere in the row selects the
        // option, and the shared listener below then runs as if the button itself had been tapped.
        findViewById(R.id.RelativeLayoutOptionUsb).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { ((RadioButton)findViewById(R.id.RadioButtonOptionUsb)).setChecked(true); }
        });

        findViewById(R.id.RelativeLayoutOptionWifi).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { ((RadioButton)findViewById(R.id.RadioButtonOptionWifi)).setChecked(true); }
        });

        findViewById(R.id.RelativeLayoutOptionWireless).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { ((RadioButton)findViewById(R.id.RadioButtonOptionWireless)).setChecked(true); }
        });

        findViewById(R.id.RelativeLayoutOptionDejaConnect).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { ((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect)).setChecked(true); }
        });

        findViewById(R.id.RelativeLayoutOptionNoPC).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { ((RadioButton)findViewById(R.id.RadioButtonOptionNoPC)).setChecked(true); }
        });

        findViewById(R.id.RelativeLayoutOptionBluetooth).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { ((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth)).setChecked(true); }
        });

        findViewById(R.id.RelativeLayoutOptionDejaCloud).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud)).setChecked(true);
            }
        });

        findViewById(R.id.RelativeLayoutOptionUsbPacket).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { ((RadioButton)findViewById(R.id.RadioButtonOptionUsbPacket)).setChecked(true); }
        });

        // Runs for both check and uncheck events on all eight buttons. Calling setChecked from
        // inside it fires it again for the affected button.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
            {
                // If the RadioButtonOptionDejaConnect option is checked when
                // App.isDejaConnectSupported() is false, a dialog is shown and the button is
                // unchecked again. That setChecked(false) re-enters this listener with isChecked
                // false, which refreshes the Next button.
                if ( (buttonView.getId() == R.id.RadioButtonOptionDejaConnect) && (App.isDejaConnectSupported() == false) && (isChecked) )
                {
                    AlertDialog.Builder builderAlert = new AlertDialog.Builder(getContext());
                    builderAlert.setTitle(R.string.app_name);
                    builderAlert.setMessage(R.string.dejaconnect_not_supported);
                    builderAlert.setPositiveButton(R.string.ok, null);
                    builderAlert.show();

                    buttonView.setChecked(false);
                    return;
                }

                // If they are trying to select the USB sync while the app uses local storage
                //  then we need to move it to the SD Card (this will prompt them for SD Card access)
                if ( (buttonView.getId() == R.id.RadioButtonOptionUsb) && (isChecked) )
                {
                    // Check to see if we have not moved the DB file to SD Card
                    if ( (App.useLocalStorageForApp(getContext())) && (!hasPermissionForDBMove()) )
                    {
                        // The permission result decides what happens. If it is granted, the app
                        // moves to SD card storage, clears every button and forces sync type 1.
                        // loadSyncType then re-checks USB, which fires this listener again, and
                        // the choice is saved to the "syncType" preference.
                        requestPermissionForDBMove(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                App.moveAppToSDCardStorage(getContext());
                                uncheckAllButtons(null);

                                // store it for UI Loading
                                m_lSyncType = 1;
                                loadSyncType(m_lSyncType);
                                App.setPrefLong("syncType", m_lSyncType);
                            }
                        }, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // If permission is denied, the USB button is unchecked and the
                                // user is told that SD card access is needed.
                                if ( buttonView != null )
                                    buttonView.setChecked(false);

                                showSDCardRequiredButDenied();
                            }
                        });
                        // Skips the shared handling below while the permission request is pending.
                        // The outcome is applied only by the two runnables above.
                        return;
                    }
                }

                // The buttons are made exclusive by hand: checking one clears the other seven.
                if ( isChecked )
                    uncheckAllButtons(buttonView);

                verifyNextButton();

                // store it for UI Loading
                if ( isChecked )
                    m_lSyncType = getSyncTypeFromUI();

                // m_lSyncType changes only on check events, so during an uncheck it still holds
                // the last chosen type. For type 10 with FCM off, FCM is enabled, "useFCM" is
                // stored as true only if enabling succeeded, and a token is requested with a
                // callback that ignores the result.
                if ( (m_lSyncType == 10) && (App.isFCMEnabled(getContext()) == false) )
                {
                    if (FirebaseMessageService.enableFCM(getContext(), true))
                    {
                        App.setPrefBool(getContext(), "useFCM", true);

                        // Request the FCM token
                        FirebaseMessageService.getToken(getContext(), new FirebaseMessageService.TokenResultCallback()
                        {
                            @Override
                            public void onTokenResult(String strToken)
                            {

                            }
                        });
                    }
                }

                updateNextFinish();
            }
        };
        ((RadioButton)findViewById(R.id.RadioButtonOptionUsb)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionWifi)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionWireless)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionNoPC)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud)).setOnCheckedChangeListener(checkedChangeListener);
        ((RadioButton)findViewById(R.id.RadioButtonOptionUsbPacket)).setOnCheckedChangeListener(checkedChangeListener);

        // Bluetooth and DejaConnect are hidden on BlackBerry
        if ( App.isBlackBerry(getContext()) )
        {
            // On BlackBerry, the Bluetooth and DejaConnect rows are hidden. Their buttons still
            // exist, and loadSyncType can still check them.
            findViewById(R.id.RelativeLayoutOptionBluetooth).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayoutOptionDejaConnect).setVisibility(View.GONE);
        }

        initializeWizardViews();
        // This runs after initializeWizardViews. With interface V4 or higher, the DejaConnect and
        // Wireless rows are hidden as well.
        if ( App.useInterfaceV4OrHigher(getContext()) )
        {
            findViewById(R.id.RelativeLayoutOptionDejaConnect).setVisibility(View.GONE);

            findViewById(R.id.RelativeLayoutOptionWireless).setVisibility(View.GONE);
        }
    }

    /** Returns the Activity Intent that should be run when the user presses the next button based on the data completed
     * @return the Intent that should be run when the user presses the next button */
    @Override
    protected Intent getIntentNext()
    {
        super.getIntentNext();
        // Types 10 and 5 have no setup screen of their own and go through a chain of optional
        // screens where the first match wins. For example, with type 5, UI mode not direct, no
        // imports needed, not a tablet and isFinishNeeded true, the result is
        // WizardFinishActivity. If nothing in the chain applies, the break leads to null, as it
        // also does for -1.
        switch ( (int)getSyncTypeFromUI() )
        {
            case 10:
            case 5:
            {
                if ( App.getUIMode() == CLPreferences.UI_MODE_DIRECT )
                    return new Intent(getContext(), WizardNativeSyncActivity.class);
                else if ( WizardImportContactsActivity.isImportContactsNeeded(getContext()) ) // Check to see if we need to import contacts
                    return new Intent(this, WizardImportContactsActivity.class);
                else if ( WizardImportEventsActivity.isImportEventsNeeded(getContext()) ) // Check to see if we need to import events
                    return new Intent(this, WizardImportEventsActivity.class);
                else if ( DejaLink.isDeviceTabletSized(this) ) // See if they are using a tablet
                    return new Intent(this, WizardTabletModeActivity.class);
                else if ( WizardFinishActivity.isFinishNeeded(getContext()) )
                    return new Intent(this, WizardFinishActivity.class);
                break;
            }
            case 1:
                return new Intent(this, WizardUsbSyncActivity.class);
            case 3:
                return new Intent(this, WizardWifiSyncActivity.class);
            case 2:
                return new Intent(this, WizardWirelessSyncActivity.class);
            case 7:
                return new Intent(this, WizardBluetoothSyncActivity.class);
            case 6:
                return new Intent(this, WizardDejaConnectSyncActivity.class);
            case 8:
                return new Intent(this, WizardCloudSyncActivity.class);
        }

        return null;
    }

    /** Fills in the Intent for the next activity that will be run with all the settings entered by the user
     * @param intent the Intent that should be filled in with settings*/
    @Override
    protected void fillIntentWithSettings(Intent intent)
    {
        super.fillIntentWithSettings(intent);

        // The value is put as a long, so the next activity must read it with getLongExtra.
        intent.putExtra("syncType", getSyncTypeFromUI());
    }

    /**
     * Maps the checked button to its sync type, for example USB to 1, Wifi to 3 and NoPC to 5. It
     * returns -1 when nothing is checked. If more than one button were checked, the first in this
     * order would win.
     */
    protected long getSyncTypeFromUI()
    {
        if ( ((RadioButton)findViewById(R.id.RadioButtonOptionUsb)).isChecked() )
            return 1;
        else if ( ((RadioButton)findViewById(R.id.RadioButtonOptionWifi)).isChecked() )
            return 3;
        else if ( ((RadioButton)findViewById(R.id.RadioButtonOptionWireless)).isChecked() )
            return 2;
        else if ( ((RadioButton)findViewById(R.id.RadioButtonOptionDejaConnect)).isChecked() )
            return 6;
        else if ( ((RadioButton)findViewById(R.id.RadioButtonOptionBluetooth)).isChecked() )
            return 7;
        else if ( ((RadioButton)findViewById(R.id.RadioButtonOptionDejaCloud)).isChecked() )
            return 8;
        else if ( ((RadioButton)findViewById(R.id.RadioButtonOptionUsbPacket)).isChecked() )
            return 10;
        else if ( ((RadioButton)findViewById(R.id.RadioButtonOptionNoPC)).isChecked() )
            return 5;
        return -1;
    }

    /** Checks all the views and enables or disables the next button */
    @Override
    protected void verifyNextButton()
    {
        super.load();
        
        // Next is enabled only when some option is checked, that is when the mapping gives
        // anything other than -1.
        if ( getSyncTypeFromUI() == -1 )
            findViewById(R.id.ButtonNext).setEnabled(false);
        else
            findViewById(R.id.ButtonNext).setEnabled(true);
    }

    /** Loads the activities settings into the UI */
    @Override
    protected void load()
    {
        super.load();

        // A negative value means nothing has been chosen this session, so the saved preference is
        // used, with a default of 8 (the DejaCloud button). A choice made earlier in the session
        // survives later load calls.
        if ( m_lSyncType < 0 )
            m_lSyncType = App.getPrefLong("syncType", 8L);

        loadSyncType(m_lSyncType);
    }

    private void loadSyncType(long lSyncType)
    {
        // Values without a case, such as -1 or 4, check nothing. That leaves every button clear,
        // so verifyNextButton disables Next.
        switch ( (int)lSyncType )
        {
            case 1:
                ((RadioButton) findViewById(R.id.RadioButtonOptionUsb)).setChecked(true);
                break;
            case 3:
                ((RadioButton) findViewById(R.id.RadioButtonOptionWifi)).setChecked(true);
                break;
            case 2:
                ((RadioButton) findViewById(R.id.RadioButtonOptionWireless)).setChecked(true);
                break;
            case 6:
                ((RadioButton) findViewById(R.id.RadioButtonOptionDejaConnect)).setChecked(true);
                break;
            case 7:
                ((RadioButton) findViewById(R.id.RadioButtonOptionBluetooth)).setChecked(true);
                break;
            case 8:
                ((RadioButton) findViewById(R.id.RadioButtonOptionDejaCloud)).setChecked(true);
                break;
            case 10:
                ((RadioButton) findViewById(R.id.RadioButtonOptionUsbPacket)).setChecked(true);
                break;
            case 5:
                ((RadioButton) findViewById(R.id.RadioButtonOptionNoPC)).setChecked(true);
                break;
        }
    }

    /**
     * Compares by reference, so the button passed in stays as it is. Passing null clears all eight
     * buttons. Each button that was checked fires the shared listener with isChecked false.
     */
    private void uncheckAllButtons(CompoundButton buttonChecked)
    {
        for ( int lIndex = 0; lIndex < m_arrayRadioButtons.size(); lIndex++ )
        {
            CompoundButton button = m_arrayRadioButtons.get(lIndex);
            if ( button != buttonChecked )
                button.setChecked(false);
        }
    }
}
