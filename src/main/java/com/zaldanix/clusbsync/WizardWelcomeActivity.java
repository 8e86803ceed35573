/*
 * First wizard page: it sets up App before the base activity starts, shows its splash image only
 * on high-resolution screens, keeps the Skip button visible, and on Next goes to the contacts
 * import step when App.isPlanPlus is true or to the PC sync step otherwise. On each resume it asks
 * for database permission when app data is not in local storage.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class WizardWelcomeActivity extends BaseWizardActivity {
	public final static String TAG = "WizardWelcomeActivity";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so App is ready before any base-class setup.
        App.initialize(this);
        
        super.onCreate(savedInstanceState);
        
    }
    
	protected void initializeView() {
		super.initializeView();
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_welcome);
		
		if ( findViewById(R.id.ImageView01) != null ) {
			// On lower-resolution screens the splash is only hidden, so the new-interface image is
			// still set on it below.
			if ( DejaLink.isHighRes(this) == false ) {
				findViewById(R.id.ImageView01).setVisibility(View.GONE);
			}
			
			if ( App.useInterfaceV4OrHigher(getContext()) ) {
				((ImageView)findViewById(R.id.ImageView01)).setImageResource(R.drawable.djo_splash_newinterface);
			}
		}
		
		// Modify the info for the BlackBerry
		if ( App.isBlackBerry(getContext()) == true && findViewById(R.id.TextViewDescription) != null ) {
		    ((TextView)findViewById(R.id.TextViewDescription)).setText(R.string.wizard_welcome_description_blackberry);
		}
		
		initializeWizardViews();
	}
	
	@Override
	protected void onNext() {
		super.onNext();
		
		Intent intent_WizardWelcome = null;
		if ( App.isPlanPlus(getContext()) ) {
			intent_WizardWelcome = new Intent(this, WizardImportContactsActivity.class);
		} else {
			intent_WizardWelcome = new Intent(this, WizardPCSyncActivity.class);
		}
		
		if (getIntent().getExtras() != null) {
			intent_WizardWelcome.putExtras(getIntent().getExtras());
		}
		
		startActivity(intent_WizardWelcome);
	}	
	
    @Override
    protected void verifyNextButton() {
        super.verifyNextButton();
        // Skip is made visible after the base check runs, whatever that check decides for Next.
        findViewById(R.id.ButtonSkip).setVisibility(View.VISIBLE);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// Only when app data is not in local storage and permission is missing: the first callback
		// opens the database, and the second closes this page.
		if ( App.useLocalStorageForApp(getContext()) == false && !hasPermissionForDB() ) {
            requestPermissionForDB(new Runnable () {
                @Override
                public void run() {
                    App.openDatabase(getContext());
                }
            }, new Runnable () {
                @Override
                public void run() {
                    finish();
                }
            });
		}
	}
}
