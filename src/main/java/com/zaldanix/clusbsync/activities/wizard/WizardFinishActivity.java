/*
 * Last wizard page, with links to support, forums, classroom material and PC sync information. The
 * title changes when App.isPlanPlus is true. Each link is attached only if its view exists in the
 * inflated layout, so layouts without some of those views still work. Next is relabelled as done
 * and is always enabled. isFinishNeeded returns false, so steps that ask it, such as the USB sync
 * step on BlackBerry phones, do not route here.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.helpers.Utility;

public class WizardFinishActivity extends BaseWizardActivity {
	public static final String TAG = "WizardFinishSyncActivity";
	
	protected void initializeView() {
		super.initializeView();
		
		// Requested after super.initializeView and before setContentView, because window features
		// must be set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.wizard_finish);

		if(App.isPlanPlus(getContext()) == true)
			((TextView)findViewById(R.id.TextViewTitle)).setText(R.string.wizard_finish_titlebar_title);
		
	    TextView TextViewContactTechSupport = (TextView)findViewById(R.id.TextViewContactTechSupport);
	    if(TextViewContactTechSupport != null)
	    	Utility.useURL(TextViewContactTechSupport, "http://www.vendorsite.example/support");
	    TextView TextViewDejaOfficeForums = (TextView)findViewById(R.id.TextViewDejaOfficeForums);
	    if(TextViewDejaOfficeForums != null)
	    	Utility.useURL(TextViewDejaOfficeForums, "http://www.appsite.example/forums");
	    TextView TextViewClassroomLink = (TextView)findViewById(R.id.textViewClassroomLink);
	    if(TextViewClassroomLink != null)
	    	Utility.useURL(TextViewClassroomLink, "http://www.appsite.example/classroom/android");
	    TextView TextViewWidgetLink = (TextView)findViewById(R.id.textViewWidgetLink);
	    if(TextViewWidgetLink != null)
	    	Utility.useURL(TextViewWidgetLink, "http://www.appsite.example/classroom/android/djoclassroom-tipsntricks.html#widgets");
	    TextView TextViewSupportsSyncWithPC = (TextView)findViewById(R.id.TextViewSupportsSyncWithPC);
	    if(TextViewSupportsSyncWithPC != null)
	    	Utility.useURL(TextViewSupportsSyncWithPC, "https://www.vendorsite.example/");
	    TextView TextViewDPCInfo = (TextView)findViewById(R.id.TextViewDPCInfo);
	    if(TextViewDPCInfo != null)
	    	Utility.useURL(TextViewDPCInfo, "https://appsite.example/");
	    
	    // Set before initializeWizardViews so the wizard buttons start with the done label.
	    setButtonTextNext(getString(R.string.wizard_done));
		initializeWizardViews();
	}

	@Override
	protected void verifyNextButton() {
		super.verifyNextButton();
		
		View ButtonNext = findViewById(R.id.ButtonNext);
		// Overrides whatever the base check set, so the user can always leave this page.
		ButtonNext.setEnabled(true);
	}

	/**
	 * Ignores its context and always answers false.
	 */
	public static boolean isFinishNeeded(Context context) {
		return false;
	}
}
