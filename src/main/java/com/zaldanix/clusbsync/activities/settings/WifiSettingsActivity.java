/*
 * Shows and edits the Wi-Fi sync settings: the device IP address, the sync password, the network
 * name, the push sync choice, the allow-start-from-PC flag and the battery optimisation exemption.
 * onResume fills every control through loadSettings, which polls every 2 seconds for an IP address
 * while none is known. onPause stores the password, flag and spinner choice inside one database
 * transaction and then stops the Wi-Fi sync service. Checking the battery box opens the system
 * exemption screen, and the returned result resets the box to the real state. The m_bLoading flag
 * keeps that screen from opening while loadSettings is setting the box.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.WifiSync;
import com.zaldanix.clusbsync.sync.WifiSyncService;

import java.util.ArrayList;

public class WifiSettingsActivity extends BaseActivity implements TitleBarHelper.TitleBar {
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to refresh the
	 * checkbox after the system battery screen closes.
	 */
	private static final int ACTIVITYRESULT_UNRESTRICT_BATTERY = 31000;
	public final static String TAG = "WifiSettingsActivity";
	protected Handler m_handler = null;
	private Spinner m_cSpinnerAutoSyncTimes = null;
	private CheckBox m_checkUnrestrictBattery = null;
	/**
	 * True while loadSettings runs. setChecked there fires the change listener, and this flag
	 * keeps that call from opening the system battery screen.
	 */
	private boolean m_bLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the main thread, so the IP address check it posts runs there and can update
		// views.
		m_handler = new Handler();
		initializeView();
	}

	@Override
	protected void initializeView() {
		super.initializeView();
	    setContentView(R.layout.wifi_settings);
	    
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 46);

	    m_cSpinnerAutoSyncTimes = (Spinner)findViewById(R.id.SpinnerAutoSync);
		m_checkUnrestrictBattery = (CheckBox)findViewById(R.id.checkBoxUnrestrictBattery);
		ArrayList<Utility.SpinnerItem> list = new ArrayList<Utility.SpinnerItem>();
		// Item ids are the values stored in "wifiPushSync": 0 for Never and 1 for push sync. The
		// push item is added only when push sync is available.
		list.add(new Utility.SpinnerItem(getContext().getString(R.string.Never), 0L));
		if (DejaLink.isPushSyncAvailable(getContext()))
			list.add(new Utility.SpinnerItem(getContext().getString(R.string.push_sync), 1L));
		Utility.fillSpinner(m_cSpinnerAutoSyncTimes, getContext(), list.toArray(new Utility.SpinnerItem[list.size()]));
		// Fires for both taps and programmatic setChecked calls; onUnrestrictBattery filters out
		// the ones it must ignore.
		m_checkUnrestrictBattery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onUnrestrictBattery();
			}
		});
		
	    changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[] {R.id.LinearLayoutTitle});
	    updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMainParent));
	}
	
	protected void onPause() {
		super.onPause();
		
		saveSettings();
	}

	protected void onResume() {
		super.onResume();
		
		// Reloading on each resume lets the battery checkbox reflect a change made in the system
		// settings screen.
		loadSettings();
	}
	
	protected void loadSettings() {		
		m_bLoading = true;
		
		String sAddress = WifiSync.getIPAddress(getApplicationContext());
		// A null or empty address is treated the same: the warning is shown and polling starts.
		if (sAddress == null || sAddress.length() == 0) {
			sAddress = getString(R.string.unknown);
			((TextView)findViewById(R.id.TextViewNoIPAddress)).setVisibility(View.VISIBLE);
			checkIPDelayed();
		} else
			((TextView)findViewById(R.id.TextViewNoIPAddress)).setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.TextViewIPAddress)).setText(sAddress);
		((EditText)findViewById(R.id.EditTextPassword)).setText(WifiSync.getWirelessPassword(getContext()));		
		((TextView)findViewById(R.id.TextViewPasswordReadonly)).setText(WifiSync.getWirelessPassword(getContext()));

	    ((TextView)findViewById(R.id.TextViewNetworkName)).setText(WifiSync.getWifiSSID(getContext()));
	    // A long press on the read-only password swaps in the editable box; the read-only view
	    // returns at the next loadSettings.
	    findViewById(R.id.TextViewPasswordReadonly).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
		    	enableEditMode(true);
		    	return true;
			}
	    });
	    
	    // The allow-start-from-PC row is shown only on SDK 26 and above, but the checkbox is still
	    // loaded and saved when the row is hidden.
	    findViewById(R.id.layoutAllowSyncStartFromPC).setVisibility(App.GetSdkVersion() >= 26 ? View.VISIBLE : View.GONE);
	    ((CheckBox)findViewById(R.id.checkBoxAllowSyncStartFromPC)).setChecked(App.getPrefBool("allowSyncStartFromPC"));
	    
	    // Populate the sync always on control
	    long lSyncAlwaysOn = App.getPrefLong("wifiPushSync");
	    Utility.SetSpinnerItemLong(m_cSpinnerAutoSyncTimes, lSyncAlwaysOn);
			
	    // Every load starts in read-only mode, with the EditText already holding the current
	    // password.
	    enableEditMode(false);
	    
	    if (!WifiSync.hasWifiSSIDPermission(getContext())) {
	    	findViewById(R.id.TextViewNetworkName).setVisibility(View.GONE);
	    	findViewById(R.id.buttonGetNetworkName).setVisibility(View.VISIBLE);
	    }
	    
	    findViewById(R.id.buttonGetNetworkName).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onGetNetworkName();
			}
		});
	    
	    // m_bLoading is still true here, so if this call changes the box, the listener does not
	    // open the system screen.
	    m_checkUnrestrictBattery.setChecked(isUnrestrictedBattery());
	    m_bLoading = false;
	}
	
	protected void saveSettings() {
		if (App.DB != null) {
			App.DB.beginTransaction("WifiSettingsActivity.saveSettings()");
			// Despite its name, sDeviceName holds the password text. An empty box falls back to
			// WifiSync.getWirelessPassword, so a blank entry is never stored.
			String sDeviceName = ((EditText)findViewById(R.id.EditTextPassword)).getText().toString();
			if (sDeviceName == null || sDeviceName.length() == 0)
				sDeviceName = WifiSync.getWirelessPassword(this);
			
			App.setPrefStr("wifiPassword", sDeviceName);
			App.setPrefBool("allowSyncStartFromPC", ((CheckBox)findViewById(R.id.checkBoxAllowSyncStartFromPC)).isChecked());
			App.setPrefLong("wifiPushSync", ((Utility.SpinnerItem)m_cSpinnerAutoSyncTimes.getSelectedItem()).m_lId);
			
			Log.d(TAG, "Saving Wifi Device Name");
			App.DB.endTransaction();
			App.DB.checkCommitPrefs(true);
		}
		
		// Runs even without a database, so every pause stops the Wi-Fi sync service.
		WifiSyncService.stopWifiService(true, getContext(), null);
	}
	
	protected void checkIPDelayed() {
		// Keep checking for an IP address while the activity is active
		m_handler.postDelayed(new Runnable() {
			public void run() {
				String sDeviceName = WifiSync.getIPAddress(getApplicationContext());
				// A found address ends the polling. Otherwise the check re-posts itself every 2000
				// ms only while m_bActiveActivity is true, so leaving the screen ends the loop at
				// the next tick.
				if (sDeviceName != null && sDeviceName.length() > 0) {
					((TextView)findViewById(R.id.TextViewIPAddress)).setText(sDeviceName);
					((TextView)findViewById(R.id.TextViewNoIPAddress)).setVisibility(View.GONE);
				} else {
					if (m_bActiveActivity) {
						((TextView)findViewById(R.id.TextViewNoIPAddress)).setVisibility(View.VISIBLE);
						checkIPDelayed();
					}
				}
			}
		}, 2000);
	}

	/**
	 * Exactly one of the two password views is visible at a time.
	 */
	private void enableEditMode(boolean bEditMode) {
		findViewById(R.id.TextViewPasswordReadonly).setVisibility(bEditMode ? View.GONE : View.VISIBLE);
		findViewById(R.id.EditTextPassword).setVisibility(bEditMode ? View.VISIBLE : View.GONE);
	}
	
	private void onGetNetworkName() { 
		// The request passes this method as its callback, so after a grant it runs again and takes
		// the else branch.
		if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable() {
				public void run() {
					onGetNetworkName();
				}
			});
		} else {
		    findViewById(R.id.TextViewNetworkName).setVisibility(View.VISIBLE);
		    findViewById(R.id.buttonGetNetworkName).setVisibility(View.GONE);
		    
		    ((TextView)findViewById(R.id.TextViewNetworkName)).setText(WifiSync.getWifiSSID(getContext()));
		}
	}
	
	private boolean isUnrestrictedBattery() {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Returns false when the PowerManager service is unavailable.
		if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName()))
			return true;
		return false;
	}
	
	private void onUnrestrictBattery() {
		Log.d(TAG, "onUnrestrictBattery()");
		
		// Unchecking does nothing, so the exemption can be requested from here but not removed.
		if (!m_checkUnrestrictBattery.isChecked())
			return;

		// Ignore changes made while the settings are loading
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		if (pm == null || m_bLoading == true)
			return;
		
		// If neither intent resolves, no screen opens and the box stays checked until the next
		// loadSettings.
		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		Intent intentDefault = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		
		// Prefer the intent for this package, fall back to the general one
		if (intent.resolveActivity(packageManager) != null)
			startActivityForResult(intent, ACTIVITYRESULT_UNRESTRICT_BATTERY);
		else if (intentDefault.resolveActivity(packageManager) != null)
			startActivityForResult(intentDefault, ACTIVITYRESULT_UNRESTRICT_BATTERY);
	}
		
	/**
	 * Reads the real state whatever the result code, so a declined request unchecks the box. That
	 * uncheck re-enters onUnrestrictBattery, which returns at once.
	 */
	private void onUnrestrictBatteryResult() {
		m_checkUnrestrictBattery.setChecked(isUnrestrictedBattery());
	}
	
	
	protected void onActivityResult(int iRequestCode, int iResult,  Intent intent) {
		super.onActivityResult(iRequestCode, iResult, intent);
		
		// Any other request code is handled only by the base class.
		switch(iRequestCode) {
		case ACTIVITYRESULT_UNRESTRICT_BATTERY:
			onUnrestrictBatteryResult();
			return;
		}
	}

	public long getAddDate() {
		return 0;
	}
	    
	public boolean onTitleBar(int iId) {
	    return false;
	}
}
