/*
 * Shows a one-time notice with a styled link that opens a web page in an external viewer, and an
 * OK button that closes the dialog.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;

@SuppressWarnings("javadoc")
public class FirstSyncDialog extends Dialog
{
	/**
	 * Kept so the link click can start an activity from the context the dialog was built with.
	 */
	private Context m_cContext = null;
	private TextView m_cLink = null;
	private Button m_cButtonOK = null;
	
    public FirstSyncDialog(Context context)
    {
    	super(context);
    	m_cContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.first_sync_dialog);
        
        m_cLink = (TextView)findViewById(R.id.TextViewURL);
        m_cButtonOK = (Button)findViewById(R.id.ButtonOK);

        // The color and underline both span the whole text taken from the layout, so the text
        // looks like a link.
        Spannable link = new SpannableString(m_cLink.getText());
        link.setSpan(new ForegroundColorSpan(Color.rgb(0, 162, 232)), 0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        link.setSpan(new UnderlineSpan(), 0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        m_cLink.setText(link); 
        m_cLink.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		// Any exception from starting the viewer is caught, such as when no activity can
        		// open the address, so the dialog stays open.
        		try
        		{
                    Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example/support/howto/disable-google-contacts-sync.html"));
                    m_cContext.startActivity(intent);
        		}
        		catch(Exception err)
        		{
        			
        		}
        	}
        });

        // Make the OK work
        m_cButtonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FirstSyncDialog.this.dismiss();
			}
		});
    }
}
