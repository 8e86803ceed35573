/*
 * Shows a dialog for entering an alarm offset as a number plus a unit, and keeps the result in
 * minutes. onStart calls load, which shows m_iAlarmMinutes in its largest whole unit. The unit
 * button cycles m_iUnitType, and onStop calls save, which scales the typed number back to minutes.
 * OK, Cancel and cancel() only set m_bCanceled and close the dialog, so the public m_bCanceled and
 * m_iAlarmMinutes carry the outcome. save runs on every stop, whichever way the dialog closed.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class CustomAlarmDialog extends Dialog
{
    public static final String TAG = "CustomAlarmDialog";
    
    public static final int UNIT_MINUTE = 0;
    public static final int UNIT_HOUR = 1;
    public static final int UNIT_DAY = 2;
    public static final int UNIT_WEEK = 3;
    public static final int UNIT_MAX = 3;
    
    public static final int MINUTES_PER_HOUR = 60;
    /**
     * A day is 60 * 24 = 1440 minutes and a week is 1440 * 7 = 10080; load divides by these and
     * save multiplies by them.
     */
    public static final int MINUTES_PER_DAY = MINUTES_PER_HOUR * 24;
    public static final int MINUTES_PER_WEEK = MINUTES_PER_DAY * 7;
    
    // True if the user canceled, false if they pressed Ok
    public boolean m_bCanceled = false;
    protected String m_sTitle = null;
    
    // The alarm time in minutes
    public int m_iAlarmMinutes = 10;
    // The type of units selected UNIT_MINUTE, UNIT_HOUR, UNIT_DAY, or UNIT_WEEK
    protected int m_iUnitType = 0;
    protected Handler m_cHandler = new Handler();
    
    public CustomAlarmDialog(Context context)
    {
        super(context);
        
        m_sTitle = context.getString(R.string.custom_alarm);     
    }
    
    public CustomAlarmDialog(Context context, String sTitle)
    {
        super(context);
        
        m_sTitle = sTitle;       
    }
    
    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_alarm);
        setTitle(m_sTitle);
               
        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) {
                onOK();
            }
        });
        
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) {
                onCancel();
            }
        });
        
        findViewById(R.id.buttonAlarmUnits).setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) {
                onAlarmUnits();
            }
        });
    }
    
    protected void onOK()
    {   
        m_bCanceled = false;
        
        dismiss();
    }
    
    protected void onCancel()
    {
        m_bCanceled = true;
        
        dismiss();
    }
    
    /**
     * Covers cancels that bypass the Cancel button, such as the back key on a cancelable dialog;
     * the flag is set after super.cancel() has dismissed the dialog.
     */
    @Override
    public void cancel()
    {
        super.cancel();
        m_bCanceled = true;
    }
    
    @Override
    protected void onStart() 
    {       
        super.onStart();
        
        // load must run first, because it writes the text whose length places the cursor.
        load();
        
        EditText editTextAlarmValue = (EditText) findViewById(R.id.editTextAlarmValue);
        // Asks for the soft keyboard and puts the cursor after the loaded number, so typing
        // appends to it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        editTextAlarmValue.setSelection(editTextAlarmValue.getText().toString().length());
    }
    
    @Override
    protected void onStop() 
    {
        super.onStop();
        
        save();
    }
    
    /**
     * Picks the largest unit that divides the minutes evenly, checking weeks first. For example,
     * 20160 shows as 2 weeks, 2880 as 2 days, 120 as 2 hours and 90 as 90 minutes. Zero passes the
     * first test and shows as 0 weeks.
     */
    protected void load()
    {
        EditText editTextAlarmValue = (EditText) findViewById(R.id.editTextAlarmValue);
        
        if ((m_iAlarmMinutes % MINUTES_PER_WEEK) == 0 || m_iAlarmMinutes == 0) {
            editTextAlarmValue.setText(Integer.toString(m_iAlarmMinutes / MINUTES_PER_WEEK));                
            updateButton(UNIT_WEEK);
        } else if ((m_iAlarmMinutes % MINUTES_PER_DAY) == 0) {
            editTextAlarmValue.setText(Integer.toString(m_iAlarmMinutes / MINUTES_PER_DAY));                
            updateButton(UNIT_DAY);
        } else if ((m_iAlarmMinutes % MINUTES_PER_HOUR) == 0) {
            editTextAlarmValue.setText(Integer.toString(m_iAlarmMinutes / MINUTES_PER_HOUR));
            updateButton(UNIT_HOUR);
        } else {
            editTextAlarmValue.setText(Integer.toString(m_iAlarmMinutes));
            updateButton(UNIT_MINUTE);
        }
    }
    
    /**
     * Reads the text as a count of the selected unit and converts it to minutes, so 3 with
     * UNIT_DAY gives 4320. Text that is not an integer falls back to 10, which is then scaled like
     * any value, giving 600 with hours selected.
     */
    protected void save()
    {
        EditText editTextAlarmValue = (EditText) findViewById(R.id.editTextAlarmValue);
        try {
            m_iAlarmMinutes = Integer.parseInt(editTextAlarmValue.getText().toString());
        } catch (NumberFormatException e) {
            m_iAlarmMinutes = 10;
        }
        
        // Convert it to minutes
        switch(m_iUnitType) {
        // Unknown unit types are treated as minutes.
        case UNIT_MINUTE:
        default:
            // No change
            m_iAlarmMinutes *= 1;
            break;
        case UNIT_HOUR:
            m_iAlarmMinutes *= MINUTES_PER_HOUR; 
            break;
        case UNIT_DAY:
            m_iAlarmMinutes *= MINUTES_PER_DAY;
            break;
        case UNIT_WEEK:
            m_iAlarmMinutes *= MINUTES_PER_WEEK;
            break;
        }          
    }
    
    /**
     * Sets the unit button's label and stores iType as the current unit; a value outside 0 to 3
     * keeps the old label but is still stored.
     */
    protected void updateButton(int iType)
    {
        Button buttonAlarmUnits = (Button) findViewById(R.id.buttonAlarmUnits);
        
        // Change the unit type                
        switch(iType) {
        case UNIT_MINUTE:
            buttonAlarmUnits.setText(getContext().getString(R.string.minutes));
            break;
        case UNIT_HOUR:
            buttonAlarmUnits.setText(getContext().getString(R.string.hours));
            break;
        case UNIT_DAY:
            buttonAlarmUnits.setText(getContext().getString(R.string.days));
            break;
        case UNIT_WEEK:
            buttonAlarmUnits.setText(getContext().getString(R.string.weeks));
            break;
        default:
            break;
        }
        
        m_iUnitType = iType;
    }
    
    /**
     * Cycles minutes, hours, days and weeks, then back to minutes. The typed number stays, so only
     * its meaning changes.
     */
    protected void onAlarmUnits()
    {
        m_iUnitType++;
        
        if (m_iUnitType > UNIT_MAX)        
            m_iUnitType = UNIT_MINUTE;
        
        updateButton(m_iUnitType);
    }
}
