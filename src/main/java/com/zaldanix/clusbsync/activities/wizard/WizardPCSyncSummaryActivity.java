/*
 * Summary screen that shows how many contacts and/or calendar items will be synced, based on the
 * settings passed in the Intent extras. initializeView reads the two sync flags, counts items
 * through ContactsSync and CalendarSync, and fills one of three text templates. When neither flag
 * is set, it moves straight to the next step. Next is always enabled, and it leads to tablet mode
 * or the finish screen.
 */
package com.zaldanix.clusbsync.activities.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseWizardActivity;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.ContactsSync;

public class WizardPCSyncSummaryActivity extends BaseWizardActivity
{
    public static final String TAG = "WizardPCSyncSummaryActivity";

    @Override
    protected void initializeView()
    {
        super.initializeView();

        Bundle extras = null;

        // Without an Intent or extras, an empty Bundle is used, so the lookups below return null
        // or 0 instead of failing.
        if ( getIntent() != null )
            extras = getIntent().getExtras();
        if ( extras == null )
            extras = new Bundle();

        setContentView(R.layout.wizard_pcsyncsummary);

        // Load our entity counts
        long lContactsCount = 0;
        long lCalendarCount = 0;
        // Contact sync is on unless the extra is explicitly 0. Calendar sync is off unless the
        // extra is present and nonzero.
        int iSyncContacts = ((getIntent().getLongExtra("syncAndroidContactsToPC", 1) != 0)?1:0);
        int iSyncCalendar = ((getIntent().getLongExtra("syncAndroidCalendarToPC", 0) != 0)?1:0);

        // Contacts
        if ( iSyncContacts == 1 )
        {
            // The account string is split on ";". Element 1 is passed first and element 0 second,
            // so "x;y" becomes getAndroidCount("y", "x"). A null or empty string leaves the count
            // at 0.
            String strAccountInfo = extras.getString("accountContactDefault");
            String astrAccountInfo[] = null;
            if ( (strAccountInfo != null) && (strAccountInfo.length() > 0) )
                astrAccountInfo = strAccountInfo.split(";");

            if ( astrAccountInfo != null )
                lContactsCount = ContactsSync.newInstance(this, null).getAndroidCount(astrAccountInfo[1], astrAccountInfo[0]);

            // Negative counts are shown as 0.
            if ( lContactsCount < 0 )
                lContactsCount = 0;
        }

        // Calendar
        if ( iSyncCalendar == 1 )
        {
            // getLong returns 0 when "calendarId" is missing, so that id is counted.
            long lAndroidCalendarId = extras.getLong("calendarId");
            lCalendarCount = new CalendarSync(this, null).getAndroidCount(lAndroidCalendarId);
        }

        String strDescription = "";
        // The template is chosen from the two flags, and each count fills a placeholder in it
        // through Utility.getString.
        if ( (iSyncContacts == 1) && (iSyncCalendar == 1) )
        {
            strDescription = getString(R.string.wizard_pcsyncsummary_description);
            strDescription = Utility.getString(strDescription, Long.toString(lContactsCount), Long.toString(lCalendarCount));
        }
        else if ( (iSyncContacts == 1) && (iSyncCalendar == 0) )
        {
            strDescription = getString(R.string.wizard_pcsyncsummary_description_contacts);
            strDescription = Utility.getString(strDescription, Long.toString(lContactsCount));
        }
        else if ( (iSyncContacts == 0) && (iSyncCalendar == 1) )
        {
            strDescription = getString(R.string.wizard_pcsyncsummary_description_calendar);
            strDescription = Utility.getString(strDescription, Long.toString(lCalendarCount));
        }
        else
        {
            // With neither kind selected there is nothing to summarize, so the screen advances and
            // closes itself.
            onNext();
            finish();
        }

        ((TextView)findViewById(R.id.TextViewDescription)).setText(Html.fromHtml(strDescription));

        initializeWizardViews();
    }

    /** Returns the Activity Intent that should be run when the user presses the next button based on the data completed
     * @return the Intent that should be run when the user presses the next button */
    @Override
    protected Intent getIntentNext()
    {
        super.getIntentNext();
        // A tablet-sized device goes to tablet mode first. Otherwise the finish screen is used if
        // needed, and if neither applies the result is null.
        if ( DejaLink.isDeviceTabletSized(this) ) // See if they are using a tablet
            return new Intent(this, WizardTabletModeActivity.class);
        else if ( WizardFinishActivity.isFinishNeeded(getContext()) )
            return new Intent(this, WizardFinishActivity.class);
        return null;
    }

    /** Enables the next button */
    @Override
    protected void verifyNextButton()
    {
        super.verifyNextButton();
        // The summary needs no input, so Next is enabled whatever the base class decided.
        findViewById(R.id.ButtonNext).setEnabled(true);
    }
}
