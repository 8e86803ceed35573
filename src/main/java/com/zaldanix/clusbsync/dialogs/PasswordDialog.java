/*
 * Asks for a password and reports the result through public fields read after dismissal. In change
 * mode a second field must repeat the same text. OK only checks the minimum length and then
 * dismisses. onStop compares the two fields and fills m_sPassword, or sets it to null when
 * cancelled or mismatched. Optional snooze and dismiss buttons, with a snooze-duration spinner,
 * let the same dialog act on an alarm; their listeners are set with setSnoozeListener after the
 * dialog has been created.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.settings.AlarmOptionsActivity;
import com.zaldanix.clusbsync.helpers.Utility;

public class PasswordDialog extends Dialog
{
	@SuppressWarnings("unused")
	public static final String TAG = "PasswordDialog";
	/**
	 * 0 or less turns the length check off.
	 */
	protected int              m_iMinLength            = 0;
	protected EditText         m_editPassword          = null;
	protected EditText         m_editPasswordVerify    = null;
	protected TextView         m_textPassword          = null;
	protected TextView         m_textPasswordVerify    = null;
	protected Context          m_cContext              = null;
	protected Button           m_buttonOK              = null;
	protected Button           m_buttonCancel          = null;
	protected CheckBox         m_checkShowPassword     = null;
	protected Spinner          m_spinnerSnooze         = null;
	/**
	 * Set in onStop: the typed text, or null when cancelled or when the two fields differ.
	 */
	public    String           m_sPassword             = null;
	/**
	 * False only after a change-mode mismatch; reset to true on each showing.
	 */
	public    boolean          m_bVerifyResult         = true;
	public    boolean          m_bCanceled             = false;
	public    boolean          m_bSnoozed              = false;
	protected boolean          m_bShowSnooze           = false;
	/**
	 * True shows the verify field and requires both fields to match.
	 */
	protected boolean          m_bChangePrompt;
	/**
	 * Milliseconds taken from the id of the chosen snooze spinner item, or set directly through
	 * setSnoozeTime.
	 */
	protected long             m_lSnoozeMilliseconds   = 0;

	public PasswordDialog(Context context, boolean bChangePrompt)
	{
		super(context);
		
		m_cContext     = context;
		m_bChangePrompt = bChangePrompt;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_password_dialog);

        m_editPassword       = (EditText) findViewById(R.id.EditTextPassword);
        m_editPasswordVerify = (EditText) findViewById(R.id.EditTextReenterPassword);

        m_textPassword       = (TextView) findViewById(R.id.TextViewPassword);
        m_textPasswordVerify = (TextView) findViewById(R.id.TextViewReenterPassword);
        
        m_buttonOK           = (Button)   findViewById(R.id.ButtonOK);
        m_buttonCancel       = (Button)   findViewById(R.id.ButtonCancel);
        
        m_checkShowPassword  = (CheckBox) findViewById(R.id.checkBoxShowPassword);
        
        m_spinnerSnooze      = (Spinner)  findViewById(R.id.SpinnerSnoozeTime);
        
        m_buttonOK.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View view)
        	{
        		// A failed check shows a message and leaves the dialog open. The match check waits
        		// until onStop.
        		if (verifyMinLength())
        			dismiss();
        	}
        });

        m_buttonCancel.setOnClickListener(new View.OnClickListener()
        {	
			@Override
			public void onClick(View v)
			{
				// Must be set before dismiss, because dismiss leads to onStop, which reads the
				// flag.
				m_bCanceled = true;  
				dismiss();
			}
		});
        
        m_checkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updatePasswordInputType();
			}
		});
        
        // If we are in landscape we will change the button layouts
        if (App.isLandscape(getContext()))
        {
        	((LinearLayout)findViewById(R.id.LinearLayoutRoot)).                 setOrientation(LinearLayout.HORIZONTAL);
        	((LinearLayout)findViewById(R.id.LinearLayoutSnoozeDismiss)).        setOrientation(LinearLayout.VERTICAL);
        	findViewById(R.id.ButtonSnoozeAlarm).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        	findViewById(R.id.ButtonDismissAlarm).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        
        // Fills the spinner with the snooze choices. Each item's id is later read as a duration in
        // milliseconds.
        Utility.fillSpinner(m_spinnerSnooze, getContext(), AlarmOptionsActivity.getSnoozeOptions(getContext(), false), false);
	}
		
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Clears the fields, the cancel flag and the verify result on every showing, so a reused
		// dialog starts empty.
		m_editPassword.setText("");
		m_editPasswordVerify.setText("");
		m_bCanceled = false;
		m_bVerifyResult = true;
		// Change mode shows the verify field and its label; otherwise both are removed from the
		// layout.
		if (m_bChangePrompt)
		{
			m_editPasswordVerify.setVisibility(View.VISIBLE);
			m_textPasswordVerify.setVisibility(View.VISIBLE);
		}
		else
		{
			m_editPasswordVerify.setVisibility(View.GONE);
			m_textPasswordVerify.setVisibility(View.GONE);
		}       
        // Opens the soft keyboard as soon as the dialog appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}	

    /**
     * Runs after every dismissal, including OK, Cancel, the back key and the alarm buttons, so it
     * is where m_sPassword is decided.
     */
    protected void onStop()
    {
    	super.onStop();
    	
    	if (!m_bCanceled)
    	{
	    	String dlg_password = m_editPassword.getText().toString();
	
	    	if (m_bChangePrompt)
	    	{
	    		String dlg_passwordverify = m_editPasswordVerify.getText().toString();
    
	        	if (dlg_password == null)
	        		dlg_password = "";
	        	
	        	if (dlg_passwordverify == null)
	        		dlg_passwordverify = "";
	
	        	// Exact, case-sensitive match. For example, "abc" against "abd" gives
	        	// m_bVerifyResult false and a null password.
	        	if (dlg_password.equals(dlg_passwordverify))
	        		m_sPassword = dlg_password;
	        	else
	        	{
	                m_bVerifyResult = false;
	                m_sPassword     = null;
	        	}
	    	}
	    	else
	    		m_sPassword = dlg_password;
    	}
    	else
    		m_sPassword = null;
    }			
    
    @Override
    public void cancel()
    {
    	// Reached when the dialog is cancelled, for example by the back key, so onStop reports
    	// null just as with the Cancel button.
    	m_bCanceled = true;
    	super.cancel();
    }
    
    public void setMinLength(int iMinLength)
    {
    	m_iMinLength = iMinLength;
    }
    
    /**
     * A minimum of 0 or less skips the check. Otherwise each shown field needs at least that many
     * characters, e.g. with 6, "abc12" fails.
     */
    protected boolean verifyMinLength()
    {
    	boolean bVerified = true;
    	
    	if (m_iMinLength > 0)
    	{
    		// The verify field counts only in change mode, since it is hidden otherwise.
    		if (m_editPassword.getText().length() < m_iMinLength || (m_bChangePrompt && m_editPasswordVerify.getText().length() < m_iMinLength))
    			bVerified = false;
    	}
    	
    	if (!bVerified)
    	{
    		DejaLink.toastMessage(getContext(), getContext().getString(R.string.encryption_password_min_length));
    	}
    	    	
    	return bVerified;
    }
    
    protected void updatePasswordInputType()
    {
    	// Switches between shown and masked text. Both fields are switched even when the verify
    	// field is hidden, so they stay in step if the mode changes.
    	if (m_checkShowPassword.isChecked())
    	{
    		m_editPassword.      setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    		m_editPasswordVerify.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    	}
    	else
    	{
    		m_editPassword.      setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    		m_editPasswordVerify.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	}
    }

    /**
     * bSnoozeDismiss shows or removes the alarm controls. Either listener may be null; its button
     * still dismisses the dialog.
     */
    public void setSnoozeListener(boolean bSnoozeDismiss, final View.OnClickListener listenerSnooze, final View.OnClickListener listenerDismiss)
    {
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayoutAlarmControls);
        Button       buttonDismiss = (Button)      findViewById(R.id.ButtonDismissAlarm);
        Button       buttonSnooze  = (Button)      findViewById(R.id.ButtonSnoozeAlarm);

        m_bShowSnooze = bSnoozeDismiss;
        if (m_bShowSnooze)
        	linearLayout.setVisibility(View.VISIBLE);
        else
        	linearLayout.setVisibility(View.GONE);
        
    	buttonSnooze.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				if (listenerSnooze != null)
					listenerSnooze.onClick(v);
				// Dismissing without setting m_bCanceled means onStop still fills m_sPassword from
				// the field.
				dismiss();
			}
		});
		
		buttonDismiss.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				if (listenerDismiss != null)
					listenerDismiss.onClick(v);
				dismiss();
			}
		});
		
		m_spinnerSnooze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        	{
        		Utility.SpinnerItem spinnerItem = (Utility.SpinnerItem)m_spinnerSnooze.getItemAtPosition(position);
        		// The spinner item's id is the snooze length in milliseconds. This listener exists
        		// only once setSnoozeListener has run.
        		m_lSnoozeMilliseconds = spinnerItem.m_lId;
        	}
        	public void onNothingSelected(AdapterView<?> parent){}
        });
    }
    
    public long getSnoozeTime()
    {
    	return m_lSnoozeMilliseconds;
    }
    
    public void setSnoozeTime(long lSnoozeMilliseconds) 
    {
    	m_lSnoozeMilliseconds = lSnoozeMilliseconds;
	}
    
	/**
	 * Selects the spinner entry whose id matches lTime, adding a new entry if none does.
	 * @param lTime time in milliseconds
	 * @param spinner spinner to update
	 */
	protected void setSpinnerTime(long lTime, Spinner spinner)
	{
        // Integer division drops partial minutes, so values under a minute give 0.
        int recurrenceMinutes = (int)(lTime / (60 * 1000));
		
        ArrayAdapter<Utility.SpinnerItem> spinnerArrayAdapter = (ArrayAdapter<Utility.SpinnerItem>) spinner.getAdapter();
        if (spinnerArrayAdapter != null)
        {
            // Put the correct recurrence interval in the list
            Utility.SpinnerItem spinnerItem;
            int         iSelectedIndex  = -1;
            boolean     bFoundInterval  = false;
            int         iCount          = spinner.getCount();
            // The loop does not stop at a match, so with duplicate ids the last match is selected.
            for(int i = 0; i < iCount; i++)
            {
                spinnerItem = (Utility.SpinnerItem)spinner.getItemAtPosition(i);
                if (spinnerItem.m_lId == lTime)
                {
                    iSelectedIndex = i;
                    bFoundInterval = true;
                }
            }
            if (!bFoundInterval)
            {
            	String sInterval  = "";
            	
    			// Labels the new item with the largest unit that divides evenly. For example,
    			// 10080 minutes gives 1 week, 1440 gives 1 day, 120 gives 2 hours and 90 gives 90
    			// minutes. 0 falls into the weeks branch.
    			if ((recurrenceMinutes % (60 * 24 * 7)) == 0)
    			{
    				recurrenceMinutes = recurrenceMinutes / (60 * 24 * 7);
    				sInterval = getContext().getString(R.string.alarm_x_weeks);
    			}
    			else if ((recurrenceMinutes % (60 * 24)) == 0)
    			{
    				recurrenceMinutes = recurrenceMinutes / (60 * 24);
    				sInterval = getContext().getString(R.string.alarm_x_days);
    			}
    			else if ((recurrenceMinutes % 60) == 0)
    			{
    				recurrenceMinutes = recurrenceMinutes / 60;
    				sInterval = getContext().getString(R.string.alarm_x_hours);
    			}
    			else
    				sInterval = getContext().getString(R.string.alarm_x_minutes);
            	
                String recurrenceVal = Integer.toString(recurrenceMinutes);
                sInterval = sInterval.replace("%d", recurrenceVal);
            	
                spinnerArrayAdapter.add(new Utility.SpinnerItem(sInterval, lTime));
                // The new item was appended, so it is the last entry.
                iSelectedIndex = spinner.getCount() - 1;
            }

	        // Set the select position if found
	        if (iSelectedIndex >= 0)
	        	spinner.setSelection(iSelectedIndex); 
        }
	}
}
