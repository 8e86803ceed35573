/*
 * Wizard step that offers three tablet layout options as radio buttons and passes the choice on as
 * the "tabletMode" extra. initializeView checks the button that matches the stored preference, and
 * fillIntentWithSettings turns the checked button back into a number. getIntentNext goes to the
 * finish step only when one is needed.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.view.Window;
import android.widget.RadioButton;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;

public class WizardTabletModeActivity extends BaseWizardActivity 
{
    @SuppressWarnings("unused")
    public static final String TAG = "WizardTabletModeActivity";

    @Override
    protected void initializeView() 
    {
        super.initializeView();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard_tabletmode);

        // A stored 1 selects horizontal/vertical and 2 selects horizontal; any other value,
        // including the -1 default, selects off.
        long lMode = App.getPrefLong(getContext(), "tabletMode", -1L);
        if(lMode == 1)
            ((RadioButton) findViewById(R.id.RadioButtonOptionHorizontalVertical)).setChecked(true);
        else if(lMode == 2)
            ((RadioButton) findViewById(R.id.RadioButtonOptionHorizontal)).setChecked(true);
        else
            ((RadioButton) findViewById(R.id.RadioButtonOptionOff)).setChecked(true);
        
        initializeWizardViews();
    }// initializeView();

    @Override
    protected Intent getIntentNext()
    {
        super.getIntentNext();
        
        // Returns null when no finish step is needed.
        if(WizardFinishActivity.isFinishNeeded(getContext()) == true)
            return new Intent(this, WizardFinishActivity.class);
        
        return null;
    }// getIntentNext()
    
    /*****************************************************
     * Add the app's settings to the intent.
     *****************************************************/
    @Override
    protected void fillIntentWithSettings(Intent cIntent)
    {
        super.fillIntentWithSettings(cIntent);
        
        // Off, or no button checked, writes 0, so a stored -1 comes back as 0 after this step.
        long lMode = 0;
        if(((RadioButton) findViewById(R.id.RadioButtonOptionHorizontalVertical)).isChecked() == true)
            lMode = 1;
        else if(((RadioButton) findViewById(R.id.RadioButtonOptionHorizontal)).isChecked() == true)
            lMode = 2;
        
        cIntent.putExtra("tabletMode", lMode);
    }// fillIntentWithSettings()
    
    @Override
    protected void onNext()
    {
        super.onNext();
    }// onNext()
}// WizardTabletModeActivity()
