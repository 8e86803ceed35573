package com.zaldanix.clusbsync.activities.settings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.dialogs.PrivacyDialog;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.Calendar;

/** Displays information about this application */
public class AboutActivity extends BaseActivity {
    @SuppressWarnings("unused")
    public final static String TAG = "AboutActivity";
    private String m_ComponentName = null;

    /**
     * Returns the page that the help row opens: plan-plus installs get the partner site, and all
     * others get the vendor support page.
     */
    public static String getSupportURL(Context context) {
        if(App.isPlanPlus(context) == true)
            return("https://www.partner-site.example");
        else
            return("http://www.app-vendor.example/support");
    }

    /**
     * Builds the store link from the package name, so a different package name points to a
     * different listing. Only market 2 gets the alternate scheme; every other market value keeps
     * the market details link.
     */
    public static String getPackageURL(Context context) {
        String szURL  = "market://details?id=" + context.getPackageName();

        // 2 = Amazon app store
        if (App.getInstallMarket() == 2)
            szURL  = "amzn://apps/android?p=" + context.getPackageName();

        return(szURL);
    }

    public static String getClassroomURL() {
        return ("http://www.app-vendor.example/classroom/android");
    }
    
    public static String getTermsOfServiceURL() {
    	return ("https://www.vendor-company.example/terms.html");
    }

    public static String getForumsURL() {
        return ("https://www.app-vendor.example/forums/forum/app-forums/app-for-android");
    }

    /**
     * Gives the intent that the rate, update and uninstall rows start. For market 3 it returns an
     * intent with a store-specific action and product extra instead of a URI. Otherwise it views
     * the getPackageURL link and pins the target component only when getPackageComponentName
     * returns a name in flattened package/class form.
     */
    public static Intent getAppStoreIntent(Context context) {
        String szComponentName = getPackageComponentName();

        // 3 = Nook store
        if (App.getInstallMarket() == 3) {
            Intent intent = new Intent();
            intent.setAction("com.bn.sdk.shop.details");
            intent.putExtra("product_details_ean", "YOUR_NOOK_PRODUCT_EAN");
            return(intent);
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getPackageURL(context)));
        if (szComponentName != null)
            i.setComponent(ComponentName.unflattenFromString(szComponentName));
        return(i);
    }

    public static String getPackageComponentName() {
        return(null);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which initializeView calls next, because requesting a
        // window feature after content has been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        App.getInstallMarket();
        
        initializeView();
    }

    @Override
    protected void initializeView() {
        super.initializeView();
        setContentView(R.layout.about);

        LinearLayout linearLayoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
        TitleBarHelper.addTitleBar(this, linearLayoutTitle, null, 24);



        PackageManager manager = getContext().getPackageManager();
        PackageInfo info = null;

        try{
            info = manager.getPackageInfo(getPackageName(), 0);
        }
        catch (Exception e){}

        // With versionName 3.2 and versionCode 45, this gives the app name followed by "3.2 (45)".
        String szAbout = getString(R.string.app_name) + " " + info.versionName + " (" + info.versionCode + ")";

        ((TextView)findViewById(R.id.TextViewAppName)).setText(szAbout);

        // Setup the rate string for the different OSs
        if (App.isBlackBerry(getContext()))
            ((TextView)findViewById(R.id.TextViewAboutRate)).setText(R.string.about_rate_blackberry);
        else if (App.getInstallMarket() == 2)
            ((TextView)findViewById(R.id.TextViewAboutRate)).setText(R.string.about_rate_amazon);
        else if (App.getInstallMarket() == 3)
            ((TextView)findViewById(R.id.TextViewAboutRate)).setText(R.string.about_rate_nook);


        Calendar calendar = Calendar.getInstance();
        String szCopyright = getString(R.string.copyright_android);
        szCopyright = Utility.getString(szCopyright, Integer.toString(calendar.get(Calendar.YEAR)));

        ((TextView)findViewById(R.id.TextViewCopyright)).setText(szCopyright);

        // Only the newer interface drops bold, enlarges these labels to 20sp and swaps in the
        // new-interface icon; the older interface keeps the styles from the layout.
        if(App.useInterfaceV4OrHigher(getContext()) == true)
        {
            // Update the actual help buttons
            updateHeaderText((TextView)findViewById(R.id.TextViewAppName));
            updateHeaderText((TextView)findViewById(R.id.textViewNeedHelp));
            updateHeaderText((TextView)findViewById(R.id.TextViewAboutRate));
            updateHeaderText((TextView)findViewById(R.id.textViewFeedback));
            updateHeaderText((TextView)findViewById(R.id.textViewCheckForUpdates));
            updateHeaderText((TextView)findViewById(R.id.textViewUninstall));
            updateHeaderText((TextView)findViewById(R.id.textViewClassroom));
            updateHeaderText((TextView) findViewById(R.id.TextViewPrivacy));
            updateHeaderText((TextView) findViewById(R.id.TextViewTermsOfService));
            updateHeaderText((TextView)findViewById(R.id.textViewForums));

            ((ImageView)findViewById(R.id.imageViewAppName)).setImageResource(R.drawable.icon_newinterface);
        }

        ((LinearLayout)findViewById(R.id.LinearLayoutHelp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AboutActivity.getSupportURL(getContext())));
                startActivity(intent);
            }});

        ((LinearLayout)findViewById(R.id.LinearLayoutFeedback)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                String[] szaEmailAddress = null;

                // Plan-plus users get no preset recipient, so the mail chooser opens with only the
                // subject filled in.
                if(App.isPlanPlus(getContext()) == false)
                    szaEmailAddress = new String[] {"feedback@app-vendor.example", ""};

                if(szaEmailAddress != null)
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, szaEmailAddress);
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
                intent.setType("text/csv");
                getContext().startActivity(intent);
            }});

        ((LinearLayout)findViewById(R.id.LinearLayoutForums)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AboutActivity.getForumsURL()));
                startActivity(intent);
            }});
        
        // Markets 4 and 5 hide the rate row entirely, so no listener is attached for them; all
        // other markets open the store intent.
        if (App.getInstallMarket() == 4 || App.getInstallMarket() == 5)
            ((LinearLayout)findViewById(R.id.LinearLayoutRate)).setVisibility(View.GONE);
        else
        {
            ((LinearLayout)findViewById(R.id.LinearLayoutRate)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = AboutActivity.getAppStoreIntent(getContext());
                    startActivity(intent);
                }});
        }

        if (App.getInstallMarket() == 4 || App.getInstallMarket() == 5)
        	((LinearLayout)findViewById(R.id.LinearLayoutUpdate)).setVisibility(View.GONE);
        else
        {
        	((LinearLayout)findViewById(R.id.LinearLayoutUpdate)).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // For market 3 a tap on the update row starts nothing. Other markets open the
	                // same store intent as the rate row.
	                if(App.getInstallMarket() != 3 )
                    {
	                    Intent intent = AboutActivity.getAppStoreIntent(getContext());
	                    if(intent != null)
		                    startActivity(intent);
                    }
	            }});
        }

        ((LinearLayout)findViewById(R.id.LinearLayoutUninstall)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;

                // Markets 2 to 5 launch the system uninstall prompt for this package. Any other
                // market value opens the store page instead.
                if(App.getInstallMarket() == 2 || App.getInstallMarket() == 3 || App.getInstallMarket() == 4 || App.getInstallMarket() == 5)
                {
                	intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName()));
                }
                else
                {
                    intent = AboutActivity.getAppStoreIntent(getContext());
                }
                startActivity(intent);
            }});

        findViewById(R.id.LinearLayoutClassroom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClassroom();
            }});

        // Plan-plus hides both the classroom row and its separator bar, so the listener set above
        // sits on a hidden view.
        if(App.isPlanPlus(getContext()) == true)
        {
            findViewById(R.id.relativeLayoutClassroom).setVisibility(View.GONE);
            findViewById(R.id.SettingsBarClassroom).setVisibility(View.GONE);
        }

        findViewById(R.id.LinearLayoutPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrivacy();
            }});
        
        findViewById(R.id.LinearLayoutTermsOfService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTermsOfService();
            }});

        // Runs after the texts and styles above are set, so the font pass reaches the final state
        // of every view under the root layout.
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutRoot));
        
        if(App.isBlackBerry(getContext()) == true)
        	findViewById(R.id.LinearLayoutFeedback).setVisibility(View.GONE);

        //Display device ID
        View deviceID = findViewById(R.id.TextViewDeviceID);
        // The device ID row exists only in layouts that define it, so a null lookup skips both the
        // display and the long-press reset.
        if(deviceID != null)
        {
        	// The label shows only the hex form of the ID string's hashCode, never the ID itself.
        	// For example, an ID of "a" hashes to 97 and displays as 61.
        	String szID = DejaLink.getUniqueDeviceID(getContext());
        	((TextView)deviceID).setText(Utility.getString(getString(R.string.about_device_id), Integer.toHexString(szID.hashCode())));
        	
        	// A long press on the about block asks for confirmation. Yes clears the stored ID,
        	// regenerates it through fixDeviceID with the force flag set, and refreshes the label
        	// with the new hash. No just closes the dialog.
        	findViewById(R.id.LinearLayoutAbout).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.reset_device_id);
					builder.setPositiveButton(R.string.Yes,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//Clear the local ID
							DejaLink.clearUniqueDeviceID(getContext());
							//Call to fix the device ID (user wants it updated)
							DejaLink.fixDeviceID(getContext(), true);
							//Toast a message to tell the user it is being update
							DejaLink.toastMessage(getContext(), getContext().getString(R.string.updating_device_id));
							//Update the device ID display
							((TextView)findViewById(R.id.TextViewDeviceID)).setText(Utility.getString(getString(R.string.about_device_id), Integer.toHexString(DejaLink.getUniqueDeviceID(getContext()).hashCode())));
						}
					});
					builder.setNegativeButton(R.string.No, null);
					builder.show();
					// Returning true consumes the long press, so no ordinary click follows it.
					return true;
				}});
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);
        return(true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of the base handler is ignored and true is always returned, so every item
        // counts as handled. Only the change-theme item has its own action here.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.item_menu_changetheme) {
        	onChangeTheme();        	
        } 
        return(true);
    }

    /**
     * Clears only the bold bit and keeps italic: BOLD_ITALIC (3) XOR BOLD (1) gives ITALIC (2),
     * and NORMAL (0) stays 0. defaultFromStyle takes the default family, so any custom face on the
     * view is replaced before the size is fixed at 20sp.
     */
    private void updateHeaderText(TextView textView) {
        int valueToSet = textView.getTypeface().getStyle();
        if ((valueToSet & Typeface.BOLD) != 0)
            valueToSet ^= Typeface.BOLD;
        textView.setTypeface(Typeface.defaultFromStyle(valueToSet));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
    }

    /**
     * Protected, so a subclass can change where the classroom row leads; the base version opens
     * the classroom page in a viewer.
     */
    protected void onClassroom() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getClassroomURL()));
        startActivity(intent);
    }

    /**
     * Shows the privacy text in a dialog over this screen instead of leaving the activity.
     */
    protected void onPrivacy() {
        new PrivacyDialog(getContext()).show();
    }
    
    /**
     * Opens the terms page through a plain view intent, so whichever app handles web links
     * displays it.
     */
    protected void onTermsOfService() {
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getTermsOfServiceURL()));
    	startActivity(browserIntent);
    }
}
