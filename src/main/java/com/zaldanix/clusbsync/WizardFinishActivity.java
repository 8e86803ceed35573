/*
 * Final wizard screen: it links the user to support, forum and classroom pages, labels the next
 * button as done, and saves what the wizard gathered when that button is pressed. The settings
 * arrive as intent extras passed along by the earlier steps. onNext writes them into preferences
 * inside a database transaction, sets the firstSyncSetup flag, and returns to the DejaLink
 * activity.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Set;

public class WizardFinishActivity extends BaseWizardActivity
{
    public static final String TAG = "WizardFinishSyncActivity";

    protected void initializeView() 
    {
        TextView textView;
        
        super.initializeView();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard_finish);
        
        // Change the title bar text
        if (App.isPlanPlus(getContext()) == true)
        {
            ((TextView)findViewById(R.id.TextViewTitle)).setText(R.string.wizard_finish_titlebar_title);
        }

        // The support link
        textView = (TextView)findViewById(R.id.TextViewContactTechSupport);
        // Each link is wired only if this layout contains that view; a missing view is skipped.
        if (textView != null)
            Utility.useURL(textView, "http://www.vendorsite.example/support");
        
        // The forum link
        textView = (TextView)findViewById(R.id.TextViewDejaOfficeForums);
        if (textView != null)
            Utility.useURL(textView, "http://www.productsite.example/forums");
        
        // The user classroom link
        textView = (TextView)findViewById(R.id.textViewClassroomLink);
        if (textView != null)
            Utility.useURL(textView, "http://www.productsite.example/classroom/android");
        
        // The widget classroom link
        textView = (TextView)findViewById(R.id.textViewWidgetLink);
        if (textView != null)
            Utility.useURL(textView, "http://www.productsite.example/classroom/android/classroom-tipsntricks.html#widgets");

        setButtonTextNext(getString(R.string.wizard_done));
        initializeWizardViews();
    }

    protected void onNext()
    {
        super.onNext();

        // Settings are saved before the firstSyncSetup flag is set. If App.DB is null, nothing is
        // saved, but the flag is still set and the main screen still opens.
        saveWizardSettings();
        App.setPrefLong(getContext(), "firstSyncSetup", 1);

        Intent intent = new Intent(this, DejaLink.class);
        // If DejaLink is already in the task, CLEAR_TOP finishes the wizard screens stacked above
        // it rather than piling another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    protected void verifyNextButton()
    {
        super.verifyNextButton();
        // The base check runs first, then the next (done) button is forced on regardless of what
        // it decided.
        findViewById(R.id.ButtonNext).setEnabled(true);
    }
    
    protected void saveWizardSettings()
    {
        Log.d(TAG, "saveWizardSettings()");

        if (App.DB != null)
        {
            App.DB.beginTransaction("WizardFinishActivity.saveWizardSettings()");

            // Save the settings passed in as extras
            Intent intent = getIntent();
            Bundle bundle = null;
            if (intent != null)
                bundle = intent.getExtras();
            
            Set<String>itSet = null;
            if (bundle != null)
                itSet = bundle.keySet();
            
            Iterator<String> it = null;
            if (itSet != null)
                it = itSet.iterator();
            
            // Each extra is handled by its type. The extraDJOShortcuts key, matched ignoring case,
            // creates shortcuts from its string value. String values go to setPrefStr, Long and
            // Integer values both go to setPrefLong, and any other type, such as a boolean, is
            // ignored.
            while (it != null && it.hasNext())
            {
                String sKey = it.next();
                if (sKey.equalsIgnoreCase("extraDJOShortcuts"))
                    WizardShortcutsActivity.createShortcuts(this, bundle.getString(sKey));
                else
                {
                    Object object = bundle.get(sKey);
                    if (object instanceof String)
                    {
                        App.setPrefStr(sKey, (String)object);
                    }
                    else if (object instanceof Long)
                    {
                        App.setPrefLong(sKey, (Long)object);
                    }
                    else if (object instanceof Integer)
                    {
                        // An Integer is widened to long, so an extra of 3 is stored the same way
                        // as 3L.
                        App.setPrefLong(sKey, ((Integer)object).intValue());
                    }
                }
            }
            
            // The transaction is closed before checkCommitPrefs(true), and the tablet-mode and
            // default-account calls come after all the preference writes.
            App.DB.endTransaction();
            App.DB.checkCommitPrefs(true);
            
            DejaLink.isTabletMode(this, true);
            App.setDefaultAccounts(getContext());
        }
        else
            Log.d(TAG, "Failed to save wizard settings, database not available");
    }
}
