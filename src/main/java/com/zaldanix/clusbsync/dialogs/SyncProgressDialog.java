package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;

/**
 * Shows sync progress and cannot be cancelled by the user. One button switches between OK, which
 * dismisses, and Cancel, which only raises a flag. An optional Hide button also dismisses.
 */
public class SyncProgressDialog extends Dialog 
{
    public static final String TAG = "SyncProgressDialog";
    
    /**
     * Kept for the string lookups in setButton.
     */
    private Context m_cContext = null;
    
    private TextView m_cTextViewStatus = null;
    private ProgressBar m_cProgressBarProgress = null;
    private Button m_cButtonOK = null;
    private Button m_cButtonHide = null;
    /**
     * Counts Back releases while the OK button is hidden; reset each time the dialog is shown.
     */
    private int m_iBack = 0;
    /**
     * Set by the button in cancel mode and never cleared here. The dialog stays open, so the
     * caller has to poll this flag.
     */
    public boolean m_bCanceled = false;
    private boolean m_bIsCancelButton = false;
    private View.OnClickListener m_cOnClick = null;
    private View.OnClickListener m_cOnClickHide = null;
    private boolean m_bHideButtonVisible = false;
    
    /**
     * Create the component 
     * @param context - Context to use when routing events
     */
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
        m_cButtonHide = (Button)findViewById(R.id.ButtonHide);
        
        // prevent the user from cancelling the dialog
        setCancelable(false);
        
        if(App.isNookHD() || App.isNook()) // NOOKHD+
            m_cTextViewStatus.setTextColor(Color.BLACK);
        
        m_cButtonOK.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // In cancel mode the click only sets the flag; in OK mode it dismisses. Either way
                // the external listener runs afterwards.
                if (m_bIsCancelButton)
                     m_bCanceled = true;
                else dismiss();
                
                if (m_cOnClick != null)
                    m_cOnClick.onClick(m_cButtonOK);
            }
        });    
        
        m_cButtonHide.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
               dismiss(); 

               if (m_cOnClickHide != null)
                   m_cOnClickHide.onClick(m_cButtonHide);
            }
        });    
        
        // Applies a visibility requested through setHideButtonVisible before the views existed.
        // The settingsBarHide bar always follows the button.
        m_cButtonHide.setVisibility(m_bHideButtonVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.settingsBarHide).setVisibility(m_bHideButtonVisible ? View.VISIBLE : View.GONE);
        
        setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                return SyncProgressDialog.this.onKey(dialog, keyCode, event);
            }
        });
    }
    
    /**
     * Called when the user presses a key
     */
    public boolean onKey(DialogInterface dialog, int iKeyCode, KeyEvent event) 
    {
        boolean bResult = false;
        
        // Back is always consumed, so it never closes the dialog directly. While OK is hidden, the
        // fifth Back release dismisses it as an escape.
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            switch (iKeyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                {
                    // The count is not reset when OK becomes visible. Three presses while hidden,
                    // then shown and hidden again, leave two more presses before dismissal.
                    if (m_cButtonOK.getVisibility() == View.GONE)
                    {
                        m_iBack++;
                        if (m_iBack >= 5) 
                            dismiss();
                    }
                    bResult = true;
                    break;
                }
            }
        }
        
        return bResult;
    }
    
    /**
     * Update the status control to let the user know
     * what is happening during the sync
     * @param sStatus general status text to display
     */
    public void updateStatus(String sStatus)
    {
        m_cTextViewStatus.setText(sStatus.trim());
    }

    /**
     * Update the status control to let the user know
     * what is happening during the sync
     * @param sStatus general status text to display
     */
    public void updateStatus(Spanned sStatus)
    {
        // Spans are kept as given. LinkMovementMethod makes link spans respond to taps, unlike the
        // String overload, which also trims the text.
        m_cTextViewStatus.setText(sStatus);
        m_cTextViewStatus.setClickable(true);
        m_cTextViewStatus.setLinksClickable(true);
        m_cTextViewStatus.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Update the status control to let the user know
     * what is happening during the sync
     * @param iResourceId resource id of the status text to display
     */
    public void updateStatus(int iResourceId)
    {
        m_cTextViewStatus.setText(iResourceId);
    }

    /**
     * Mark the progress as complete to let the user know
     * it is complete and does not have to wait.
     */
    public void complete()
    {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout doesn't shift when it
        // completes.
        m_cProgressBarProgress.setVisibility(View.INVISIBLE);
        setButtonEnabled(true);
        setHideButtonVisible(false);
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
    
    /**
     * Change the button's display between OK and Cancel
     * @param bIsCancelButton if true, this button is now a cancel option
     */
    public void setButton(boolean bIsCancelButton)
    {
        // Call only after onCreate, where m_cButtonOK is assigned. Switching to Cancel leaves the
        // Hide button's visibility unchanged.
        m_bIsCancelButton = bIsCancelButton;
        if (bIsCancelButton)
        {
            m_cButtonOK.setText(m_cContext.getString(R.string.Cancel));
        }
        else
        {
            m_cButtonOK.setText(m_cContext.getString(R.string.ok));
            
            // hide the Hide button when the button acts as OK
            setHideButtonVisible(false);
        }
    }

    /**
     * Change the button's display text
     * @param sButtonText the new text to present
     */
    public void setButtonText(String sButtonText)
    {
        m_cButtonOK.setText(sButtonText);
    }
    
    /**
     * this method lets us disable the OK and Cancel buttons
     * @param bEnable true to enable the buttons, else false to disable
     */
    public void setButtonEnabled(boolean bEnable)
    {
        m_cButtonOK.setEnabled(bEnable);
    }
    
    /**
     * this method lets us temporarily hide the button
     * @param bVisible true if the OK button should be shown, else false if it should be hidden
     */
    public void setButtonVisible(boolean bVisible)
    {
        if (bVisible)
             m_cButtonOK.setVisibility(View.VISIBLE);
        else m_cButtonOK.setVisibility(View.GONE);
    }
    
    public boolean isCancelButton()
    {
        return m_bIsCancelButton;
    }

    public void setOnButtonClicked(View.OnClickListener onClick)
    {
        m_cOnClick = onClick;
    }
    
    public void setOnHideButtonClicked(View.OnClickListener onClick)
    {
        m_cOnClickHide = onClick;
    }
    
    public void setHideButtonVisible(boolean bHideButtonVisible)
    {
        // Can be called before onCreate: the flag is stored and applied there, and the views are
        // null-checked until then.
        m_bHideButtonVisible = bHideButtonVisible;
        if (m_cButtonHide != null)
            m_cButtonHide.setVisibility(bHideButtonVisible ? View.VISIBLE : View.GONE);
        if (findViewById(R.id.settingsBarHide) != null)
            findViewById(R.id.settingsBarHide).setVisibility(m_bHideButtonVisible ? View.VISIBLE : View.GONE);
    }
}
