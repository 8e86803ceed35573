/*
 * Asks the user, before a first sync, whether phone contacts and calendar should sync to the PC.
 * The caller supplies counts and a large-database flag through the public fields before showing
 * it. onStart turns those fields into visible text, then reads the two checkbox states from
 * preferences. The choices are written back to the same two preference keys on Sync, on cancel,
 * and before opening the settings screen. They are re-read whenever window focus changes, so edits
 * made in settings show up here.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.settings.SyncSettingsActivity;
import com.zaldanix.clusbsync.helpers.Utility;

@SuppressWarnings("javadoc")
public class FirstSyncSetupDialog extends Dialog
{
	public static final String TAG = "FirstSyncSetupDialog";
	
	// Provide input parameters in the form of public variables
    public boolean m_bCanceled = false;
    public boolean m_bLargeDb = false;
    /**
     * A negative value means unknown and hides the matching count line.
     */
    public long m_lAndroidContactCount = -1;
    public long m_lAndroidCalendarCount = -1;
    
    // The controls
    private LinearLayout m_cLinearLayoutLargeDb = null;
    private TextView m_cTextViewAndroidContactCount = null;
    private TextView m_cTextViewAndroidCalendarCount = null;
    private Button m_bButtonSync = null;
    private CheckBox m_cCheckBoxSyncAndroidContacts = null;
    private CheckBox m_cCheckBoxSyncAndroidCalendar = null;
    private TextView m_cTextViewMoreInfo = null;
    private Button m_bButtonConfigure = null;

    public FirstSyncSetupDialog(Context context)
    {
    	super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.firstsyncsetup);
        
        // Setup the control variables to easier access
        m_cLinearLayoutLargeDb = (LinearLayout)findViewById(R.id.LinearLayoutLargeDb);
        m_cTextViewAndroidContactCount = (TextView)findViewById(R.id.TextViewAndroidContactCount);
        m_cTextViewAndroidCalendarCount = (TextView)findViewById(R.id.TextViewAndroidCalendarCount);
        m_bButtonSync = (Button)findViewById(R.id.ButtonSync);
        m_cCheckBoxSyncAndroidContacts = (CheckBox)findViewById(R.id.CheckBoxSyncAndroidContacts);
		m_cCheckBoxSyncAndroidCalendar = (CheckBox)findViewById(R.id.CheckBoxSyncAndroidCalendar);
        m_cTextViewMoreInfo = (TextView)findViewById(R.id.TextViewMoreInfo);
        m_bButtonConfigure = (Button)findViewById(R.id.ButtonConfigure);
        
        // Now link up the events
        m_bButtonSync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSettings();
				FirstSyncSetupDialog.this.dismiss();
			}
		});
        // Now link up the configure button
        m_bButtonConfigure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onConfigure();
			}
		});
        
        // Turns the more-info text into a link to the help page.
        Utility.makeURLView(m_cTextViewMoreInfo, "http://www.vendor.example/androidhelp/categoryinfo.html", getContext(), 0);
	}
	
	/**
	 * Cancelling, e.g. with Back, still stores the checkbox states, so the choices are kept rather
	 * than discarded.
	 */
	@Override
	public void cancel()
	{
		super.cancel();
		// Make sure to save all the settings
		saveSettings();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();

		m_bCanceled = false;
		
		// Check how many contact entries there may be
		if (m_lAndroidContactCount < 0)
		{
			m_cTextViewAndroidContactCount.setVisibility(View.GONE);
		}
		else
		{
			// "%1" in the string resource is replaced with the count, e.g. 250 contacts puts "250"
			// where "%1" stood.
			String sText = getContext().getString(R.string.info_android_contact_count);
			sText = sText.replace("%1", Long.toString(m_lAndroidContactCount));
			m_cTextViewAndroidContactCount.setVisibility(View.VISIBLE);
			m_cTextViewAndroidContactCount.setText(sText);
		}
		
		// Check how many calendar entries there may be
		if (m_lAndroidCalendarCount < 0)
		{
			m_cTextViewAndroidCalendarCount.setVisibility(View.GONE);
		}
		else
		{
			String sText = getContext().getString(R.string.info_android_calendar_count);
			sText = sText.replace("%1", Long.toString(m_lAndroidCalendarCount));
			m_cTextViewAndroidCalendarCount.setVisibility(View.VISIBLE);
			m_cTextViewAndroidCalendarCount.setText(sText);
		}
		
		// Check if large db file and we need to show warning
		if (m_bLargeDb == false) 
			m_cLinearLayoutLargeDb.setVisibility(View.GONE);
		else
			m_cLinearLayoutLargeDb.setVisibility(View.VISIBLE);
		
		// Runs after the count views are set up, so the checkboxes show the stored preferences.
		// The defaults are contacts on and calendar off.
		loadSettings();
	}
	
	/**
	 * Stored values are longs, where any nonzero value means checked.
	 */
	protected void loadSettings()
	{
		m_cCheckBoxSyncAndroidContacts.setChecked(App.getPrefLong("syncAndroidContactsToPC", 1) != 0);
		m_cCheckBoxSyncAndroidCalendar.setChecked(App.getPrefLong("syncAndroidCalendarToPC", 0) != 0);		
	}
	
	protected void saveSettings()
	{
		App.setPrefLong("syncAndroidContactsToPC", (m_cCheckBoxSyncAndroidContacts.isChecked() == false ? 0 : 1));
		App.setPrefLong("syncAndroidCalendarToPC", (m_cCheckBoxSyncAndroidCalendar.isChecked() == false ? 0 : 1));
	}
	
	/**
	 * Saving first means the reload on focus change reads back the current choices rather than
	 * older stored ones, and the settings screen sees them too.
	 */
	protected void onConfigure()
	{
        Intent intent = new Intent(getContext(), SyncSettingsActivity.class);
        saveSettings();
        getContext().startActivity(intent);
	}
	
	/**
	 * Fires on both gaining and losing focus. Reloading here picks up changes made in the settings
	 * activity when the dialog regains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		loadSettings();
	}
}
