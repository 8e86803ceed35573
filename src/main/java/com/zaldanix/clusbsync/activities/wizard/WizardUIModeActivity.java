/*
 * Wizard step where the user picks one of six UI modes by radio button before moving on to PC sync
 * setup. load() reads the current mode, keeps it in m_iOldUIMode and checks the matching button.
 * fillIntentWithSettings writes the chosen mode straight to the "uiMode" preference rather than
 * into the intent, and updates the database preferences only when the mode actually changed.
 * initializeView must bind the radio fields before either of these runs, since both use them.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.helpers.Utility;

public class WizardUIModeActivity extends BaseWizardActivity
{
    @SuppressWarnings("unused")
    public static final String TAG = "WizardUIModeActivity";
    
    /**
     * Mode read in load(); fillIntentWithSettings compares against it so that database preferences
     * are left alone when the mode is unchanged. It stays 0 until load runs.
     */
    private int m_iOldUIMode = 0;
    private RadioButton m_radioUIModeOutlook = null;
    private RadioButton m_radioUIModeAct = null;
    private RadioButton m_radioUIModeGoldmine = null;
    private RadioButton m_radioUIModeFranklinCovey = null;
    private RadioButton m_radioUIModePalm = null;
    private RadioButton m_radioUIModeDejaOffice = null;
    
    @Override
    protected void initializeView() 
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard_uimode);
        
        m_radioUIModeOutlook = (RadioButton) findViewById(R.id.radioUIModeOutlook);
        m_radioUIModeAct = (RadioButton) findViewById(R.id.radioUIModeAct);
        m_radioUIModeGoldmine = (RadioButton) findViewById(R.id.radioUIModeGoldmine);
        m_radioUIModeFranklinCovey = (RadioButton) findViewById(R.id.radioUIModeFranklinCovey);
        m_radioUIModePalm = (RadioButton) findViewById(R.id.radioUIModePalm);
        m_radioUIModeDejaOffice = (RadioButton) findViewById(R.id.radioUIModeDejaOffice);

        initializeWizardViews();
        
        String sUrl = "https://www.vendor.example/support/kb/How_to_get_started_with_the_CRM_App_on_Android_Phone_and_Tablet#CRM_Styles";
        Utility.useURL((TextView) findViewById(R.id.textLinkCRMStyles), sUrl);
    }// initializeView()

    @Override
    protected Intent getIntentNext()
    {
        super.getIntentNext();
        
        return new Intent(getContext(), WizardPCSyncActivity.class);  
    }// getIntentNext()

    /*****************************************************
     * Add the app's settings to the intent.
     *****************************************************/
    @Override
    protected void fillIntentWithSettings(Intent cIntent)
    {
        super.fillIntentWithSettings(cIntent);
        
        // Starts at the last mode in the chain below, so that mode is the one stored when no
        // button is checked.
        int iUIMode = CLPreferences.UI_MODE_DEJAOFFICE;
        if(m_radioUIModeOutlook.isChecked() == true)
            iUIMode = CLPreferences.UI_MODE_OUTLOOK;
        else if(m_radioUIModeAct.isChecked() == true)
            iUIMode = CLPreferences.UI_MODE_ACT;
        else if(m_radioUIModeGoldmine.isChecked() == true)
            iUIMode = CLPreferences.UI_MODE_GOLDMINE;
        else if(m_radioUIModeFranklinCovey.isChecked() == true)
            iUIMode = CLPreferences.UI_MODE_FRANKLIN_COVEY;
        else if(m_radioUIModePalm.isChecked() == true)
            iUIMode = CLPreferences.UI_MODE_PALM;
        else if(m_radioUIModeDejaOffice.isChecked() == true)
            iUIMode = CLPreferences.UI_MODE_DEJAOFFICE;
        
        App.setPrefLong("uiMode", iUIMode);
        // The mode is re-read after writing the preference; the comparison below uses
        // App.getUIMode().
        App.getUIMode(getContext(), true);
        // Database preferences are updated only if the app supports UI modes and the mode differs
        // from the one loaded, so switching modes triggers the update and saving the same mode
        // again does not.
        if(App.isUIModeSupported() == true && m_iOldUIMode != App.getUIMode())
            App.DB.updatePreferencesForUIMode(App.getUIMode());
    }// fillIntentWithSettings()
    
    @Override
    protected void load() 
    {
        super.load();
        
        m_iOldUIMode = App.getUIMode(getContext(), true);
        // A stored mode that matches no case leaves every button unchecked.
        switch(m_iOldUIMode)
        {
            case CLPreferences.UI_MODE_OUTLOOK:
                m_radioUIModeOutlook.setChecked(true);
                break;
            case CLPreferences.UI_MODE_ACT:
                m_radioUIModeAct.setChecked(true);
                break;
            case CLPreferences.UI_MODE_GOLDMINE:
                m_radioUIModeGoldmine.setChecked(true);
                break;
            case CLPreferences.UI_MODE_FRANKLIN_COVEY:
                m_radioUIModeFranklinCovey.setChecked(true);
                break;
            case CLPreferences.UI_MODE_PALM:
                m_radioUIModePalm.setChecked(true);
                break;
            case CLPreferences.UI_MODE_DEJAOFFICE:
                m_radioUIModeDejaOffice.setChecked(true);
                break;
            default:
                break;
        }// switch
    }// load()
    
    @Override
    protected void verifyNextButton() 
    {
        super.verifyNextButton();
        
        // The Skip button is always shown on this step, whatever the base check decided.
        findViewById(R.id.ButtonSkip).setVisibility(View.VISIBLE);
    }// verifyNextButton()

}// WizardUIModeActivity()
