/*
 * Wizard step that offers a tablet mode through three radio buttons, preselected from the saved
 * "tabletMode" preference, and passes the choice to the finish step as a long extra.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.view.Window;
import android.widget.RadioButton;

public class WizardTabletModeActivity extends BaseWizardActivity {
    public final static String      TAG = "WizardTabletModeActivity";

    protected void initializeView() {
        super.initializeView();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard_tabletmode);

        // Stored values map 1 to horizontal-and-vertical and 2 to horizontal-only; the default of
        // -1 and any other value select Off.
        long lValue = App.getPrefLong(getContext(), "tabletMode", -1L);
        if ( lValue == 1 ) {
            ((RadioButton)findViewById(R.id.RadioButtonOptionHorizontalVertical)).setChecked(true);
        } else if( lValue == 2 ) {
            ((RadioButton)findViewById(R.id.RadioButtonOptionHorizontal)).setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.RadioButtonOptionOff)).setChecked(true);
        }

        initializeWizardViews();
    }
    
    @Override
    protected void onNext() {
        super.onNext();
        
        // Pass the selection on
        long lValue = 0L;
        if(((RadioButton)findViewById(R.id.RadioButtonOptionHorizontalVertical)).isChecked()) {
            lValue = 1L;
        } else if(((RadioButton)findViewById(R.id.RadioButtonOptionHorizontal)).isChecked()) {
            lValue = 2L;
        }
        
        // Go to the next activity
        Intent intent_WizardTabletMode = new Intent(this, WizardFinishActivity.class);
        intent_WizardTabletMode.putExtra("tabletMode", lValue);
        
        // Earlier extras are copied after tabletMode is set, so an incoming tabletMode extra would
        // replace the new value.
        if (getIntent().getExtras() != null) {
            intent_WizardTabletMode.putExtras(getIntent().getExtras());
        }
        
        startActivity(intent_WizardTabletMode);
    }
}
