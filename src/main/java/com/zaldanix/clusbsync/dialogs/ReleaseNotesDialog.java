package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

/**
 * Shows the bundled releasenotes.txt asset as HTML in a WebView, with the app name substituted
 * into the heading.
 */
public class ReleaseNotesDialog extends Dialog
{
    private static final String TAG = "ReleaseNotesDialog";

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
        m_sReleaseNotes = m_sReleaseNotes.replace("\r\n", "\n");
        
        // replace the app name placeholder with the actual app name
        m_sReleaseNotes = m_sReleaseNotes.replace("<h2>AppName</h2>", "<h2>" + App.getAppName(getContext(), true, true) + "</h2>");
        
        initializeView();
    }

    /**
     * Setup the view
     */
    protected void initializeView()
    {
        // Any failure while building the view is only logged. The dialog then keeps whatever was
        // set up before the failure.
        try
        {
            // Must come before setContentView; Android rejects window feature requests once
            // content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            setContentView(R.layout.releasenotes);
            // Done after setContentView so the window spans the full width and only wraps its
            // height.
            getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            
            if(App.useInterfaceV4OrHigher(getContext()) == true)
            {
                findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.TextViewTitle)).setText(getContext().getString(R.string.app_name_ReleaseNotes));
            }

            m_cWebViewReleaseNotes = (WebView)findViewById(R.id.WebViewReleaseNotes);
            m_cTextViewHeader = (TextView)findViewById(R.id.TextViewHeader);
            m_cButtonOK = (Button)findViewById(R.id.ButtonOK);
            
            // hide the header since it takes up valuable screen space and the title should be descriptive enough
            findViewById(R.id.TextViewHeader).setVisibility(View.GONE);

            // The notes are passed as plain text with an encoding, not base64.
            m_cWebViewReleaseNotes.loadData(m_sReleaseNotes, "text/html", "utf-8");
            m_cTextViewHeader.setTextColor(0xFFFFFFFF);
            // Links in the notes open through an ACTION_VIEW intent instead of inside the WebView.
            // Returning true stops the WebView from navigating itself.
            m_cWebViewReleaseNotes.setWebViewClient(new WebViewClient()
            {
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    getContext().startActivity(i);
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
        catch (Exception err)
        {
            Log.e(TAG, "initializeView()", err);
        }
    }
    
    /**
     * This method adds the current version to any text.  If the version does not exist or the
     * version is found then it will just return the text passed in.
     * @param sReleaseNotes release notes text to add version to (if not already present)
     * @return returns the release notes with the version added (or the same release notes if it's already present)
     */
    private String addCurrentVersionToReleaseNotes(String sReleaseNotes)
    {
        // Null or empty notes come back unchanged. Example: version "5.1" with code 510 looks for
        // "<h3>DejaOffice 5.1 (510)". If that header is missing, a placeholder block is inserted
        // before the first "<h3>DejaOffice". If there is no such heading, or the package lookup
        // fails, the notes are returned unchanged.
        if (sReleaseNotes == null || sReleaseNotes.length() == 0)
            return sReleaseNotes;

        Context cContext = null;
        PackageManager cPackageManager = null;
        PackageInfo cPackageInfo  = null;
        String sVersion = null;
        String sVersionCode = null;
        String sPackageName = null;

        cContext = getContext();
        cPackageManager = cContext.getPackageManager();
        
        sPackageName = cContext.getPackageName();
        try
        {
            if (cPackageManager != null)
            {
                cPackageInfo = cPackageManager.getPackageInfo(sPackageName, 0);
                sVersion = cPackageInfo.versionName;
                sVersionCode = Integer.toString(cPackageInfo.versionCode);
            }
        }
        catch(PackageManager.NameNotFoundException err)
        {
        }

        // if the version is already in the release notes then don't add it again 
        if (sVersion != null && sVersionCode != null)
        {
            // Matched without the closing tag, so a header with extra text after the code still
            // counts as present.
            String sVersionHeader = "<h3>DejaOffice " + sVersion + " (" + sVersionCode + ")";
            if (sReleaseNotes.indexOf(sVersionHeader) >= 0)
                return sReleaseNotes;
            
            String sNewTextToAdd = "\r\n<h3>DejaOffice " + sVersion + " (" + sVersionCode + ")</h3>";
            sNewTextToAdd += "\r\n  <ul>";
            sNewTextToAdd += "\r\n    <li>Release Notes Coming Soon</li>";
            sNewTextToAdd += "\r\n  </ul>";
            
            // add the sNewTextToAdd at the most recent <h3>DejaOffice part
            int iLatest = sReleaseNotes.indexOf("<h3>DejaOffice");
            if (iLatest >= 0 )
                sReleaseNotes = sReleaseNotes.substring(0, iLatest) + sNewTextToAdd + sReleaseNotes.substring(iLatest);
        }
        return sReleaseNotes;
    }
}
