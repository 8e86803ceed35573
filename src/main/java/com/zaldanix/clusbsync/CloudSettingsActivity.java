/*
 * Presents the cloud account and sync options screen. initializeView builds and fills the widgets
 * once, loadSettings copies the stored preferences into them on every resume, and saveSettings
 * writes them back on every pause. The username and password go through Encrypt in both
 * directions. The auto-sync spinner mixes real intervals in milliseconds with two small codes for
 * push sync, which saveSettings splits into the "pushSync" and "cloudAutoSyncTime" preferences and
 * loadSettings joins again. Choosing or leaving push sync also starts or stops the XMPP client.
 * initializeView must run before onResume, because loadSettings and saveSettings use the fields it
 * assigns.
 */
package com.zaldanix.clusbsync;

import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CloudSettingsActivity extends BaseActivity implements TitleBarHelper.TitleBar {
	public final static String TAG = "CloudSettingsActivity";
	/**
	 * Spinner ids that stand for push sync rather than an interval. The values 1 and 2 cannot
	 * clash with a real interval, because the shortest one offered is 300000 ms.
	 */
	public final static long TIME_PUSH_SYNC = 1, TIME_PUSH_SYNC_WIFI_ONLY = 2;


	/**
	 * Assigned from the layout in initializeView and still null before it runs.
	 */
	private EditText m_cEditTextUsername = null,
		m_cEditTextPassword = null; 
	private SettingsCheckBox m_cCheckBoxSyncRereadHH = null,
		m_cCheckBoxSyncRereadPC = null,
		m_cCheckBoxSyncPurgeHH = null,
		m_cCheckBoxShowXMPPMessages = null,
		m_cCheckBoxSyncAttachments = null;

	/**
	 * The five direction spinners share one option set. Each is stored under the "cloudSync" key
	 * that ends in the same letter as its field.
	 */
	private SettingsSpinner m_spinnerSyncA = null;
	private SettingsSpinner m_spinnerSyncD = null;
	private SettingsSpinner m_spinnerSyncT = null;
	private SettingsSpinner m_spinnerSyncM = null;
	private SettingsSpinner m_spinnerSyncH = null;

	private Spinner m_cSpinnerAutoSyncTimes = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initializeView();
	}
	
	
	//==============================================================================================
	/**
	 * Initializes the GUI items.
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.cloud_settings);

		// Registers this activity as the TitleBar handler; onTitleBar and getAddDate below answer
		// its calls.
		TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 47);

		m_cEditTextUsername = (EditText) findViewById(R.id.EditTextUserName);
		m_cEditTextPassword = (EditText) findViewById(R.id.EditTextPassword);

		// Sync types
		m_cCheckBoxSyncRereadHH = (SettingsCheckBox) findViewById(R.id.CheckBoxRereadHH);
		m_cCheckBoxSyncRereadPC = (SettingsCheckBox) findViewById(R.id.CheckBoxRereadPC);
		m_cCheckBoxSyncPurgeHH = (SettingsCheckBox) findViewById(R.id.CheckBoxPurgeHH);

		m_cSpinnerAutoSyncTimes = (Spinner) findViewById(R.id.SpinnerAutoSync);
		m_cCheckBoxShowXMPPMessages = (SettingsCheckBox) findViewById(R.id.CheckBoxShowXMPPMessages);
		m_cCheckBoxSyncAttachments = (SettingsCheckBox) findViewById(R.id.CheckBoxSyncAttachments);


		m_spinnerSyncA = (SettingsSpinner) findViewById(R.id.SpinnerSyncA);
		m_spinnerSyncD = (SettingsSpinner) findViewById(R.id.SpinnerSyncD);
		m_spinnerSyncT = (SettingsSpinner) findViewById(R.id.SpinnerSyncT);
		m_spinnerSyncM = (SettingsSpinner) findViewById(R.id.SpinnerSyncM);
		m_spinnerSyncH = (SettingsSpinner) findViewById(R.id.SpinnerSyncH);

		// Both reread checkboxes take their label from the same reread_target template, each
		// filled with a different target string.
		String sNewLabel = Utility.getString(getString(R.string.reread_target), getString(R.string.target_handheld));
		m_cCheckBoxSyncRereadHH.setText(sNewLabel);
		
		sNewLabel = Utility.getString(getString(R.string.reread_target), getString(R.string.target_cloud));
		m_cCheckBoxSyncRereadPC.setText(sNewLabel);
		
		// Entries are shown in insertion order. Each id is the interval in milliseconds, for
		// example 15 min = 60000 * 15 = 900000, except "Never", which is 0.
		ArrayList<Utility.SpinnerItem> listTimes = new ArrayList<Utility.SpinnerItem>();
		listTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.Never), 0L));
		// Entries with ids 1 and 2 are only offered when push sync is available on this device.
		if(DejaLink.isPushSyncAvailable(getContext())) {
			listTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.push_sync), TIME_PUSH_SYNC));
			listTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.push_sync_wifi_only), TIME_PUSH_SYNC_WIFI_ONLY));
		}
		listTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_5min), 60000L * 5L));
		listTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_15min), 60000L * 15L));
		listTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_30min), 60000L * 30L));
		listTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_1hour), 60000L * 60L));
		listTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_2hours), 60000L * 120L));
		listTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_12hours), 60000L * 720L));
		listTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_1day), 60000L * 1440L));
		Utility.fillSpinner(m_cSpinnerAutoSyncTimes, getContext(), listTimes.toArray(new Utility.SpinnerItem[listTimes.size()]));

		updateAllFonts((LinearLayout) findViewById(R.id.LinearLayoutSyncTypeWireless));
		
		// The purge checkbox is hidden, and neither loadSettings nor saveSettings reads or writes
		// it.
		m_cCheckBoxSyncPurgeHH.setVisibility(View.GONE);
		// Replace the text with a link to the site that will allow the user to create a user name 
		Utility.useURL((TextView) findViewById(R.id.TextViewCreateAccount), "http://sync.example/account/create.php");
		Utility.useURL((TextView) findViewById(R.id.TextViewManageAccount), "http://sync.example/account");

		// Each spinner uses 1 for two-way, 2 for cloud to phone, 3 for phone to cloud and 0 for
		// none. These longs are what saveSettings stores and what setOption matches in
		// loadSettings.
		m_spinnerSyncA.addOption(getString(R.string.sync_direction_two_way), 1L);
		m_spinnerSyncA.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
		m_spinnerSyncA.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
		m_spinnerSyncA.addOption(getString(R.string.None), 0L);

		m_spinnerSyncD.addOption(getString(R.string.sync_direction_two_way), 1L);
		m_spinnerSyncD.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
		m_spinnerSyncD.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
		m_spinnerSyncD.addOption(getString(R.string.None), 0L);

		m_spinnerSyncT.addOption(getString(R.string.sync_direction_two_way), 1L);
		m_spinnerSyncT.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
		m_spinnerSyncT.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
		m_spinnerSyncT.addOption(getString(R.string.None), 0L);

		m_spinnerSyncM.addOption(getString(R.string.sync_direction_two_way), 1L);
		m_spinnerSyncM.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
		m_spinnerSyncM.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
		m_spinnerSyncM.addOption(getString(R.string.None), 0L);

		m_spinnerSyncH.addOption(getString(R.string.sync_direction_two_way), 1L);
		m_spinnerSyncH.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
		m_spinnerSyncH.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
		m_spinnerSyncH.addOption(getString(R.string.None), 0L);

		// Tapping the label switches the password field between masked and plain text through
		// onShowPassword.
		findViewById(R.id.textViewShowPassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowPassword();
			}
		});
	}

	@Override 
	protected void onResume() {
		super.onResume();
		
		// Reloads on each resume, so values changed elsewhere show up when the screen returns.
		loadSettings();
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
		
		// Saves on each pause, so edits persist however the user leaves the screen.
		saveSettings();
	}
	
	
	//==============================================================================================
	/**
	 * Load the settings from the preferences database
	 */
	protected void loadSettings() {
		// An exception at any step is logged and ends loading, so the widgets after that step keep
		// their earlier contents.
		try {
			// Credentials are stored encrypted and are decrypted before display; a missing
			// preference decrypts the empty default.
			m_cEditTextUsername.setText(Encrypt.decrypt(App.getPrefStr("cloudUsername", "")));
			m_cEditTextPassword.setText(Encrypt.decrypt(App.getPrefStr("cloudPassword", "")));

			// Sync types
			m_cCheckBoxSyncRereadHH.setChecked(App.getPrefLong("cloudRereadHH", 0L) == 1L);
			m_cCheckBoxSyncRereadPC.setChecked(App.getPrefLong("cloudRereadCloud", 0L) == 1L);
			m_cCheckBoxShowXMPPMessages.setChecked(App.getPrefLong("xmppShowMessages", 0L) == 1L);
			m_spinnerSyncA.setOption(App.getPrefLong("cloudSyncA"));
			m_spinnerSyncD.setOption(App.getPrefLong("cloudSyncD"));
			m_spinnerSyncT.setOption(App.getPrefLong("cloudSyncT"));
			m_spinnerSyncM.setOption(App.getPrefLong("cloudSyncM"));
			m_spinnerSyncH.setOption(App.getPrefLong("cloudSyncH"));

			m_cCheckBoxSyncAttachments.setChecked(App.getPrefLong("syncAttachmentsCloud") == 1L);

			long lAutoSyncTime = App.getPrefLong("cloudAutoSyncTime", 0L);
			// Replace the old 1 minute setting with 5 minutes
			if(lAutoSyncTime == 60000L) {
				lAutoSyncTime = 300000L;
			}

			// Push sync preference: 0 = never, 1 = always, 3 = wifi only
			long lPushSyncPref = App.getPrefLong("pushSync", 1L);
			if(lPushSyncPref != 0L) {
				if(lPushSyncPref == 1L) {
					lAutoSyncTime = TIME_PUSH_SYNC;
				} else if(lPushSyncPref == 3L){
					lAutoSyncTime = TIME_PUSH_SYNC_WIFI_ONLY;
				}
			}
			Utility.SetSpinnerItemLong(m_cSpinnerAutoSyncTimes, lAutoSyncTime);
			
			// The last sync time is formatted in the device's default time zone; if formatting
			// fails, an empty label is shown.
			long lLastSyncTime = CloudSync.getLastSyncTime(getContext());
			String sTimestamp = "";
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sTimestamp = dateFormat.format(lLastSyncTime);

			} catch (Exception e) {}
			
			TextView textLastSync =  (TextView) findViewById(R.id.lastsync);
			textLastSync.setText(sTimestamp);

			// The last sync label is only made visible when debugShowMore is 1; otherwise it keeps
			// the visibility set in the layout.
			if (App.getPrefLong("debugShowMore", 0L) == 1L){
				textLastSync.setVisibility(View.VISIBLE);
			}
		} catch(Exception e) { 
			Log.e(TAG, "loadSettings()", e);
		}
	}
	
	/**
	 * Function to save the settings to the preferences database
	 */
	protected void saveSettings() {
		// Without the database nothing is written, and edits made on the screen are lost.
		if(App.DB == null) {
			Log.d(TAG, "saveSettings() failed, invalid db");
			return;
		}

		// The selected id is either an interval in milliseconds, 0 for never, or one of the two
		// push codes.
		Utility.SpinnerItem item = (Utility.SpinnerItem) m_cSpinnerAutoSyncTimes.getSelectedItem();
		long lAutoSyncTime = item.m_lId;
		
		// All preference writes below are grouped between beginTransaction and endTransaction.
		App.DB.beginTransaction("saveSettings()");
		App.setPrefStr("cloudUsername", Encrypt.encrypt(m_cEditTextUsername.getText().toString()));
		App.setPrefStr("cloudPassword", Encrypt.encrypt(m_cEditTextPassword.getText().toString()));

		// Sync types
		App.setPrefLong("cloudRereadHH", (m_cCheckBoxSyncRereadHH.isChecked()) ? 1L : 0L);
		App.setPrefLong("cloudRereadCloud", (m_cCheckBoxSyncRereadPC.isChecked()) ? 1L : 0L);
		App.setPrefLong("xmppShowMessages", (m_cCheckBoxShowXMPPMessages.isChecked()) ? 1L : 0L);
		App.setPrefLong("cloudSyncA", m_spinnerSyncA.getSelectedItemLong());
		App.setPrefLong("cloudSyncD", m_spinnerSyncD.getSelectedItemLong());
		App.setPrefLong("cloudSyncT", m_spinnerSyncT.getSelectedItemLong());
		App.setPrefLong("cloudSyncM", m_spinnerSyncM.getSelectedItemLong());
		App.setPrefLong("cloudSyncH", m_spinnerSyncH.getSelectedItemLong());

		App.setPrefLong("syncAttachmentsCloud", (m_cCheckBoxSyncAttachments.isChecked()) ? 1L : 0L);
		
		// This mirrors loadSettings: id 1 writes pushSync 1, id 2 writes pushSync 3, and any other
		// choice writes pushSync 0. For example, choosing "15 min" stores pushSync 0 and
		// cloudAutoSyncTime 900000.
		if(lAutoSyncTime == TIME_PUSH_SYNC || lAutoSyncTime == TIME_PUSH_SYNC_WIFI_ONLY) {
			if(lAutoSyncTime == TIME_PUSH_SYNC) {
				App.setPrefLong("pushSync", 1L);
			} else if(lAutoSyncTime == TIME_PUSH_SYNC_WIFI_ONLY) {
				App.setPrefLong("pushSync", 3L);
			}
			// The interval is zeroed so the push code is not stored as a 1 or 2 ms auto-sync
			// interval.
			lAutoSyncTime = 0L;

			// If setting push sync, then make sure the XMPP client is running
			DejaLink.startXMPPClient(getContext());
		} else {
			App.setPrefLong("pushSync", 0L);

			// Make sure the XMPP client is not running, since not selecting push sync
			DejaLink.stopXMPPClient();
		}
		App.setPrefLong("cloudAutoSyncTime", lAutoSyncTime);
		
		App.DB.endTransaction();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.options, menu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        
        // The result comes from onMenuItem, not from the superclass call above.
        return onMenuItem(item.getItemId());
    }

	protected void onShowPassword() {
		// Tests the full VISIBLE_PASSWORD variation (0x90) with a mask because it shares bit 0x80
		// with the masked variation. A masked field (0x81) gives 0x81 & 0x90 = 0x80, which does
		// not match, so the field is switched to visible.
		if ((m_cEditTextPassword.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
			((TextView) findViewById(R.id.textViewShowPassword)).setText(getString(R.string.show));
			m_cEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			((TextView) findViewById(R.id.textViewShowPassword)).setText(getString(R.string.hide));
			m_cEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}

	// === TitleBar ============================================================================

	@Override
	public boolean onTitleBar(int id) { 
		// No title bar ids are handled here.
		return false;
	}

	@Override
	public long getAddDate() {
		return 0;
	}
}
