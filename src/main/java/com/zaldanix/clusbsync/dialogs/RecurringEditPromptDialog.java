package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;

/**
 * Asks whether an edit to a recurring item applies to all, this, future or past occurrences.
 * Listeners should be set before the dialog is first shown, because onCreate reads them.
 */
public class RecurringEditPromptDialog extends Dialog
{   
    public static final String TAG = "RecurringEditPromptDialog";
    
    protected String m_sDescription = null;
    protected String m_sTitle = null;
    protected View.OnClickListener m_cOnAllInstancesListener = null;
    protected View.OnClickListener m_cOnThisInstanceListener = null;
    protected View.OnClickListener m_cOnFutureInstancesListener = null;
    protected View.OnClickListener m_cOnPastInstancesListener = null;
    
    /**
     * Create the popup dialog
     * @param context - Context to use when routing events
     */
    public RecurringEditPromptDialog(Context context)
    {
        super(context);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
            
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is chosen once, here. A past listener set after the first show never adds the
        // past button.
        if(m_cOnPastInstancesListener != null)
             setContentView(R.layout.recurring_edit_prompt_dialog_withpast);    
        else setContentView(R.layout.recurring_edit_prompt_dialog);
        
        // Each choice runs its listener first and then dismisses. A choice with no listener still
        // closes the dialog.
        findViewById(R.id.ButtonAllInstances).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                if (m_cOnAllInstancesListener != null)
                    m_cOnAllInstancesListener.onClick(v);    
                dismiss();
            }
        });    
        
        findViewById(R.id.ButtonThisInstance).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                if (m_cOnThisInstanceListener != null)
                    m_cOnThisInstanceListener.onClick(v);    
                dismiss();
            }
        });    
        
        findViewById(R.id.ButtonFutureInstances).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                if (m_cOnFutureInstancesListener != null)
                    m_cOnFutureInstancesListener.onClick(v);    
                dismiss();
            }
        });
        
        // Only the "withpast" layout is expected to contain this button. With the other layout the
        // lookup returns null and the button is skipped.
        if(findViewById(R.id.ButtonPastInstances) != null)
        {       
            findViewById(R.id.ButtonPastInstances).setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    if (m_cOnPastInstancesListener != null)
                        m_cOnPastInstancesListener.onClick(v);    
                    dismiss();
                }
            });
        }
         
        // cancel() rather than dismiss(), so any OnCancelListener fires and none of the choice
        // listeners run.
        findViewById(R.id.ButtonCancel).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                cancel();
            }
        });
    }
    
    /**
     * Set the description (edit type) this dialog's text view will display
     * @param sDescription the description (edit type) this dialog's text view will display
     */
    public void setDescription(String sDescription)
    {
        m_sDescription = sDescription;
    }
    
    /**
     * Set the title for the edit window
     * @param sTitle the title for the edit window
     */
    public void setTitle(String sTitle)
    {
        m_sTitle = sTitle;
    }
    
    /**
     * Set the listener for when the user selects all occurrences
     * @param cOnAllInstancesListener the listener for when the user selects all occurrences
     */
    public void setOnAllInstancesListener(View.OnClickListener cOnAllInstancesListener)
    {
        m_cOnAllInstancesListener = cOnAllInstancesListener;
    }
    
    /**
     * Set the listener for when the user selects this occurrence
     * @param cOnThisInstanceListener the listener for when the user selects this occurrence
     */
    public void setOnThisInstanceListener(View.OnClickListener cOnThisInstanceListener)
    {
        m_cOnThisInstanceListener = cOnThisInstanceListener;
    }
    
    /**
     * Set the listener for when the user selects this and all future occurrences
     * @param cOnFutureInstancesListener the listener for when the user selects this and all future occurrences
     */
    public void setOnFutureInstancesListener(View.OnClickListener cOnFutureInstancesListener)
    {
        m_cOnFutureInstancesListener = cOnFutureInstancesListener;
    }
    
    /**
     * Set the listener for when the user selects this and all past occurrences
     * @param cOnPastInstancesListener the listener for when the user selects this and all past occurrences
     */
    public void setOnPastInstancesListener(View.OnClickListener cOnPastInstancesListener)
    {
        m_cOnPastInstancesListener = cOnPastInstancesListener;
    }
    
    /**
     * Called when this dialog's window is starting to be shown, so display the title, the recurring text, and
     * possibly remove the future instances button.
     */
    @Override
    protected void onStart() 
    {
        // onStart runs on every show. The Future button is only ever hidden here and never made
        // visible again, so setting a listener after a show without one leaves the button hidden.
        super.onStart();
        
        // A null description or title keeps whatever text the layout already holds.
        if (m_sDescription != null)
            ((TextView)findViewById(R.id.TextViewEdit)).setText(m_sDescription);
        if (m_sTitle != null)
            ((TextView)findViewById(R.id.TextViewTitle)).setText(m_sTitle);
        
        // Remove the future instance button if no future instance listener was set
        if (m_cOnFutureInstancesListener == null)
            findViewById(R.id.ButtonFutureInstances).setVisibility(View.GONE);
    }
}
