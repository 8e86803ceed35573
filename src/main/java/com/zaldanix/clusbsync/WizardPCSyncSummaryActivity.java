/*
 * Wizard step that tells the user how many device contacts and calendar events will be synced to
 * the PC, then moves on to tablet mode or to finish. Which parts apply comes from two long intent
 * extras, and the counts come from the contacts account and calendar id carried in the same
 * extras.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class WizardPCSyncSummaryActivity extends BaseWizardActivity {
	public static final String TAG = "WizardPCSyncSummaryActivity";
	
	@Override
	protected void initializeView() {
		super.initializeView();
		Bundle bundle;
		
		bundle = null;
		if(this.getIntent() != null) {
			bundle = this.getIntent().getExtras();
		}
		
		
		setContentView(R.layout.wizard_pcsyncsummary);				

		long lCount = 0;
		// Contacts default to on (a missing extra reads as 1) and calendar to off (a missing extra
		// reads as 0). Only the exact value 1 turns a part on.
		boolean bSyncContacts = this.getIntent().getLongExtra("syncAndroidContactsToPC", 1) == 1 ? true : false;
		boolean bSyncCalendar = this.getIntent().getLongExtra("syncAndroidCalendarToPC", 0) == 1 ? true : false;
		if(bSyncContacts) {
			String sContactsAccount = bundle != null ? bundle.getString("accountContactDefault") : null;
			String arraySplit[] = null;
			if(sContactsAccount != null && sContactsAccount.length() > 0) {
				// The account string is split on ';', and element 1 is passed before element 0.
				// For example, "a;b" gives the call ("b", "a").
				arraySplit = sContactsAccount.split(";");
			}		
			if(arraySplit != null) {
				ContactsSync contactsSync = ContactsSync.newInstance(this, null);
				lCount = contactsSync.getAndroidCount(arraySplit[1], arraySplit[0]);
			}
			// A negative count is shown as 0.
			if(lCount < 0) {
				lCount = 0;
			}
		}

		long lCount2 = 0;
		if(bSyncCalendar) {
			long lCalendarId = bundle.getLong("calendarId");
			CalendarSync sync = new CalendarSync(this, null);
			lCount2 = sync.getAndroidCount(lCalendarId);
		}
				
		String sMessage = "";
		
		// Picks the message template that matches the enabled parts. Each count is inserted as
		// decimal text, and the result is parsed as HTML.
		if(bSyncContacts && bSyncCalendar) {
			sMessage = Utility.getString(getString(R.string.wizard_pcsyncsummary_description), Long.toString(lCount), Long.toString(lCount2));
		} else if(bSyncContacts && !bSyncCalendar) {
			sMessage = Utility.getString(getString(R.string.wizard_pcsyncsummary_description_contacts), Long.toString(lCount));
		} else if(!bSyncContacts && bSyncCalendar) {
			sMessage = Utility.getString(getString(R.string.wizard_pcsyncsummary_description_calendar), Long.toString(lCount2));
		} else {
			// With both parts off there is nothing to report, so the step passes straight on to
			// the next screen.
			onNext();
			finish();
		}
		
		((TextView)(findViewById(R.id.TextViewDescription))).setText(Html.fromHtml(sMessage));
					
		initializeWizardViews();
	}

	@Override
	protected void onNext() {
		super.onNext();
			
		Intent intent;

		if(DejaLink.isDeviceTabletSized(this) == true) {
			intent = new Intent(this, WizardTabletModeActivity.class);
		} else {
			intent = new Intent(this, WizardFinishActivity.class);
		}
		if(getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);		
	}
	
	@Override
	protected void verifyNextButton() {
		super.verifyNextButton();
		// Next is enabled unconditionally after the base-class check.
		findViewById(R.id.ButtonNext).setEnabled(true);				
	}
}
