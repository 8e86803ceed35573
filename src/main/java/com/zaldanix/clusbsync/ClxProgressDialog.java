/*
 * A modal progress dialog without a title, showing a status line, a progress bar capped at 100 and
 * one optional button labelled OK or Cancel. The button stays hidden until setButtonType shows it.
 * Clicking it dismisses the dialog first and then forwards the click to the caller's listener. The
 * setters act on views looked up in onCreate, so they work only after the dialog has been created,
 * for example once it is shown.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ClxProgressDialog extends Dialog
{
    public static final String TAG                  = "ClxProgressDialog";
    
    /**
     * Values for setButtonType; the button starts as BUTTON_NONE, which means hidden.
     */
    public static final int    BUTTON_NONE       = 0;
    public static final int    BUTTON_OK           = 1;
    public static final int    BUTTON_CANCEL       = 2;
    
    protected Button             m_cButton           = null;
    protected ProgressBar        m_cProgressBar      = null;
    protected TextView           m_cTextStatus       = null;
    
    protected View.OnClickListener m_cOnClickListener  = null;
    
    protected int                m_iButtonType       = BUTTON_NONE;

    public ClxProgressDialog(Context context)
    {
        super(context);
    }

    public ClxProgressDialog(Context context, int theme)
    {
        super(context, theme);
    }

    protected ClxProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_bar);
        
        m_cButton        = (Button)findViewById(R.id.buttonCancel);
        m_cProgressBar   = (ProgressBar)findViewById(R.id.progressBarProgress);
        m_cTextStatus    = (TextView)findViewById(R.id.textViewStatus);
        
        m_cButton.setVisibility(View.GONE);
        // A maximum of 100 makes setProgress(int) a percentage; for example, 50 fills half the
        // bar.
        m_cProgressBar.setMax(100);

        // The dialog is dismissed before the caller's listener runs, and the view passed on is the
        // button.
        m_cButton.setOnClickListener(new View.OnClickListener ()
        {
           @Override
           public void onClick(View v)
           {
               dismiss();
               
               if (m_cOnClickListener != null)
                   m_cOnClickListener.onClick(v);
           }
        });
    }

    /**
     * Any value other than the three constants is stored but leaves the button's visibility and
     * text as they were.
     */
    public void setButtonType(int iButtonType)
    {
        m_iButtonType = iButtonType;
        switch(m_iButtonType)
        {
            case BUTTON_NONE:
                m_cButton.setVisibility(View.GONE);
                break;
                
            case BUTTON_OK:
                m_cButton.setVisibility(View.VISIBLE);
                m_cButton.setText(R.string.ok);
                break;
                
            case BUTTON_CANCEL:
                m_cButton.setVisibility(View.VISIBLE);
                m_cButton.setText(R.string.Cancel);
                break;
        }
    }
    
    public int getButtonType()
    {
        return m_iButtonType;
    }
    
    public void setButtonOnClickListener(View.OnClickListener cListener)
    {
        m_cOnClickListener = cListener;
    }
    
    public void setProgress(String sStatus)
    {
        m_cTextStatus.setText(sStatus);
    }
    
    public void setProgress(int iProgress)
    {
        m_cProgressBar.setProgress(iProgress);
    }

    /**
     * Updates the text first and then the bar, through the two single-value overloads.
     */
    public void setProgress(String sStatus, int iProgress)
    {
        setProgress(sStatus);
        setProgress(iProgress);
    }
}
