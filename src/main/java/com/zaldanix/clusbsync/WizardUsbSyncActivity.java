/*
 * Shows the USB sync instructions, filling download and device-notes links into text that carries
 * a %LINK% placeholder, with BlackBerry-specific step wording and the important-notes section
 * hidden on BlackBerry. On Next it picks the following wizard step by checking, in order, whether
 * a contacts import is needed, whether an events import is needed, and whether the device is
 * tablet-sized.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class WizardUsbSyncActivity extends BaseWizardActivity {
	public final static String TAG = "WizardUsbSyncActivity";
	
	protected void initializeView() {
		super.initializeView();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_usbsync);

		TextView textView = (TextView)findViewById(R.id.TextViewStep1);
		// On BlackBerry the step-one text is replaced first, so the link goes into the BlackBerry
		// wording.
		if ( App.isBlackBerry(getContext()) == true ) {
		    textView.setText(R.string.wizard_usbsync_step1_blackberry);
	        Utility.useURL(textView, "%LINK%", "http://www.vendor.example/downloads");
		} else {
    		Utility.useURL(textView, "%LINK%", "http://www.vendor.example/android");
		}

		textView = (TextView)findViewById(R.id.TextViewImportantText);
		Utility.useURL(textView, "%LINK%", "http://www.vendor.example/support/kb/Device_Specific_Notes", getString(R.string.wizard_usbsync_description_link_text) );
		
		// Configure the important section for BlackBerry
		if ( App.isBlackBerry(getContext()) == true ) {
		    // Both the important text and its heading are hidden, so no empty section is left on
		    // BlackBerry.
		    textView.setVisibility(View.GONE);
		    findViewById(R.id.TextViewImportant).setVisibility(View.GONE);
		}

		initializeWizardViews();
	}
	
	@Override
	protected void onNext() {
		super.onNext();
		
		Intent intent_WizardImport = null;
		// Import steps take precedence. Only when neither is needed does device size decide, and
		// both sides of the BlackBerry check choose alike: tablet mode for tablet-sized devices,
		// the finish step otherwise.
		if ( WizardImportContactsActivity.isImportContactsNeeded(getContext()) == true ) {
			intent_WizardImport = new Intent(this, WizardImportContactsActivity.class);	
		} else if ( WizardImportEventsActivity.isImportEventsNeeded(getContext()) == true ) {
			intent_WizardImport = new Intent(this, WizardImportEventsActivity.class);
		} else if ( App.isBlackBerry(getContext()) == true ) {
		    if( DejaLink.isDeviceTabletSized(this) == true ) {
		        intent_WizardImport = new Intent(this, WizardTabletModeActivity.class);
            } else {
                intent_WizardImport = new Intent(this, WizardFinishActivity.class);
            }
        } else {
		    if( DejaLink.isDeviceTabletSized(this) == true ) {
		        intent_WizardImport = new Intent(this, WizardTabletModeActivity.class);
		    } else {
		        intent_WizardImport = new Intent(this, WizardFinishActivity.class);
		    }
		}
		
		if (getIntent().getExtras() != null) {
			intent_WizardImport.putExtras(getIntent().getExtras());
		}
		
		startActivity(intent_WizardImport);
	}	
}
