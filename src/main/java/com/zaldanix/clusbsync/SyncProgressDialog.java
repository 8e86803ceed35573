/*
 * Shows sync status text, a progress bar and one button that works either as OK (dismisses) or as
 * Cancel (sets the public m_bCanceled flag and leaves the dialog open), then calls an optional
 * listener. The views are looked up in onCreate, so the update and button methods must not run
 * before the dialog has been created. Back is swallowed and only dismisses after five presses
 * while the button is hidden.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * This class is to show status to the user when a sync is still processing, it handles
 * when the user uses the Back key
 */
public class SyncProgressDialog extends Dialog
{
	public static final String TAG = "SyncProgressDialog";
	
	private Context m_cContext = null;
	private TextView m_cTextViewStatus = null;
	private ProgressBar m_cProgressBarProgress = null;
	private Button m_cButtonOK = null;
	/**
	 * Back releases counted while the button is hidden; onStart resets it, so a reshown dialog
	 * needs five fresh presses.
	 */
	private int m_iBack = 0;
	/**
	 * Only ever set to true in this class, by a click in cancel mode; nothing here clears it.
	 */
	public boolean m_bCanceled = false;
	private boolean m_bIsCancelButton = false;
	private View.OnClickListener m_cOnClick = null;
	
	public SyncProgressDialog(Context context) 
	{
		super(context);
		m_cContext = context;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sync_progress_dialog);
        
        m_cTextViewStatus = (TextView)findViewById(R.id.TextViewStatus);
        m_cProgressBarProgress = (ProgressBar)findViewById(R.id.ProgressBarProgress);
        m_cButtonOK = (Button)findViewById(R.id.ButtonOK);
        
		// Stops Back from dismissing the dialog on its own, so onKey alone decides when Back
		// closes it.
		setCancelable(false);
		
		// Nook devices need black status text
		if(App.isNookHD() || App.isNook())
			m_cTextViewStatus.setTextColor(0xFF000000);

		m_cButtonOK.setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// In cancel mode the dialog stays open and only the flag changes.
				if(m_bIsCancelButton)
					m_bCanceled = true;
				else
					dismiss();
				
				// The listener runs after the flag is set or the dialog is dismissed, in both
				// modes.
				if(m_cOnClick != null)
					m_cOnClick.onClick(m_cButtonOK);
			}
		});
		
		setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				return SyncProgressDialog.this.onKey(dialog, keyCode, event);
			}
		});
    }
	
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	{
		boolean bHandled = true;
		
		// Key-down events return false, so each press is counted once, on release.
		if (event.getAction() == KeyEvent.ACTION_UP) 
		{
			switch(keyCode)
			{					
				case KeyEvent.KEYCODE_BACK:
					// Dismiss after several Back presses while the button is hidden
					if(m_cButtonOK.getVisibility() == View.GONE)
					{
						m_iBack++;
						// With the button GONE, the fifth Back release dismisses; while the button
						// is visible, Back is consumed and does nothing.
						if(m_iBack >= 5)
							dismiss();
					}
					break;
				default:
					bHandled = false;
					break;
			}
		}
		else
		{
			bHandled = false;
		}
		
		return bHandled;
	}
	
    public void updateStatus(String sStatus)
    {
    	m_cTextViewStatus.setText(sStatus.trim());
    }
    
    public void updateStatus(Spanned sStatus)
    {
    	m_cTextViewStatus.setText(sStatus);
    	m_cTextViewStatus.setClickable(true);
    	m_cTextViewStatus.setLinksClickable(true);
    	// Without LinkMovementMethod, links in the spanned text would show but not respond to
    	// taps.
    	m_cTextViewStatus.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    public void updateStatus(int iStatusId)
    {
    	m_cTextViewStatus.setText(iStatusId);
    }
    
    public void complete()
    {
    	// The button is enabled but its visibility is left as it was.
    	m_cProgressBarProgress.setVisibility(View.INVISIBLE);
    	setButtonEnabled(true);
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
    	m_iBack = 0;
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    }

    /*
     * If bCancel is false then the button will say "OK" and when it is clicked 
     * the dialog will be dismissed. If bCancel is true then the "Cancel" text
     * will be shown and the m_bCanceled flag will be set when it is clicked.
     *  
     */
	public void setButton(boolean bCancel) 
	{
		m_bIsCancelButton = bCancel;
		
		if(m_bIsCancelButton)
			m_cButtonOK.setText(m_cContext.getString(R.string.Cancel));
		else
			m_cButtonOK.setText(m_cContext.getString(R.string.ok));
	}
	
	public void setButtonText(String sText)
	{
		m_cButtonOK.setText(sText);
	}
	
	public void setButtonEnabled(boolean bEnabled)
	{
		m_cButtonOK.setEnabled(bEnabled);
	}
	
	public void setButtonVisible(boolean bVisible)
	{
		// GONE, not INVISIBLE, is what onKey checks before it counts Back presses.
		if(bVisible)
			m_cButtonOK.setVisibility(View.VISIBLE);
		else
			m_cButtonOK.setVisibility(View.GONE);
	}

	public boolean isCancelButton() {
		return m_bIsCancelButton;
	}
	
	public void setOnButtonClicked(View.OnClickListener listener)
	{
		m_cOnClick = listener;
	}
}
