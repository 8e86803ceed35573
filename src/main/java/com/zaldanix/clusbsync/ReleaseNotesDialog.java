package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the bundled release notes asset as HTML in a WebView, with an OK button that closes the
 * dialog.
 */
public class ReleaseNotesDialog extends Dialog 
{
	private static final String TAG = "ReleaseNotesActivity";
	private WebView m_cWebViewReleaseNotes = null;
	private TextView m_cTextViewHeader = null;
	private String m_sReleaseNotes = null;
	private Button m_cButtonOK = null;

	public ReleaseNotesDialog(Context context) 
	{
		super(context);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        m_sReleaseNotes = Utility.getAssetAsString(getContext(), "releasenotes.txt");
        
        // HTML uses \n for line breaks not \r\n so standardize on just \n 
        m_sReleaseNotes = m_sReleaseNotes.replace("\r\n", "\n");
        
        // Add the app name to the top of the release notes
        String sApp = App.getAppName(getContext(), true, true);
        // Only the exact placeholder "<h2>AppName</h2>" is replaced; other spacing or case in the
        // asset is left as it is.
        m_sReleaseNotes = m_sReleaseNotes.replace("<h2>AppName</h2>", "<h2>"+sApp+"</h2>");
        
        initializeView();
    }
	
	/**
	 * Initializes the view.
	 */
    protected void initializeView()
    {
    	// Any exception during setup is logged and swallowed, so the dialog can still appear with
    	// only part of its setup done.
    	try
    	{
	        // The no-title feature has to be requested before setContentView, or Android throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.releasenotes);
	
	        // Make the activity full width
	        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    	
	    	if((App.useInterfaceV4OrHigher(getContext())))
	    	{
	    		findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
	    		TextView title = (TextView)findViewById(R.id.TextViewTitle);
	    		title.setText(getContext().getString(R.string.app_name_ReleaseNotes));
	    	}
	        
	    	m_cWebViewReleaseNotes = (WebView) this.findViewById(R.id.WebViewReleaseNotes);
	    	m_cTextViewHeader = (TextView) this.findViewById(R.id.TextViewHeader);
	    	m_cButtonOK = (Button) this.findViewById(R.id.ButtonOK);
	    	
	    	// The header is hidden, but it is still coloured and given a font below.
	    	this.findViewById(R.id.TextViewHeader).setVisibility(View.GONE);
	    	
	    	// Populate the webview with the release notes
	    	m_cWebViewReleaseNotes.loadData(m_sReleaseNotes, "text/html", "utf-8");
	    	
	    	// Header text is white
    		m_cTextViewHeader.setTextColor(0xFFFFFFFF);
	    	
	    	// Handle when a user clicks a link instead of having the WebView load it we
	    	// will launch the standard browser
	    	m_cWebViewReleaseNotes.setWebViewClient(new WebViewClient() 
	    	{
        	    // Returning true stops the WebView from loading the link itself; the link opens in
        	    // whatever app handles ACTION_VIEW for that URL.
        	    @Override
        	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
        	    {
        	    	Intent intent = new Intent(Intent.ACTION_VIEW);
        	    	intent.setData(Uri.parse(url));
        	    	getContext().startActivity(intent);
        	        return true;
        	    }
        	});
	    	
	    	m_cButtonOK.setOnClickListener(new android.view.View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					dismiss();
				}
			});
    	
	    	// Set the header's font to use the preferred font
	    	BaseActivity.updateFont(m_cTextViewHeader);
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "initializeView()", ex);
    	}
    }
    
    /**
     * This function will generate a release notes change line for the current version
     * if it isn't already available.
     * @param sIn Release notes which will be added to without removing any previous notes.
     * @return The release notes with an addition line if one was added.
     */
    private String addCurrentVersionToReleaseNotes(String sIn)
    {
    	// Null or empty input is returned unchanged.
    	if(sIn == null || sIn.length() == 0)
    		return sIn;
    	
    	String sVersionName = null;
    	String sVersionCode = null;
		Context context = getContext();
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		
		if(pm != null)
		{
    		try 
    		{
    			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
				sVersionName = packageInfo.versionName;
				sVersionCode = Integer.toString(packageInfo.versionCode);
			}
    		catch (PackageManager.NameNotFoundException e) {}
		}
	    
		// If the package info cannot be read, the notes are returned unchanged.
		if(sVersionName != null && sVersionCode != null)
		{
			// Check to see if the current version is already in the release notes file, if it is not 
			// then we will insert change details for this version before the first version heading
			if(sIn.indexOf("<h3>DejaOffice "+sVersionName+" ("+sVersionCode+")") < 0)
			{
				// For example, versionName "2.1" and versionCode 210 give "<h3>DejaOffice 2.1
				// (210)</h3>" followed by a placeholder list.
				String sAdd = "\r\n<h3>DejaOffice "+sVersionName+" ("+sVersionCode+")</h3>";
				sAdd += "\r\n  <ul>";
				sAdd += "\r\n    <li>Release Notes Coming Soon</li>";
				sAdd += "\r\n  </ul>";
				
				// The new block goes before the first existing version heading; if the notes have
				// no such heading, nothing is added.
				int iIndex = sIn.indexOf("<h3>DejaOffice");
				if(iIndex >= 0)
					sIn = sIn.substring(0, iIndex)+sAdd+sIn.substring(iIndex);
			}
		}
		
		return sIn;
    }
}
