/*
 * Shows the device's Wi-Fi sync connection details and lets the user change the sync password.
 * Each resume fills in the IP address, network name and password, and when no IP address is found
 * it polls every two seconds through the handler until one appears or the activity is no longer
 * active. The password starts read-only and a long press swaps in an editable field; each pause
 * stores the field's text as the wifiPassword preference.
 */
package com.zaldanix.clusbsync;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WifiSettingsActivity extends BaseActivity implements TitleBarHelper.TitleBar
{
	public final static String TAG = "WifiSettingsActivity";
	
	/**
	 * Built in onCreate on the main thread, so the delayed IP checks run there, where views may be
	 * changed.
	 */
	protected Handler m_handler = null;
	
	/** Constructor
	 * 
	 */
	public WifiSettingsActivity()
	{
	}
	
	@Override
	public long getAddDate()
	{
		return 0;
	}
	
	@Override
	public boolean onTitleBar(int iResourceID)
	{
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

		// Must exist before onResume reaches loadSettings, which can call checkIPDelayed.
		m_handler = new Handler();

	    initializeView();
	}

	@Override
	protected void initializeView()
	{
		super.initializeView();
		
	    setContentView(R.layout.wifi_settings);
	    
	    TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 46);

		changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[]{R.id.LinearLayoutTitle});
	
    	updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMainParent));
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		 // Saving here stores the edited password whenever the screen is left or covered.
		 saveSettings();
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	    // Reloading here re-reads the IP, network name and stored password and puts the password
	    // back in read-only mode.
	    loadSettings();
	}

	protected void loadSettings()
	{
		TextView view = null;
		
		String szIP = null;
		
		szIP = WifiSync.getIPAddress(getApplicationContext());
		if ( (szIP == null) || (szIP.length() == 0) )
		{
			szIP = getString(R.string.unknown);
			
			view = (TextView)findViewById(R.id.TextViewNoIPAddress);
			view.setVisibility(View.VISIBLE);
			
			// If we get no IP, check again in 2 seconds, but only keep checking if we're in the active state still
			checkIPDelayed();
		}
		else
		{
			view = (TextView)findViewById(R.id.TextViewNoIPAddress);
			view.setVisibility(View.GONE);
		}

		view = (TextView)findViewById(R.id.TextViewIPAddress);
		view.setText(szIP);

		// Both password views get the same text so switching modes shows the same value.
		EditText edit = (EditText)findViewById(R.id.EditTextPassword);
		edit.setText(WifiSync.getWirelessPassword(getContext()));

		((TextView)findViewById(R.id.TextViewPasswordReadonly)).setText(WifiSync.getWirelessPassword(getContext()));
		((TextView)findViewById(R.id.TextViewNetworkName)).setText(WifiSync.getWifiSSID(getContext()));
		
		// Long press on the read-only password switches to editing it
		findViewById(R.id.TextViewPasswordReadonly).setOnLongClickListener(new View.OnLongClickListener()
		{			
			@Override
			public boolean onLongClick(View v)
			{
				enableEditMode(true);
				return true;
			}
		});
		// Every load returns to read-only mode, even if the user was editing before the pause.
		enableEditMode(false);
	}

	protected void saveSettings()
	{
		EditText edit = (EditText)findViewById(R.id.EditTextPassword);
		String szPassword = edit.getText().toString();
		
		// An empty field falls back to the current password from WifiSync, so clearing the field
		// keeps that password instead of storing the empty text.
		if ( (szPassword == null) || (szPassword.length() == 0) )
			szPassword = WifiSync.getWirelessPassword(this);
		
		App.setPrefStr("wifiPassword", szPassword);
		Log.d(TAG, "Saving Wifi password");		
	}
	
	protected void checkIPDelayed()
	{
		m_handler.postDelayed(new Runnable()
		{			
			@Override
			public void run()
			{
				String szIP = null;
				TextView view = null;
				
				szIP = WifiSync.getIPAddress(getApplicationContext());
				// Only reschedules while m_bActiveActivity is true; once it is false the polling
				// chain ends and the warning stays as it was.
				if ( (szIP == null) || (szIP.length() == 0) )
				{
					// Check again since we appear to still be active
					if (m_bActiveActivity)						
					{
						view = (TextView)findViewById(R.id.TextViewNoIPAddress);
						view.setVisibility(View.VISIBLE);
						checkIPDelayed();
					}
				}
				else
				{
					// On success both the address and the warning are updated, and no further
					// check is scheduled.
					view = (TextView)findViewById(R.id.TextViewIPAddress);
					view.setText(szIP);
					view = (TextView)findViewById(R.id.TextViewNoIPAddress);
					view.setVisibility(View.GONE);
				}
			}
		}, 2000);
	}
	
	private void enableEditMode(boolean bEnable)
	{
		// Exactly one of the two password views is visible at a time.
		findViewById(R.id.TextViewPasswordReadonly).setVisibility(bEnable ? View.GONE : View.VISIBLE);
		findViewById(R.id.EditTextPassword).setVisibility(bEnable ? View.VISIBLE : View.GONE);
	}
}
