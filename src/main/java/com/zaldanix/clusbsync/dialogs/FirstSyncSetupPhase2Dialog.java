/*
 * Second first-sync dialog. It shows a contact count line and a calendar count line only when the
 * matching caller-supplied count reaches 1500, and its OK button dismisses it. The caller sets the
 * public count fields before showing it, and cancel marks m_bCanceled so the caller can tell a
 * cancel apart from OK.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;

@SuppressWarnings("javadoc")
public class FirstSyncSetupPhase2Dialog extends Dialog
{
	public static final String TAG = "FirstSyncSetupPhase2Dialog";
	
	// Provide input parameters in the form of public variables
    public boolean m_bCanceled = false;
    /**
     * Defaults of -1 keep both count lines hidden.
     */
    public long m_lAndroidContactCount = -1;
    public long m_lAndroidCalendarCount = -1;
    
    // The controls
    private TextView m_cTextViewAndroidContactCount = null;
    private TextView m_cTextViewAndroidCalendarCount = null;
    private Button m_bButtonOK = null;

    public FirstSyncSetupPhase2Dialog(Context context)
    {
    	super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.firstsyncsetup_phase2);
        
        // Setup the control variables to easier access
        m_cTextViewAndroidContactCount = (TextView)findViewById(R.id.TextViewAndroidContactCount);
        m_cTextViewAndroidCalendarCount = (TextView)findViewById(R.id.TextViewAndroidCalendarCount);
        m_bButtonOK = (Button)findViewById(R.id.ButtonOK);
        // Now link up the events
        m_bButtonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FirstSyncSetupPhase2Dialog.this.dismiss();
			}
		});
	}
	
	@Override
	public void cancel()
	{
		super.cancel();
		// Set after the framework cancel. OK uses dismiss, which leaves the flag unchanged, and
		// nothing in this class resets it.
		m_bCanceled = true;
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();

		// If the user has a large number of records in a phone then give them an options
		if (m_lAndroidContactCount < 1500)
		{
			m_cTextViewAndroidContactCount.setVisibility(View.GONE);
		}
		else
		{
			m_cTextViewAndroidContactCount.setVisibility(View.VISIBLE);
			
			String sText = null;
			m_cTextViewAndroidContactCount.setText(sText);
		}
		if (m_lAndroidCalendarCount < 1500)
		{
			m_cTextViewAndroidCalendarCount.setVisibility(View.GONE);
		}
		else
		{
			m_cTextViewAndroidCalendarCount.setVisibility(View.VISIBLE);
			
			String sText = null;
			m_cTextViewAndroidCalendarCount.setText(sText);
		}
	}
}
