/*
 * Shows a wizard step that explains how to turn on USB debugging and then moves the user on. The
 * step-one text and its %LINK% marker are passed to Utility.useURL. The enable-debugging button
 * shows an information dialog on Kindle Fire devices and opens the device's developer settings
 * everywhere else. When the user goes on, onNext picks the next wizard screen and forwards every
 * extra this screen received.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class WizardDejaConnectSyncActivity extends BaseWizardActivity 
{
    public static final String TAG = "WizardUsbSyncActivity";

    protected void initializeView() 
    {
        super.initializeView();
        
        // Android only accepts window features that are requested before setContentView, so the
        // no-title request must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard_dejaconnectsync);
        
        Utility.useURL((TextView)findViewById(R.id.TextViewStep1), "%LINK%", "http://www.vendorsite.example/android");
        
        findViewById(R.id.ButtonEnableDebugging).setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                // Kindle Fire gets a message dialog instead of a settings screen; the OK button
                // has no listener and only closes the dialog.
                if (App.isKindleFire())
                {
                    AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
                    ad.setTitle(R.string.app_name);
                    ad.setMessage(R.string.wizard_dejaconnectsync_kindledebugging);
                    ad.setPositiveButton(R.string.ok, null);
                    ad.show();
                }
                else
                    onUsbDebugSocketSettings();
            }
        });

        initializeWizardViews();
    }

    protected void onNext()
    {
        super.onNext();
        
        Intent intent = null;
        
        // Screens are tried in order: contact import, then event import, then tablet mode or
        // finish. The BlackBerry branch and the other branch both send tablet-sized devices to
        // tablet mode and all other devices to the finish screen.
        if (WizardImportContactsActivity.isImportContactsNeeded(getContext()) == true)
            intent = new Intent(this, WizardImportContactsActivity.class);
        else if (WizardImportEventsActivity.isImportEventsNeeded(getContext()) == true)
            intent = new Intent(this, WizardImportEventsActivity.class);
        else if (App.isBlackBerry(getContext()) == true)
        {
            if (DejaLink.isDeviceTabletSized(this))
                intent = new Intent(this, WizardTabletModeActivity.class);
            else
                intent = new Intent(this, WizardFinishActivity.class);
        }
        else
        {
            if (DejaLink.isDeviceTabletSized(this))
                intent = new Intent(this, WizardTabletModeActivity.class);
            else
                intent = new Intent(this, WizardFinishActivity.class);
        }

        // Extras are forwarded so the settings gathered by earlier steps reach
        // WizardFinishActivity, which stores them as preferences.
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        
        startActivity(intent);
    }

    protected void onUsbDebugSocketSettings()
    {
        Intent intent;
        ComponentName cn = null;

        // Three launches are tried from most to least specific: the Settings app's development
        // screen by explicit component, then the standard developer-settings action, then the
        // top-level settings screen.
        intent = new Intent(Intent.ACTION_MAIN);
        cn = ComponentName.unflattenFromString("com.android.settings/.DevelopmentSettings");

        intent.setComponent(cn);
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            try
            {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            }
            catch (ActivityNotFoundException e2)
            {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }
    }
}
