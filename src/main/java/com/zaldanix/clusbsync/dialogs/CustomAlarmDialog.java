/*
 * Shows and edits an alarm offset that is stored in minutes but displayed as a number plus a unit
 * (minutes, hours, days or weeks). On start, load() turns m_iAlarmMinutes into the largest unit
 * that divides it evenly and fills the edit field. The units button cycles m_iUnitType. On stop,
 * save() parses the field, scales it by the chosen unit and writes it back to m_iAlarmMinutes. The
 * result is left in the public fields m_iAlarmMinutes and m_bCanceled.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zaldanix.clusbsync.R;

public class CustomAlarmDialog extends Dialog {
	public static final String				TAG                = "CustomAlarmDialog";
	/**
	 * Set false by OK and true by Cancel or cancel(). save() still runs on stop, so
	 * m_iAlarmMinutes is rewritten even when this is true.
	 */
	public boolean							m_bCanceled        = false;
	/**
	 * Default 10 matches the fallback save() uses when the field cannot be parsed.
	 */
	public int								m_iAlarmMinutes    = 10;
	/**
	 * Index into the UNIT_ constants; save() uses it to pick the multiplier.
	 */
	protected int							m_iUnitType        = UNIT_MINUTE;
	public static final int					UNIT_MINUTE        = 0;
	public static final int					UNIT_HOUR          = 1;
	public static final int					UNIT_DAY           = 2;
	public static final int					UNIT_WEEK          = 3;
	public static final int					UNIT_MAX   	       = UNIT_WEEK;
	public static final int					MINUTES_PER_HOUR   = 60;
	/**
	 * 24*60 = 1440 minutes per day, so a week is 7*1440 = 10080.
	 */
	public static final int					MINUTES_PER_DAY    = 24*MINUTES_PER_HOUR;
	public static final int					MINUTES_PER_WEEK   = 7*MINUTES_PER_DAY;
	protected Handler						m_cHandler		   = new Handler();
	protected String						m_sTitle           = null;

	public CustomAlarmDialog(Context cContext) {
		super(cContext);
		m_sTitle = cContext.getString(R.string.custom_alarm);
	}
	
	public CustomAlarmDialog(Context cContext, String sTitle) {
		super(cContext);
		m_sTitle = sTitle;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.custom_alarm);
		setTitle(m_sTitle);

		 // Listener for OK button
		findViewById(R.id.buttonOK).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOK();
			}
		});
		
		 // Listener for Cancel button
		findViewById(R.id.buttonCancel).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
		
		 // Listener for UOM button
		findViewById(R.id.buttonAlarmUnits).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAlarmUnits();
			}
		});
	}
	
	protected void onOK() {
	    m_bCanceled = false;
	    dismiss();
	}	
	
	protected void onCancel() {
	    m_bCanceled = true;
	    dismiss();
	}	

    @Override
    public void cancel() {
    	// Flag set here as well, so leaving through Dialog.cancel(), such as the back key, also
    	// counts as canceled.
    	super.cancel();
    	
    	m_bCanceled = true;
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Fills the field before the cursor is placed at the end of the text, so typing appends to
    	// the shown number.
    	load();
    	
    	EditText cEdit = (EditText) findViewById(R.id.editTextAlarmValue);
    	getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    	cEdit.setSelection(cEdit.getText().toString().length());
    }
	    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Runs on every stop, whichever button closed the dialog.
    	save();
    }
    
    protected void load() {
    	EditText cEdit = (EditText) findViewById(R.id.editTextAlarmValue);
    	int iAlarmMinutes  = m_iAlarmMinutes;
    	
    	// Do for weeks
    	if(m_iAlarmMinutes % MINUTES_PER_WEEK == 0 || m_iAlarmMinutes == 0) {
    		iAlarmMinutes = m_iAlarmMinutes / MINUTES_PER_WEEK;
    		cEdit.setText(Integer.toString(iAlarmMinutes));
    		updateButton(UNIT_WEEK);
    		return;
    	}
    	
    	// Do for days
    	if(m_iAlarmMinutes % MINUTES_PER_DAY == 0) {
    		iAlarmMinutes = m_iAlarmMinutes / MINUTES_PER_DAY;
    		cEdit.setText(Integer.toString(iAlarmMinutes));
    		updateButton(UNIT_DAY);
    		return;
    	}
    	
    	// Do for hours 
    	if(m_iAlarmMinutes % MINUTES_PER_HOUR == 0) {
    		iAlarmMinutes = m_iAlarmMinutes / MINUTES_PER_HOUR;
    		cEdit.setText(Integer.toString(iAlarmMinutes));
    		updateButton(UNIT_HOUR);
    		return;
    	}
    	
    	// Do for minutes
		cEdit.setText(Integer.toString(iAlarmMinutes));
		updateButton(UNIT_MINUTE);
    }
    
    protected void save() {
    	EditText cEdit = (EditText) findViewById(R.id.editTextAlarmValue);
    	int iAlarmMinutes = 0;
    	
    	try {
    		// Empty or non-numeric text falls back to 10 before scaling, so bad input with hours
    		// selected yields 600 minutes.
    		iAlarmMinutes = Integer.parseInt(cEdit.getText().toString());
    	} catch (NumberFormatException e) {
    		iAlarmMinutes = 10;
    	}
    	
    	switch(m_iUnitType) {
			case UNIT_MINUTE:
				// Do nothing
				break;
				
			case UNIT_HOUR:
				iAlarmMinutes *= MINUTES_PER_HOUR;
				break;
				
			case UNIT_DAY:
				iAlarmMinutes *= MINUTES_PER_DAY;
				break;

			case UNIT_WEEK:
				iAlarmMinutes *= MINUTES_PER_WEEK;
				break;
    	}
    	
    	m_iAlarmMinutes = iAlarmMinutes;
    }
    
    /**
     * Sets the button label and records the unit; a value outside the cases keeps the old label
     * but is still stored.
     */
    protected void updateButton(int iUnit) {
    	Button cButton = (Button) findViewById(R.id.buttonAlarmUnits);
		switch(iUnit) {
			case UNIT_MINUTE:
				cButton.setText(getContext().getString(R.string.minutes));
				break;
			case UNIT_HOUR:
				cButton.setText(getContext().getString(R.string.hours));
				break;
			case UNIT_DAY:
				cButton.setText(getContext().getString(R.string.days));
				break;
			case UNIT_WEEK:
				cButton.setText(getContext().getString(R.string.weeks));
				break;
		}
		
    	m_iUnitType = iUnit;
    }    
	
    protected void onAlarmUnits() {
    	// Cycles minutes, hours, days, weeks, then back to minutes. The number in the field is not
    	// converted, so "2" with hours becomes "2" days.
    	m_iUnitType++;
    	if(m_iUnitType > UNIT_MAX)
    		m_iUnitType = UNIT_MINUTE;
    	
		updateButton(m_iUnitType);
    }
}
