/*
 * Shows the privacy text from an asset as HTML in a WebView, with an OK button that closes the
 * dialog. Tapped links are handed to an external viewer. Any exception during setup is logged, and
 * the dialog stays up with whatever was built.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

public class PrivacyDialog extends Dialog
{
	private static final String TAG =  "PrivacyDialog";
	private WebView             m_cWebViewPrivacy = null;
	private TextView            m_cTextViewHeader = null;
	private String              m_sPrivacyHtml    = null;
	private Button              m_cButtonOK       = null;

	public PrivacyDialog(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Read before the view is built, because initializeView loads this string into the
		// WebView.
		m_sPrivacyHtml = Utility.getAssetAsString(getContext(), "privacy.txt");
		initializeView();
	}

	protected void initializeView()
	{
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.privacy);
			// Must follow setContentView; the width fills the screen and the height follows the
			// content.
			getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			);
			
			if (App.useInterfaceV4OrHigher(getContext()))
			{
				findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.TextViewTitle)).setText(getContext().getString(R.string.app_name_privacy));
			}
			
			m_cWebViewPrivacy = (WebView)  findViewById(R.id.WebViewPrivacy);
			m_cTextViewHeader = (TextView) findViewById(R.id.TextViewHeader);
			m_cButtonOK       = (Button)   findViewById(R.id.ButtonOK);
			
			// Hide the header text view
			findViewById(R.id.TextViewHeader).setVisibility(View.GONE);
			
			// Renders the asset text as HTML in UTF-8.
			m_cWebViewPrivacy.loadData(m_sPrivacyHtml, "text/html", "utf-8");
			m_cTextViewHeader.setTextColor(Color.WHITE);

			// Open links in an external viewer instead of the dialog
			m_cWebViewPrivacy.setWebViewClient(new WebViewClient() 
	        {
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url)
		        {
		        	Intent intent;
		        	
		            // Returning true stops the WebView from loading the link itself. An
		            // ACTION_VIEW intent opens it elsewhere.
		            intent = new Intent( Intent.ACTION_VIEW );
		            intent.setData( Uri.parse(url) );
		            getContext().startActivity(intent);
		            return true;
		        }
			});
			
			m_cButtonOK.setOnClickListener(new View.OnClickListener()
	        {
	        	public void onClick(View view)
	        	{
	        		dismiss();
	        	}
	        });

			BaseActivity.updateFont(m_cTextViewHeader);
		}
		catch(Exception e)
		{
			Log.e(TAG, "initializeView()", e);
		}
	}
}
