/*
 * Shows a progress window without a title, with a status text, a bar scaled from 0 to 100 and one
 * optional button. setButtonType and the setProgress overloads may be called before the views
 * exist. They store the value and touch the view only if it is present, and onCreate replays the
 * stored values once the layout is inflated. A button press dismisses the dialog first and then
 * calls the listener from setButtonOnClickListener, if one is set.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;

public class ClxProgressDialog extends Dialog 
{
	public static final String TAG						= "ClxProgressDialog";
	public static final int	BUTTON_NONE					= 0;
	public static final int	BUTTON_OK					= 1;
	public static final int	BUTTON_CANCEL				= 2;

	protected Button m_cButton = null;
	protected ProgressBar m_cProgressBar = null;
	protected TextView m_cTextStatus = null;
	protected View.OnClickListener m_cOnClickListener = null;
	protected int m_iButtonType = BUTTON_NONE;
	protected String m_sStatus = null;
	/**
	 * Percent of the bar's maximum of 100; the value is passed to the bar unchanged.
	 */
	protected int m_iPercent = 0;
	
    public ClxProgressDialog(Context context) 
    {
        super(context);
    }

    public ClxProgressDialog(Context context, int theme) 
    {
        super(context, theme);
    }

    public ClxProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) 
    {
        super(context, cancelable, cancelListener);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.progress_bar);

        m_cButton = (Button)findViewById(R.id.buttonCancel);
        m_cProgressBar = (ProgressBar)findViewById(R.id.progressBarProgress);
        m_cTextStatus = (TextView)findViewById(R.id.textViewStatus);
        // Hidden by default; the setButtonType call below shows it if a type was chosen before
        // creation.
        m_cButton.setVisibility(View.GONE);

        m_cProgressBar.setMax(100);
        
        m_cButton.setOnClickListener(new View.OnClickListener()
        {
        	@Override
            public void onClick(View oView)
            {
        		// Dismissing before the callback means the listener runs with the dialog already
        		// closing, so it can show another dialog without overlap.
        		dismiss();
        		if (m_cOnClickListener != null)
        			m_cOnClickListener.onClick(oView);
            }
        });
        
        setButtonType(m_iButtonType);
        setProgress(m_sStatus, m_iPercent);
	}
	
	public void setButtonType(int iButtonType)
	{
		m_iButtonType = iButtonType;
		if (m_cButton != null)
		{
			// An unknown type leaves the button's visibility and label as they were.
			switch(iButtonType)
			{
			case BUTTON_CANCEL:
				m_cButton.setVisibility(View.VISIBLE);
				m_cButton.setText(R.string.Cancel);
				break;
				
			case BUTTON_OK:
				m_cButton.setVisibility(View.VISIBLE);
				m_cButton.setText(R.string.ok);
				break;
			
			case BUTTON_NONE:
				m_cButton.setVisibility(View.GONE);

			default:
				break;
			}
		}
	}
	
	public int getButtonType()
	{
		return m_iButtonType;
	}
	
	public void setButtonOnClickListener(View.OnClickListener cOnClickListener)
	{
		m_cOnClickListener = cOnClickListener;
	}
	
	public void setProgress(String oString)
	{
		m_sStatus = oString;
		if (m_cTextStatus != null)
			m_cTextStatus.setText(oString);
	}
	
	public void setProgress(int iPercent)
	{
		m_iPercent = iPercent;
		if (m_cProgressBar != null)
			m_cProgressBar.setProgress(iPercent);
	}
	
	public void setProgress(String oString, int iPercent)
	{
		// Sets the text, then the bar, through the single-value overloads, so both values are
		// stored for replay in onCreate.
		setProgress(oString);
		setProgress(iPercent);
	}
}
